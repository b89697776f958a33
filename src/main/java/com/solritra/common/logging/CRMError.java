/*
 * The callback is looked up from LoggingModule on each call rather than stored, so a callback set
 * later still applies to existing errors.
 */
package com.solritra.common.logging;

import com.solritra.common.lib.CRMObject;

/**
 * An error of a numbered type with its message and cause. escalate and escalateCritical hand it
 * to the CRMErrorCallback of LoggingModule; escalateWarning and escalateDiagnostic only write it
 * through Errors and return.
 */
public class CRMError extends CRMObject
{
    private int type;
    private String message;
    private Throwable throwable;

    public CRMError(int type, Throwable throwable)
    {
        this(type, null, throwable);
    }

    public CRMError(int type, String message)
    {
        this(type, message, null);
    }

    public CRMError(int type, String message, Throwable throwable)
    {
        this.type = type;
        this.message = message;
        this.throwable = throwable;
    }

    public int getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public void escalate()
    {
        CRMErrorCallback callback = LoggingModule.getInstance().getCrmErrorCallback();
        callback.addContext(this);
        // addContext runs before escalateError so the callback can attach context before
        // reporting.
        callback.escalateError(this);
    }

    public void escalateCritical()
    {
        escalate();
    }

    public void escalateWarning()
    {
        write("WARNING");
    }

    public void escalateDiagnostic()
    {
        write("DIAGNOSTIC");
    }

    private void write(String level)
    {
        // Warnings and diagnostics also need the callback for the type's name: with the example
        // host's callback, type 7 with message "disk" writes "WARNING ERROR-7: disk", and a null
        // message leaves nothing after the colon.
        String name = LoggingModule.getInstance().getCrmErrorCallback().getErrorName(type);
        String text = level + " " + name + ": " + (message != null ? message : "");
        if (throwable != null)
            Errors.println(throwable, text);
        else
            Errors.println(text);
    }

    public String toString()
    {
        // Unlike write, a null message appears here as "null".
        return "CRMError " + type + ": " + message + (throwable != null ? " (" + throwable + ")" : "");
    }
}
