/*
 * Device kinds a push can target, with a case-insensitive parser from text.
 */
package tech.brisavik.pc.pusher.types;

import java.util.Arrays;
import java.util.stream.Collectors;

import tech.brisavik.pc.pusher.exceptions.PusherError;
import tech.brisavik.pc.pusher.exceptions.PusherException;

public enum DeviceType {
    IOS, ANDROID, HUAWEI, TELEGRAM, EDNA;

    /**
     * Matching ignores case, so "ios" gives IOS; null or unknown input throws
     * INCORRECT_DEVICE_TYPE with a message listing IOS;ANDROID;HUAWEI;TELEGRAM;EDNA.
     */
    public static DeviceType toDeviceType(String value) throws PusherException {
        return Arrays.stream(DeviceType.values()).filter(type -> type.name().equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> new PusherException(PusherError.INCORRECT_DEVICE_TYPE,
                        "incorrect device type. Must be one of [" +
                                Arrays.stream(DeviceType.values()).map(Enum::name).collect(Collectors.joining(";")) + "]"));
    }
}
