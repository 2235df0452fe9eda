/*
 * Logging contract for diagnostic scripts, taking either plain text messages or exceptions.
 */
package com.bridelin.util.diagnosingScript;

public interface ApirunLogger
{

	public void log( String p_msg );

	public void log( Exception p_ex );

}
