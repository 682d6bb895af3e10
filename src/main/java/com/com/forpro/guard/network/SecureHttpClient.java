/*
 * Produces OkHttp clients that make TLS connections through a CYWALLSSLSocketFactory built from an
 * embedded PEM certificate. A single instance owns one OkHttpClient.Builder, preset in the
 * constructor with timeouts and retry. buildClient installs the socket factory, a trust manager
 * from createTrustManager and a hostname verifier on that same builder, then builds from it.
 * Because the builder is shared, every buildClient call rewrites these settings before building.
 */
package com.com.forpro.guard.network;

import okhttp3.OkHttpClient;

import com.gi_de.cywall.tls.CYWALLSSLSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecureHttpClient {

  /**
   * Reused by every buildClient call, which sets the TLS options on it again each time.
   */
  private OkHttpClient.Builder httpBuilder;

  /**
   * Connect, write and read timeouts are 30 seconds each, and OkHttp may retry a request after a
   * connection failure.
   */
  private SecureHttpClient() {
    this.httpBuilder = new OkHttpClient.Builder();
    this.httpBuilder
        .connectTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true);
  }

  /**
   * Always returns the same instance, created lazily through InstanceHolder.
   */
  public static SecureHttpClient getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Package-private. Each call returns a new client that captures the builder's settings at build
   * time.
   */
  OkHttpClient buildClient() {
    // Set certificate for HTTPS connections
    CYWALLSSLSocketFactory socketFactory = null;

    // Selects the pinned CA certificate; only the first entry is used
    switch (1) {
        case 1: {
            // The certificate is given as PEM text, with \n separating the base64 lines between
            // the BEGIN and END markers. The resulting factory is used by every client built
            // afterwards.
            socketFactory = new CYWALLSSLSocketFactory("-----BEGIN CERTIFICATE-----\nMIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\nA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\nZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\nMTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\nA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\nhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\nRgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\ngHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\nKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\nQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\nXriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\nDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\nLkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\nRUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\njjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\nmcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\nMx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\nWD9f\n-----END CERTIFICATE-----");
            break;

      }
        // Cases 20 and 21 follow the same pattern with different PEM certificates.
        case 20: {
            socketFactory = new CYWALLSSLSocketFactory("-----BEGIN CERTIFICATE-----\nMIIDJDCCAgwCCQDWEqua/uCPQTANBgkqhkiG9w0BAQsFADBUMQswCQYDVQQGEwJD\nTjELMAkGA1UECAwCQ1ExCzAJBgNVBAcMAkNRMQ0wCwYDVQQKDARDUUNBMQ0wCwYD\nVQQLDARDUUNBMQ0wCwYDVQQDDARDUUNBMB4XDTE2MDcyNzA0MzEwMFoXDTM2MDcy\nMjA0MzEwMFowVDELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAkNRMQswCQYDVQQHDAJD\nUTENMAsGA1UECgwEQ1FDQTENMAsGA1UECwwEQ1FDQTENMAsGA1UEAwwEQ1FDQTCC\nASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK/W7u7qq7gM0tox46qPrvyf\nJHA329S8ZPE4LkTzfPSZWK3x1KYmi6jv1OLJGibFEKqoYurZlDIoYUx07NkWekKM\nE4T/ekAMXY6IpGdKWvaPBtrCReidNFuzsAOBRvMO0gZ/Cya9O8DUXek2veVlg3Sq\nqU1fxqmQF2k22pRRi9CwwzLIahIGwZPExuI3uJ5QXAR9L8isBsHSxQKwRFAiJMLu\nfTYUkZjv1BwvXvYTcJIX+sjFD9C2M3JLhrhqZuF40NosRxRwXNOzw9hF4lthnWp9\nSfBQbp15FNIoSDT/P0ipDq42krsOmRc1+1o49Xz3a9ff8Y7t+mZVo5/3qqPJuK0C\nAwEAATANBgkqhkiG9w0BAQsFAAOCAQEArNRXbewBzAcIDXEI2EG+dxETXA4IXvpV\nmba1tzEs4QVKsLqyZXgMDsi6vtJ5HN3p/2gvbGoZu8098qnv0cxe7FGXhCQTLewk\nM1GdGEfmAu17jdZUB282MhM1NO7IFP2plFlPH7bcpa5wBOcxVzqxueB+Gg4/ijMM\nnyFeR9y7HVO9KW/BhuxrwWng9yAxolsCZ4GDL4zWDZbCXNbLlGbE/RyZw2xj9wea\n/UyNeycRR9d+0xEq7Hczpcr+Ul1RoDWwZ1CHymKrBEQSIvOiEI6Xl3gnZrtfBxne\nZGF/VA/YC/l2hagrU7rcIsvrfZjOChvhaCG1J2VYQB6fY6/cltpn1Q==\n-----END CERTIFICATE-----");
            break;

      }
        case 21: {
            socketFactory = new CYWALLSSLSocketFactory("-----BEGIN CERTIFICATE-----\nMIIFGjCCBAKgAwIBAgIQCgRw0Ja8ihLIkKbfgm7sSzANBgkqhkiG9w0BAQsFADBh\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\nd3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD\nQTAeFw0xOTA2MjAxMjI3NThaFw0yOTA2MjAxMjI3NThaMF8xCzAJBgNVBAYTAlVT\nMRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\nb20xHjAcBgNVBAMTFUdlb1RydXN0IENOIFJTQSBDQSBHMTCCASIwDQYJKoZIhvcN\nAQEBBQADggEPADCCAQoCggEBALFJ+j1KeZVG4jzgQob23lQ8PJUNhY31ufZihuUx\nhYc6HSU4Lw0fxfA43a9DpJl74M3E6F1ZRBOfJ+dWnaiyYD0PxRIQd4wJisti4Uad\nvz61IYY/oQ/Elxk/X7GFDquYuxCSyBdHtTVMXCxFSvQ2C/7jWZFDfGGKKNoQSiJy\nwDe8iiHbUOakLMmXmOTZyWJnFdR/TH5YNTiMKCNUPHAleG4IigGxDyL/gbwrdDNi\nbDA4lUNhD0xNvPjQ8BNKqm5HWDvirUuHdC+4hpi0GJO34O3iiRV16YmWTuVFNboU\nLDZ0+PQtctJnatpuZKPGyKX6jCpPvzzPw/EhNDlpEdrYHZMCAwEAAaOCAc4wggHK\nMB0GA1UdDgQWBBSRn14xFa4Qn61gwffBzKpINC8MJjAfBgNVHSMEGDAWgBQD3lA1\nVtFMu2bwo+IbG8OXsj3RVTAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0lBBYwFAYIKwYB\nBQUHAwEGCCsGAQUFBwMCMA8GA1UdEwEB/wQFMAMBAf8wMQYIKwYBBQUHAQEEJTAj\nMCEGCCsGAQUFBzABhhVodHRwOi8vb2NzcC5kY29jc3AuY24wRAYDVR0fBD0wOzA5\noDegNYYzaHR0cDovL2NybC5kaWdpY2VydC1jbi5jb20vRGlnaUNlcnRHbG9iYWxS\nb290Q0EuY3JsMIHOBgNVHSAEgcYwgcMwgcAGBFUdIAAwgbcwKAYIKwYBBQUHAgEW\nHGh0dHBzOi8vd3d3LmRpZ2ljZXJ0LmNvbS9DUFMwgYoGCCsGAQUFBwICMH4MfEFu\neSB1c2Ugb2YgdGhpcyBDZXJ0aWZpY2F0ZSBjb25zdGl0dXRlcyBhY2NlcHRhbmNl\nIG9mIHRoZSBSZWx5aW5nIFBhcnR5IEFncmVlbWVudCBsb2NhdGVkIGF0IGh0dHBz\nOi8vd3d3LmRpZ2ljZXJ0LmNvbS9ycGEtdWEwDQYJKoZIhvcNAQELBQADggEBABfg\neXrxIrtlixBv+KMDeqKxtNJbZiLDzJBkGCd4HI63X5eS6BElJBn6mI9eYVrr7qOL\nTp7WiO02Sf1Yrpaz/ePSjZ684o89UAGpxOfbgVSMvo/a07n/220jUWLxzaJhQNLu\nlACXwwWsxYf8twP8glkoIHnUUNTlhsyyl1ZzvVC4bDpI4hC6QkJGync1MNqYSMj8\ntZbhQNw3HdSmcTO0Nc/J/pK2VZc6fFbKBgspmzdHc6jMKG2t4lisXEysS3wPcg0a\nNfr1Odl5+myh3MnMK08f6pTXvduLz+QZiIh8IYL+Z6QWgTZ9e2jnV8juumX1I8Ge\n7cZdtNnTCB8hFfwGLUA=\n-----END CERTIFICATE-----");
            break;

      }
        default: {
            break;
        }
    }

    // Created fresh on each build and handed to OkHttp together with the socket factory.
    final X509TrustManager trustManager = createTrustManager();

    // Looks up the platform default verifier at verify time instead of capturing it here. A
    // default later replaced through HttpsURLConnection therefore still applies to these clients.
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      }
    };

    // OkHttp takes the trust manager together with the socket factory and uses it when handling
    // the server's certificate chain.
    this.httpBuilder.sslSocketFactory(socketFactory, trustManager);

    this.httpBuilder.hostnameVerifier(hostnameVerifier);

    return this.httpBuilder.build();
  }

  /**
   * Loads an empty PKCS12 key store and initializes a PKIX trust manager factory from it; load
   * with a null stream and password creates the store empty. The result is accepted only when the
   * factory yields exactly one manager that is an X509TrustManager; otherwise
   * IllegalStateException is thrown.
   */
  private static X509TrustManager createTrustManager() {
    TrustManagerFactory trustManagerFactory = null;
    try {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, null);
      trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
      trustManagerFactory.init(keyStore);
    } catch (GeneralSecurityException | IOException e) {
    }
    assert trustManagerFactory != null;
    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
      throw new IllegalStateException("Unexpected default trust managers.");
    }
    return (X509TrustManager) trustManagers[0];
  }

  /**
   * Created on the first getInstance call; class initialization guarantees a single instance
   * without explicit locking.
   */
  private static final class InstanceHolder {
    private static final SecureHttpClient INSTANCE = new SecureHttpClient();
  }
}
