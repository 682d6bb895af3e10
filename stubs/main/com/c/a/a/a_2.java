// Stand-in for the obfuscated async HTTP client (com.c.a.a.a_2): get/post on a background thread over okhttp3 (okhttp 4.12.0).
package com.c.a.a;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class a_2 {
    private final OkHttpClient client = new OkHttpClient();

    /** get */
    public void a(String url, p params, c_2 handler) {
        String query = params == null ? "" : params.toString();
        send(new Request.Builder().url(query.isEmpty() ? url : url + "?" + query).get().build(), handler);
    }

    /** post */
    public void b(String url, p params, c_2 handler) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null && !params.toString().isEmpty()) {
            for (String pair : params.toString().split("&")) {
                String[] kv = pair.split("=", 2);
                form.addEncoded(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        send(new Request.Builder().url(url).post(form.build()).build(), handler);
    }

    private void send(Request request, c_2 handler) {
        new Thread(() -> {
            try (Response response = client.newCall(request).execute()) {
                byte[] body = response.body() == null ? null : response.body().bytes();
                if (response.isSuccessful()) {
                    handler.a(response.code(), null, body);
                } else {
                    handler.a(response.code(), null, body, new RuntimeException("Response status " + response.code()));
                }
            } catch (Exception e) {
                handler.a(0, null, null, e);
            }
        }).start();
    }
}
