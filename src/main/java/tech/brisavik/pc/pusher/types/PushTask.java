/*
 * Immutable description of one push's system, app, device, transaction, user, type and
 * credentials; subclassing is allowed.
 */
package tech.brisavik.pc.pusher.types;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class PushTask {

    String systemId;
    String appId;
    String deviceId;
    String transactionId;
    String userId;
    DeviceType type;
    CredentialsAndTemplates credentialsAndTemplates;

}
