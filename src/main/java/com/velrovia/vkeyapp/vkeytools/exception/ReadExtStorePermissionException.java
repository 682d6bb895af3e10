/*
 * Signals that reading external storage was not permitted; getMessage and getLocalizedMessage
 * return the same fixed English text.
 */
package com.velrovia.vkeyapp.vkeytools.exception;

public class ReadExtStorePermissionException extends Exception {

    @Override
    public String getMessage(){
        return "Cannot get the permission of READ_EXTERNAL_STORAGE";
    }

    @Override
    public String getLocalizedMessage(){
        return "Cannot get the permission of READ_EXTERNAL_STORAGE";
    }
}
