/*
 * Sends a push task to iOS devices through APNs, using Pushy clients cached per system and app
 * pair from ApnsEvent events. sendPush fills placeholders into the task's "ios" templates and
 * sends each entry of the "transaction" array as its own notification. Push type, priority, expiry
 * and collapse id for each entry are derived from that entry's fields, and each response is
 * awaited before the next entry is sent. It returns 1 or null, but a missing client is raised as
 * PusherException.
 */
package tech.brisavik.pc.pusher.service;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.PushType;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import tech.brisavik.pc.pusher.exceptions.PusherError;
import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.types.ApnsEvent;
import tech.brisavik.pc.pusher.types.DeviceType;
import tech.brisavik.pc.pusher.types.PushTask;
import tech.brisavik.pc.pusher.types.SystemAndApp;
import tech.brisavik.pc.pusher.utils.PusherUtils;

@Slf4j
@Component
@AllArgsConstructor
public class AppleSender implements Sender<PushTask> {

    /**
     * Filled by handleEvent; a later event for the same SystemAndApp replaces the earlier client.
     */
    private final ConcurrentMap<SystemAndApp, ApnsClient> pushyApnsClients = new ConcurrentHashMap<>();

    /**
     * These are matched as substrings of an entry's JSON text, so a hit anywhere in a key or value
     * counts.
     */
    private static final String ALERT = "alert";
    private static final String CONTENT_AVAILABLE = "content-available";
    private static final String PC_NOTIFICATION_PRIORITY = "pc_notification_priority";
    private static final String PC_NOTIFICATION_TYPE = "pc_notification_type";
    private static final String PC_NOTIFICATION_TIMEOUT = "pc_notification_timeout";

    @EventListener(ApnsEvent.class)
    public void handleEvent(ApnsEvent event) {
        pushyApnsClients.put(event.getSystemAndApp(), event.getApnsClient());
    }

    @Override
    public Integer sendPush(PushTask task) throws PusherException {

        Integer result = null;

        log.trace("Push settings: {}", task.toString());

        try {
            final HashMap<String, String> placeholders = new HashMap<>();
            // No device token placeholder here, because the token is passed straight to each
            // notification below.
            placeholders.put("%USER_ID%", task.getUserId());
            placeholders.put("%SYSTEM_ID%", task.getSystemId());
            placeholders.put("%TRANSACTION_ID%", task.getTransactionId());

            // A missing "ios" or "templates" key makes optJSONObject return null and the next call
            // throw NullPointerException, which the catch below does not handle.
            String templatedJson = PusherUtils.replaceEach(
                    task.getCredentialsAndTemplates().getTemplates().
                            optJSONObject("ios").optJSONObject("templates").toString(),
                    placeholders
            );

            JSONObject json = new JSONObject(templatedJson);
            JSONArray transaction = json.optJSONArray("transaction");


            // Each entry is sent as its own notification. result is 1 only when every entry is
            // accepted, and an empty array leaves it null.
            for (int i = 0; i < transaction.length(); i++) {

                String jStr = transaction.get(i).toString();
                // The cast requires every entry to be an object; jStr is the same entry as text
                // and is sent as the payload.
                JSONObject jo = (JSONObject) transaction.opt(i);

                log.debug("APNS JSON: " + jStr);

                DeliveryPriority priority = DeliveryPriority.IMMEDIATE;
                PushType pushType = PushType.ALERT;

                // An entry with "content-available" and no "alert" anywhere in its text becomes a
                // power-saving background push.
                if (jStr.contains(CONTENT_AVAILABLE) && !jStr.contains(ALERT)) {
                    priority = DeliveryPriority.CONSERVE_POWER;
                    pushType = PushType.BACKGROUND;
                }

                // Only the value "background", in any case, changes the type, and it cannot switch
                // a background push back to ALERT; a non-string value fails the cast with
                // ClassCastException.
                if (jStr.contains(PC_NOTIFICATION_TYPE)) {
                    String ptype = (String) jo.get(PC_NOTIFICATION_TYPE);
                    if (ptype != null && ptype.equalsIgnoreCase("background")) {
                        pushType = PushType.BACKGROUND;
                    }
                }

                // Only a number equal to the conserve-power code lowers the priority, and other
                // numbers keep the current one; non-numeric text throws NumberFormatException,
                // which is not caught here.
                if (jStr.contains(PC_NOTIFICATION_PRIORITY)) {
                    String pprio = String.valueOf(jo.opt(PC_NOTIFICATION_PRIORITY));
                    if (pprio != null && Integer.parseInt(pprio) == DeliveryPriority.CONSERVE_POWER.getCode()) {
                        priority = DeliveryPriority.CONSERVE_POWER;
                    }
                }

                // The expiry is given in seconds from now and defaults to one hour; a timeout of
                // 600 expires ten minutes after sending.
                int ptime = 3600;
                if (jStr.contains(PC_NOTIFICATION_TIMEOUT)) {
                    String stime = String.valueOf(jo.get(PC_NOTIFICATION_TIMEOUT));
                    if (stime != null) {
                        ptime = Integer.parseInt(stime);
                    }
                }
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, ptime);
                Date expiration = calendar.getTime();

                // Without pc_collapse_id the notification carries a null collapse id.
                String collapseId = jo.optString("pc_collapse_id", null);

                log.debug("\npc_notification_type = " + pushType
                        + "\npc_notification_priority = " + priority
                        + "\npc_notification_timeout = " + expiration
                        + "\npc_collapse_id = " + collapseId);

                // The app id is used as the APNs topic.
                final SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(
                        task.getDeviceId(),
                        task.getAppId(),
                        jStr,
                        expiration.toInstant(),
                        priority,
                        pushType,
                        collapseId);

                // The client is looked up again for every entry; if none exists the exception
                // leaves mid-loop, after any earlier entries were already sent.
                ApnsClient innerClient = pushyApnsClients.get(new SystemAndApp(task.getSystemId(), task.getAppId()));

                if (innerClient == null) {
                    throw new PusherException(PusherError.JAVA_INTERNAL, "can't get apns client");
                }

                final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> sendNotificationFuture =
                        innerClient.sendNotification(pushNotification);


                // Blocks until APNs answers, so entries go out strictly one after another.
                final PushNotificationResponse<SimpleApnsPushNotification> pushNotificationResponse =
                        sendNotificationFuture.get();

                if (pushNotificationResponse.isAccepted()) {
                    log.debug("Push notification accepted by APNs gateway.");
                    // Only the first entry sets 1, so once a rejection clears it a later
                    // acceptance cannot restore it: accepted, rejected, accepted ends as null.
                    if (i == 0) {
                        result = 1;
                    }
                } else {
                    log.error("Notification rejected by the APNs gateway: " +
                            pushNotificationResponse.getRejectionReason());

                    // A present timestamp means APNs reports the device token as no longer valid.
                    if (pushNotificationResponse.getTokenInvalidationTimestamp().isPresent()) {
                        log.error("\t…and the token is invalid as of " +
                                pushNotificationResponse.getTokenInvalidationTimestamp());
                    }
                    log.error("Error while sending push for device " + task.getDeviceId());
                    result = null;
                }

            }


        } catch (ExecutionException | InterruptedException e) {
            log.error("Error while sending push for device " + task.getDeviceId() + ": ", e);
            // Restores the thread's interrupt flag only when the wait was interrupted, then
            // reports failure as null.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        return result;
    }

    @Override
    public DeviceType deviceType() {
        return DeviceType.IOS;
    }
}
