/*
 * Pairs a notification id, fixed at construction, with a push status that its setter can change.
 */
package tech.brisavik.pc.pusher.types;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class NotificationInfo {

    private final Long notification_id;
    private NotificationStatus push_status;

}
