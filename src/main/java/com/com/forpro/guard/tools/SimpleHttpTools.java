/*
 * Sends JSON POST requests through OkHttp on a background thread and reports each result to a
 * loopj AsyncHttpResponseHandler on the thread that owns the Handler field. Each post registers
 * its callback under a random key, and the worker thread sends a Message carrying that key.
 * handleMessage then looks the callback up, calls onSuccess or onFailure and removes the entry. A
 * failure stores its exception in a second map under the same key before the message is sent.
 * Every request builds a fresh client whose TLS socket factory is made from an embedded PEM
 * certificate, and form-style parameters are first turned into a flat JSON object.
 */
package com.com.forpro.guard.tools;

import android.os.Handler;
import android.os.Message;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.com.forpro.guard.handlers.RandomBytes;
import com.gi_de.cywall.tls.CYWALLSSLSocketFactory;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Instances hold state that every request through them shares: the base URL, the token and both
 * pending-request maps.
 */
public class SimpleHttpTools {

    /**
     * Prefix for every request path; the constructor replaces it with its url argument.
     */
    private String BASE_URL = "http://192.168.8.23:20376/api";

    /**
     * Sent as the token header on every request and empty until AddHeaderToken is called; the
     * header is read when post builds the request, so a later token change affects only requests
     * posted afterwards.
     */
    private String token = "";

    /**
     * Message.what codes that tell handleMessage which outcome a worker thread reported.
     */
    private static final int MSG_HDLR_WHAT_RESP_SUCCESS = 39169;

    private static final int MSG_HDLR_WHAT_RESP_FAILED = 39170;

    private static final String TAG = SimpleHttpTools.class.getSimpleName();

    /**
     * Media type for every request body; the JSON string is encoded with the UTF-8 charset it
     * names.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Callbacks waiting for a response, keyed by the random key from post; an entry lives from
     * post until handleMessage dispatches it.
     */
    private HashMap<String, AsyncHttpResponseHandler> mAsyncHttpResponseHandler;

    /**
     * Holds the exception for a failed request until handleMessage passes it to onFailure; it is
     * removed together with the callback.
     */
    private HashMap<String, Exception> mLastException;

    public SimpleHttpTools(String url, int port) {
        BASE_URL = url;

        // Both maps are created here because post and handleMessage use them without null checks.
        mAsyncHttpResponseHandler = new HashMap<>();
        mLastException = new HashMap<>();
    }

    public void AddHeaderToken(String gbgToken){
        token = gbgToken;
    }


    /**
     * Plain concatenation with no separator added, so a base ending in /api and a relative path
     * /login give .../api/login, and the caller must supply the leading slash.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }


    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object; all callbacks run on that thread, which must therefore have a
     * Looper.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch(msg.what){
                case MSG_HDLR_WHAT_RESP_SUCCESS: {
                    String rKey = msg.getData().getString("key");
                    LogUtils.i(TAG, "handle.handleMessage: MSG_HDLR_WHAT_RESP_SUCCESS key=" + msg.getData().getString("key"), true);
                    // Status is always reported as 200 with no headers, whatever the server sent;
                    // the body comes from the bytes the worker put in the message data.
                    mAsyncHttpResponseHandler.get(rKey).onSuccess(200, null, msg.getData().getByteArray("respdata"));
                    // Removing the entry means each key is dispatched at most once.
                    mAsyncHttpResponseHandler.remove(rKey);
                }   break;
                case MSG_HDLR_WHAT_RESP_FAILED: {
                    String rKey = msg.getData().getString("key");
                    LogUtils.i(TAG, "handle.handleMessage: MSG_HDLR_WHAT_RESP_FAILED key=" + msg.getData().getString("key"), true);
                    // Status is always 500 here, even for an HTTP error such as 404; the real code
                    // survives only in the exception message the worker built.
                    mAsyncHttpResponseHandler.get(rKey).onFailure(500, null, null, mLastException.get(rKey));
                    mAsyncHttpResponseHandler.remove(rKey);
                    mLastException.remove(rKey);

                }   break;
                default:
            }
        }
    };

    public void post(String url, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
            // Example: params rendering as a=1&b=2 are posted as {"a":"1","b":"2"}.
            post(url, requestStr2Json(params.toString()), responseHandler);
    }

    public void post(final String url, final String jsonStr,
                     final AsyncHttpResponseHandler responseHandler) {


        // Six random bytes rendered as a string tag this request; the same key travels in the
        // Message data back to handleMessage.
        final String rKey = ByteArrayUtils.byteArrayToString(RandomBytes.generateRandomBytes(6));

        // Registered before the try block so that every failure path below finds a callback,
        // including errors thrown while the client or request is built.
        mAsyncHttpResponseHandler.put(rKey, responseHandler);

        try {
            final OkHttpClient client;

                // A new client with its own socket factory is built for each call; nothing is
                // reused between requests.
                client = getHttpClient();

            final String absoluteUrl = this.getAbsoluteUrl(url);
            final RequestBody requestBody = RequestBody.create(JSON, jsonStr);
            // The Connection: close header asks the server to close the socket after the reply.
            final Request request = new Request.Builder().addHeader("token",token).addHeader("Connection","close").url(absoluteUrl).post(requestBody).build();

            LogUtils.i(TAG, "post: url=" + absoluteUrl + "   ,jsonStr=" + jsonStr + "random key=" + rKey + "    ,body=" + requestBody.toString(), true);

            // execute() blocks, so it runs on a new thread; results reach the caller only through
            // handler messages, never by a direct callback from this thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Response response = client.newCall(request).execute();

                        if(response.isSuccessful()) {
                            // The whole body is read into a byte array here so that only plain
                            // bytes travel in the Message Bundle.
                            byte[] respData = response.body().bytes();
                            LogUtils.i(TAG, "post: random key=" + rKey + "    ,response status is ok,response content=" + new String(respData),true);
                            Message successMsg = Message.obtain(handler, MSG_HDLR_WHAT_RESP_SUCCESS);
                            successMsg.getData().putByteArray("respdata", respData);
                            successMsg.getData().putString("key", rKey);
                            successMsg.sendToTarget();
                        } else {
                            LogUtils.i(TAG, "post: response status is error,response content=" + (CheckNull.stringIsNull(response.toString()) ? "null" : response.toString()),true);
                            // isSuccessful covers codes 200 to 299; any other code becomes an
                            // exception whose message carries it, for example "Response status
                            // 404".
                            RuntimeException ex = new RuntimeException("Response status " + response.code());
                            // Stored before sendToTarget so the map entry already exists when
                            // handleMessage runs.
                            mLastException.put(rKey, ex);
                            Message errMsg = Message.obtain(handler, MSG_HDLR_WHAT_RESP_FAILED);
                            errMsg.getData().putString("key", rKey);
                            errMsg.sendToTarget();
                       }
                    } catch (Exception ex) {
                        // Covers I/O errors and timeouts from execute as well as failures while
                        // reading the body; they are reported the same way as an HTTP error.
                        LogUtils.e(TAG, "post exception:" + ex.getMessage(), ex);
                        mLastException.put(rKey, ex);
                        Message errMsg = Message.obtain(handler, MSG_HDLR_WHAT_RESP_FAILED);
                        errMsg.getData().putString("key", rKey);
                        errMsg.sendToTarget();
                    }
                }
            }.start();

        } catch (Exception e) {
            // Errors while building the client or request are also delivered through the handler,
            // so post never throws them to its caller and the callback always runs asynchronously.
            mLastException.put(rKey, e);
            Message errMsg = Message.obtain(handler, MSG_HDLR_WHAT_RESP_FAILED);
            errMsg.getData().putString("key", rKey);
            errMsg.sendToTarget();
        }
    }

    // Turns "k1=v1&k2=v2" into a flat JSON object; values starting with '{' are written unquoted.
    private String requestStr2Json(String jsonString) {

        // Empty segments, from an empty input or a doubled '&', are skipped below, so an empty
        // string yields {}.
        String[] keyArray = jsonString.split("&");

        StringBuffer json = new StringBuffer();

        int index = 0;

        json.append("{");

        for(String str : keyArray) {
            if(str.isEmpty()) {
                continue;
            }
            // index only records whether a pair has already been written, so commas go between
            // pairs and never before the first.
            if(index != 0) {
                json.append(",");
            }

            // A segment without '=' gets one appended so that it yields an empty value, and the
            // limit of 2 keeps any later '=' in the value. For example, c gives "c":"" and k=a=b
            // gives "k":"a=b".
            String field[] = (str.contains("=") ? str : str + "=").split("=", 2);

            json.append("\"");

            json.append(field[0]);

            // A value starting with '{' is treated as JSON already and written without quotes, so
            // b={"x":2} becomes "b":{"x":2}; the same test below decides whether a closing quote
            // is added.
            if (field[1].startsWith("{")) {
                json.append("\":");
            }else{
                json.append("\":\"");
            }

            json.append(field[1]);

            if (field[1].startsWith("{")) {
                json.append("");
            }else{
                json.append("\"");
            }


            index = 1;
        }

        json.append("}");

        return json.toString();
    }

    private OkHttpClient getHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Both the connect and read timeouts are 20000 ms, after which execute throws and the
        // request is reported as failed.
        builder.connectTimeout(20000L, TimeUnit.MILLISECONDS).readTimeout(20000L, TimeUnit.MILLISECONDS);
        CYWALLSSLSocketFactory cywallssslSocketFactory = null;

        // The selector is the constant 1, which matches neither case, so every client takes the
        // default branch and uses DEFAULT_CA_PREVIOUS.
        switch (1) {
            case 20:
                cywallssslSocketFactory = new CYWALLSSLSocketFactory(CHANGAN_46046);
                break;
            case 21:
                cywallssslSocketFactory = new CYWALLSSLSocketFactory(DEFAULT_CA);
                break;
            default:
                cywallssslSocketFactory = new CYWALLSSLSocketFactory(DEFAULT_CA_PREVIOUS);
        }

        // Passed together with the socket factory because OkHttp's sslSocketFactory overload takes
        // both a factory and an X509TrustManager.
        final X509TrustManager x509TrustManager = createEmptyTrustManager();
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Delegates to the platform default verifier, so the server certificate must match
                // the requested host name.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        builder.hostnameVerifier(hostnameVerifier);

        builder.sslSocketFactory(cywallssslSocketFactory, x509TrustManager);

        return builder.build();
    }

    // Trust manager backed by an empty PKCS12 key store.
    private static X509TrustManager createEmptyTrustManager() {
        TrustManagerFactory factory = null;
        try {
            // A PKCS12 store loaded with a null stream and password starts empty, and the PKIX
            // factory below is initialised from that store.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);

            factory = TrustManagerFactory.getInstance("PKIX");
            factory.init(ks);

        } catch (GeneralSecurityException ignore) {
        } catch (IOException ignore) {
        }

        assert factory != null;
        final TrustManager[] tms = factory.getTrustManagers();
        // Anything other than exactly one X509TrustManager fails with IllegalStateException
        // instead of returning an unexpected type.
        if (tms.length != 1 || !(tms[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers.");
        }
        return (X509TrustManager) tms[0];
    }

    String LET_S_ENCRYPT_CA = "-----BEGIN CERTIFICATE-----\n" +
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
     * PEM text that the switch in getHttpClient would pass to the socket factory for the selector
     * value 20.
     */
    private static final String CHANGAN_46046 = "-----BEGIN CERTIFICATE-----\n" +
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
     * PEM text for the switch's default branch, which is always taken because the selector is
     * fixed at 1.
     */
    String DEFAULT_CA_PREVIOUS = "-----BEGIN CERTIFICATE-----\n" +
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
     * PEM text that the switch in getHttpClient would pass to the socket factory for the selector
     * value 21.
     */
    String DEFAULT_CA = "-----BEGIN CERTIFICATE-----\n" +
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
}
