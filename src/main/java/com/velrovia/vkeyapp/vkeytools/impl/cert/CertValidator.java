/*
 * Checks a locally stored certificate before a car operation and builds the response that reports
 * the result. validate first sets code "4000", with the APDU data as text or a fixed message when
 * the APDU is null, as the message. It then runs three checks in order: start time, then expiry,
 * then remaining uses. The first check that fails replaces the code with 4005, 4006 or 4007. An
 * expired certificate is also marked EXPIRED and saved through the given LocalKeyManageInterface.
 */
package com.velrovia.vkeyapp.vkeytools.impl.cert;

import com.com.forpro.guard.tools.ByteArrayUtils;
import com.velrovia.vkeyapp.vkeytools.beans.ResponseReqValidCert;
import com.velrovia.vkeyapp.vkeytools.beans.VKeyCertInfo;
import com.velrovia.vkeyapp.vkeytools.interfaces.LocalKeyManageInterface;
import com.velrovia.vkeyapp.vkeytools.types.LimitType;
import com.velrovia.vkeyapp.vkeytools.types.LocalVkeyLifeCycle;
import com.velrovia.vkeyapp.vkeytools.types.VKeyType;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.Calendar;

public class CertValidator {

    /**
     * The constructor is private, so the only instance is the one held by SingletonHolder.
     */
    private CertValidator() {
    }

    private static class SingletonHolder {
        private final static CertValidator INSTANCE = new CertValidator();
    }

    /**
     * The JVM initializes SingletonHolder once, on the first call, so the instance is created
     * lazily and without explicit locking.
     */
    public static CertValidator getInstance() {

        return CertValidator.SingletonHolder.INSTANCE;

    }

    /**
     * 本地证书是否已经开始
     *
     * @param vKeyCertInfo 本地证书信息
     * @return 是否已开始
     */
    private boolean isStarted(VKeyCertInfo vKeyCertInfo) {
        Calendar currentTime = Calendar.getInstance();
        Calendar startTime = Calendar.getInstance();
        // getTimeStart must hold epoch milliseconds as a decimal string; a non-numeric or null
        // value makes Long.parseLong throw out of validate.
        startTime.setTimeInMillis(Long.parseLong(vKeyCertInfo.getTimeStart()));
        // after() is strict, so a check made in the exact start millisecond counts as not started.
        return currentTime.after(startTime);
    }

    /**
     * 本地证书是否过期
     *
     * @param vKeyCertInfo 本地证书信息
     * @return 是否过期
     */
    private boolean isNotExpired(VKeyCertInfo vKeyCertInfo) {
        Calendar currentTime = Calendar.getInstance();
        Calendar stopTime = Calendar.getInstance();
        stopTime.setTimeInMillis(Long.parseLong(vKeyCertInfo.getTimeStop()));
        // before() is strict, so at the exact stop millisecond the certificate already counts as
        // expired.
        return currentTime.before(stopTime);
    }

    /**
     * 本地证书是否还有使用次数
     *
     * @param vKeyCertInfo 本地证书信息
     * @return 是否还有使用次数
     */
    private boolean hasUsesLeft(VKeyCertInfo vKeyCertInfo) {
        //OWNER类型证书、INTERVAL限制类型证书或尚未使用（usedCounts为0）的证书视为可用
        if (vKeyCertInfo.getKeyType().equals(String.valueOf(VKeyType.OWNER.getValue())))
            return true;
        // Example: limitType "3" that is not INTERVAL, usedCounts 5, limitCounts "5" gives 5 < 5,
        // false, so 4007. With usedCounts 0 the limit is never read.
        if (Integer.parseInt(vKeyCertInfo.getLimitType()) == LimitType.INTERVAL.getValue()||vKeyCertInfo.getUsedCounts()==0)
            return true;
        int usedCountsLimit = Integer.valueOf(vKeyCertInfo.getLimitCounts());
        return vKeyCertInfo.getUsedCounts() < usedCountsLimit;
    }

    public ResponseReqValidCert validate(ResponseApdu responseApdu, VKeyCertInfo vKeyCertInfo, LocalKeyManageInterface localKeyManageInterface) {
        ResponseReqValidCert responseReqValidCert = new ResponseReqValidCert();
        String detail;
        if (CheckNull.objectIsNull(responseApdu)) {
            detail = "the response of the operating machine is empty";
        } else {
            detail = ByteArrayUtils.byteArrayToString(responseApdu.getData().toByteArray());
        }
        // If the certificate is null, or if all three checks pass, the response keeps this 4000
        // code and the detail message.
        responseReqValidCert.setCode("4000");
        responseReqValidCert.setMsg(detail);
        if (CheckNull.objectIsNull(vKeyCertInfo)) {
            return responseReqValidCert;
        }
        if (!isStarted(vKeyCertInfo)) {
            responseReqValidCert.setCode("4005");
            responseReqValidCert.setMsg("operate car fail,Operating time is not within the allowable operating time range, too early。startLimit = " + vKeyCertInfo.getTimeStart());
        } else if (!isNotExpired(vKeyCertInfo)) {
            responseReqValidCert.setCode("4006");
            responseReqValidCert.setMsg("operate car fail,May be have expired");
            // The lifecycle is changed on the passed object before saving, so the caller's copy
            // shows EXPIRED even if update throws. A save failure is only logged, and the response
            // stays 4006.
            vKeyCertInfo.setLifeCycle(LocalVkeyLifeCycle.EXPIRED.getValue());
            try {
                localKeyManageInterface.update(vKeyCertInfo);
            } catch (Exception exception) {
                LogUtils.e(CertValidator.class.getSimpleName(), exception.getMessage(), exception);
            }
        } else if (!hasUsesLeft(vKeyCertInfo)) {
            responseReqValidCert.setCode("4007");
            responseReqValidCert.setMsg("Failed to operate the car, your usage may have been used up");
        }
        return responseReqValidCert;
    }

}
