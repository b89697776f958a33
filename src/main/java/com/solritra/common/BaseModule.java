/*
 * Holds two replaceable hooks for a module: the parameter callback that Module requires and an
 * out-of-memory exception handler. Both start null and hold whatever the setters last received.
 */
package com.solritra.common;

import com.solritra.common.lib.ExceptionHandler;

public class BaseModule implements Module {
    private ParameterCallback parameterCallback = null;
    private ExceptionHandler outOfMemoryHandler = null;

    public ParameterCallback getParameterCallback() {
        return parameterCallback;
    }

    public void setParameterCallback(ParameterCallback parameterCallback) {
        this.parameterCallback = parameterCallback;
    }

    public ExceptionHandler getOutOfMemoryHandler() {
        return outOfMemoryHandler;
    }

    public void setOutOfMemoryHandler(ExceptionHandler outOfMemoryHandler) {
        this.outOfMemoryHandler = outOfMemoryHandler;
    }
}
