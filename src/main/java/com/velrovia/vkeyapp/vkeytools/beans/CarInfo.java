/*
 * Plain mutable holder for one vehicle's record: a numeric id, brand, licence, model and VIN. It
 * can be filled at once through the full constructor or field by field through the setters, and no
 * value is checked.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：车辆信息
 */
public class CarInfo {
    private int id;
    private String brand;
    private String license;
    private String model;
    private String vin;

    /**
     * Leaves every string null and the id zero until the setters run.
     */
    public CarInfo() {
    }

    public CarInfo(int id, String brand, String license, String model, String vin) {
        this.id = id;
        this.brand = brand;
        this.license = license;
        this.model = model;
        this.vin = vin;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }
}
