/*
 * Sends a push task to Android devices through Firebase Cloud Messaging. FirebaseApp instances
 * arrive as FirebaseEvent Spring events and are cached per system and app pair. sendPush looks up
 * the pair from the task, fills placeholders into the task's "android" templates, and turns the
 * "transaction" array into messages sent as one batch. It reports success as 1 and any failure as
 * null, so callers must accept a null Integer.
 */
package tech.brisavik.pc.pusher.service;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.BatchResponse;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.SendResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import tech.brisavik.pc.pusher.types.DeviceType;
import tech.brisavik.pc.pusher.types.FirebaseEvent;
import tech.brisavik.pc.pusher.types.PushTask;
import tech.brisavik.pc.pusher.types.SystemAndApp;
import tech.brisavik.pc.pusher.utils.PusherUtils;

@Slf4j
@Component
@AllArgsConstructor
public class AndroidSender implements Sender<PushTask> {

    /**
     * A later event for the same SystemAndApp replaces the earlier app, and an event must arrive
     * before any send for that pair can find its app.
     */
    private final ConcurrentMap<SystemAndApp, FirebaseApp> fcmClients = new ConcurrentHashMap<>();

    @EventListener(FirebaseEvent.class)
    public void handleEvent(FirebaseEvent event) {
        fcmClients.put(event.getSystemAndApp(), event.getFirebaseApp());
    }

    @Override
    public Integer sendPush(PushTask task) {
        log.trace("Push settings: {}", task.toString());

        int result;

        try {
            // Get a FirebaseMessaging resource:
            FirebaseMessaging fcm = FirebaseMessaging.getInstance(
                    fcmClients.get(new SystemAndApp(task.getSystemId(), task.getAppId()))
            );

            // Prepare the placeholders structure:
            final Map<String, String> placeholders = new HashMap<>();
            // Unlike the iOS sender, the device token is also substituted into the template text
            // here.
            placeholders.put("%USER_ID%", task.getUserId());
            placeholders.put("%SYSTEM_ID%", task.getSystemId());
            placeholders.put("%TRANSACTION_ID%", task.getTransactionId());
            placeholders.put("%DEVICE_TOKEN%", task.getDeviceId());

            // Replacement works on the serialized text of the templates object, which is parsed
            // again afterwards; a missing "android" or "templates" key throws JSONException,
            // caught below.
            String templatedJson = PusherUtils.replaceEach(
                    task.getCredentialsAndTemplates().getTemplates().getJSONObject("android")
                            .getJSONObject("templates").toString(),
                    placeholders
            );


            log.debug("contentJSON: {}", templatedJson);

            List<Message> msg = PusherUtils.convertTemplateToMessage(
                    new JSONObject(templatedJson).optJSONArray("transaction")
            );

            // sendEach sends every message separately and gathers the per-message outcomes into
            // one BatchResponse.
            BatchResponse response = fcm.sendEach(msg);

            result = response.getSuccessCount();
            log.info("Count of successfully sent messages: {}", result);

            // Each failed message is logged with its own exception, while the successes are only
            // counted.
            if (response.getFailureCount() > 0) {
                final List<SendResponse> responses = response.getResponses();
                responses.stream()
                        .filter(sendResponse -> !sendResponse.isSuccessful())
                        .forEach(r -> log.error("Exception occurred while sending push to: " + task.getDeviceId(), r.getException()));
            }

            // Every message must succeed: with 3 messages and 2 successes the result is null, and
            // an empty list gives 0 == 0 and so 1.
            return result == msg.size() ? 1 : null;

        } catch (Exception e) {
            log.error("Error while sending push for device " + task.getDeviceId() + ": ", e);
            return null;
        }
    }

    @Override
    public DeviceType deviceType() {
        return DeviceType.ANDROID;
    }
}
