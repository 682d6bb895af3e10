// Stand-in for the obfuscated JSON mapper (com.b.a.e, fromJson): a thin facade over Gson 2.11.0.
package com.b.a;

import com.google.gson.Gson;

public class e {
    private final Gson gson = new Gson();

    /** fromJson */
    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
