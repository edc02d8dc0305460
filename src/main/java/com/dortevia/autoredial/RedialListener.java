/*
 * Reports a finished or changed step, each by an integer code.
 */
package com.dortevia.autoredial;

public interface RedialListener {
    public void onStepFinished(int code);
    public void onStepChanged(int code);
}
