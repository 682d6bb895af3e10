/*
 * Signals that Bluetooth is off, with a fixed message for both plain and localized text.
 */
package com.velrovia.vkeyapp.vkeytools.exception;

/**
 * 描述：蓝牙没有打开异常<br/>
 */

public class BleDisabledException extends Exception {

    @Override
    public String getMessage() {
        return "Bluetooth is disabled";
    }

    @Override
    public String getLocalizedMessage() {
        return "Bluetooth is disabled";
    }

}
