/*
 * ResponseHeader subclass carrying a CarInfo array; the getter and setter share one array
 * reference.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：车辆信息列表响应
 */
public class ResponseGetCarInfos extends ResponseHeader {
    private CarInfo[] cars;

    public CarInfo[] getCars() {
        return cars;
    }

    public void setCars(CarInfo[] cars) {
        this.cars = cars;
    }
}
