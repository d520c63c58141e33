/*
 * Builds the shared infrastructure beans for sending pushes: a task thread pool, a pooled HTTP
 * connection manager, a keep-alive policy and the HTTP client that combines them. Pool sizes come
 * from static fields that PropertiesLoader fills during its own initialization, and proxy settings
 * come from the merged JSON config it returns. The client bean reuses the connection manager and
 * keep-alive beans, so requests made through it share one connection pool.
 */
package tech.brisavik.pc.pusher.config;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.task.ThreadPoolExecutor;

@Slf4j
@RequiredArgsConstructor
@Configuration
public class AppConfig {

    public final static String PROXY = "proxy";

    private final PropertiesLoader loader;

    @Bean
    public ThreadPoolExecutor threadPoolExecutor() {
        ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor();
        taskExecutor.setCorePoolSize(PropertiesLoader.coreSize);
        taskExecutor.setQueueCapacity(PropertiesLoader.queueSize);
        taskExecutor.setMaxPoolSize(PropertiesLoader.maxCoreSize);
        taskExecutor.setThreadNamePrefix("pusher_task_executor_thread-");
        taskExecutor.initialize();
        return taskExecutor;
    }

    @Bean
    public PoolingHttpClientConnectionManager connectionManager() {
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager =
                new PoolingHttpClientConnectionManager();
        // Total and default per-route limits both equal max_core_size, so the connection limit
        // matches the task pool's maximum size.
        poolingHttpClientConnectionManager.setMaxTotal(PropertiesLoader.maxCoreSize);
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(PropertiesLoader.maxCoreSize);

        HttpHost fcm = new HttpHost("https://fcm.googleapis.com", 443);
        HttpHost hms = new HttpHost("https://push-api.cloud.huawei.com", 443);
        HttpHost hmsAuth = new HttpHost("https://oauth-login.cloud.huawei.com/oauth2/v3/token", 443);
        poolingHttpClientConnectionManager.setMaxPerRoute(new HttpRoute(fcm), PropertiesLoader.maxCoreSize);
        poolingHttpClientConnectionManager.setMaxPerRoute(new HttpRoute(hms), PropertiesLoader.maxCoreSize);
        poolingHttpClientConnectionManager.setMaxPerRoute(new HttpRoute(hmsAuth), PropertiesLoader.maxCoreSize);
        return poolingHttpClientConnectionManager;
    }

    @Bean
    public ConnectionKeepAliveStrategy strategy() {
        // Returns how long, in milliseconds, an idle connection may be kept, using the timeout
        // parameter of the server's Keep-Alive header, which is given in seconds: "Keep-Alive:
        // timeout=5, max=100" yields 5000, and the max element is passed over because only timeout
        // is matched, case-insensitively.
        return (response, context) -> {
            HeaderElementIterator it = new BasicHeaderElementIterator(
                    response.headerIterator( HTTP.CONN_KEEP_ALIVE));
            while ( it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    return Long.parseLong(value) * 1000;
                }
            }
            // With no usable timeout element, connections are kept for 15 seconds.
            return 15 * 1000;
        };
    }

    @Bean
    public CloseableHttpClient httpClient() throws PusherException {
        // getConfig returns the loader's cached merged config, whose proxy section comes from the
        // default or external file.
        final JSONObject config = loader.getConfig();
        String proxyHost = config.optJSONObject(PROXY).optString("host", null);
        long proxyPort = config.optJSONObject(PROXY).optLong("port", 0);
        String proxyUserName = config.optJSONObject(PROXY).optString("username", null);
        String proxyPassword = config.optJSONObject(PROXY).optString("password", null);

        // A proxy is used only when both a host and a non-zero port are set; otherwise the last
        // branch builds a direct client.
        if (proxyHost != null && proxyPort != 0) {
            log.debug("Making request using proxy settings: " + proxyHost + ":" + proxyPort);
            final HttpHost proxyServer = new HttpHost(proxyHost, (int) proxyPort);
            HttpRoutePlanner httpRoutePlanner = new DefaultProxyRoutePlanner(proxyServer);
            // Proxy authentication is added only when both user name and password are present,
            // scoped to the proxy's own host and port.
            if (proxyUserName != null && proxyPassword != null) {
                log.debug("Creating credentials for proxy...");
                Credentials credentials = new UsernamePasswordCredentials(proxyUserName, proxyPassword);
                AuthScope authScope = new AuthScope(proxyHost, (int) proxyPort);
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(authScope, credentials);
                // Calls to connectionManager() and strategy() go through the @Configuration proxy,
                // so each branch gets the same singleton beans rather than new instances.
                return HttpClients.custom()
                        .setRoutePlanner(httpRoutePlanner)
                        .setDefaultCredentialsProvider(credentialsProvider)
                        .setConnectionManager(connectionManager())
                        .setKeepAliveStrategy(strategy())
                        .build();
            } else {
                return HttpClients.custom()
                        .setRoutePlanner(httpRoutePlanner)
                        .setConnectionManager(connectionManager())
                        .setKeepAliveStrategy(strategy())
                        .build();
            }
        }
        return HttpClients.custom()
                .setConnectionManager(connectionManager())
                .setKeepAliveStrategy(strategy())
                .build();
    }
}
