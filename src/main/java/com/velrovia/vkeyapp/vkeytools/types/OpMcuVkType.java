/*
 * Lists the command codes for vehicle actions as 32-bit ints written with digit separators, so
 * 0x0100_0001 is the int 0x01000001. Each constant only carries its code through getValue, and
 * every literal is below 0x7FFF_FFFF, so none turns negative as an int. Most on/off pairs differ
 * only in the lowest bit, with the start or open code one above the stop or close code, as with
 * DOOR_OPEN 0x0100_0001 and DOOR_CLOSE 0x0100_0000. Codes are not unique, so nothing here can turn
 * a code back into a single action.
 */
package com.velrovia.vkeyapp.vkeytools.types;

/**
 * Some constants share a code. AIR_PURIFY_START equals AIR_CONDITIONER_START (0x0500_0001),
 * AIR_PURIFY_STOP equals AIR_CONDITIONER_STOP, and all sixteen AC_STOP_DEGREE constants carry
 * 0x0500_0004. SEAT_VENTILATION_START_LOW and SEAT_WARM_START_LEVEL_1 differ only in the low byte,
 * 0x81 versus 0x41.
 */
public enum OpMcuVkType {
    // Init
    INIT(0x0000_0001),
    // 车门
    DOOR_OPEN(0x0100_0001), DOOR_CLOSE(0x0100_0000),
    // 寻车
    SEARCH(0x0C00_0001),
    // 引擎
    ENGINE_START(0x0400_0001),
    // 空调
    AIR_CONDITIONER_START(0x0500_0001), AIR_CONDITIONER_STOP(0x0500_0000), AIR_PURIFY_START(0x0500_0001), AIR_PURIFY_STOP(
            0x0500_0000),
    // 除雾
    FRONT_WINDOW_DEFROST_START(0x0200_0081), FRONT_WINDOW_DEFROST_STOP(0x0200_0080), REAR_WINDOW_HEAT_START(
            0x0200_0069), REAR_WINDOW_HEAT_STOP(0x0200_0068),
    // 车窗
    ALL_WINDOWS_OPEN(0x0200_0039), ALL_WINDOWS_CLOSE(0x0200_0038),

    /**
     * The window codes share the 0x0200 upper half with ALL_WINDOWS, defrost and sky-light codes,
     * so only the lower half tells them apart: here open is 0x0009 and close is 0x0008.
     */
    LEFT_FRONT_WINDOW_OPEN(0x0200_0009), LEFT_FRONT_WINDOW_CLOSE(0x0200_0008),

    RIGHT_FRONT_WINDOW_OPEN(0x0200_0011), RIGHT_FRONT_WINDOW_CLOSE(0x0200_0010),

    LEFT_REAR_WINDOW_OPEN(0x0200_0019), LEFT_REAR_WINDOW_CLOSE(0x0200_0018),

    /**
     * Single-window lower halves step by 0x08 from window to window, from 0x0008 for the left
     * front to 0x0020 for the right rear, with each open code one higher than its close code.
     */
    RIGHT_REAR_WINDOW_OPEN(0x0200_0021), RIGHT_REAR_WINDOW_CLOSE(0x0200_0020),

    // 通风
    VENTILATION_START(0x0B00_0001), VENTILATION_STOP(0x0B00_0000),
    // 天窗
    SKY_LIGHT_OPEN(0x0200_0031), SKY_LIGHT_HALF_OPEN(0x0200_0033), SKY_LIGHT_CLOSE(0x0200_0030),
    // 遮阳帘
    SUN_SHADE_OPEN(0x0700_0001), SUN_SHADE_CLOSE(0x0700_0000),
    // 后备箱
    TRUNK_OPEN(0x0800_0001), TRUNK_SUSPEND(0x0800_0003), TRUNK_CLOSE(0x0800_0000),

    // 座椅
    SEAT_VENTILATION_START_HIGH(0x0303_0081), SEAT_VENTILATION_START_MIDIUM(0x0302_0081), SEAT_VENTILATION_START_LOW(
            0x0301_0081), SEAT_VENTILATION_STOP(0x0300_0080),
    // 加热
    SEAT_WARM_START_LEVEL_1(0x0301_0041), SEAT_WARM_START_LEVEL_2(0x0302_0041), SEAT_WARM_START_LEVEL_3(0x0303_0041), SEAT_WARM_STOP(
            0x0300_0040),
    // 一键升温/降温
    ONE_KEY_WARM_START(0x0A00_0001), ONE_KEY_WARM_STOP(0x0A00_0000), ONE_KEY_COOL_START(0x0B00_00C1), ONE_KEY_COOL_STOP(
            0x0B00_00C0),
    // 远程泊车
    REMOTE_PARKING_IN(0x0D00_0201), REMOTE_PARKING_OUT(0x0D00_0001),
    // 引擎
    ENGINE_STOP(0x0400_0000),
    // 方向盘加热
    WHEEL_WARM_START(0x0900_0041), WHEEL_WARM_STOP(0x0900_0040),
    // 一键除雾
    ONE_KEY_DEFROST_START(0x0200_00B9), ONE_KEY_DEFROST_STOP(0x0200_00B8),

    // 空调快捷键
    AC_START_DEGREE_16(0x0516_0005), AC_START_DEGREE_17(0x0517_0005), AC_START_DEGREE_18(0x0518_0005), AC_START_DEGREE_19(
            0x0519_0005), AC_START_DEGREE_20(0x0520_0005), AC_START_DEGREE_21(0x0521_0005), AC_START_DEGREE_22(
                    0x0522_0005), AC_START_DEGREE_23(0x0523_0005), AC_START_DEGREE_24(0x0524_0005), AC_START_DEGREE_25(
                            0x0525_0005), AC_START_DEGREE_26(0x0526_0005), AC_START_DEGREE_27(0x0527_0005), AC_START_DEGREE_28(
                                    0x0528_0005), AC_START_DEGREE_29(
                                    0x0529_0005), AC_START_DEGREE_30(0x0530_0005), AC_START_DEGREE_31(
                                            0x0531_0005), AC_STOP_DEGREE_16(0x0500_0004), AC_STOP_DEGREE_17(
                                                    0x0500_0004), AC_STOP_DEGREE_18(
                                                            0x0500_0004), AC_STOP_DEGREE_19(
                                                                    0x0500_0004), AC_STOP_DEGREE_20(
                                                                            0x0500_0004), AC_STOP_DEGREE_21(
                                                                                    0x0500_0004), AC_STOP_DEGREE_22(
                                                                                            0x0500_0004), AC_STOP_DEGREE_23(
                                                                                                    0x0500_0004), AC_STOP_DEGREE_24(
                                                                                                            0x0500_0004), AC_STOP_DEGREE_25(
                                                                                                                    0x0500_0004), AC_STOP_DEGREE_26(
                                                                                                                            0x0500_0004), AC_STOP_DEGREE_27(
                                                                                                                                    0x0500_0004), AC_STOP_DEGREE_28(
                                                                                                                                            0x0500_0004), AC_STOP_DEGREE_29(
                                                                                                                                                    0x0500_0004), AC_STOP_DEGREE_30(
                                                                                                                                                            0x0500_0004), AC_STOP_DEGREE_31(
                                                                                                                                                                    0x0500_0004),
    // 迎宾功能
    WELCOME_FUNC_OPEN(0x0F01_0001), WELCOME_FUNC_CLOSE(0x0F01_0000),
    // 仪式感信号
    RITUAL_SIGNAL_OPEN(0x0F02_0001), RITUAL_SIGNAL_CLOSE(0x0F02_0000),

    // 充电口
    CHARGING_UNLOCK(0x0E00_0001),

    // 状态检测
    STATUS_CHECK(0x0F03_0001);

    /**
     * Not final, so setValue can replace it at run time.
     */
    private int value;

    private OpMcuVkType(int value) {
        this.value = value;
    }

    /**
     * Enum constants are shared singletons, so a new value here changes the code sent for this
     * action by every caller, including callers that already hold the constant.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Returns the current code, which is the declared literal unless setValue has replaced it.
     */
    public int getValue() {
        return this.value;
    }

}
