/*
 * Stand-in for the push gateways that this machine cannot reach, for local runs and tests only:
 * - HTTPS on 127.0.0.1:443 answers as oauth2.googleapis.com (jwt-bearer token), fcm.googleapis.com
 *   (FCM v1 send), oauth-login.cloud.huawei.com (client_credentials token) and
 *   push-api.cloud.huawei.com (HMS send). It issues fresh tokens, accepts a send only with a token
 *   that it issued and a message with a target, answers the gateway's error form otherwise, and
 *   prints every message that it accepts.
 * - pushy's own MockApnsServer on localhost:2197 stands in for APNs and prints each notification
 *   that it accepts or rejects.
 * Clients reach it through stubs/hosts and trust it through stubs/gateways.p12 (see README).
 */
package stubs;

import com.eatthepath.pushy.apns.server.AcceptAllPushNotificationHandlerFactory;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.MockApnsServerListener;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2Headers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PushGateways {

    private static final String ALIAS = "gateways";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern FCM_SEND = Pattern.compile("/v1/projects/([^/]+)/messages:send");
    private static final Pattern HMS_SEND = Pattern.compile("/v1/([^/]+)/messages:send");

    /** Access tokens that this stand-in issued. */
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/gateways.p12"));
        System.out.println("Push gateways stand-in: HTTPS on 127.0.0.1:443, APNs on localhost:2197");
    }

    public static void start(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.createContext("/", PushGateways::handle);
        https.start();

        Certificate[] chain = keyStore.getCertificateChain(ALIAS);
        new MockApnsServerBuilder()
                .setServerCredentials(Arrays.copyOf(chain, chain.length, X509Certificate[].class),
                        (PrivateKey) keyStore.getKey(ALIAS, PASSWORD), null)
                .setHandlerFactory(new AcceptAllPushNotificationHandlerFactory())
                .setListener(new MockApnsServerListener() {
                    @Override
                    public void handlePushNotificationAccepted(Http2Headers headers, ByteBuf payload) {
                        print("APNs accepted", headers, payload);
                    }

                    @Override
                    public void handlePushNotificationRejected(Http2Headers headers, ByteBuf payload,
                                                               RejectionReason reason, Instant invalidated) {
                        print("APNs rejected (" + reason + ")", headers, payload);
                    }
                })
                .build().start(2197).get();
    }

    private static void print(String what, Http2Headers headers, ByteBuf payload) {
        String path = String.valueOf(headers.path());
        System.out.printf("%s: device %s, topic %s, push type %s, priority %s, payload %s%n", what,
                path.substring(path.lastIndexOf('/') + 1), headers.get("apns-topic"),
                headers.get("apns-push-type"), headers.get("apns-priority"),
                payload == null ? null : payload.toString(StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher fcm = FCM_SEND.matcher(path);
        Matcher hms = HMS_SEND.matcher(path);
        try {
            if (host.equals("oauth2.googleapis.com") && path.equals("/token")) {
                Map<String, String> form = form(body);
                // Only the grant type and the three dot-separated parts of the assertion are
                // checked. The real Google token endpoint also verifies the JWT signature, whereas
                // here any signing key passes.
                if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))
                        || form.getOrDefault("assertion", "").split("\\.").length != 3) {
                    reply(exchange, 400, new JSONObject().put("error", "invalid_grant")
                            .put("error_description", "Invalid JWT assertion"));
                } else {
                    reply(exchange, 200, token("Google"));
                }
            } else if (host.equals("oauth-login.cloud.huawei.com") && path.equals("/oauth2/v3/token")) {
                Map<String, String> form = form(body);
                // Any client id and secret receive a token, whereas the real Huawei endpoint
                // rejects credentials it does not know.
                if (!"client_credentials".equals(form.get("grant_type"))
                        || form.get("client_id") == null || form.get("client_secret") == null) {
                    reply(exchange, 400, new JSONObject().put("error", 1101)
                            .put("error_description", "invalid request"));
                } else {
                    reply(exchange, 200, token("HMS, client " + form.get("client_id")));
                }
            } else if (host.equals("fcm.googleapis.com") && fcm.matches()) {
                JSONObject message = new JSONObject(body).optJSONObject("message");
                if (!authorized(exchange)) {
                    reply(exchange, 401, fcmError(401, "Request had invalid authentication credentials.",
                            "UNAUTHENTICATED"));
                } else if (message == null || !(message.has("token") || message.has("topic")
                        || message.has("condition"))) {
                    reply(exchange, 400, fcmError(400, "Recipient of the message is not set.",
                            "INVALID_ARGUMENT"));
                } else {
                    // Any device token string is accepted here, while real FCM rejects tokens that
                    // are not registered.
                    System.out.println("FCM accepted for project " + fcm.group(1) + ": " + message);
                    reply(exchange, 200, new JSONObject().put("name",
                            "projects/" + fcm.group(1) + "/messages/" + UUID.randomUUID()));
                }
            } else if (host.equals("push-api.cloud.huawei.com") && hms.matches()) {
                JSONObject message = new JSONObject(body).optJSONObject("message");
                if (!authorized(exchange)) {
                    reply(exchange, 401, hmsAnswer("80200001", "Oauth authentication error"));
                } else if (message == null || message.optJSONArray("token") == null
                        || message.getJSONArray("token").isEmpty()) {
                    reply(exchange, 400, hmsAnswer("80100003", "Illegal payload, message has no token"));
                } else {
                    System.out.println("HMS accepted for app " + hms.group(1) + ": " + message);
                    reply(exchange, 200, hmsAnswer("80000000", "Success"));
                }
            } else {
                reply(exchange, 404, new JSONObject().put("error", "no such endpoint: " + host + path));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, new JSONObject().put("error", "bad request: " + e.getMessage()));
        }
    }

    private static boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Tokens from both token endpoints share one set and never expire here despite expires_in.
        // A Google token is therefore accepted by the HMS send and the other way round, unlike the
        // real services.
        return authorization != null && issued.contains(authorization.replaceFirst("^Bearer ", ""));
    }

    private static JSONObject token(String whom) {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        System.out.println("Token issued for " + whom + ": " + token);
        return new JSONObject().put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer");
    }

    private static JSONObject fcmError(int code, String message, String status) {
        return new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message).put("status", status));
    }

    private static JSONObject hmsAnswer(String code, String msg) {
        return new JSONObject().put("code", code).put("msg", msg).put("requestId", UUID.randomUUID().toString());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
