package com.taltavia.isd.sksj.core;

import cft.isd.sksj.core.SKSJCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one call of the facade. An SKSJException becomes the last error, any other Throwable
 * becomes UnexpectedErrorException; in both cases the default value is returned. The labelled
 * forms log the call and reset the last error first; the label-less form leaves the last error
 * alone, so the error getters read what the previous call left.
 */
public abstract class Executor<T> {
    private static final Logger logger = LoggerFactory.getLogger(Executor.class);

    private final T defaultValue;

    public Executor() {
        this(null);
    }

    public Executor(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public abstract T run() throws Exception;

    public T execute() {
        try {
            return run();
        } catch (SKSJException ex) {
            SKSJCore.setLastError(ex);
        } catch (Throwable ex) {
            SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(ex));
        }
        return defaultValue;
    }

    public T execute(String label) {
        return execute(label, null, false);
    }

    public T execute(String label, boolean logResult) {
        return execute(label, null, logResult);
    }

    public T execute(String label, String args) {
        return execute(label, args, false);
    }

    public T execute(String label, String args, boolean logResult) {
        if (logger.isDebugEnabled()) {
            logger.debug("- " + label + (args == null ? "" : " " + args));
        }
        SKSJCore.resetLastError();
        T result = execute();
        if (logResult && logger.isDebugEnabled()) {
            logger.debug("- " + label + " = " + result);
        }
        return result;
    }
}
