/*
 * Spring application event carrying an APNs client and its SystemAndApp; the client also serves as
 * the event source.
 */
package tech.brisavik.pc.pusher.types;

import com.eatthepath.pushy.apns.ApnsClient;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class ApnsEvent extends ApplicationEvent {

    private final ApnsClient apnsClient;
    private final SystemAndApp systemAndApp;

    public ApnsEvent(ApnsClient apnsClient, SystemAndApp systemAndApp) {
        super(apnsClient);
        this.apnsClient = apnsClient;
        this.systemAndApp = systemAndApp;
    }
}
