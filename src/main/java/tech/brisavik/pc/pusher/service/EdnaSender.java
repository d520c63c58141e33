/*
 * Stands in as the sender for DeviceType.EDNA and only logs the task at debug and trace levels,
 * sending nothing.
 */
package tech.brisavik.pc.pusher.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.types.DeviceType;
import tech.brisavik.pc.pusher.types.PushTask;

@Slf4j
@Component
public class EdnaSender implements Sender<PushTask> {

    @Override
    public Integer sendPush(PushTask pushTask) throws PusherException {
        log.debug("Request to send push to Edna device with id: " + pushTask.getDeviceId());
        log.debug(" -- Push to Edna has not been realized yet. Skipping");
        log.trace("Push settings " + pushTask.getCredentialsAndTemplates().toString());
        // Always reports success, so callers count Edna tasks as delivered.
        return 1;
    }

    @Override
    public DeviceType deviceType() {
        return DeviceType.EDNA;
    }
}
