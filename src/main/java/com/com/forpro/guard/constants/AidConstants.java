/*
 * Supplies one fixed application identifier string through a static getter, with no state.
 */
package com.com.forpro.guard.constants;

public class AidConstants {

    public static String getAid(){
        return "D2760001185347410001";
    }
}
