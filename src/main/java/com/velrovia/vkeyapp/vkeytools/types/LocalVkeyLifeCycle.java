/*
 * Holds each virtual key state's stored code (value) and ordering rank (step), and decides whether
 * a key may move from one state to another. Codes map back to constants by a linear search over
 * values(). A move is allowed only when the new step is not below the current one, so states
 * sharing a step can replace each other.
 */
package com.velrovia.vkeyapp.vkeytools.types;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

public enum LocalVkeyLifeCycle {
    NIL(0x00, 0),
    NOTDOWNLOAD(6, 1), // 未下载
    UNEFFECTIVE(8, 2), // 未激活
    U2F(0x01, 3), // U2F冻结
    U2F_CNT_EXCEED(9, 3), // 异常解锁次数
    U2F_UNSYNC(-1, 3),
    AVAIL(2, 4), // 已激活
    EXPIRED(3, 5), // 已过期
    OVERLIMIT(4, 5), // 使用次数超过限制
    REVOKED(5, 6), // 已销毁
    RETURN(7, 6); // 已传回

    private int value;
    private int step;// 记录key生命周期顺序

    private LocalVkeyLifeCycle(int value, int step) {
        this.value = value;
        this.step = step;
    }

    private LocalVkeyLifeCycle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    private static final String TAG = LocalVkeyLifeCycle.class.getSimpleName();

    /**
     * AVAIL (step 4) to EXPIRED (step 5) is allowed; EXPIRED back to AVAIL is not.
     */
    public boolean isAllowUpdateLifeCycle(LocalVkeyLifeCycle lifeCycle) {

        if (this.step <= lifeCycle.getStep()) {
            return true;
        }
        return false;
    }

    /**
     * An unknown code, such as 10, is logged and refused.
     */
    public boolean isAllowUpdateLifeCycle(int value) {
        LocalVkeyLifeCycle lifeCycle = getLocalVkeyLifeCycle(value);
        if (CheckNull.objectIsNull(lifeCycle)) {
            LogUtils.e(TAG, "not allow update life cycle,not found map value is " + value + "'s LocalVkeyLifeCycle");
            return false;
        }
        if (this.step <= lifeCycle.getStep()) {
            return true;
        }
        return false;
    }

    /**
     * REVOKED (code 5) to RETURN (code 7) passes because both have step 6; an unknown code on
     * either side returns false without logging.
     */
    public static boolean isAllowUpdateLifeCycle(int oldValue, int newValue) {
        LocalVkeyLifeCycle oldLocalVkeyLifeCycle = getLocalVkeyLifeCycle(oldValue);
        LocalVkeyLifeCycle newLocalVkeyLifeCycle = getLocalVkeyLifeCycle(newValue);

        if (CheckNull.objectIsNull(oldLocalVkeyLifeCycle)) {
            return false;
        }

        if (CheckNull.objectIsNull(newLocalVkeyLifeCycle)) {
            return false;
        }

        if (newLocalVkeyLifeCycle.getStep() < oldLocalVkeyLifeCycle.getStep()) {
            return false;
        }

        return true;

    }

    public static LocalVkeyLifeCycle getLocalVkeyLifeCycle(int value) {
        for (LocalVkeyLifeCycle life : LocalVkeyLifeCycle.values()) {
            if (life.getValue() == value) {
                return life;
            }
        }
        return null;
    }

    /**
     * Text that CheckNull treats as null gives null; other text is parsed as decimal, so "2" gives
     * AVAIL and "x" throws NumberFormatException.
     */
    public static LocalVkeyLifeCycle getLocalVkeyLifeCycle(String value) {
        if (CheckNull.stringIsNull(value)) {
            return null;
        }

        return getLocalVkeyLifeCycle(Integer.parseInt(value));
    }
}
