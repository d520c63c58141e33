/*
 * Finds the configuration folder, then loads and merges JSON files from the classpath
 * default_config folder and the optional external folder, passing external values first to each
 * merge. At startup it caches the merged main config and copies pool, cache and performance-log
 * settings into static fields that other beans read. App credentials and system templates are read
 * anew on each call, with caller-supplied names checked to stay inside their folder. A lookup
 * fails with a PusherException only when none of its sources could be read.
 */
package tech.brisavik.pc.pusher.config;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import tech.brisavik.pc.pusher.exceptions.PusherError;
import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.utils.PusherUtils;

/**
 * Loads properties from files (including templates) and resources
 */

@Slf4j
@Component
public class PropertiesLoader {
    /**
     * Candidate paths to the external configuration folder, checked in order
     */
    static String[] paths = {
            "/opt/pc/pc_pusher",
            "C:\\pc\\pc_pusher"
    };

    /**
     * Filled once by initializingProperties; AppConfig reads the three pool sizes when building
     * its beans.
     */
    static int coreSize;
    static int maxCoreSize;
    static int queueSize;
    public static int notificationsCacheSize;

    public static boolean performanceLog;
    public static long performanceLogPeriod;

    /**
     * Null unless the JVM was started with -Dpc.pusher.config-path, in which case
     * initializingProperties skips the search of candidate paths.
     */
    @Getter
    @Value("#{systemProperties['pc.pusher.config-path']}")
    private String pathToConfig;
    @Getter
    private final String pathToDefaultConfig = "default_config";

    @Getter
    private JSONObject appConfig = null;

    /**
     * Initialize properties
     * Try to find path by OS by predefined array of paths
     *
     * @throws PusherException if config can't be loaded
     */
    @PostConstruct
    private void initializingProperties() throws PusherException {
        log.debug("pc.pusher.config-path is " + pathToConfig + (pathToConfig == null ? " (null)" : ""));

        // Only an unset property triggers the search; the first existing path wins, and if none
        // exists pathToConfig stays null and only the classpath defaults are used.
        if (pathToConfig == null) {
            for (String s : paths) {
                Path path = Paths.get(s);
                if (Files.exists(path)) {
                    pathToConfig = s;
                    log.debug("Found path to config: " + s);
                    break;
                }
            }
        }
        // appConfig is still null here, so getConfig reads and merges the files; storing the
        // result makes later getConfig calls return it without rereading.
        appConfig = getConfig();

        // The org.json getters throw JSONException when a key is missing or has the wrong type,
        // which aborts bean creation and so application startup.
        notificationsCacheSize = appConfig.getInt("notification_status_buffer_size");

        JSONObject pushTasksPoolConfig = appConfig.getJSONObject("push_tasks_pool");
        coreSize = pushTasksPoolConfig.getInt("core_size");
        maxCoreSize = pushTasksPoolConfig.getInt("max_core_size");
        queueSize = pushTasksPoolConfig.getInt("queue_size");

        performanceLog = appConfig.getBoolean("performance_log");
        performanceLogPeriod = appConfig.getInt("performance_log_period");

    }


    /**
     * Get default or external configuration file in following order:
     * external config file -> default config file.
     * The settings in the external configuration file are a priority
     *
     * @return JSONObject
     * @throws PusherException if config can't be loaded
     */

    JSONObject getConfig() throws PusherException {
        if (appConfig != null) return appConfig;

        JSONObject defaultConfig = null, externalConfig = null, mergeConfig;
        File f;

        try (InputStream is = new ClassPathResource(pathToDefaultConfig + "/pusher.conf.json").getInputStream()) {
            String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            defaultConfig = new JSONObject(s);

        } catch (Exception e) {
            // A missing or malformed default file is only logged; the external file may still
            // supply the whole config.
            log.error("Can't load default config: ", e);
        }
        if (pathToConfig != null && !pathToConfig.isEmpty()) {
            try {
                f = new File(pathToConfig + "/pusher.conf.json");
                externalConfig = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                log.debug("Can't load external config: " + e.getMessage());
            }
        }
        // Fails only when neither file could be read; if just one loaded, the other argument to
        // the merge is null.
        if (defaultConfig == null && externalConfig == null) {
            throw new PusherException(PusherError.NO_CONFIG_DEFINED, "Can not get default or external config");
        } else {
            mergeConfig = PusherUtils.deepJSONMerge(externalConfig, defaultConfig);
            log.debug("using config:\n" + mergeConfig.toString(4));
            return mergeConfig;
        }
    }

    /**
     * Get default and/or external credentials in following order:
     * external credentials file -> default credentials file.
     * The settings in the external credentials files are a priority.
     *
     * @param appId String
     * @return JSONObject
     */
    public JSONObject getAppCredentials(String appId) throws PusherException {
        if (appId == null || appId.isEmpty()) {
            throw new PusherException(PusherError.APPID_IS_EMPTY, "AppId is empty, check method arguments");
        }
        JSONObject defaultCreds = null;
        JSONObject externalCreds = null;
        File f;
        try {
            // The resolved path is discarded; the call acts as a check, throwing for an id such as
            // "../pusher.conf", which normalizes to default_config/pusher.conf outside
            // default_config/apps, so the catch leaves defaultCreds null. Backslashes become
            // slashes first so they are checked as separators too.
            resolveInside(pathToDefaultConfig + "/apps", appId.replace('\\', '/') + ".json");
            try (InputStream is = new ClassPathResource(pathToDefaultConfig + "/apps/" + appId + ".json").getInputStream()) {
                String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                defaultCreds = new JSONObject(s);
            }
        } catch (Exception e) {
            log.debug("Can't get default credentials for app_id " + appId);
        }

        if (pathToConfig != null && !pathToConfig.isEmpty()) {
            try {
                // The external file is opened through the checked path, for example
                // <config>/apps/myApp.json for appId myApp.
                f = resolveInside(pathToConfig + "/apps", appId + ".json").toFile();
                externalCreds = new JSONObject(Files.readString(f.toPath()));
            } catch (Exception e) {
                log.debug("Can't get external credentials for app_id " + appId + " " + e.getMessage());
            }
        }
        if (defaultCreds == null && externalCreds == null) {
            throw new PusherException(PusherError.CANT_GET_ANY_CREDENTIALS,
                    "Can't get any credentials for app_id " + appId);
        } else {
            return PusherUtils.deepJSONMerge(externalCreds, defaultCreds);
        }
    }

    /**
     * Get templates merged in following priority:
     * specific system templates file -> default external templates file ->
     * default internal templates file. The settings in the external templates files are a priority.
     *
     * @return JSONObject
     */
    public JSONObject getTemplates(String systemId) throws PusherException {

        JSONObject internalTemplates = null;
        JSONObject defaultTemplates = null, systemTemplates = null;

        // Internal defaults come from the classpath; a failure here is logged and left to the
        // external files to cover.
        try (InputStream is = new ClassPathResource(pathToDefaultConfig + "/systems/default.json").getInputStream()) {
            String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            internalTemplates = new JSONObject(s);
        } catch (Exception e) {
            log.error("Cant get or read default templates");
        }

        if (pathToConfig != null && !pathToConfig.isEmpty()) {
            // Passing null loads the external default.json; a system file is tried only for a
            // non-null systemId, and each load returns null when unreadable.
            defaultTemplates = loadExternalTemplates(null);
            if (systemId != null) {
                systemTemplates = loadExternalTemplates(systemId);
            }
        }

        if (internalTemplates == null && defaultTemplates == null && systemTemplates == null) {
            throw new PusherException(PusherError.CANT_READ_ANY_TEMPLATES,
                    "Can't read any templates for system_id " + systemId);
        }

        // Merges in the documented priority: the system file with the external default first, then
        // that result with the internal templates.
        return PusherUtils.deepJSONMerge(PusherUtils.deepJSONMerge(systemTemplates, defaultTemplates),
                internalTemplates);
    }

    /**
     * Returns null instead of throwing for a missing file, malformed JSON or a systemId rejected
     * by resolveInside.
     */
    private JSONObject loadExternalTemplates(String systemId) {
        JSONObject templates = null;
        File f;
        try {
            // Only the caller's systemId goes through resolveInside; the default file name is
            // fixed, so its path is built directly.
            if (systemId != null)
                f = resolveInside(pathToConfig + "/systems", systemId + ".json").toFile();
            else
                f = new File(pathToConfig + "/systems/default.json");
            templates = new JSONObject(Files.readString(f.toPath()));

        } catch (Exception e) {
            log.debug("Can't read external templates for systemId " + systemId + " " + e.getMessage());
        }
        return templates;
    }

    /**
     * Package-private hook that points the loader at another folder; appConfig is not reset, so
     * the credential and template lookups see the change but getConfig keeps its cached result.
     */
    void testAppConfig(Path cfg) {
        pathToConfig = cfg.toString();
    }

    /**
     * Normalizes both paths and checks that the result still lies under the base, comparing whole
     * name elements: with base "cfg/apps", "a.json" gives cfg/apps/a.json and passes, while
     * "../x.json" gives cfg/x.json and throws IllegalArgumentException.
     */
    private static Path resolveInside(String base, String fileName) {
        Path basePath = Paths.get(base).normalize();
        Path file = basePath.resolve(fileName).normalize();
        if (!file.startsWith(basePath)) {
            throw new IllegalArgumentException("File name points outside of " + base + ": " + fileName);
        }
        return file;
    }

}
