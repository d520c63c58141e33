/*
 * Drives the Spring application through MockMvc. Each push case posts a request, polls the
 * notification until it leaves CREATED, and compares the final status. Other cases check the error
 * answers for bad requests and for an unknown notification, and how Huawei tokens are kept per
 * key.
 */
package tech.brisavik.pc.pusher;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import stubs.PushGateways;
import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.types.HuaweiAuthToken;

/**
 * Runs the pushes through the application context against the gateway stand-in, with the
 * external config folder stubs/config (set for the test JVM in pom.xml).
 */
@SpringBootTest
@AutoConfigureMockMvc
class PCPusherApplicationTest {

    static {
        // Runs once when the class is initialized. A failure is rethrown as an
        // IllegalStateException, which fails the whole class.
        try {
            PushGateways.start(Path.of("stubs/gateways.p12"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The counter is shared by every invocation, so ids run from 1001 upward. Each push case gets
     * a fresh id, and none equals the id 1 used for the unknown notification.
     */
    private static final AtomicLong notificationIds = new AtomicLong(1000);

    @Autowired
    private MockMvc mvc;

    @Autowired
    private HuaweiAuthToken huaweiAuthToken;

    @ParameterizedTest
    @CsvSource({
            "/send_push, edna, demo, SENT",
            "/send_push_message, edna, demo, SENT",
            "/send_push, android, demo, SENT",
            "/send_push, ios, demo, SENT",
            "/send_push, huawei, demo, SENT",
            // the android entry of this system has no target, which the gateway refuses
            "/send_push, android, no-target, ERROR"
    })
    void pushIsSentAndItsStatusRead(String path, String deviceType, String systemId, String expected)
            throws Exception {
        long id = notificationIds.incrementAndGet();
        mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(new JSONObject()
                        .put("system_id", systemId).put("app_id", "com.example.demo").put("device_type", deviceType)
                        .put("device_id", "device-" + id).put("notification_id", id).toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.answer.result.error_code").value(0));
        String pushStatus = "CREATED";
        // Polls every 100 ms, at most 100 times or about ten seconds. The send runs on the pool
        // after the request has already been answered with error_code 0.
        for (int i = 0; i < 100 && pushStatus.equals("CREATED"); i++) {
            Thread.sleep(100);
            pushStatus = new JSONObject(mvc.perform(get("/notifications/" + id)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString()).getString("push_status");
        }
        assertEquals(expected, pushStatus);
    }

    /**
     * Each row gives a request body, the expected error_code and the expected HTTP status. A body
     * that is not JSON expects 100 with 500.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"app_id\":\"com.example.demo\",\"device_type\":\"nokia\"}|315|400",
            "{\"app_id\":\"com.example.demo\",\"device_type\":\"telegram\"}|315|400",
            "{\"app_id\":\"\",\"device_type\":\"edna\"}|304|400",
            "{\"app_id\":\"com.unknown\",\"device_type\":\"edna\"}|305|400",
            "not json|100|500"
    })
    void mistakeGetsItsErrorAnswer(String body, int errorCode, int httpStatus) throws Exception {
        mvc.perform(post("/send_push").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().is(httpStatus))
                .andExpect(jsonPath("$.answer_type").value("result_only"))
                .andExpect(jsonPath("$.answer.result.error_code").value(errorCode));
    }

    @Test
    void unknownNotificationHasNoResult() throws Exception {
        // No push case uses id 1, so it is expected to be unknown: error_code 236 with HTTP 400.
        mvc.perform(get("/notifications/1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.answer.result.error_code").value(236));
    }

    @Test
    void huaweiTokenIsKeptPerKeyAndARefusalIsAnError() throws Exception {
        // The same secret, client and key must give the same token, and another key a different
        // one. A null secret must raise a PusherException.
        String token = huaweiAuthToken.getAccessToken("secret", "client", "key-1");
        assertEquals(token, huaweiAuthToken.getAccessToken("secret", "client", "key-1"));
        assertNotEquals(token, huaweiAuthToken.getAccessToken("secret", "client", "key-2"));
        assertThrows(PusherException.class, () -> huaweiAuthToken.getAccessToken(null, "client", "key-3"));
    }
}
