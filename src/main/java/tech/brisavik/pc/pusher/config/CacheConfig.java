/*
 * Sets up Caffeine-backed Spring caches: a primary manager whose credentials and notifications
 * caches expire entries 60 seconds after writing and keep at most 20 each, and a second manager
 * whose notifications cache is bounded only by a configurable size.
 */
package tech.brisavik.pc.pusher.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@EnableCaching
public class CacheConfig {

    /**
     * Falls back to 1000 when notification-cache.size is not configured.
     */
    @Value("${notification-cache.size:1000}")
    Long notificationMaxSize;

    @Primary
    @Bean
    CacheManager settingsCacheManager(@Qualifier("credentialsCaffeine") Caffeine<Object, Object> caffeine) {
        CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager("credentials", "notifications");
        caffeineCacheManager.setCaffeine(caffeine);
        return caffeineCacheManager;
    }

    @Bean
    public Caffeine<Object, Object> credentialsCaffeine() {
        return Caffeine.newBuilder().expireAfterWrite(60, TimeUnit.SECONDS).maximumSize(20);
    }

    /**
     * Not primary, so caching code reaches it only when it names this manager explicitly.
     */
    @Bean
    CacheManager notificationsCacheManager(
            @Qualifier("notificationsCaffeine") Caffeine<Object, Object> caffeine) {
        CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager("notifications");
        caffeineCacheManager.setCaffeine(caffeine);
        return caffeineCacheManager;
    }

    @Bean
    public Caffeine<Object, Object> notificationsCaffeine() {
        // No expiry is set, so entries stay until the size limit evicts them.
        return Caffeine.newBuilder().maximumSize(notificationMaxSize);
    }

}
