package tech.brisavik.pc.pusher.service;

import tech.brisavik.pc.pusher.exceptions.PusherException;
import tech.brisavik.pc.pusher.types.DeviceType;

/**
 * Sends one push task through the gateway of its device type. A non-null result means sent.
 */
public interface Sender<T> {

    Integer sendPush(T task) throws PusherException;

    DeviceType deviceType();
}
