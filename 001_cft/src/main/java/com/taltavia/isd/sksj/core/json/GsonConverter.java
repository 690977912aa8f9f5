package com.taltavia.isd.sksj.core.json;

import com.taltavia.isd.sksj.core.SKSJMethod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Messages through Gson. Null fields are written, so a void call answers {"result":null};
 * transient fields are left out.
 */
public class GsonConverter implements JsonConverter {
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    public SKSJMethod toSKSJMethod(String json) {
        SKSJMethod method = gson.fromJson(json, SKSJMethod.class);
        if (method == null) {
            throw new JsonParseException("empty message");
        }
        return method;
    }

    @Override
    public String toJSON(Object object) {
        return gson.toJson(object);
    }
}
