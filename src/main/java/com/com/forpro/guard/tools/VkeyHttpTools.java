/*
 * Sends HTTP requests to a server whose base URL is held in a static field that every request path
 * is appended to. The get and post methods hand requests to one shared asynchronous client and
 * return at once. The immuGet and immuPost methods instead build a new OkHttp client per call
 * whose TLS trust rests solely on the embedded certificate. They block the caller while the
 * request runs, then report through the same handler type. immuPost first turns the form-style
 * parameter string into a flat JSON object. Calling setBaseUrl changes the target of every later
 * request from either family.
 */
package com.com.forpro.guard.tools;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class sends http requests to the configured server.
 * 
 */
public class VkeyHttpTools {
	
	/**
	 * For Log
	 */
	private static final String TAG = VkeyHttpTools.class.getSimpleName();
	
	
	/**
	 * Request URLs are this value plus the relative path with nothing inserted between, so a path
	 * such as "/login" must carry its own leading slash.
	 */
	private static String BASE_URL = "https://192.168.8.30:20376/api";
	
	/**
	 * Shared by get and post only; the immu methods never touch it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	// The application JSON type
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    
    /**
     * PEM text parsed in getHttpClient, where it becomes the only trust anchor for immu requests.
     */
    private static final String CERT = 
    		"-----BEGIN CERTIFICATE-----\n"+
		    "MIIDUjCCAjoCCQDAEzu/IUefQDANBgkqhkiG9w0BAQsFADBrMQswCQYDVQQGEwJD\n"+
		    "TjELMAkGA1UECAwCQkoxEDAOBgNVBAcMB0JlaWppbmcxEDAOBgNVBAoMB0dEQ0hJ\n"+
		    "TkExEzARBgNVBAsMCk15RGl2aXNpb24xFjAUBgNVBAMMDXd3dy5naS1kZS5jb20w\n"+
		    "HhcNMTgwMTE4MDYzMjM4WhcNMjgwMTE2MDYzMjM4WjBrMQswCQYDVQQGEwJDTjEL\n"+
		    "MAkGA1UECAwCQkoxEDAOBgNVBAcMB0JlaWppbmcxEDAOBgNVBAoMB0dEQ0hJTkEx\n"+
		    "EzARBgNVBAsMCk15RGl2aXNpb24xFjAUBgNVBAMMDXd3dy5naS1kZS5jb20wggEi\n"+
		    "MA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC++YIX43hxp7fbBZLV4TU629o8\n"+
		    "r/9CerCOWoNS25X+FbCUoe9e++OfaG3f5glRvkL7QAFvS5vk5DdqkpeFBvtOXff+\n"+
		    "cyyc+mcvtYLbFeGaB0EypglF+wSOvtoNoELbW8OVi+ZLBoLSeVbxvC2zwCYYEeXx\n"+
		    "+gBcrn83rIgI+9ThldiybYPZX0pG2LS/wTRT8z+cPj5wNDwECsNKEYnLmQqz6W3a\n"+
		    "jw1ZANLrtpoiK0o7phfrBFpFK5YZzOrXPQz8REzDDOt6lXCJNS8OsW3OzzstTp/d\n"+
		    "5EkITEn4A8pz5tTYhKQeaogCekUcvFvoaYUYRt3vXDxIsc8DiMg3ELadZwr5AgMB\n"+
		    "AAEwDQYJKoZIhvcNAQELBQADggEBAFeSl4nDI330PCPPvjk4CllkD+YKZc6U71CX\n"+
		    "7KAQT4DrthWG/R9bNmeUMEpg8LldseA3vVClj+7cU2SMRNfs/18KWIA6eevUsyk0\n"+
		    "ah/aTVJFG86KV/iQBt3zIa7vdPUNWveqAiQSNvW0vGCY/LLYymbzQ2SVelO5APxQ\n"+
		    "PxrhOHIaeCnRvHqixyp5EHYiLNsSDPQKArovIKAPhBkLFOfZ279m4JQSmtkzojRP\n"+
		    "tmGqwF4/2M79/Cnl6Q0/xoEgOwrGs3x4eQMHuhxo2frFfd51Yb3DE3KEp87zrCno\n"+
		    "qE4EwcLxpgrE9/2UiAgCWXtcDr1M18sVXl6qKYeWSGhxDSPFy2w=\n"+
		    "-----END CERTIFICATE-----";

	/**
	 * Set the Web Service URL
	 * 
	 * @param url
	 */
	public static void setBaseUrl(String url) {
		// Not synchronized; the new value applies to requests built after this call.
		BASE_URL = url;
	}
	

	/**
	 * Get method
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// Asynchronous: returns immediately and the outcome arrives later in the handler.
		client.get(getAbsoluteUrl(url), params,
				responseHandler);
	}

	/**
	 * Post method
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		String absoluteUrl = getAbsoluteUrl(url);
		client.post(absoluteUrl, params, responseHandler);
	}

	/**
	 * Plain concatenation, with no check for a doubled or missing slash.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
	
	/**
	 * Send a get request with a client that trusts the bundled certificate.
	 * 
	 * @param path
	 *            relative Url
	 * @param params
	 *            params to send
	 * @param responseHandler
	 *            returned data
	 */
    public static void immuGet(String path, RequestParams params, final AsyncHttpResponseHandler responseHandler) {

    		// Any exception from client setup, the call or reading the body lands in the catch
    		// block and becomes onFailure with status 500 and a null body.
    		try {
    		OkHttpClient client = getHttpClient();
            String baseurl = getAbsoluteUrl(path);
            
            // For path "/x" and params "a=1", this gives the base URL plus "/x?a=1"; the "?" is
            // always appended.
            String requestUrl = baseurl + "?" + params.toString();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
    		
            Log.i(TAG, "Send to Server:["+requestUrl+"]");
            
                // execute() blocks this thread until the response or an I/O error arrives.
                Response response = client.newCall(request).execute();

                // True only for 2xx codes.
                if (response.isSuccessful()) {
                	Log.i(TAG, "Response status is OK");
                    String result = response.body().string();
                    Log.i(TAG, "Go object result:{}"+ result);
                    // Reports 200 whatever the actual 2xx code was, and re-encodes the body text
                    // as UTF-8 bytes.
                    responseHandler.onSuccess(200, null, result.getBytes(Charset.forName("UTF-8")));
                } else {
                	Log.w(TAG, "Got Response:{}"+ response);
                    Exception e = new RuntimeException("Response status " + response.code());
                    // Reports 500 for every non-2xx code; the real code survives only in the
                    // exception message.
                    responseHandler.onFailure(500, null, response.body().bytes(), e);
                }
            } catch (Exception e) {
                responseHandler.onFailure(500, null, null, e);
            }
	}
    
    /**
     * Send a post request with a client that trusts the bundled certificate.
     * 
     * @param path
     *            relative Url
     * @param params
     *            params to send
     * @param responseHandler
     *            returned data
     */
	public static void immuPost(String path, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        
		try {
		OkHttpClient client = getHttpClient();
        String baseurl = getAbsoluteUrl(path);
        
        // For "a=1&b=x=y" this yields {"a":"1","b":"x=y"}.
        String jsonStr = requestStr2Json(params.toString());
        RequestBody body = RequestBody.create(VkeyHttpTools.JSON, jsonStr);
        Request request = new Request.Builder()
                .url(baseurl)
                .post(body)
                .build();
		
        // Logs only the JSON body, not the URL.
        Log.i(TAG, "Send to Server:["+jsonStr+"]");
        
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
            	Log.i(TAG, "Response status is OK");
                String result = response.body().string();
                Log.i(TAG, "Go object result:{}"+ result);
                responseHandler.onSuccess(200, null, result.getBytes(Charset.forName("UTF-8")));
            } else {
            	Log.w(TAG, "Got Response:{}"+ response);
                Exception e = new RuntimeException("Response status " + response.code());
                responseHandler.onFailure(500, null, response.body().bytes(), e);
            }
        } catch (Exception e) {
            responseHandler.onFailure(500, null, null, e);
        }
        
	}

	/**
	 * Convert a request string to a json string
	 * 
	 * @param requestStr
	 * @return
	 */
	private static String requestStr2Json(String requestStr) {
		// Each element should be one key=value pair.
		String[] params = requestStr.split("&");
		
		boolean needC = false;
		StringBuffer paramsStr = new StringBuffer();
		paramsStr.append("{");
		for(String param : params){
			// Puts a comma before every pair except the first.
			if(needC) paramsStr.append(",");
			// The limit of 2 keeps later "=" signs in the value. A piece without "=" gives a
			// one-element array, so pair[1] throws; immuPost's catch turns that into onFailure.
			String[] pair = param.split("=", 2);
			paramsStr.append("\"");
			paramsStr.append(pair[0]);
			paramsStr.append("\"");
			paramsStr.append(":");
			paramsStr.append("\"");
			// Every value is written as a JSON string, so "n=5" becomes "n":"5" rather than a
			// number.
			paramsStr.append(pair[1]);
			paramsStr.append("\"");
			
			needC = true;
		}
		paramsStr.append("}");
		
		return paramsStr.toString();
	}

	
	/**
	 * Return an HttpClient that trusts the bundled CA certificate.
	 * 
	 * @return
	 */
	private static OkHttpClient getHttpClient() {
        // Nothing is cached, so each immu call parses the certificate and builds a fresh client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
		
	try {
		
		ByteArrayInputStream bais = new ByteArrayInputStream(CERT.getBytes( Charset.forName("UTF-8") ));
		
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		X509Certificate certCA = (X509Certificate) certificateFactory.generateCertificate(bais);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store, so the bundled certificate is its only entry
		// and the platform's default CAs are not trusted.
		keyStore.load(null);
		keyStore.setCertificateEntry("caCert", certCA);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		TrustManager[] trustManagers = tmf.getTrustManagers();
		// Ensures the cast to X509TrustManager below cannot fail.
		if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
			throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
		}
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; null randomness selects the
		// default source.
		sslContext.init(null, trustManagers, null);
        
        // Connect timeout is 30 seconds and read timeout is 60 seconds.
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
        	.connectTimeout(30L, TimeUnit.SECONDS)
			.readTimeout(60L, TimeUnit.SECONDS);
        
        return builder.build();

     } catch (Throwable t) {
        // Checked exceptions pass through unwrapped; in the immu methods they reach the catch
        // block and become onFailure.
        throw sneakyThrow(t);
      }
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The type variable is inferred as RuntimeException at the call site and the cast is
		// erased at runtime, so any Throwable, checked or not, is thrown without being declared.
		throw (T) thrown;
	}

}
