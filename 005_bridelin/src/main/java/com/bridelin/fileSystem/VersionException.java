/*
 * Turns an integer versioning error code into an exception with three views of the same failure: a
 * readable message, a hyphenated precondition name wrapped by Xml.DavElement, and an HTTP status
 * code. The constructor stores the code and precondition name once. getMessage and getStatusCode
 * derive their answers from the stored code through their own switches. Adding a code means adding
 * a constant plus cases in the constructor and getMessageInternal, and in getStatusCode too unless
 * 409 fits.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ContextException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;

public class VersionException extends ContextException implements PreconditionException
{
	
	/**
	 * Codes 0 to 8 and 100 are the only values with their own text; any other int still builds an
	 * exception but falls to each switch's default branch.
	 */
	public final static int MUST_BE_CHECKED_IN = 0;
	public final static int MUST_BE_CHECKED_OUT = 1;
	public final static int CANNOT_MODIFY_VERSION = 2;
	public final static int CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE = 3;
	public final static int CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT = 4;
	public final static int MUST_BE_CHECKED_OUT_VERSION_CONTROLLED_RESOURCE = 5;
	public final static int CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN = 6;
	public final static int METHOD_NOT_SUPPORTED = 7;
	public final static int CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN = 8;
	public final static int VERSION_NOT_FOUND = 100;

	private int m_code;
	private String m_precondition;

	
	public VersionException(int p_code, Context p_context)
	{
		// The message must come from a static helper because instance fields cannot be used before
		// the superclass constructor returns; for example, code 6 gives "Cannot check out this
		// version because it is already checked out".
		super(getMessageInternal(p_code), p_context);
		m_code = p_code;
		// Maps each code to its precondition name once, so getPrecondition only has to wrap the
		// stored name.
		switch(m_code)
		{
		case MUST_BE_CHECKED_IN:
			m_precondition = "must-be-checked-in";
			break;
		case MUST_BE_CHECKED_OUT:
			m_precondition = "must-be-checked-out";
			break;
		case MUST_BE_CHECKED_OUT_VERSION_CONTROLLED_RESOURCE:
			m_precondition = "must-be-checked-out-version-controlled-resource";
			break;
		case CANNOT_MODIFY_VERSION:
			m_precondition = "cannot-modify-version";
			break;
		case CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE:
			m_precondition = "cannot-modify-version-controlled-resource";
			break;
		case CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT:
			m_precondition = "cannot-modify-version-controlled-content";
			break;
		case CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN:
			m_precondition = "checkout-of-checked-out-version-is-forbidden";
			break;
		case METHOD_NOT_SUPPORTED:
			m_precondition = "method-not-supported";
			break;
		case VERSION_NOT_FOUND:
			m_precondition = "version-not-found";
			break;
		case CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN:
			m_precondition = "checkout-of-version-with-descendent-is-forbidden";
			break;
		default:
			m_precondition = "";
		}
	}
	
	public String getPrecondition()
	{
		return Xml.DavElement(m_precondition);
	}
	
	public int getStatusCode()
	{
		// Attempts to modify versions or version-controlled items, and the two forbidden
		// checkouts, map to 403; everything else maps to 409, including VERSION_NOT_FOUND (code
		// 100) and unknown codes.
		switch(m_code)
		{
			case CANNOT_MODIFY_VERSION:
			case CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE:
			case CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT:
			case CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN:
			case CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN:
				return 403;
			default:
				return 409;
		}
	}
	
	/**
	 * Rebuilds the text from m_code, giving the same string that was passed to the superclass
	 * constructor.
	 */
	public String getMessage()
	{
		return getMessageInternal(m_code);
	}
	
	private static String getMessageInternal(int p_code)
	{
		switch(p_code)
		{
		case MUST_BE_CHECKED_IN:
			return "Must be checked in";
		case MUST_BE_CHECKED_OUT:
			return "Must be checked out";
		case MUST_BE_CHECKED_OUT_VERSION_CONTROLLED_RESOURCE:
			return "This version controlled resource must be checked out";
		case CANNOT_MODIFY_VERSION:
			return "Cannot modify this version";
		case CANNOT_MODIFY_VERSION_CONTROLLED_RESOURCE:
			return "Cannot modify this version controlled resource";
		case CANNOT_MODIFY_VERSION_CONTROLLED_CONTENT:
			return "Cannot modify this version controlled content";
		case CHECKOUT_OF_CHECKEDOUT_VERSION_IS_FORBIDDEN:
			return "Cannot check out this version because it is already checked out";
		case METHOD_NOT_SUPPORTED:
			return "Method not supported";
		case VERSION_NOT_FOUND:
			return "Version not found";
		case CHECKOUT_OF_VERSION_WITH_DESCENDENT_IS_FORBIDDEN:
			return "Cannot check out this version because it has a descendent";
		default:
			return "Unknown versioning error";
		}
	}

	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/VersionException.java#19 $");
	}
}
