/*
 * Wraps notification status lookups in the Spring cache "notifications", keyed only by
 * notification id. getCachedNotification fills the cache on a miss. getNotification only reads it,
 * because it throws on a miss and Spring does not store a result when the method throws.
 */
package tech.brisavik.pc.pusher.utils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import tech.brisavik.pc.pusher.exceptions.PusherError;
import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.types.NotificationInfo;
import tech.brisavik.pc.pusher.types.NotificationStatus;

@Slf4j
@Service
@RequiredArgsConstructor
public class NotificationsCache {

    /**
     * The key is the id alone, so a second call with the same id but another status returns the
     * first cached status. For example, (5, A) then (5, B) yields status A.
     */
    @Cacheable(cacheManager = "notificationsCacheManager", cacheNames = "notifications", key = "#p0")
    public NotificationInfo getCachedNotification(Long id, NotificationStatus status) {
        log.debug("Notification with id {} has been put in cache", id);
        return new NotificationInfo(id, status);
    }

    /**
     * The body only runs when no entry for id exists, so reaching it means the notification was
     * never cached or has been evicted.
     */
    @Cacheable(cacheManager = "notificationsCacheManager", cacheNames = "notifications", key = "#p0")
    public NotificationInfo getNotification(Long id) throws PusherException {
        throw new PusherException(PusherError.NO_RESULT, "There is no notification with id " + id);
    }
}
