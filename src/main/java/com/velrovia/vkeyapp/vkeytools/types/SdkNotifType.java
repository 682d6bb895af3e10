/*
 * Notification types the SDK reports, numbered 1 to 10 in declaration order; getValueString gives
 * the code as decimal text, so U2FTRIGGER yields "5".
 */
package com.velrovia.vkeyapp.vkeytools.types;

/**
 * SDK通知宿主的消息类型（msgFromSdk的type）
 */
public enum SdkNotifType {
    USERID_NOT_MATCHED_CYWALLID(1), U2FRESULT_OK(2), U2FRESULT_NOT_OK(3), U2FRESULT_CNT_EXCEED(4), U2FTRIGGER(5), ESE_APP_UPDATE(6), SECURE_CHANNEL_CHANGE(7), VKEY_ASK_REVOKE(8), VKEY_STATUS_RETURNED_REVOKED(9), VKEY_STATUS_FINISHED(10);

    private int value;

    private SdkNotifType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public String getValueString() {
        return String.valueOf(this.value);
    }
}
