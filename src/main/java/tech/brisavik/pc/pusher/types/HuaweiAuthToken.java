/*
 * Obtains OAuth access tokens from Huawei's token endpoint using the client-credentials grant and
 * caches them per caller-supplied key. A cached token that is still well within its lifetime is
 * returned without locking. Otherwise a shared lock serializes a fresh request, and the parsed
 * token is stored with its receipt time for later calls.
 */
package tech.brisavik.pc.pusher.types;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

import tech.brisavik.pc.pusher.exceptions.PusherError;
import tech.brisavik.pc.pusher.exceptions.PusherException;

@Component
@RequiredArgsConstructor
@Slf4j
public class HuaweiAuthToken {

    private final CloseableHttpClient httpClient;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Tokens are looked up by key alone, not by client id.
     */
    private final Map<String, Token> tokens = new ConcurrentHashMap<>(10);

    public String getAccessToken(String clientSecret, String clientId, String key)
            throws IOException, PusherException {
        // Example: expires_in 3600 gives a ttl of 3600000 ms, so the token is reused until it is
        // 3550000 ms old; if expires_in is missing, ttl is 0 and the check never passes.
        Token cached = tokens.get(key);
        // reuse the cached token unless it expires within the next 50 seconds
        if (cached != null &&
                (System.currentTimeMillis() - cached.getTokenTime()) < (cached.getTtl() - 50000)) {
            return cached.getTokenValue();
        }
        // One lock covers all keys, so refreshes for different clients also wait on each other;
        // threads that were waiting do not recheck the cache and each sends its own request.
        lock.lock();
        // Dropping the stale entry first means a failed request leaves no token cached for this
        // key.
        tokens.remove(key);
        HttpResponse response = null;
        HttpEntity entity = null;
        try {
            String url = "https://oauth-login.cloud.huawei.com/oauth2/v3/token";
            HttpPost post = new HttpPost(url);
            post.addHeader("Content-Type", "application/x-www-form-urlencoded");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("client_id", clientId));
            params.add(new BasicNameValuePair("client_secret", clientSecret));
            params.add(new BasicNameValuePair("grant_type", "client_credentials"));
            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            response = httpClient.execute(post);
            entity = response.getEntity();
            String responseBody = EntityUtils.toString(entity);
            int statusCode = response.getStatusLine().getStatusCode();

            // A non-200 status or an empty body is logged with the client id and becomes
            // TOKEN_OBTAINING_ERROR, and nothing is cached.
            if (statusCode != 200 || responseBody == null || responseBody.isEmpty()) {
                if (responseBody != null && !responseBody.isEmpty()) {
                    log.error(String.format("Error while trying to get access token from HuaweiCloud," +
                            " http code [%s], response body is [%s]", statusCode, responseBody));
                } else {
                    log.error(String.format("Error while trying to get access token from HuaweiCloud," +
                            " http code [%s], response body is null", statusCode));
                }
                log.error(String.format("Client_id is %s", clientId));
                throw new PusherException(PusherError.TOKEN_OBTAINING_ERROR, "Token obtaining error");
            }

            log.error("access token response received");

            JSONObject json = new JSONObject(responseBody);
            // A missing access_token yields null, which is still cached and returned.
            String accessToken = json.optString("access_token", null);
            long expiresIn = json.optLong("expires_in", 0);

            Token token = Token.builder()
                    .tokenValue(accessToken)
                    .ttl(expiresIn * 1000)
                    .tokenTime(System.currentTimeMillis())
                    .build();
            tokens.put(key, token);
            return accessToken;
        } finally {
            // Releases the response entity and the lock on every path, including the exception
            // thrown above.
            EntityUtils.consume(entity);
            lock.unlock();
        }


    }

    @Data
    @Builder
    public static class Token {
        /**
         * Token lifetime in milliseconds, converted from expires_in seconds.
         */
        private long ttl;
        /**
         * Epoch milliseconds when the response was received, the starting point for the expiry
         * check.
         */
        private long tokenTime;
        private String tokenValue;
    }
}
