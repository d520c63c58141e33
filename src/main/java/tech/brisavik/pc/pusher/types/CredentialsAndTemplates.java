/*
 * Mutable holder pairing a credentials JSON object with a templates JSON object.
 */
package tech.brisavik.pc.pusher.types;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.json.JSONObject;

@Data
@AllArgsConstructor
public class CredentialsAndTemplates {
    private JSONObject credentials;
    private JSONObject templates;
}
