/*
 * Declares logging of a message or an exception, plus writing a message to the console.
 */
package com.bridelin.util.api;

public interface ApirunLogger {
    public void log(String str);

    public void log(Exception e);

    public void logToConsole(String str);
}
