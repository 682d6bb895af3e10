/*
 * Parses a server reply to a certificate request from an org.json object. The ResponseHeader
 * constructor reads code and msg first; only when that code parses to 0 are the certificate,
 * identifier and UUID strings and the nested attachData block read. Every string falls back to an
 * empty string when its key is absent, while a missing attachData is only logged and leaves that
 * field null. A reply with any other code keeps all these fields null.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseAckGetCert extends ResponseHeader {
    private String userid;
    private String cert;
    private String kcom;
    private String krindex;
    private String discval;
    private String svcuuid;
    private String writeuuid;
    private String indicateuuid;
    private String validType;//有效类型
    private AttachData attachData;

    /**
     * Leaves every field null, header included; values can then be filled only through the
     * setters.
     */
    public ResponseAckGetCert() {
    }

    /**
     * Throws whatever the header constructor throws: a NullPointerException for a null root, or a
     * JSONException when code or msg is absent.
     */
    public ResponseAckGetCert(JSONObject jsonRoot) {
        super(jsonRoot);
        // An empty or non-numeric code makes parseInt throw NumberFormatException out of this
        // constructor; a code such as 10157 skips the body and leaves every field null.
        if (isSuccessCompariDefault()) {
            // optString with a fallback turns an absent key or a JSON null into an empty string,
            // so after a successful parse these fields are never null.
            userid = jsonRoot.optString("userid", "");
            cert = jsonRoot.optString("cert", "");
            kcom = jsonRoot.optString("kcom", "");
            krindex = jsonRoot.optString("krindex", "");
            discval = jsonRoot.optString("discval", "");
            svcuuid = jsonRoot.optString("svcuuid", "");
            writeuuid = jsonRoot.optString("writeuuid", "");
            indicateuuid = jsonRoot.optString("indicateuuid", "");
            validType = jsonRoot.optString("validType", "");

            // optJSONObject returns null both when the key is missing and when its value is not a
            // JSON object, so either case goes to the logging branch.
            JSONObject attachObject = jsonRoot.optJSONObject("attachData");
            if (CheckNull.objectIsNull(attachObject)) {
                String messgae = "parse ResponseAckGetCert,the server response don't have 'attachData' node";
                // The exception is built only to carry a stack trace into the log and is not
                // thrown, so parsing finishes normally and attachData stays null.
                JSONException jsonException = new JSONException(messgae);
                LogUtils.e(ResponseAckGetCert.class.getSimpleName(), messgae, jsonException);
            } else {
                attachData = new AttachData(attachObject);
            }
        }
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKcom() {
        return kcom;
    }

    public void setKcom(String kcom) {
        this.kcom = kcom;
    }

    public String getKrindex() {
        return krindex;
    }

    public void setKrindex(String krindex) {
        this.krindex = krindex;
    }

    public String getDiscval() {
        return discval;
    }

    public void setDiscval(String discval) {
        this.discval = discval;
    }

    public String getSvcuuid() {
        return svcuuid;
    }

    public void setSvcuuid(String svcuuid) {
        this.svcuuid = svcuuid;
    }

    public String getWriteuuid() {
        return writeuuid;
    }

    public void setWriteuuid(String writeuuid) {
        this.writeuuid = writeuuid;
    }

    public String getIndicateuuid() {
        return indicateuuid;
    }

    public void setIndicateuuid(String indicateuuid) {
        this.indicateuuid = indicateuuid;
    }

    public AttachData getAttachData() {
        return attachData;
    }

    public void setAttachData(AttachData attachData) {
        this.attachData = attachData;
    }

    public String getValidType() {
        return validType;
    }

    public void setValidType(String validType) {
        this.validType = validType;
    }

    /**
     * Holds the seven strings of the attachData node; its constructor turns each absent key into
     * an empty string, so none are null after parsing.
     */
    public static class AttachData {
        String name;
        String carlicense;
        String carid;
        String phone;
        String mac;
        String pin;
        String vin;

        /**
         * Checks no response code; it relies on the caller having already ruled out a null
         * jsonRoot.
         */
        public AttachData(JSONObject jsonRoot) {
            name = jsonRoot.optString("name", "");
            carlicense = jsonRoot.optString("carlicense", "");
            carid = jsonRoot.optString("carid", "");
            phone = jsonRoot.optString("phone", "");
            mac = jsonRoot.optString("mac", "");
            pin = jsonRoot.optString("pin", "");
            vin = jsonRoot.optString("vin", "");
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCarlicense() {
            return carlicense;
        }

        public void setCarlicense(String carlicense) {
            this.carlicense = carlicense;
        }

        public String getCarid() {
            return carid;
        }

        public void setCarid(String carid) {
            this.carid = carid;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getPin() {
            return pin;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public String getVin() {
            return vin;
        }

        @Override
        public String toString() {
            return "AttachData{" +
                    "name='" + name + '\'' +
                    ", carlicense='" + carlicense + '\'' +
                    ", carid='" + carid + '\'' +
                    ", phone='" + phone + '\'' +
                    ", mac='" + mac + '\'' +
                    ", pin='" + pin + '\'' +
                    ", vin='" + vin + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // attachData prints as an empty string when it is null, which happens when the reply
        // lacked that node or the code was not 0; other null fields print as null.
        return "ResponseAckGetCert{" +
                "userid='" + userid + '\'' +
                ", cert='" + cert + '\'' +
                ", kcom='" + kcom + '\'' +
                ", krindex='" + krindex + '\'' +
                ", discval='" + discval + '\'' +
                ", svcuuid='" + svcuuid + '\'' +
                ", writeuuid='" + writeuuid + '\'' +
                ", indicateuuid='" + indicateuuid + '\'' +
                ", validType='" + validType + '\'' +
                ", attachData='" + (CheckNull.objectIsNull(attachData) ? "" : attachData.toString()) + '\'' +
                '}';
    }
}
