/*
 * Checks a VKeyCertInfo's validity window against the current clock. It reads the start and stop
 * times as epoch-millisecond strings through Long.parseLong, so a null or non-numeric time throws
 * NumberFormatException. The holder class creates the single instance on the first getInstance
 * call, and the JVM's class initialisation makes that happen once.
 */
package com.velrovia.vkeyapp.vkeytools.types;

import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;

import java.util.Calendar;

public class BusinessUtil {

    private BusinessUtil() {

    }

    public static BusinessUtil getInstance() {
        return BusinessUtilHolder.INSTANCE;
    }

    public boolean isBeforeStart(VKeyCertInfo info) {
        Calendar timeStart = Calendar.getInstance();
        timeStart.setTimeInMillis(Long.parseLong(info.getTimeStart()));
        Calendar currentTime = Calendar.getInstance();

        return currentTime.before(timeStart);

    }

    public boolean isAfterStop(VKeyCertInfo info) {

        Calendar timeStop = Calendar.getInstance();
        timeStop.setTimeInMillis(Long.parseLong(info.getTimeStop()));
        Calendar currentTime = Calendar.getInstance();

        return currentTime.after(timeStop);

    }

    /**
     * Both bounds are exclusive, and each method reads the clock separately. With start 1000, stop
     * 2000 and a clock reading of 1000, isEffective, isBeforeStart and isAfterStop all return
     * false, so the three checks do not always place a moment in exactly one case.
     */
    public boolean isEffective(VKeyCertInfo info) {
        Calendar currentTime = Calendar.getInstance();
        Calendar timeStart = Calendar.getInstance();
        timeStart.setTimeInMillis(Long.parseLong(info.getTimeStart()));
        Calendar timeStop = Calendar.getInstance();
        timeStop.setTimeInMillis(Long.parseLong(info.getTimeStop()));
        return (currentTime.after(timeStart) && currentTime.before(timeStop));

    }

    private static class BusinessUtilHolder {
        private static final BusinessUtil INSTANCE = new BusinessUtil();
    }
}
