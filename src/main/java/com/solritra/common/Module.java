/*
 * Declares the get and set pair for a module's parameter callback, which BaseModule implements.
 */
package com.solritra.common;

public interface Module {
    ParameterCallback getParameterCallback();
    void setParameterCallback(ParameterCallback parameterCallback);
}
