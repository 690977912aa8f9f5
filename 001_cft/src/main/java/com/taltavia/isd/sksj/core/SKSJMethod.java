package com.taltavia.isd.sksj.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A call received as a message: method name and JSON parameters. The public method of the target
 * is chosen by name, number of parameters and the JSON kind of each one (number, string, boolean,
 * null), so overloads such as setCardContainer(int) and setCardContainer(String) resolve.
 */
public class SKSJMethod {
    private static final Gson GSON = new Gson();

    private String method;
    private JsonArray params;

    /**
     * An unchecked exception thrown by the called method is rethrown wrapped, with that exception
     * as its cause, so the caller can tell InitFailedAtRuntime apart.
     */
    public SKSJResult invoke(Object target) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        JsonArray args = params == null ? new JsonArray() : params;
        Method m = find(target.getClass(), args);
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = GSON.fromJson(args.get(i), types[i]);
        }
        try {
            return new SKSJResult(m.invoke(target, values));
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException || ex.getCause() instanceof Error) {
                throw new RuntimeException(ex.getCause());
            }
            throw ex;
        }
    }

    private Method find(Class<?> type, JsonArray args) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getDeclaringClass() != Object.class
                    && m.getParameterCount() == args.size() && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        throw new NoSuchMethodException(method + " with " + args.size() + " params");
    }

    private static boolean accepts(Class<?>[] types, JsonArray args) {
        for (int i = 0; i < types.length; i++) {
            JsonElement arg = args.get(i);
            Class<?> t = types[i];
            if (arg.isJsonNull()) {
                if (t.isPrimitive()) return false;
            } else if (!arg.isJsonPrimitive()) {
                return false;
            } else {
                JsonPrimitive p = arg.getAsJsonPrimitive();
                boolean ok = p.isBoolean() ? (t == boolean.class || t == Boolean.class)
                        : p.isString() ? t == String.class
                        : (t.isPrimitive() && t != boolean.class && t != char.class) || Number.class.isAssignableFrom(t);
                if (!ok) return false;
            }
        }
        return true;
    }
}
