package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：车辆操作记录
 */
public class OperateHistory {
}
