// Stand-in for the obfuscated OkHttp 3 OkHttpClient and its Builder (b.v, b.v.a_2): a thin facade over okhttp3.OkHttpClient (okhttp 4.12.0).
package b;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class v {
    private final OkHttpClient client;

    v(OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public e a(y request) {
        return new e(client.newCall(request.request));
    }

    public static final class a_2 {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout */
        public a_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout */
        public a_2 b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** writeTimeout */
        public a_2 c(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        /** retryOnConnectionFailure */
        public a_2 a(boolean retry) {
            builder.retryOnConnectionFailure(retry);
            return this;
        }

        /** sslSocketFactory */
        @SuppressWarnings("deprecation")
        public a_2 a(SSLSocketFactory factory) {
            builder.sslSocketFactory(factory);
            return this;
        }

        /** sslSocketFactory with trust manager */
        public a_2 a(SSLSocketFactory factory, X509TrustManager trustManager) {
            builder.sslSocketFactory(factory, trustManager);
            return this;
        }

        /** hostnameVerifier */
        public a_2 a(HostnameVerifier verifier) {
            builder.hostnameVerifier(verifier);
            return this;
        }

        /** build */
        public v a() {
            return new v(builder.build());
        }
    }
}
