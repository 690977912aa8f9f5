package com.taltavia.isd.sksj.core;

/**
 * The value a called method returned; written as {"result": value}.
 */
public class SKSJResult {
    private final Object result;

    public SKSJResult(Object result) {
        this.result = result;
    }
}
