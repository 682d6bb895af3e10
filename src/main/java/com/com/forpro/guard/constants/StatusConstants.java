/*
 * Supplies one fixed integer status value through a static getter, with no state.
 */
package com.com.forpro.guard.constants;

public class StatusConstants {

    public static int getSuccessStatus(){
        return        0x9003;
    }


}
