/*
 * Carries a PusherError together with a message and can render itself as the service's JSON answer
 * body. The first constructor takes the message directly, while the second extracts it from an
 * upstream answer of the form answer.result with error_code and error_message. toAnswerJSON then
 * nests the error's numeric value and that message under answer.result, with answer_type
 * "result_only" and version 3.
 */
package tech.brisavik.pc.pusher.exceptions;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.json.JSONObject;

@ToString
@EqualsAndHashCode(callSuper = true)
@Getter
public class PusherException extends Exception {
    private static final long serialVersionUID = 1765657788L;

    private final PusherError error;

    private final String message;

    public PusherException(PusherError error, String message) {
        super(message);
        this.error = error;
        this.message = message;
    }

    /**
     * If "answer" or "result" is absent the message stays null, but inside "result" both
     * error_code and error_message must be present, or getInt/getString throw JSONException;
     * super() gets no message here.
     */
    public PusherException(PusherError error, JSONObject jsonObject) {
        String myMessage = null;

        JSONObject obj = jsonObject.optJSONObject("answer");
        if (obj != null) {
            obj = obj.optJSONObject("result");
            if (obj != null) {
                myMessage = obj.getInt("error_code") + ": " + obj.getString("error_message");
            }
        }
        this.error = error;
        this.message = myMessage;
    }

    public String toAnswerJSON() {
        JSONObject result = new JSONObject();
        // Uses the enum's numeric value, not its HTTP code, so APPID_IS_EMPTY yields 304; a null
        // message makes org.json drop the error_message key.
        result.put("error_code", this.error.getValue());
        result.put("error_message", this.message);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", result);

        JSONObject jsonResponseBody = new JSONObject();
        jsonResponseBody.put("answer_type", "result_only");
        jsonResponseBody.put("answer_version", 3);
        jsonResponseBody.put("answer", jsonObject);

        return jsonResponseBody.toString();
    }

    /**
     * Returns the field so both constructors report the same text, since the JSON constructor
     * never passes its message to super.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
