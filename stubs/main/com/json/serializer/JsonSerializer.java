// Stand-in for the JSON serializer library (com.json.serializer.JsonSerializer): toJson over Gson 2.11.0.
package com.json.serializer;

import com.google.gson.Gson;

public class JsonSerializer {
    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
