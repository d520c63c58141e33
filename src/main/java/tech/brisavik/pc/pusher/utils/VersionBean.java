/*
 * Builds, once at startup, a version summary from the application's jar manifest plus the
 * configured application name. The getter then exposes it for serialization under snake_case JSON
 * names. If reading fails, the error is logged and the summary stays null.
 */
package tech.brisavik.pc.pusher.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public final class VersionBean {

    public record SystemPropertiesResponse(
            @JsonProperty("pc_version") String pc_version,
            @JsonProperty("pc_api_version") Integer pc_api_version,
            @JsonProperty("build_time") String build_time,
            @JsonProperty("product") String product,
            @JsonProperty("ref_name") String ref_name
    ) {
    }

    /**
     * The API version is fixed in code, not read from the manifest.
     */
    private static final Integer serviceApiVersion = 7;

    /**
     * Defaults to an empty string when spring.application.name is unset.
     */
    @Value("${spring.application.name:}")
    private String product;

    @Getter
    private SystemPropertiesResponse systemPropertiesResponse;

    /**
     * Scans every manifest on the classpath and returns the first one with a Start-Class
     * attribute, which Spring Boot's executable jar sets. It returns null when none has one, for
     * example when classes run outside a packaged jar.
     */
    private Attributes readMainManifestAttributes() throws IOException {
        Enumeration<URL> resources = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");

        while (resources.hasMoreElements()) {
            try (InputStream is = resources.nextElement().openStream()) {
                Manifest manifest = new Manifest(is);
                Attributes attributes = manifest.getMainAttributes();
                if (attributes.getValue("Start-Class") != null) {
                    return attributes;
                }
            }
        }
        return null;
    }

    @PostConstruct
    public final void initializeManifestInfo() {
        try {
            Attributes attributes = readMainManifestAttributes();
            // With assertions enabled, a null here raises an AssertionError. That is an Error, so
            // the catch below does not handle it and initialization fails. Without assertions, the
            // null causes a NullPointerException that is caught and logged.
            assert attributes != null;
            prepareSystemPropertiesResponse(attributes);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void prepareSystemPropertiesResponse(Attributes mainAttributes) {
        // Any missing attribute simply becomes a null field in the response.
        String versionImpl = mainAttributes.getValue("Implementation-Version");
        String buildTime = mainAttributes.getValue("Build-Time");
        // ref_name comes from the Specification-Title attribute.
        String refName = mainAttributes.getValue("Specification-Title");

        this.systemPropertiesResponse = new SystemPropertiesResponse(versionImpl, serviceApiVersion, buildTime, product, refName);
    }
}
