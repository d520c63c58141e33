/*
 * Spring application event carrying a FirebaseApp and its SystemAndApp; the app also serves as the
 * event source.
 */
package tech.brisavik.pc.pusher.types;

import com.google.firebase.FirebaseApp;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class FirebaseEvent extends ApplicationEvent {

    private final FirebaseApp firebaseApp;
    private final SystemAndApp systemAndApp;

    public FirebaseEvent(FirebaseApp firebaseApp, SystemAndApp systemAndApp) {
        super(firebaseApp);
        this.firebaseApp = firebaseApp;
        this.systemAndApp = systemAndApp;
    }
}
