/*
 * Immutable pair of system and app strings; Lombok @Data generates the constructor, getters,
 * equals and hashCode.
 */
package tech.brisavik.pc.pusher.types;

import java.io.Serializable;

import lombok.Data;

@Data
public class SystemAndApp implements Serializable {

    private final String system;
    private final String app;
}
