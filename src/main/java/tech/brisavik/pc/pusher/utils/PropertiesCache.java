/*
 * Loads app credentials and templates through PropertiesLoader and caches each combination. On a
 * cache miss, optional converters turn the loaded data into application events, which are
 * published. On a hit, nothing is loaded and no events are published. getAppConfig simply forwards
 * to the loader.
 */
package tech.brisavik.pc.pusher.utils;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import tech.brisavik.pc.pusher.config.PropertiesLoader;
import tech.brisavik.pc.pusher.types.CredentialsAndTemplates;
import tech.brisavik.pc.pusher.types.DeviceType;

@Slf4j
@Service
@RequiredArgsConstructor
public class PropertiesCache {

    /**
     * Builds an optional event from freshly loaded properties. Returning null means no event is
     * published.
     */
    @FunctionalInterface
    public interface EventConverter<R extends ApplicationEvent> {
        R convert(String template, String appName, CredentialsAndTemplates credentialsAndTemplates, DeviceType deviceType);
    }

    private final PropertiesLoader propertiesLoader;
    private final ApplicationEventPublisher publisher;

    @SneakyThrows
    @Cacheable(cacheManager = "settingsCacheManager",
               cacheNames   = "credentials",
               key          ="#p0.name().toLowerCase() + #p1 + #p2")
    public CredentialsAndTemplates getProperties(DeviceType deviceType,
                                                 String appName,
                                                 String templateName,
                                                 List<EventConverter<? extends ApplicationEvent>> converters) {
        log.debug("Creating non-cached credentials and templates");
        CredentialsAndTemplates credentialsAndTemplates = new CredentialsAndTemplates(propertiesLoader.getAppCredentials(appName),
                propertiesLoader.getTemplates(templateName));
        // This runs only when the cache misses. A null or empty converter list skips event
        // publishing.
        if (!CollectionUtils.isEmpty(converters)) {
            converters.forEach(converter -> {
                ApplicationEvent event = converter.convert(templateName, appName, credentialsAndTemplates, deviceType);
                if (event != null) {
                    publisher.publishEvent(event);
                }
            });
        }
        return credentialsAndTemplates;
    }

    /**
     * The call goes to getProperties on this same object rather than through the Spring proxy, so
     * the caching advice is not applied. Each call therefore reloads the properties and
     * republishes the converter events.
     */
    public CredentialsAndTemplates getPropertiesNonCached(DeviceType deviceType,
                                                          String appName,
                                                          String templateName,
                                                          List<EventConverter<? extends ApplicationEvent>> converters) {
        return getProperties(deviceType, appName, templateName, converters);
    }

    public JSONObject getAppConfig() {
        return propertiesLoader.getAppConfig();
    }
}
