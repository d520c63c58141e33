/*
 * Sends one push task through the Huawei HMS push API. It reads the huawei credentials of the task
 * and gets an access token from HuaweiAuthToken. It then fills the task's user, system,
 * transaction and device values into the huawei templates. Each entry of the resulting transaction
 * array is posted as its own messages:send request on the shared HTTP client. The count of
 * accepted messages decides the result, and any exception gives null.
 */
package tech.brisavik.pc.pusher.service;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

import tech.brisavik.pc.pusher.types.DeviceType;
import tech.brisavik.pc.pusher.types.HuaweiAuthToken;
import tech.brisavik.pc.pusher.types.PushTask;
import tech.brisavik.pc.pusher.utils.PusherUtils;

@Slf4j
@Component
@RequiredArgsConstructor
public class HuaweiSender implements Sender<PushTask> {

    /**
     * This is the value of the code field in an HMS answer body that marks a message as accepted.
     * An HTTP 200 carrying any other code still counts as a failure.
     */
    private static final String HMS_SUCCESS = "80000000";

    private final HuaweiAuthToken huaweiAuthToken;
    /**
     * The client is injected through the generated constructor and shared, and each response is
     * closed inside the loop.
     */
    private final CloseableHttpClient httpClient;

    @Override
    public Integer sendPush(PushTask task) {
        log.trace("Push settings: {}", task.toString());

        try {
            JSONObject credentials = task.getCredentialsAndTemplates().getCredentials().getJSONObject("huawei");
            String clientId = credentials.getString("client_id");
            String accessToken = huaweiAuthToken.getAccessToken(credentials.getString("client_secret"), clientId,
                    task.getAppId());

            final Map<String, String> placeholders = new HashMap<>();
            placeholders.put("%USER_ID%", task.getUserId());
            placeholders.put("%SYSTEM_ID%", task.getSystemId());
            placeholders.put("%TRANSACTION_ID%", task.getTransactionId());
            placeholders.put("%DEVICE_TOKEN%", task.getDeviceId());

            // Placeholders are replaced in the JSON text of the templates object, which is then
            // parsed again. The text after replacement must still be valid JSON, or the parse
            // below throws and the task returns null.
            String templatedJson = PusherUtils.replaceEach(
                    task.getCredentialsAndTemplates().getTemplates().getJSONObject("huawei")
                            .getJSONObject("templates").toString(),
                    placeholders
            );

            log.debug("contentJSON: {}", templatedJson);

            // The templates must hold a transaction array whose elements each carry a message
            // object, sent with validate_only false. An empty array sends nothing: result 0 equals
            // length 0, so the task returns 1.
            JSONArray transaction = new JSONObject(templatedJson).getJSONArray("transaction");
            int result = 0;
            for (int i = 0; i < transaction.length(); i++) {
                HttpPost post = new HttpPost("https://push-api.cloud.huawei.com/v1/" + clientId + "/messages:send");
                post.addHeader("Authorization", "Bearer " + accessToken);
                post.setEntity(new StringEntity(new JSONObject().put("validate_only", false)
                        .put("message", transaction.getJSONObject(i).getJSONObject("message")).toString(),
                        ContentType.APPLICATION_JSON));
                try (CloseableHttpResponse response = httpClient.execute(post)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String responseBody = EntityUtils.toString(response.getEntity());
                    // optString gives an empty string when code is absent, so that answer counts
                    // as a failure. A body that is not JSON makes the JSONObject constructor
                    // throw, which leaves the later messages unsent and returns null.
                    if (statusCode == 200 && HMS_SUCCESS.equals(new JSONObject(responseBody).optString("code"))) {
                        result++;
                    } else {
                        log.error("Exception occurred while sending push to: " + task.getDeviceId() +
                                ", http code [" + statusCode + "], response body is [" + responseBody + "]");
                    }
                }
            }
            log.info("Count of successfully sent messages: {}", result);

            // Returns 1 only when every message succeeded, as AndroidSender does.
            return result == transaction.length() ? 1 : null;

        } catch (Exception e) {
            log.error("Error while sending push for device " + task.getDeviceId() + ": ", e);
            return null;
        }
    }

    /**
     * SenderService keys its senders by this value, so HUAWEI tasks are routed here.
     */
    @Override
    public DeviceType deviceType() {
        return DeviceType.HUAWEI;
    }
}
