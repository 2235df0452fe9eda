package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Represents a single If header token (etag or locktoken)
 */
public class IfHeaderToken {

	/** 
	 * the following are the types of tokens, either a lock token or etag 
	 */
	public static int LOCKTOKEN = 0;
	/**
	 * These constants are not final, yet toString() compares against the literals 0, 1 and 2;
	 * changing them would make the labels wrong.
	 */
	public static int STRONGETAG = 1;
	public static int WEAKETAG = 2;

	public IfHeaderToken(int p_type, String p_value, boolean p_isNot) {
		m_tokenType = p_type;
		m_tokenValue = p_value;
		m_isNot = p_isNot;
	}
	
	public boolean isNot() { return m_isNot; }
	
	@Override
	public String toString() {
		String l_not = (m_isNot? "Not ":"");
		// Any type other than 0 or 1 is labelled as a weak etag.
		String l_type = (m_tokenType ==  0? "(locktoken) ":
			(m_tokenType == 1 ? "(strong etag) ":"(weak etag) "));
		return (l_not + l_type + m_tokenValue);
	}

	public int getTokenType() { return m_tokenType; }
	public String getTokenValue() { return m_tokenValue; }
	
	private boolean m_isNot = false;
	private int m_tokenType;
	private String m_tokenValue;

	static {
		ClassVersionCache.addClass(
				"$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/util/IfHeaderToken.java#1 $");
	}
}
