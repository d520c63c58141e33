/*
 * Handles push requests and notification status queries. A push request is parsed, routed by
 * device_type to its Sender, and given credentials and templates from PropertiesCache. Here the
 * cache's converters turn those credentials into Firebase or APNs client events. The PushTask is
 * then queued and the caller is answered at once, while send later runs on a pool thread and marks
 * the notification SENT or ERROR. Every push answer, success included, is a PusherException
 * rendered as JSON with the HTTP code of its error.
 */
package tech.brisavik.pc.pusher.service;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import tech.brisavik.pc.pusher.exceptions.PusherError;
import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.task.TaskPerformanceMeasuringCache;
import tech.brisavik.pc.pusher.task.ThreadPoolExecutor;
import tech.brisavik.pc.pusher.types.ApnsEvent;
import tech.brisavik.pc.pusher.types.CredentialsAndTemplates;
import tech.brisavik.pc.pusher.types.DeviceType;
import tech.brisavik.pc.pusher.types.FirebaseEvent;
import tech.brisavik.pc.pusher.types.NotificationInfo;
import tech.brisavik.pc.pusher.types.NotificationStatus;
import tech.brisavik.pc.pusher.types.PushTask;
import tech.brisavik.pc.pusher.types.SystemAndApp;
import tech.brisavik.pc.pusher.utils.NotificationsCache;
import tech.brisavik.pc.pusher.utils.PropertiesCache;

/**
 * Accepts push requests, queues each one on the task pool for the Sender of its device type, and
 * reports the status of notifications.
 */
@Slf4j
@Service
public class SenderService {

    /**
     * Maps each device type to its sender. A type without a Sender bean finds null here, and the
     * request is refused with INCORRECT_DEVICE_TYPE.
     */
    private final Map<DeviceType, Sender<PushTask>> senders;
    private final PropertiesCache propertiesCache;
    private final NotificationsCache notificationsCache;
    /**
     * processPushSend answers a TaskRejectedException from this executor as TASKS_QUEUE_IS_FULL.
     */
    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * An ApnsClient keeps its connections open, so one client per system and app is reused when
     * the credentials cache entry is loaded again.
     */
    private final ConcurrentMap<SystemAndApp, ApnsClient> apnsClients = new ConcurrentHashMap<>();

    /**
     * Turn the credentials into the gateway clients that the senders receive as events.
     */
    private final List<PropertiesCache.EventConverter<? extends ApplicationEvent>> converters =
            List.of(this::toFirebaseEvent, this::toApnsEvent);

    public SenderService(List<Sender<PushTask>> senders, PropertiesCache propertiesCache,
                         NotificationsCache notificationsCache, ThreadPoolExecutor threadPoolExecutor) {
        // Collectors.toMap throws IllegalStateException on a duplicate key. Two Sender beans with
        // the same device type therefore stop this service from being created.
        this.senders = senders.stream().collect(Collectors.toMap(Sender::deviceType, Function.identity()));
        this.propertiesCache = propertiesCache;
        this.notificationsCache = notificationsCache;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    public ResponseEntity<String> processPushSend(String pushSendRequestDataJson) {
        try {
            JSONObject request = new JSONObject(pushSendRequestDataJson);
            DeviceType deviceType = DeviceType.toDeviceType(request.optString("device_type", null));
            Sender<PushTask> sender = senders.get(deviceType);
            if (sender == null) {
                throw new PusherException(PusherError.INCORRECT_DEVICE_TYPE,
                        "Sending pushes to device type " + deviceType + " is not supported");
            }
            String systemId = request.optString("system_id", null);
            String appId = request.optString("app_id", null);
            // Credentials are loaded on the request thread, so a missing or unknown app gets its
            // error answer now instead of failing in the queued send.
            CredentialsAndTemplates credentialsAndTemplates =
                    propertiesCache.getProperties(deviceType, appId, systemId, converters);
            // transaction_id and user_id default to an empty string, while device_id, system_id
            // and app_id default to null.
            PushTask task = new PushTask(systemId, appId, request.optString("device_id", null),
                    request.optString("transaction_id", ""), request.optString("user_id", ""),
                    deviceType, credentialsAndTemplates);
            // Only a request with notification_id gets a status recorded; without it the push is
            // still sent.
            NotificationInfo notification = request.has("notification_id")
                    ? notificationsCache.getCachedNotification(request.getLong("notification_id"),
                    NotificationStatus.CREATED)
                    : null;
            // The task is only queued here, so its outcome never reaches this answer.
            threadPoolExecutor.execute(() -> send(sender, task, notification));
            // Success is answered as a PusherException with the NORMAL error, so its JSON has the
            // same shape as an error answer.
            return answer(new PusherException(PusherError.NORMAL, "Push task has been queued"));
        } catch (TaskRejectedException e) {
            return answer(new PusherException(PusherError.TASKS_QUEUE_IS_FULL, "Tasks queue is full"));
        } catch (Exception e) {
            // getProperties throws through the Spring proxy, which may wrap its PusherException.
            for (Throwable t = e; t != null; t = t.getCause()) {
                // The first PusherException along the cause chain decides the answer. A body such
                // as "not json" has none, so it ends as JAVA_INTERNAL with the parser's message.
                if (t instanceof PusherException pusherException) {
                    return answer(pusherException);
                }
            }
            log.error("Error while processing push request: ", e);
            return answer(new PusherException(PusherError.JAVA_INTERNAL, e.getMessage()));
        }
    }

    /**
     * Only PusherException is caught, which is how an unknown id is answered; other exceptions
     * leave this method.
     */
    public ResponseEntity<String> getPushNotificationStatus(Long notificationId) {
        try {
            NotificationInfo notification = notificationsCache.getNotification(notificationId);
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON)
                    .body(new JSONObject().put("notification_id", notification.getNotification_id())
                            .put("push_status", notification.getPush_status()).toString());
        } catch (PusherException e) {
            return answer(e);
        }
    }

    private void send(Sender<PushTask> sender, PushTask task, NotificationInfo notification) {
        long start = System.currentTimeMillis();
        // Starting from ERROR records a null result and a thrown exception alike. Only a non-null
        // sendPush result counts as SENT.
        NotificationStatus status = NotificationStatus.ERROR;
        try {
            if (sender.sendPush(task) != null) {
                status = NotificationStatus.SENT;
            }
        } catch (Exception e) {
            log.error("Error while sending push for device " + task.getDeviceId() + ": ", e);
        }
        if (notification != null) {
            notification.setPush_status(status);
        }
        // Start and end times go under a fresh random key, so every send, failed or not, adds its
        // own timing entry.
        TaskPerformanceMeasuringCache.putInCache(UUID.randomUUID().toString(),
                new long[]{start, System.currentTimeMillis()});
    }

    private static ResponseEntity<String> answer(PusherException e) {
        // The HTTP status comes from the error type of the exception.
        return ResponseEntity.status(e.getError().getHttpCode()).contentType(MediaType.APPLICATION_JSON)
                .body(e.toAnswerJSON());
    }

    /**
     * A FirebaseApp name is unique per JVM, so the app made for this system and app is reused.
     */
    @SneakyThrows
    private synchronized FirebaseEvent toFirebaseEvent(String systemId, String appId,
                                                       CredentialsAndTemplates credentialsAndTemplates,
                                                       DeviceType deviceType) {
        // Only ANDROID credentials yield a Firebase event; other device types get null.
        if (deviceType != DeviceType.ANDROID) {
            return null;
        }
        // With a null system id the name becomes, for example, null/com.example.demo.
        String name = systemId + "/" + appId;
        FirebaseApp app = null;
        // All registered apps are scanned without a break, but names are unique, so at most one
        // matches.
        for (FirebaseApp existing : FirebaseApp.getApps()) {
            if (existing.getName().equals(name)) {
                app = existing;
            }
        }
        // FirebaseApp.initializeApp throws if the name is already registered, which is why the
        // lookup comes first. Being synchronized keeps two concurrent loads from both passing it.
        if (app == null) {
            // The service_account object is turned back into JSON text and read as a Google
            // credentials stream. A failure there leaves through @SneakyThrows.
            String serviceAccount = credentialsAndTemplates.getCredentials().getJSONObject("android")
                    .getJSONObject("service_account").toString();
            app = FirebaseApp.initializeApp(FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.fromStream(
                            new ByteArrayInputStream(serviceAccount.getBytes(StandardCharsets.UTF_8))))
                    .build(), name);
        }
        return new FirebaseEvent(app, new SystemAndApp(systemId, appId));
    }

    @SneakyThrows
    private synchronized ApnsEvent toApnsEvent(String systemId, String appId,
                                               CredentialsAndTemplates credentialsAndTemplates,
                                               DeviceType deviceType) {
        // Only IOS credentials yield an APNs event.
        if (deviceType != DeviceType.IOS) {
            return null;
        }
        SystemAndApp systemAndApp = new SystemAndApp(systemId, appId);
        // The check and the put happen inside the synchronized method, so one client is built per
        // system and app. A cached client is reused even if credentials loaded later differ.
        ApnsClient client = apnsClients.get(systemAndApp);
        if (client == null) {
            JSONObject ios = credentialsAndTemplates.getCredentials().getJSONObject("ios");
            // Host and port default to the production APNs host and the library's default port.
            // signing_key, team_id and key_id must be present, since getString throws otherwise.
            client = new ApnsClientBuilder()
                    .setApnsServer(ios.optString("apns_host", ApnsClientBuilder.PRODUCTION_APNS_HOST),
                            ios.optInt("apns_port", ApnsClientBuilder.DEFAULT_APNS_PORT))
                    .setSigningKey(ApnsSigningKey.loadFromInputStream(
                            new ByteArrayInputStream(ios.getString("signing_key").getBytes(StandardCharsets.UTF_8)),
                            ios.getString("team_id"), ios.getString("key_id")))
                    .build();
            apnsClients.put(systemAndApp, client);
        }
        return new ApnsEvent(client, systemAndApp);
    }
}
