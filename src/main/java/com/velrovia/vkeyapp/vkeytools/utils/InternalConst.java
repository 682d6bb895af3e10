/*
 * Holds shared constants with no behavior: integer result codes, two-byte card status values, four
 * PEM-encoded certificate strings, relative HTTP paths, and string keys and tags. Every field is
 * static final and set from literals only, so the Java language treats each as a constant variable
 * whose value is copied into the code that reads it when that code is compiled. Changing a value
 * here therefore takes effect only after every reading class is recompiled as well.
 */
package com.velrovia.vkeyapp.vkeytools.utils;

/**
 * The class has only static fields and its implicit public constructor, so an instance would carry
 * no state; read the fields through the class name.
 */
public class InternalConst {

    /**
     * Success here is 0, which is in a different code space from the card status values below,
     * where success is 0x9000 (36864 decimal); a card result compared against this value would
     * never match on success.
     */
    public static final int DEFAULT_SUCCESS = 0;
    /**
     * These are plain int codes like DEFAULT_SUCCESS, and 10164 and 10103 overlap none of the card
     * values (26245, 27272, 27015, 36864) or the 201/202 pair, so one int can hold any of them
     * without ambiguity.
     */
    public static final int DCK_REQVKEY_SMS_CODE_INVALID = 10164;
    public static final int USER_ID_NOT_MATCHE_CYWALLID = 10103;
    // card operate
    public static final int ESE_RESPONSE_IS_SUCCESS = 0x9000;
    /**
     * 服务正在升级中
     */
    public static final int ESE_RESPONSE_IS_UPDATING = 0x6685;

    /**
     * 0x6A88 splits into high byte 0x6A and low byte 0x88; every card value fits in 16 bits, so
     * two response bytes must be combined as an unsigned big-endian number to compare equal,
     * because as a signed short 0x9000 would become -28672.
     */
    public static final int ESE_MUTUAL_AUTH_RESPONSE_CERT_INVALID = 0x6A88;

    /**
     * A card response is matched against these values only by exact equality of the whole 16-bit
     * number, so both bytes must agree.
     */
    public static final int ESE_OPERATE_CAR_RESPONSE_FAIL = 0x6987;

    /**
     * let's encrypt使用的CA证书
     */
    @Deprecated
    public static final String LET_S_ENCRYPT_CA = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDdTCCAl2gAwIBAgILBAAAAAABFUtaw5QwDQYJKoZIhvcNAQEFBQAwVzELMAkG\n" +
            "A1UEBhMCQkUxGTAXBgNVBAoTEEdsb2JhbFNpZ24gbnYtc2ExEDAOBgNVBAsTB1Jv\n" +
            "b3QgQ0ExGzAZBgNVBAMTEkdsb2JhbFNpZ24gUm9vdCBDQTAeFw05ODA5MDExMjAw\n" +
            "MDBaFw0yODAxMjgxMjAwMDBaMFcxCzAJBgNVBAYTAkJFMRkwFwYDVQQKExBHbG9i\n" +
            "YWxTaWduIG52LXNhMRAwDgYDVQQLEwdSb290IENBMRswGQYDVQQDExJHbG9iYWxT\n" +
            "aWduIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDaDuaZ\n" +
            "jc6j40+Kfvvxi4Mla+pIH/EqsLmVEQS98GPR4mdmzxzdzxtIK+6NiY6arymAZavp\n" +
            "xy0Sy6scTHAHoT0KMM0VjU/43dSMUBUc71DuxC73/OlS8pF94G3VNTCOXkNz8kHp\n" +
            "1Wrjsok6Vjk4bwY8iGlbKk3Fp1S4bInMm/k8yuX9ifUSPJJ4ltbcdG6TRGHRjcdG\n" +
            "snUOhugZitVtbNV4FpWi6cgKOOvyJBNPc1STE4U6G7weNLWLBYy5d4ux2x8gkasJ\n" +
            "U26Qzns3dLlwR5EiUWMWea6xrkEmCMgZK9FGqkjWZCrXgzT/LCrBbBlDSgeF59N8\n" +
            "9iFo7+ryUp9/k5DPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8E\n" +
            "BTADAQH/MB0GA1UdDgQWBBRge2YaRQ2XyolQL30EzTSo//z9SzANBgkqhkiG9w0B\n" +
            "AQUFAAOCAQEA1nPnfE920I2/7LqivjTFKDK1fPxsnCwrvQmeU79rXqoRSLblCKOz\n" +
            "yj1hTdNGCbM+w6DjY1Ub8rrvrTnhQ7k4o+YviiY776BQVvnGCv04zcQLcFGUl5gE\n" +
            "38NflNUVyRRBnMRddWQVDf9VMOyGj/8N7yy5Y0b2qvzfvGn9LhJIZJrglfCm7ymP\n" +
            "AbEVtQwdpf5pLGkkeB6zpxxxYu7KyJesF12KwvhHhm4qxFYxldBniYUr+WymXUad\n" +
            "DKqC5JlR3XC321Y9YeRq4VzW9v493kHMB65jUr9TU/Qr6cf9tveCX4XSQRjbgbME\n" +
            "HMUfpIBvFSDJ3gyICh3WZlXi/EjJKSZp4A==\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * PEM text of one X.509 certificate, with 64-character base64 lines between the BEGIN and END
     * markers; unlike the deprecated string above, it ends right after the END marker with no
     * trailing newline, so code that splits or joins these strings must not assume one.
     */
    public static final String SIHUI_CHANGAN_20191008 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\n" +
            "A1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\n" +
            "Z24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\n" +
            "MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\n" +
            "A1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\n" +
            "hvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\n" +
            "RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\n" +
            "gHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\n" +
            "KPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\n" +
            "QQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\n" +
            "XriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\n" +
            "DgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\n" +
            "LkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\n" +
            "RUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\n" +
            "jjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n" +
            "6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\n" +
            "mcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\n" +
            "Mx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\n" +
            "WD9f\n" +
            "-----END CERTIFICATE-----";

    /**
     * Same PEM layout; the base64 body must stay intact character for character, since any change
     * alters the decoded DER bytes and makes parsing or signature checks fail.
     */
    public static final String CHANGAN_46046 = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDJDCCAgwCCQDWEqua/uCPQTANBgkqhkiG9w0BAQsFADBUMQswCQYDVQQGEwJD\n" +
            "TjELMAkGA1UECAwCQ1ExCzAJBgNVBAcMAkNRMQ0wCwYDVQQKDARDUUNBMQ0wCwYD\n" +
            "VQQLDARDUUNBMQ0wCwYDVQQDDARDUUNBMB4XDTE2MDcyNzA0MzEwMFoXDTM2MDcy\n" +
            "MjA0MzEwMFowVDELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAkNRMQswCQYDVQQHDAJD\n" +
            "UTENMAsGA1UECgwEQ1FDQTENMAsGA1UECwwEQ1FDQTENMAsGA1UEAwwEQ1FDQTCC\n" +
            "ASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK/W7u7qq7gM0tox46qPrvyf\n" +
            "JHA329S8ZPE4LkTzfPSZWK3x1KYmi6jv1OLJGibFEKqoYurZlDIoYUx07NkWekKM\n" +
            "E4T/ekAMXY6IpGdKWvaPBtrCReidNFuzsAOBRvMO0gZ/Cya9O8DUXek2veVlg3Sq\n" +
            "qU1fxqmQF2k22pRRi9CwwzLIahIGwZPExuI3uJ5QXAR9L8isBsHSxQKwRFAiJMLu\n" +
            "fTYUkZjv1BwvXvYTcJIX+sjFD9C2M3JLhrhqZuF40NosRxRwXNOzw9hF4lthnWp9\n" +
            "SfBQbp15FNIoSDT/P0ipDq42krsOmRc1+1o49Xz3a9ff8Y7t+mZVo5/3qqPJuK0C\n" +
            "AwEAATANBgkqhkiG9w0BAQsFAAOCAQEArNRXbewBzAcIDXEI2EG+dxETXA4IXvpV\n" +
            "mba1tzEs4QVKsLqyZXgMDsi6vtJ5HN3p/2gvbGoZu8098qnv0cxe7FGXhCQTLewk\n" +
            "M1GdGEfmAu17jdZUB282MhM1NO7IFP2plFlPH7bcpa5wBOcxVzqxueB+Gg4/ijMM\n" +
            "nyFeR9y7HVO9KW/BhuxrwWng9yAxolsCZ4GDL4zWDZbCXNbLlGbE/RyZw2xj9wea\n" +
            "/UyNeycRR9d+0xEq7Hczpcr+Ul1RoDWwZ1CHymKrBEQSIvOiEI6Xl3gnZrtfBxne\n" +
            "ZGF/VA/YC/l2hagrU7rcIsvrfZjOChvhaCG1J2VYQB6fY6/cltpn1Q==\n" +
            "-----END CERTIFICATE-----";

    /**
     * The longest of the four certificate strings; its last base64 line is shorter than 64
     * characters and ends with '=' padding, which must be kept for the body to decode.
     */
    public static final String CHANGAN_PRODUCT_VERSION = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFGjCCBAKgAwIBAgIQCgRw0Ja8ihLIkKbfgm7sSzANBgkqhkiG9w0BAQsFADBh\n" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
            "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD\n" +
            "QTAeFw0xOTA2MjAxMjI3NThaFw0yOTA2MjAxMjI3NThaMF8xCzAJBgNVBAYTAlVT\n" +
            "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\n" +
            "b20xHjAcBgNVBAMTFUdlb1RydXN0IENOIFJTQSBDQSBHMTCCASIwDQYJKoZIhvcN\n" +
            "AQEBBQADggEPADCCAQoCggEBALFJ+j1KeZVG4jzgQob23lQ8PJUNhY31ufZihuUx\n" +
            "hYc6HSU4Lw0fxfA43a9DpJl74M3E6F1ZRBOfJ+dWnaiyYD0PxRIQd4wJisti4Uad\n" +
            "vz61IYY/oQ/Elxk/X7GFDquYuxCSyBdHtTVMXCxFSvQ2C/7jWZFDfGGKKNoQSiJy\n" +
            "wDe8iiHbUOakLMmXmOTZyWJnFdR/TH5YNTiMKCNUPHAleG4IigGxDyL/gbwrdDNi\n" +
            "bDA4lUNhD0xNvPjQ8BNKqm5HWDvirUuHdC+4hpi0GJO34O3iiRV16YmWTuVFNboU\n" +
            "LDZ0+PQtctJnatpuZKPGyKX6jCpPvzzPw/EhNDlpEdrYHZMCAwEAAaOCAc4wggHK\n" +
            "MB0GA1UdDgQWBBSRn14xFa4Qn61gwffBzKpINC8MJjAfBgNVHSMEGDAWgBQD3lA1\n" +
            "VtFMu2bwo+IbG8OXsj3RVTAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0lBBYwFAYIKwYB\n" +
            "BQUHAwEGCCsGAQUFBwMCMA8GA1UdEwEB/wQFMAMBAf8wMQYIKwYBBQUHAQEEJTAj\n" +
            "MCEGCCsGAQUFBzABhhVodHRwOi8vb2NzcC5kY29jc3AuY24wRAYDVR0fBD0wOzA5\n" +
            "oDegNYYzaHR0cDovL2NybC5kaWdpY2VydC1jbi5jb20vRGlnaUNlcnRHbG9iYWxS\n" +
            "b290Q0EuY3JsMIHOBgNVHSAEgcYwgcMwgcAGBFUdIAAwgbcwKAYIKwYBBQUHAgEW\n" +
            "HGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwgYoGCCsGAQUFBwICMH4MfEFu\n" +
            "eSB1c2Ugb2YgdGhpcyBDZXJ0aWZpY2F0ZSBjb25zdGl0dXRlcyBhY2NlcHRhbmNl\n" +
            "IG9mIHRoZSBSZWx5aW5nIFBhcnR5IEFncmVlbWVudCBsb2NhdGVkIGF0IGh0dHBz\n" +
            "Oi8vd3d3LmRpZ2ljZXJ0LmNvbS9ycGEtdWEwDQYJKoZIhvcNAQELBQADggEBABfg\n" +
            "eXrxIrtlixBv+KMDeqKxtNJbZiLDzJBkGCd4HI63X5eS6BElJBn6mI9eYVrr7qOL\n" +
            "Tp7WiO02Sf1Yrpaz/ePSjZ684o89UAGpxOfbgVSMvo/a07n/220jUWLxzaJhQNLu\n" +
            "lACXwwWsxYf8twP8glkoIHnUUNTlhsyyl1ZzvVC4bDpI4hC6QkJGync1MNqYSMj8\n" +
            "tZbhQNw3HdSmcTO0Nc/J/pK2VZc6fFbKBgspmzdHc6jMKG2t4lisXEysS3wPcg0a\n" +
            "Nfr1Odl5+myh3MnMK08f6pTXvduLz+QZiIh8IYL+Z6QWgTZ9e2jnV8juumX1I8Ge\n" +
            "7cZdtNnTCB8hFfwGLUA=\n" +
            "-----END CERTIFICATE-----";


    // HTTP INTERFACE
    /**
     * registerSdk
     */
    public static final String INTERFACE_REGISTER_SDK = "/registerSdk";

    /**
     * Like INTERFACE_REGISTER_SDK, each path below begins with '/' and carries no host, port or
     * query part.
     */
    public static final String INTERFACE_REPORT_DEVICE_INFO = "/vkeyEquipmentInformation";
    public static final String INTERFACE_REVOKE_BAT = "/reqRevokeBat";
    public static final String INTERFACE_ACK_VKEY_RETURN = "/ackVkeyReturn";

    /**
     * Kept apart from the three paths above but follows the same leading-slash form.
     */
    public static final String INTERFACE_ACK_U2F_VALID = "/ackU2fValid";

    /**
     * Tag values for the two validation kinds; Java String equality is case-sensitive, so "sms"
     * does not equal VKEY_VALID_SMS.
     */
    public static final String VKEY_VALID_SMS = "SMS";
    public static final String VKEY_VALID_U2F = "U2F";
    /**
     * Key names, not values: CYWALL_ID_KEY is all lower case while USER_ID_HASH_KEY is camel case,
     * so each must be used exactly as spelled.
     */
    public static final String CYWALL_ID_KEY = "cywallid";
    public static final String USER_ID_HASH_KEY = "userIdHashData";

    /**
     * Pair of three-digit codes, 201 for the null case and 202 for the exist case by their names;
     * both sit below the five-digit codes and the card values, so none collide.
     */
    public static final int CYWALL_ID__NULL = 201;
    public static final int CYWALL_ID__EXIST = 202;


}
