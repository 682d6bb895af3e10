/*
 * Signals that the coarse location permission could not be obtained; both message getters return
 * identical fixed text.
 */
package com.velrovia.vkeyapp.vkeytools.exception;

public class LocationPermissionException extends Exception {

    @Override
    public String getMessage(){
        return "Cannot get the permission ACCESS_COARSE_LOCATION";
    }

    @Override
    public String getLocalizedMessage(){
        return "Cannot get the permission ACCESS_COARSE_LOCATION";
    }
}
