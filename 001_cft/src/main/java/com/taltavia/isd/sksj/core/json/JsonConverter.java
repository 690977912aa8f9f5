package com.taltavia.isd.sksj.core.json;

import com.taltavia.isd.sksj.core.SKSJMethod;

/**
 * Turns a message into a call and a result or error into a message.
 */
public interface JsonConverter {
    /**
     * @throws com.google.gson.JsonParseException for a malformed message
     */
    SKSJMethod toSKSJMethod(String json);

    String toJSON(Object object);
}
