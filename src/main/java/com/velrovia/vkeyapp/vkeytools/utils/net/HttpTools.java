/*
 * Sends JSON POST requests through OkHttp to a base URL set once with init, on a singleton reached
 * through getInstance. Each call builds a fresh client whose TLS goes through a
 * CYWALLSSLSocketFactory built from an inline PEM certificate. Each request also carries a token
 * header read from secure storage. The blocking call runs as a Job on AsyncTools, the body is read
 * on that worker thread, and the outcome is routed to one of the three IHttpResponse callbacks.
 * postWithPool delivers on the main thread, while postWithSingle uses the queue path and delivers
 * on the main thread or inline, as its flag says.
 */
package com.velrovia.vkeyapp.vkeytools.utils.net;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.app.core.task.job.Job;
import com.gi_de.cywall.tls.CYWALLSSLSocketFactory;
import com.velrovia.vkeyapp.vkeytools.impl.CywallSecureStorage;
import com.velrovia.vkeyapp.vkeytools.utils.AsyncTools;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpTools {

  private static final String TAG = HttpTools.class.getSimpleName();

  /**
   * Content type for every request body, so both post methods send the given string as UTF-8 JSON.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  /**
   * Bound to the main looper, so every Runnable posted here runs on the UI thread; the post
   * methods deliver callbacks through it.
   */
  private final  Handler defaultHandler = new Handler(Looper.getMainLooper());

  /**
   * Set by init and joined to each relative url by plain concatenation, so a base ending in a
   * slash plus a url starting with one gives a double slash.
   */
  private String baseUrl;

  public String getBaseUrl() {
    return baseUrl;
  }

  private void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  private final static String LET_S_ENCRYPT_CA =  "-----BEGIN CERTIFICATE-----\n" +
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
   * Builds a new client on each call, with 20-second connect and read timeouts, so no client
   * settings carry over between requests.
   */
  private  OkHttpClient getHttpClient() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(20000L, TimeUnit.MILLISECONDS).readTimeout(20000L, TimeUnit.MILLISECONDS);
    CYWALLSSLSocketFactory factory = null;

    // Selects the pinned CA certificate for the CYWALL socket factory
    switch (1) {
      // The switch selector is the literal 1, so this case runs and its certificate text is what
      // the factory constructor receives.
      case 1:
        factory = new CYWALLSSLSocketFactory("-----BEGIN CERTIFICATE-----\nMIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\nA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\nZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\nMTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\nA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\nhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\nRgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\ngHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\nKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\nQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\nXriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\nDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\nLkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\nRUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\njjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\nmcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\nMx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\nWD9f\n-----END CERTIFICATE-----");
        break;

      case 20:
        factory = new CYWALLSSLSocketFactory("-----BEGIN CERTIFICATE-----\nMIIDJDCCAgwCCQDWEqua/uCPQTANBgkqhkiG9w0BAQsFADBUMQswCQYDVQQGEwJD\nTjELMAkGA1UECAwCQ1ExCzAJBgNVBAcMAkNRMQ0wCwYDVQQKDARDUUNBMQ0wCwYD\nVQQLDARDUUNBMQ0wCwYDVQQDDARDUUNBMB4XDTE2MDcyNzA0MzEwMFoXDTM2MDcy\nMjA0MzEwMFowVDELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAkNRMQswCQYDVQQHDAJD\nUTENMAsGA1UECgwEQ1FDQTENMAsGA1UECwwEQ1FDQTENMAsGA1UEAwwEQ1FDQTCC\nASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK/W7u7qq7gM0tox46qPrvyf\nJHA329S8ZPE4LkTzfPSZWK3x1KYmi6jv1OLJGibFEKqoYurZlDIoYUx07NkWekKM\nE4T/ekAMXY6IpGdKWvaPBtrCReidNFuzsAOBRvMO0gZ/Cya9O8DUXek2veVlg3Sq\nqU1fxqmQF2k22pRRi9CwwzLIahIGwZPExuI3uJ5QXAR9L8isBsHSxQKwRFAiJMLu\nfTYUkZjv1BwvXvYTcJIX+sjFD9C2M3JLhrhqZuF40NosRxRwXNOzw9hF4lthnWp9\nSfBQbp15FNIoSDT/P0ipDq42krsOmRc1+1o49Xz3a9ff8Y7t+mZVo5/3qqPJuK0C\nAwEAATANBgkqhkiG9w0BAQsFAAOCAQEArNRXbewBzAcIDXEI2EG+dxETXA4IXvpV\nmba1tzEs4QVKsLqyZXgMDsi6vtJ5HN3p/2gvbGoZu8098qnv0cxe7FGXhCQTLewk\nM1GdGEfmAu17jdZUB282MhM1NO7IFP2plFlPH7bcpa5wBOcxVzqxueB+Gg4/ijMM\nnyFeR9y7HVO9KW/BhuxrwWng9yAxolsCZ4GDL4zWDZbCXNbLlGbE/RyZw2xj9wea\n/UyNeycRR9d+0xEq7Hczpcr+Ul1RoDWwZ1CHymKrBEQSIvOiEI6Xl3gnZrtfBxne\nZGF/VA/YC/l2hagrU7rcIsvrfZjOChvhaCG1J2VYQB6fY6/cltpn1Q==\n-----END CERTIFICATE-----");
        break;

      case 21:
        factory = new CYWALLSSLSocketFactory("-----BEGIN CERTIFICATE-----\nMIIFGjCCBAKgAwIBAgIQCgRw0Ja8ihLIkKbfgm7sSzANBgkqhkiG9w0BAQsFADBh\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\nd3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD\nQTAeFw0xOTA2MjAxMjI3NThaFw0yOTA2MjAxMjI3NThaMF8xCzAJBgNVBAYTAlVT\nMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\nb20xHjAcBgNVBAMTFUdlb1RydXN0IENOIFJTQSBDQSBHMTCCASIwDQYJKoZIhvcN\nAQEBBQADggEPADCCAQoCggEBALFJ+j1KeZVG4jzgQob23lQ8PJUNhY31ufZihuUx\nhYc6HSU4Lw0fxfA43a9DpJl74M3E6F1ZRBOfJ+dWnaiyYD0PxRIQd4wJisti4Uad\nvz61IYY/oQ/Elxk/X7GFDquYuxCSyBdHtTVMXCxFSvQ2C/7jWZFDfGGKKNoQSiJy\nwDe8iiHbUOakLMmXmOTZyWJnFdR/TH5YNTiMKCNUPHAleG4IigGxDyL/gbwrdDNi\nbDA4lUNhD0xNvPjQ8BNKqm5HWDvirUuHdC+4hpi0GJO34O3iiRV16YmWTuVFNboU\nLDZ0+PQtctJnatpuZKPGyKX6jCpPvzzPw/EhNDlpEdrYHZMCAwEAAaOCAc4wggHK\nMB0GA1UdDgQWBBSRn14xFa4Qn61gwffBzKpINC8MJjAfBgNVHSMEGDAWgBQD3lA1\nVtFMu2bwo+IbG8OXsj3RVTAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0lBBYwFAYIKwYB\nBQUHAwEGCCsGAQUFBwMCMA8GA1UdEwEB/wQFMAMBAf8wMQYIKwYBBQUHAQEEJTAj\nMCEGCCsGAQUFBzABhhVodHRwOi8vb2NzcC5kY29jc3AuY24wRAYDVR0fBD0wOzA5\noDegNYYzaHR0cDovL2NybC5kaWdpY2VydC1jbi5jb20vRGlnaUNlcnRHbG9iYWxS\nb290Q0EuY3JsMIHOBgNVHSAEgcYwgcMwgcAGBFUdIAAwgbcwKAYIKwYBBQUHAgEW\nHGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwgYoGCCsGAQUFBwICMH4MfEFu\neSB1c2Ugb2YgdGhpcyBDZXJ0aWZpY2F0ZSBjb25zdGl0dXRlcyBhY2NlcHRhbmNl\nIG9mIHRoZSBSZWx5aW5nIFBhcnR5IEFncmVlbWVudCBsb2NhdGVkIGF0IGh0dHBz\nOi8vd3d3LmRpZ2ljZXJ0LmNvbS9ycGEtdWEwDQYJKoZIhvcNAQELBQADggEBABfg\neXrxIrtlixBv+KMDeqKxtNJbZiLDzJBkGCd4HI63X5eS6BElJBn6mI9eYVrr7qOL\nTp7WiO02Sf1Yrpaz/ePSjZ684o89UAGpxOfbgVSMvo/a07n/220jUWLxzaJhQNLu\nlACXwwWsxYf8twP8glkoIHnUUNTlhsyyl1ZzvVC4bDpI4hC6QkJGync1MNqYSMj8\ntZbhQNw3HdSmcTO0Nc/J/pK2VZc6fFbKBgspmzdHc6jMKG2t4lisXEysS3wPcg0a\nNfr1Odl5+myh3MnMK08f6pTXvduLz+QZiIh8IYL+Z6QWgTZ9e2jnV8juumX1I8Ge\n7cZdtNnTCB8hFfwGLUA=\n-----END CERTIFICATE-----");
        break;

      // On these cases factory stays null, and that null is what gets passed to sslSocketFactory
      // below.
      case 0:
      default:
        break;
    }

    // Pairs the socket factory with the trust manager from createEmptyTrustManager; OkHttp's
    // two-argument sslSocketFactory takes both together.
    X509TrustManager trustManager = createEmptyTrustManager();

    // Keeps the platform's default hostname check, so the server name must still match its
    // certificate after the handshake.
    HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    builder.sslSocketFactory(factory, trustManager);
    builder.hostnameVerifier(hostnameVerifier);

    return builder.build();

  }

  /**
   * Returns the only X509TrustManager of a PKIX factory that was initialised with a freshly
   * loaded, empty PKCS12 keystore, so it brings no trust anchors of its own.
   */
  private X509TrustManager createEmptyTrustManager() {
    TrustManagerFactory trustManagerFactory = null;
    try {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // load(null, null) creates an empty store; a KeyStore must be loaded before
      // TrustManagerFactory.init can read it.
      keyStore.load(null, null);
      trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
      trustManagerFactory.init(keyStore);
    } catch (GeneralSecurityException | IOException ignored) {
    }
    // The catch above ignores failures, and this assert only acts when assertions are enabled;
    // otherwise a null factory fails with a NullPointerException on the next line.
    assert trustManagerFactory != null;
    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
    // Guards the cast below: anything but exactly one X509TrustManager stops client construction
    // with an IllegalStateException.
    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
      throw new IllegalStateException("Unexpected default trust managers.");
    }
    return (X509TrustManager) trustManagers[0];
  }

  /**
   * Private, so the holder's INSTANCE is the only object and callers go through getInstance.
   */
  private HttpTools() {

  }

  /**
   * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM runs
   * class initialisation once even under concurrent first calls.
   */
  private static class HttpToolsHolder {
    private final static HttpTools INSTANCE = new HttpTools();
  }

  public static HttpTools getInstance() {
    return HttpToolsHolder.INSTANCE;
  }

  /**
   * Must run before either post method, since both read baseUrl when building the URL; calling it
   * again changes the prefix only for later requests.
   */
  public void init(String baseUrl) {
    setBaseUrl(baseUrl);
  }

  /**
   * Reads the stored jwtToken entry on every request, so a token saved later is picked up without
   * calling init again.
   */
  private String getUserToken() {
    return CywallSecureStorage.getInstance().read("jwtToken");
  }

  /**
   * Builds the request on the calling thread, then runs the blocking execute through
   * AsyncTools.asyncExecute; every outcome is posted to httpResponse on the main thread.
   */
  public void postWithPool(
      final String url,
      final String requestBody,
      final IHttpResponse httpResponse) {
    final String absoluteUrl = getBaseUrl() + url;
    final RequestBody body = RequestBody.create(JSON, requestBody);
    final OkHttpClient okHttpClient = getHttpClient();

    // Connection: close asks the server to end the connection after this exchange; the token
    // header carries the stored value.
    final Request request = new Request.Builder().addHeader("token", getUserToken()).addHeader("Connection", "close")
        .url(absoluteUrl)
        .post(body)
        .build();

    LogUtils.i(TAG, "post: url=" + absoluteUrl
        + "   " + ",jsonStr=" + requestBody + "    " + ",request=" + request.toString(), true);

    AsyncTools.getInstance().asyncExecute(new Job() {
      @Override
      public void run() {
        //同步请求
        try {

          // execute blocks this worker thread until the response arrives or a 20-second timeout
          // fires; a network failure throws and reaches the outer catch.
          final Response response = okHttpClient.newCall(request).execute();
          // The body is read here on the worker thread, and only the callbacks run on the main
          // thread.
          String msg = null;
          IOException readError = null;
          if (!CheckNull.objectIsNull(response)) {
            try {
              ResponseBody responseBody = response.body();
              // string() reads the whole body into memory and can be consumed only once, which is
              // why it happens here before the hand-off; a missing body becomes placeholder text
              // instead of null.
              msg = CheckNull.objectIsNull(responseBody) ? "response body is null" : responseBody.string();
            } catch (IOException e) {
              readError = e;
            }
          }
          // Copied into final locals so the main-thread Runnable can capture them.
          final String responseMsg = msg;
          final IOException bodyError = readError;
          defaultHandler.post(new Runnable() {
            @Override
            public void run() {
              // A null response is reported through onError with code -2, no headers and no
              // message.
              if (CheckNull.objectIsNull(response)) {
                httpResponse.onError(-2, null, null,
                    new RuntimeException("the server response is null"));
              } else {
                try {
                  if (bodyError != null) {
                    // Rethrowing sends a body read failure to the catch below, which reports it
                    // through onFail with the HTTP code and the exception message instead of the
                    // body.
                    throw bodyError;
                  }
                  // Goes to onFail when isSuccessful() is false and to onSuccess otherwise, with the same
                  // code and headers in both cases.
                  if (!response.isSuccessful()) {
                    httpResponse.onFail(response.code(), Header.getHeaders(response.headers()), responseMsg);
                  } else {
                    httpResponse
                        .onSuccess(response.code(), Header.getHeaders(response.headers()), responseMsg);
                  }
                } catch (IOException e) {
                  httpResponse
                      .onFail(response.code(), Header.getHeaders(response.headers()), e.getMessage());
                }

              }

            }
          });
        } catch (final Exception e) {
          // Any exception from the call, for example a timeout, reaches onError on the main thread
          // with code -2 and the exception itself.
          defaultHandler.post(new Runnable() {
            @Override
            public void run() {
              httpResponse.onError(-2, null, null, e);
            }
          });

        }
      }
    });
  }

  /**
   * Builds the request the same way as postWithPool, but the Job goes to AsyncTools.queueExecute,
   * and isRunOnUiThread picks whether callbacks are posted to the main thread or run on the worker
   * thread.
   */
  public void postWithSingle(
      final boolean isRunOnUiThread,
      final String url,
      final String requestBody,
      final IHttpResponse httpResponse) {
    final String absoluteUrl = getBaseUrl() + url;
    final RequestBody body = RequestBody.create(JSON, requestBody);
    final OkHttpClient okHttpClient = getHttpClient();

    final Request request = new Request.Builder().addHeader("token", getUserToken()).addHeader("Connection", "close")
        .url(absoluteUrl)
        .post(body)
        .build();

    LogUtils.i(TAG, "post: url=" + absoluteUrl
        + "   " + ",jsonStr=" + requestBody + "    " + ",request=" + request.toString(), true);

    AsyncTools.getInstance().queueExecute(new Job() {
      @Override
      public void run() {
        try {
          LogUtils.i(TAG, "单线程排队执行任务开始：url=" + absoluteUrl + "     "
                  + ",requestBody=" + requestBody
                  , true);
          // Blocks the worker thread for this call; its failures go to the outer catch, which
          // follows the same thread choice as results.
          final Response response = okHttpClient.newCall(request).execute();
          String msg = null;
          IOException readError = null;
          if (!CheckNull.objectIsNull(response)) {
            try {
              ResponseBody responseBody = response.body();
              msg = CheckNull.objectIsNull(responseBody) ? "response msg is null" : responseBody.string();
            } catch (IOException e) {
              readError = e;
            }
          }
          final String responseMsg = msg;
          final IOException bodyError = readError;

          // One Runnable holds the whole dispatch, so the same code can run on the main thread or
          // inline, as the flag chooses.
          Runnable runnable = new Runnable() {

            @Override
            public void run() {
              if (CheckNull.objectIsNull(response)) {
                httpResponse.onError(-2, null, null,
                    new RuntimeException("the server response is null"));
              } else {
                try {
                  if (bodyError != null) {
                    throw bodyError;
                  }
                  if (!response.isSuccessful()) {
                    httpResponse.onFail(response.code(), Header.getHeaders(response.headers()), responseMsg);
                  } else {
                    httpResponse
                        .onSuccess(response.code(), Header.getHeaders(response.headers()), responseMsg);
                  }
                } catch (IOException e) {
                  // Unlike postWithPool, a body read failure here goes to onError with code -2,
                  // not to onFail.
                  httpResponse.onError(-2, null, null, e);
                }

              }
              // This end log is written after the callback returns, on whichever thread ran the
              // Runnable.
              LogUtils.i(TAG, "单线程排队执行任务结束：url=" + absoluteUrl + "     "
                  + ",requestBody=" + requestBody, true);
            }
          };

          if (isRunOnUiThread) {
            defaultHandler.post(runnable);
          } else {
            // Runs on the worker thread, so the callback must not touch views, and a slow callback
            // holds up this Job until it returns.
            runnable.run();
          }

        } catch (final Exception e) {
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              httpResponse.onError(-2, null, null, e);
            }
          };

          if (isRunOnUiThread) {
            defaultHandler.post(runnable);
          } else {
            runnable.run();
          }
        }
      }
    });
  }

}
