/*
 * Maps the push service's HTTP endpoints onto two collaborators and keeps no state of its own.
 * /health_check returns the VersionBean's system properties. /send_push and /send_push_message
 * both forward the raw request body to SenderService.processPushSend, and /notifications/{id} asks
 * the same service for a notification's status. Status codes and bodies of the push endpoints come
 * unchanged from the ResponseEntity the service builds.
 */
package tech.brisavik.pc.pusher.rest.controllers;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tech.brisavik.pc.pusher.service.SenderService;
import tech.brisavik.pc.pusher.utils.VersionBean;

@RestController
@AllArgsConstructor
public class PCPusherRestController {

    private final SenderService senderService;
    private final VersionBean versionBean;

    @GetMapping(
            value = "/health_check",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<VersionBean.SystemPropertiesResponse> healthCheck() {
        // Always answers 200 with whatever properties the bean currently holds.
        return ResponseEntity.ok(versionBean.getSystemPropertiesResponse());
    }

    @PostMapping(
            value = "/send_push",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<String> sendPush(
            @RequestBody String pushSendRequestDataJson
    ) {
        // The body arrives as an unparsed string; parsing and validation are left to the service.
        return senderService.processPushSend(pushSendRequestDataJson);
    }

    @GetMapping(
            value = "/notifications/{notification_id}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<String> getNotification(
            @PathVariable("notification_id") Long notificationId
    ) {
        // Spring converts the path segment to Long before this call, so a non-numeric id fails
        // binding and never reaches the service.
        return senderService.getPushNotificationStatus(notificationId);
    }

    /**
     * Send Push Message.
     *
     * @param pushSendRequestDataJson - push request JSON
     * @return - JSON answer of the push sending
     */
    @PostMapping(
            value = "/send_push_message",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<String> sendCustomPush(
            @RequestBody String pushSendRequestDataJson
    ) {
        // Handled exactly like /send_push, so the two URLs behave the same.
        return senderService.processPushSend(pushSendRequestDataJson);
    }

}
