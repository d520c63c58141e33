/*
 * Push states stored in NotificationInfo's push_status field.
 */
package tech.brisavik.pc.pusher.types;

public enum NotificationStatus {
    CREATED, SENT, ERROR
}
