/*
 * Exposes a failed precondition's text and its numeric status code.
 */
package com.bridelin.common;

public interface PreconditionException {

    String getPrecondition();

    int getStatusCode();
}
