package com.bridelin.security;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.IfHeaderToken;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
	A class to handle validating If header Http 1.1 conditional processing.
*/

public class IfHeaderValidator
{
	/** handle init **/
	public IfHeaderValidator (HTTPContextImpl p_context) throws InvalidRequestException
	{
		// Each header is parsed once here, and the checks later read the parsed values, not the
		// raw request. Any malformed header throws before the object exists.
		m_ifHeader = parseIfHeader (p_context);
		m_ifModifiedSince = parseIfModifiedSinceHeader (p_context);
		m_ifUnmodifiedSince = parseIfUnmodifiedSinceHeader (p_context);
		m_matchList = parseIfMatchHeader (p_context);
		m_unmatchList = parseIfNoneMatchHeader (p_context);
		Object l_ifRange = parseIfRangeHeader (p_context);
		// The If-Range parser returns a Long when the value parses as an HTTP date, otherwise the
		// value as a String or null. A null lands in m_ifRange, and the etag check then treats
		// If-Range as absent.
		if (l_ifRange instanceof Long)
		{
			m_ifRangeLong = (Long)l_ifRange;
		}
		else
		{
			m_ifRange = (String)l_ifRange;
		}

		/** check for invalid combinations **/
		if (!m_unmatchList.isEmpty () && !m_matchList.isEmpty ())
		{
			// If-Match and If-None-Match together are rejected outright rather than evaluated.
			throw new InvalidRequestException ("IfHeaderValidator:89 - Only one of 'If-Match' and 'If-None-Match' headers are allowed, not both",
					p_context);
		}
		// If-Unmodified-Since may not be combined with If-Modified-Since or If-None-Match. An
		// unparseable date counts as absent here, so it never triggers this rule.
		if (m_ifUnmodifiedSince != DEFAULT_LONG_VALUE)
		{
			if (m_ifModifiedSince != DEFAULT_LONG_VALUE || !m_unmatchList.isEmpty () )
			{
				throw new InvalidRequestException ("IfHeaderValidator:96 - If-Unmodified-Since header cannot be in same request with If-Modified-Since or If-None-Match.",
						p_context);
			}
		}

		// The context is stored last; the parsers above take the parameter directly, so they do
		// not depend on this field.
		m_context = p_context;
	}


	/**
		Remove lock token from the if header for a given request
	*/

	public void removeLockToken (String p_lockToken)
	{
		Iterator l_itr = m_ifHeader.values ().iterator ();
		Vector l_ifList = null;
		while (l_itr.hasNext ())
		{
			l_ifList = (Vector)l_itr.next ();
			if (l_ifList != null)
			{
				Vector l_andList = null;
				IfHeaderToken l_token = null;
				for (int i = 0; i < l_ifList.size (); i++)
				{
					l_andList = (Vector)l_ifList.elementAt (i);
					if (l_andList != null)
					{
						for (int j = 0; j < l_andList.size (); j++)
						{
							l_token = (IfHeaderToken)l_andList.elementAt (j);
							if (l_token != null)
							{
								if (l_token.getTokenValue ().equalsIgnoreCase (p_lockToken))
								{
									l_andList.remove (j);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
		Test the if expression against a single resource
  		Returns true if the expression passes and any
  		modifications can take place.  Otherwise, false
  		should be returned along with a 412 precondition fail
  		http status code.
	*/
	public boolean checkConditionsForEntry (DirectoryEntry p_entry) throws StorageServerException
	{

		/** if the check conditions flag is not set, return true **/
		if ( p_entry != null && p_entry.isCheckConditions() == false )
		{
			// Entries flagged not to check conditions pass without looking at the If header at
			// all.
			return true;
		}

		/** Lookup the untagged list **/
		Vector l_untaggedList = (Vector)m_ifHeader.get ("*");
		// Only the untagged list is tested against the given entry. Tagged lists are ignored here,
		// so a header with only tagged lists always passes.
		if (l_untaggedList == null)
		{
			return true;
		}
		// A null entry is allowed; every plain token then fails and every Not token passes.
		boolean l_result = testIfExpression (l_untaggedList, p_entry);
		if (l_result == false)
		{
			if (XSSLog.m_bWebDavTrace)
			{
				XSSLog.log (29, "IfHeaderValidator:95", "Conditions failed");
			}
		}
		return l_result;
	}


	/**
	Return true if the if header has a lock token in it for a lock on the resource. To
	qualify, the lock must be owned by the context user.
	*/
	public boolean isLockTokenProvided (FileSystemEntry p_entry, Context p_context) throws StorageServerException, InvalidRequestException
	{
		/** no If header, no lock token **/
		if ( m_ifHeader == null || m_ifHeader.isEmpty () )
		{
			return false;
		}

		// Lock ownership is decided by comparing principal IDs of the context user and the lock
		// owner.
		String l_userPrincipalID = p_context.getContextUser ().getPrincipalID ();

		Iterator<List<List<Object>>> l_ifLists = m_ifHeader.values ().iterator ();
		while (l_ifLists.hasNext ())
		{
			List<List<Object>> l_tokenClauseList = l_ifLists.next ();

			// A tag present with a null list fails the whole lookup, even if another tag would
			// have matched.
			if (l_tokenClauseList == null)
			{
				/** There was an if header token list, but it didn't contain a list, fail the test **/
				return false;
			}
			for (int i = 0; i < l_tokenClauseList.size (); i++)
			{
				List<Object> l_ands = l_tokenClauseList.get (i);

				// The entry must really be a DirectoryEntry; the cast throws otherwise. Any single
				// and-list holding an owned lock token is enough.
				boolean l_lockTokenFound = findTokenInAnds (l_ands, (DirectoryEntry)p_entry, l_userPrincipalID);
				if (l_lockTokenFound == true)
				{
					return true;
				}
			}
		}

		/** if it makes it here, the lock token was not found in the whole clause list **/
		return false;
	}


	/**
	check that the if header has what's needed to pass and return results

	@exception InvalidRequestException if the if header couldn't be parsed
	@exception StorageServerException
	*/
	public boolean checkIfHeader ()	throws StorageServerException, InvalidRequestException
	{
		/** no If header, nothing to check **/
		if ( m_ifHeader == null || m_ifHeader.isEmpty () )
		{
			return true;
		}
		boolean l_expressionValue = true;
		// Every tag must pass. Evaluation stops at the first failing tag, so later tags are never
		// resolved.
		Iterator<String> l_tags = m_ifHeader.keySet ().iterator ();
		while (l_tags.hasNext ())
		{
			String l_tag = l_tags.next ();
			Vector l_nextList = (Vector)m_ifHeader.get (l_tag);
			DirectoryEntry l_entry = null;
			if (l_tag.equals ("*"))
			{
				// The untagged list applies to the requested resource. Tagged lists are resolved
				// from their key, which throws for other virtual servers or malformed tags.
				l_entry = (DirectoryEntry)m_context.getRequestedResource ();
			}
			else
			{
				l_entry = getEntryFromTag (l_tag, m_context);
			}
			l_expressionValue = testIfExpression (l_nextList, l_entry);
			if (l_expressionValue == false)
			{
				/** Failed one exp, go **/
				return false;
			}
		}
		/** If it gets here, all expressions passed **/
		return true;
	}


	/**
	validate the headers sent into the request.

	@return String containing the condition
	*/
	public String validateHTTPIfHeaders () throws StorageServerException
	{
		// The result is one of four fixed strings; callers compare against these exact values.
		String l_answer = "CONDITIONS_OK";

		String l_method = m_context.getHttpServletRequest ().getMethod ();
		boolean l_methodIsHeadOrGet = (l_method.equals ("HEAD") || l_method.equals ("GET"));

		/** If match must succeed for any of the other headers to pass **/
		boolean l_valid = isIfMatchListValid (m_matchList)
			&& isIfUnmodifiedSinceValid ();
		if (!l_valid)
		{
			return "CONDITIONS_FAILED";
		}

		/** if-Range must now pass unless an error **/
		l_valid = isIfRangeDateValid ()
			&& isIfRangeEtagValid ();
		if (!l_valid)
		{
			l_answer = "CONDITIONS_HTTP_IF_RANGE_FAILED";
		}

		// null means no If-Modified-Since header. Then If-None-Match alone decides: a failure
		// gives not-modified for GET and HEAD and a plain failure for other methods.
		Boolean l_ifModified = isIfModifiedSinceValid ();
		if (l_ifModified == null)
		{
			if (!isIfNoneMatchValid (m_unmatchList))
			{
				if (l_methodIsHeadOrGet)
				{
					l_answer = "CONDITIONS_HTTP_NOT_MODIFIED";
				}
				else
				{
					l_answer = "CONDITIONS_FAILED";
				}
			}
		}
		else if (l_ifModified == false)
		{
			if (!isIfNoneMatchValid (m_unmatchList))
			{
				if (l_methodIsHeadOrGet)
				{
					l_answer = "CONDITIONS_HTTP_NOT_MODIFIED";
				}
				else
				{
					l_answer = "CONDITIONS_FAILED";
				}
			}
			else if (m_unmatchList.isEmpty ())
			{
				// With no If-None-Match header the date check decides, and the request is
				// reported as not modified.
				l_answer = "CONDITIONS_HTTP_NOT_MODIFIED";
			}
		}

		return l_answer;
	}


	/**
	handle http 1.1 if-range etag
	@exception StorageServerException
	*/
	private boolean isIfRangeEtagValid () throws StorageServerException
	{
		/** if no etag was specified, always satisfy **/
		if (m_ifRange == null)
		{
			// With no etag form of If-Range, this check always passes.
			return true;
		}
		FileSystemEntry l_entry = m_context.getRequestedResource ();
		if (l_entry == null)
		{
			return false;
		}
		return doesETagMatch (l_entry, m_ifRange.trim ());
	}


	/**
	handle http 1.1 if-range datetime stamp.
	@exception StorageServerException
	*/
	private boolean isIfRangeDateValid () throws StorageServerException
	{
		/** if no datetime stamp was specified, always satisfy **/
		if (m_ifRangeLong == DEFAULT_LONG_VALUE)
		{
			return true;
		}
		FileSystemEntry l_entry = m_context.getRequestedResource ();
		if (l_entry == null)
		{
			return false;
		}
		// Compares milliseconds, inclusive. For example, an If-Range date of 1000 against a last
		// update of 1000 passes; a last update of 1001 fails.
		return m_ifRangeLong >= l_entry.getLastUpdateTimestamp ().getTime ();
	}


	/**
	does the if header contain an if-modified-since header
	that satisfies the conditions on the resource.
	This returns a tri state value: true if the resource was
	modified since the given date, false if it was not (or
	there is no resource), and null if there is no
	if-modified-since header.

	@exception StorageServerException
	@return true if it does, false if it does not and null
	if there is no if-modifed-since header.
	*/
	private Boolean isIfModifiedSinceValid () throws StorageServerException
	{
		// -1 marks a header that is absent or could not be parsed. Both cases behave the same.
		if (m_ifModifiedSince == DEFAULT_LONG_VALUE)
		{
			/** If the header wasn't found then go on. **/
			return null;
		}
		FileSystemEntry l_entry = m_context.getRequestedResource ();
		/** if it's null, the check is not valid **/
		if (l_entry == null)
		{
			// A missing resource and a NullResource both report not modified, which sends GET and
			// HEAD down the not-modified path.
			return Boolean.FALSE;
		}
		/** If it is a null resource it hasn't been modified therefore, return false indicating the resource has not been modified **/
		if (l_entry instanceof NullResource)
		{
			return Boolean.FALSE;
		}
		// Strictly later counts as modified. A header of 1000 against a last update of 1000 gives
		// false (not modified); 1001 gives true.
		return m_ifModifiedSince < l_entry.getLastUpdateTimestamp ().getTime ();
	}


	/**
	does the if header contain an if-unmodified-since header
	that satisfies the conditions on the resource.

	@exception StorageServerException
	@return true if it does, false if it does not
	*/
	private boolean isIfUnmodifiedSinceValid () throws StorageServerException
	{
		if (m_ifUnmodifiedSince == DEFAULT_LONG_VALUE)
		{
			/** If the header wasn't found then go on. **/
			return true;
		}
		FileSystemEntry l_entry = m_context.getRequestedResource ();
		/** if it's null, the check is not valid **/
		if (l_entry == null)
		{
			// A missing entry fails If-Unmodified-Since, but a NullResource passes it.
			return false;
		}
		/** If it is a null resource it checks true since we know if it doesn't exist it was never updated **/
		if (l_entry instanceof NullResource)
		{
			return true;
		}
		// Inclusive comparison: a header of 1000 against a last update of 1000 passes. Only updates
		// after the header date fail.
		return m_ifUnmodifiedSince >= l_entry.getLastUpdateTimestamp ().getTime ();
	}


	/**
	puts match conditions against if match list and returns result
	This is here to pick off request, and component specific conditions.

	@exception StorageServerException
	*/
	private boolean isIfMatchListValid (List<Object> p_matchList) throws StorageServerException
	{
		/** if the list is empty it's always valid **/
		if (p_matchList.size () == 0)
		{
			return true;
		}
		FileSystemEntry l_entry = m_context.getRequestedResource ();
		if (l_entry == null)
		{
			// The null and NullResource checks come before the '*' check, so '*' never matches a
			// resource without content.
			return false;
		}
		/** If this is a null resource it should return false, since we haven't uploaded any content yet. **/
		if (l_entry instanceof NullResource)
		{
			return false;
		}
		// '*' matches any existing resource, including non-files that have no etag.
		if (p_matchList.contains ("*"))
		{
			return true;
		}
		// Only File entries have an etag. Any other entry fails a non-'*' list.
		String l_etag = getETag (l_entry);
		if (l_etag == null)
		{
			return false;
		}
		return containsETag (l_etag, p_matchList);
	}


	/**
	is the if none match valid. This just returns the opposite of
	it being a valid If-Match

	@exception StorageServerException
	*/
	private boolean isIfNoneMatchValid (List<Object> p_unMatchList) throws StorageServerException
	{
		if (p_unMatchList.size () == 0)
		{
			return true;
		}

		// This reuses the If-Match logic inverted. A missing resource or a NullResource therefore
		// makes If-None-Match pass, and '*' fails against any existing resource.
		boolean l_success = !isIfMatchListValid (p_unMatchList);

		if (!l_success)
		{
			if (XSSLog.m_bWebDavTrace)
			{
				XSSLog.log (29, "IfHeaderValidator:288", "If-None-Match header check failed.");
			}
		}
		return l_success;
	}


	/**
	Find a lock token of the user in the list of if header tokens passed in

	@exception StorageServerException if the lock owner cannot be read
	@exception InvalidRequestException
	@param p_andList and list of if header tokens
	@param p_entry the entry on which the tokens are valid
	@return true if one of the tokens belongs to a lock on the resource owned by the user
	*/
	private static boolean findTokenInAnds (List<Object> p_andList, DirectoryEntry p_entry, String p_userPID) throws StorageServerException, InvalidRequestException
	{
		int l_andsSize = p_andList.size ();
		// Locks are keyed by token value, so lookup is exact and case-sensitive.
		Map<String, Lock> l_locks = p_entry.internalGetLocks ();
		IfHeaderToken l_token;
		for (int j = 0; j < l_andsSize; j++)
		{
			l_token = (IfHeaderToken)p_andList.get (j);
			// Only lock tokens are considered. Etag tokens and Not flags in the same list are
			// ignored for ownership.
			if (l_token.getTokenType () == IfHeaderToken.LOCKTOKEN)
			{
				LockEntry l_lock = l_locks.get (l_token.getTokenValue ());
				try
				{
					if (l_lock != null)
					{
						/** If the user's PID's equal then we know this is their lock **/
						if (l_lock.getLockOwnerPrincipalID ().equals (p_userPID))
						{
							return true;
						}
					}
				}
				catch (BridelinException l_xe)
				{
					// Errors reading the lock owner are rethrown wrapped, under the entry's
					// context.
					throw new StorageServerException ("IfHeaderValidator:398", l_xe, p_entry.getContext ());
				}
			}
		}
		return false;
	} // end findTokenInAnds


	/**
	Returns true if the etag matches a strong etag in the list.
	null will never match, * will always match.
	*/
	private static boolean containsETag (String p_ETag, List<Object> p_list)
	{
		// The etag parameter is compared with equals, so the match is exact and case-sensitive.
		if (p_ETag == null)
		{
			return false;
		}
		Object l_obj;
		for (Iterator<Object> l_e = p_list.iterator ();l_e.hasNext (); )
		{
			l_obj = l_e.next ();
			// '*' is stored as a plain String. Every other element must be an IfHeaderToken or the
			// cast throws.
			if ( (l_obj instanceof String) && ((String)l_obj).equals ("*"))
			{
				return true;
			}
			else if (((IfHeaderToken)l_obj).getTokenType () == IfHeaderToken.STRONGETAG
				&& ((IfHeaderToken)l_obj).getTokenValue ().equals (p_ETag))
			{
				return true;
			}
		}
		return false;
	}

	/**
	Returns the etag of the entry if it is of subtype file.

	@param p_entry to get the tag from
	@return the etag or null if there isn't one.
	@exception StorageServerException
	*/
	private static String getETag (FileSystemEntry p_entry) throws StorageServerException
	{
		// Only files carry etags; directories and other entries yield null.
		if (p_entry instanceof File)
		{
			return ((File)p_entry).getETag ();
		}
		else
		{
			return null;
		}
	}

	/**  private method to check a given expression against an entry **/
	private static boolean testIfExpression (Vector p_expression, DirectoryEntry p_entry) throws StorageServerException
	{

		if (XSSLog.isEnabled (29))
		{
			XSSLog.log (29, "IfHeaderValidator:428", "Testing if expression");
		}

		/**
			Loop through the OR lists, for a successful combination
			we will break out early with true for the entire expression,
			if all goes to false, we will return false beacuase all of
			ORS fail.
		*/
		boolean l_result = true;
		// The outer list is an OR and each inner list an AND. An empty expression returns true,
		// since l_result starts true.
		for (int i = 0; i < p_expression.size (); i++)
		{
			Vector l_andList = (Vector)p_expression.elementAt (i);
			// An empty and-list leaves l_result at its previous value. After a failed list it
			// stays false; as the first list it counts as passing.
			for (int j = 0; j < l_andList.size (); j++)
			{
				l_result = doesTokenMatch ( (IfHeaderToken)l_andList.elementAt (j), p_entry);
				if (l_result == false)
				{
					break;
				}
			}
			if (l_result == true)
			{
				return l_result;
			}
		}
		return l_result;
	}


	/**
	Does the lock token match the entry? Otherwise, the conditions fail.
	This needs to test a negative token also
	@param l_token the token object to test
	@param p_entry the entry to test against
	@return true if the token is successful, false if it is not.
	@exception StorageServerException
	*/
	private static boolean doesTokenMatch (IfHeaderToken l_token, DirectoryEntry p_entry) throws StorageServerException
	{
		if (XSSLog.isEnabled (29))
		{
			XSSLog.log (29, "IfHeaderValidator:428", "IfHeaderValidator: doesTokenMatch for " + l_token.getTokenValue ());
		}

		boolean l_matchWithoutNot = false;

		// A null entry makes every token a non-match, so a Not token evaluates to true against it.
		if (p_entry == null)
		{
 			l_matchWithoutNot = false;
		}
 		else if (l_token.getTokenType () == IfHeaderToken.LOCKTOKEN)
		{
			// Lock tokens only need to match some lock on the entry; ownership is not checked
			// here.
			l_matchWithoutNot = p_entry.doesLockTokenMatchAnyLock (l_token.getTokenValue ());
		}
		else if (l_token.getTokenType () == IfHeaderToken.STRONGETAG)
		{
			l_matchWithoutNot = doesETagMatch (p_entry, l_token.getTokenValue ());
		}
		else
		{
			// we don't know this token
			l_matchWithoutNot = false;
		}

		// if we're looking for an "Not" token, then flip l_matchWithoutNot
		return l_matchWithoutNot == !l_token.isNot ();
	}


	/**
	return the if-modified header out of the given context

	@exception InvalidRequestException
	@return the timestamp in milliseconds if the header was found and parsed,
	DEFAULT_LONG_VALUE otherwise.
	*/
	private static long parseIfModifiedSinceHeader (HTTPContextImpl p_context) throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest ();
		String l_ifModSinceValue = l_req.getHeader (IF_MODIFIED_SINCE);
		long l_returnValue = DEFAULT_LONG_VALUE;
		if (l_ifModSinceValue != null)
		{
			/**
			Calculate the milliseconds passed since January 1, 1970 according to the HTTP dateTime
			stamp format to compare against our timestamp format.
			*/
			try
			{
				// A date that cannot be parsed is logged and left at -1, so the header is silently
				// treated as absent.
				l_returnValue = WebdavUtil.convertToHTTPDateTimeStamp (l_ifModSinceValue).getTime ();
			}
			catch (IllegalArgumentException l_iae)
			{
				if (XSSLog.m_bWebDavTrace)
				{
					XSSLog.logException (29, "IfHeaderValidator:283", "failure parsing If-Modified-Since", l_iae);
				}
			}
		}
		if (XSSLog.m_bWebDavTrace)
		{
			if (l_ifModSinceValue != null)
			{
				XSSLog.log (29, "IfHeaderValidator:392", "Handling If-Modified-Since header found in request: " + l_ifModSinceValue + " calculates to seconds value of " + l_returnValue);
			}
		}
		return l_returnValue;
	} // end parseIfModifiedSinceHeader


	/**
	return the if-unmodified header out of the given context

	@exception InvalidRequestException
	@return the timestamp in milliseconds if the header was found and parsed,
	DEFAULT_LONG_VALUE otherwise.
	*/
	private static long parseIfUnmodifiedSinceHeader (HTTPContextImpl p_context) throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest ();
		String l_iumsHeader = l_req.getHeader (IF_UNMODIFIED_SINCE);
		long l_returnValue = DEFAULT_LONG_VALUE;
		try
		{
			// Same rule as If-Modified-Since: an unparseable date leaves -1 and the header is
			// ignored.
			if (l_iumsHeader != null)
			{
				l_returnValue = WebdavUtil.convertToHTTPDateTimeStamp (l_iumsHeader).getTime ();
			}
		}
		catch (IllegalArgumentException l_iae)
		{
			if (XSSLog.m_bWebDavTrace)
			{
				XSSLog.logException (29, "IfHeaderValidator:374", "failure parsing If-Unmodified-Since", l_iae);
			}
		}
		if (XSSLog.m_bWebDavTrace)
		{
			if (l_iumsHeader != null)
			{
				XSSLog.log (29, "IfHeaderValidator:416", "Handling If-Unmodified-Since header found in request: " + l_iumsHeader + " calculates to seconds value of " + l_returnValue);
			}
		}
		return l_returnValue;
	} // end parseIfUnmodifiedSinceHeader



	/**
	returns the if-none-match header value parsed into tokens.

	@exception InvalidRequestException when the header cannot be parsed
	@return the parsed tokens, an empty list if no header.
	*/
	private static List<Object> parseIfNoneMatchHeader (HTTPContextImpl p_context) throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest ();
		String l_noneMatchFull = l_req.getHeader (IF_NONE_MATCH);
		if (l_noneMatchFull != null)
		{
			// The value is decoded before tokenizing, so escaped characters are parsed as their
			// plain form.
			l_noneMatchFull = ServletUtil.httpURISafe2String (l_noneMatchFull);
		}
		List<Object> l_matchList = parseIfMatchStyleHeader (l_noneMatchFull, p_context);
		if (XSSLog.m_bWebDavTrace)
		{
			if (l_noneMatchFull != null)
			{
				XSSLog.log (29, "IfHeaderValidator:432", "Handling If-None-Match header: " + l_noneMatchFull + " parses to " + StringUtil.listToString (l_matchList));
			}
		}
		return l_matchList;
	} // end parseIfNoneMatchHeader


	/**
	return the if-Range header out of the given context. The
	parsing tries to find a datetime stamp first. If one is found,
	the calculated milliseconds are returned as a Long object. Otherwise
	the etag header is returned as a String object.
	The caller will need to look for either a long or string.

	@exception InvalidRequestException
	@return the timestamp as a Long, the etag as a String, or null if no header.
	*/
	private static Object parseIfRangeHeader (HTTPContextImpl p_context) throws InvalidRequestException
	{
		HttpServletRequest l_req = p_context.getHttpServletRequest ();
		String l_irlHeader;
		try
		{
			// A date is tried first. Only when it fails to parse is the raw value kept as an etag.
			l_irlHeader = l_req.getHeader (IF_RANGE);
			if (l_irlHeader != null)
			{
				return WebdavUtil.convertToHTTPDateTimeStamp (l_irlHeader).getTime ();
			}
		}
		catch (IllegalArgumentException l_iae)
		{
			/*
			on purpose, there may have not been a valid datetime stamp, but
			it might be an etag, continue on
			*/
			}

			String l_ifRange = l_req.getHeader (IF_RANGE);
			if (l_ifRange != null)
			{
				// Quotes are blanked and the result trimmed. For example, "abc" becomes abc, ready
				// to compare with the bare etag.
				l_ifRange = l_ifRange.replace ('"', ' ').trim ();
			}
			if (XSSLog.m_bWebDavTrace)
			{
				if (l_ifRange != null)
				{
					XSSLog.log (29, "IfHeaderValidator:458", "Handling If-Range header: " + l_ifRange);
				}
			}
			return l_ifRange;
		} // end parseIfRangeHeader


		/**
		Parse the if header and build a map of resource lists. The tagged lists
		will be keyed off of the encoded url (no http:// and server name replaced
		by virtual server). The untagged lists are indexed off a '*'.

		We can do this by finding the tag and the untagged list, keying
		off of that, and then storing all consecutive lists in a vector, adding and
		move to the next tag until done.

		@exception InvalidRequestException
		@param p_context context under which we're working
		@return a Map object whose values are lists of and-lists of tokens
		*/
		private static Map<String, List<List<Object>>> parseIfHeader (HTTPContextImpl p_context) throws InvalidRequestException
		{
			// Keys are "*" for the untagged list, or the server-and-path key built from each tag.
			// Values are lists of and-lists of tokens.
			Map<String, List<List<Object>>> l_returnValue = new Hashtable<String, List<List<Object>>> (5);

			/** some common finals for the state machine **/
			final int UNKNOWN = 0;
			final int TAGGEDLIST = 1;
			final int NOTAGLIST = 2;

			HttpServletRequest l_req = p_context.getHttpServletRequest ();
			String l_ifHeader = l_req.getHeader (IF_HEADER);
			if (l_ifHeader == null)
			{
				return l_returnValue;
			}
			// The header is consumed from the front; each pass strips one tag or one parenthesised
			// list.
			l_ifHeader = l_ifHeader.trim ();
			int l_listType = UNKNOWN;

			/** the represents the * **/
			final String l_untaggedResource = "*";

			String l_currentResource = l_untaggedResource;

			/** walk the header spitting off items, stopping at EOF **/
			while (l_ifHeader.length () > 0)
			{
				/** the string must start with a tag or non tag clause **/
				char l_char = l_ifHeader.charAt (0);
				int l_end;
				if (l_char == '<')
				{
					/**
					Throw an exception if there was an untagged list this is
					invalid use of the if header since the untagged list is
					the entire resource and the action would render the tagged
					lists useless
					*/
					if (l_listType == NOTAGLIST)
					{
						throw new InvalidRequestException ("IfHeaderValidator:583 - tags may not appear along with untagged if header constructions", p_context);
					}

					/** a list of lists in these token clauses **/
					l_listType = TAGGEDLIST;

					l_end = l_ifHeader.indexOf (">");

					/** get the specific URL for the tag and normalize for keying **/
					String l_resourceName = normalizeTagURL (l_ifHeader.substring (1, l_end).trim ());

					/** now strip the resource off the front **/
					l_ifHeader = l_ifHeader.substring (l_end + 1).trim ();

					/** now add resource, and a vector the lists **/
					String l_virtualServerPath = getLockTokenKey (l_resourceName, p_context);
					// A tag seen twice replaces the lists gathered under its earlier occurrence.
					l_returnValue.put (l_virtualServerPath, new Vector<List<Object>> (3));
					l_currentResource = l_virtualServerPath;

				}
				else if (l_char == '(')
				{
					/** start a nontagged list and create it if it doesn't exist **/
					if (l_listType == UNKNOWN)
					{
						l_listType = NOTAGLIST;
						l_returnValue.put (l_untaggedResource, new Vector<List<Object>> (3));
					}

					l_end = l_ifHeader.indexOf (")");
					if (l_end == -1)
					{
						throw new InvalidRequestException ("IfHeaderValidator:606 - end  of clause (close paren) could not be found.", p_context);
					}

					// The clause ends at the first ')'. Tokens are split from there with no
					// nesting.
					String l_list = l_ifHeader.substring (1, l_end).trim ();

					List<Object> l_parsedList = parseIfHeaderList (l_list, p_context);
					l_returnValue.get (l_currentResource).add (l_parsedList);
					/** trim off this list and loop around again **/
					l_ifHeader = l_ifHeader.substring (l_end + 1).trim ();
				}
				else
				{
					throw new InvalidRequestException ("IfHeaderValidator:670 - invalid character at beginning of If header value", p_context);
				}
			}

			/** if the untagged list exists, there should be no tagged lists **/
			if (l_returnValue.get (l_untaggedResource) != null)
			{
				if (l_returnValue.size () > 1)
				{
					throw new InvalidRequestException ("IfHeaderValidator:620 - cannot combine tagged lists and no-tagged lists in same if header.", p_context);
				}
			}

			if (XSSLog.m_bWebDavTrace)
			{
				XSSLog.log (29, "IfHeaderValidator:511", "Handling If header found in request: " + StringUtil.mapToString (l_returnValue));
			}

			return l_returnValue;
		} // end parseIfHeader


		/**
		returns the if match header value parsed into tokens.

		@exception InvalidRequestException when the header cannot be parsed
		@return the parsed tokens, an empty list if no header.
		*/
		private static List<Object> parseIfMatchHeader (HTTPContextImpl p_context) throws InvalidRequestException
		{
			HttpServletRequest l_req = p_context.getHttpServletRequest ();
			String l_matchHeaderValue = null;
			if (l_req.getHeader (IF_MATCH) != null)
			{
				l_matchHeaderValue = ServletUtil.httpURISafe2String (l_req.getHeader (IF_MATCH));
			}
			List<Object> l_matchList = parseIfMatchStyleHeader (l_matchHeaderValue, p_context);
			if (XSSLog.m_bWebDavTrace)
			{
				if (l_matchHeaderValue != null)
				{
					XSSLog.log (29, "IfHeaderValidator:554", "Handling If-Match header: " + l_matchHeaderValue + " parses to " + StringUtil.listToString (l_matchList));
				}
			}
			return l_matchList;
		} // end parseIfMatchHeader


		/**
		parse an If-Match style header value into tokens. Etags must be
		quoted (optionally weak) or be a '*'. The etags are stored
		without the surrounding quotes.

		@exception InvalidRequestException
		@return the parsed tokens, an empty list if no header.
		*/
		private static List<Object> parseIfMatchStyleHeader (String p_header, HTTPContextImpl p_context) throws InvalidRequestException
		{
			// No header gives an empty list, which every check treats as "not sent".
			if (p_header == null)
			{
				return new Vector<Object> (0);
			}

			List<Object> l_return = new Vector<Object> (5);
			String l_eTag = p_header.trim ();
			int l_end;
			while (l_eTag.length () > 0)
			{
				// The comma position is taken before the token is read, so each token is assumed
				// to end before the next comma.
				l_end = l_eTag.indexOf (",");
				/**
				 * Assume it the is a weak tag the safest, or at least trys harder to parse
				 */
				if (l_eTag.startsWith ("W/"))
				{
					/**
					 * The token should be a weak token, but search to be nice
					 */
					final int l_eTagStart = l_eTag.indexOf ("\"");
					final int l_eTagEnd = l_eTag.indexOf ("\"", l_eTagStart + 1);
					String l_weakEtag = l_eTag.substring (l_eTagStart + 1, l_eTagEnd);
					l_return.add (new IfHeaderToken (IfHeaderToken.WEAKETAG, l_weakEtag, false));
				}
				else if (l_eTag.startsWith ("\""))
				{
					final int l_eTagEnd = l_eTag.indexOf ("\"", 1);
					String l_strongEtag = l_eTag.substring (1, l_eTagEnd);
					l_return.add (new IfHeaderToken (IfHeaderToken.STRONGETAG, l_strongEtag, false));
				}
				else if (l_eTag.startsWith ("*"))
				{
					/** add a star, example If-None-Match: * **/
					l_return.add ("*");
				}
				else
				{
					/** Let' not get all hyped about it, but if not started by a quote, we have a problem **/
					throw new InvalidRequestException ("IfHeaderValidator:713 - invalid If-Match header syntax or tag", p_context);
				}
				if (l_end != -1)
				{
					l_eTag = l_eTag.substring (l_end + 1).trim ();
				}
				else
				{
					l_eTag = "";
				}
			} // end while

			// '*' is accepted only on its own, for both If-Match and If-None-Match; the message
			// names only the latter.
			if (l_return.size () > 1)
			{
				if (l_return.contains ("*"))
				{
					throw new InvalidRequestException ("IfHeaderValidator:236 - If-None-Match header may not contain '*' along with other tokens", p_context);
				}
			}

			return l_return;
		} // end parseIfMatchStyleHeader


		/**
		Parse the given into an internal IfHeaderList. The tagged lists
		and untagged lists should have been segregated by the parseIfHeader
		method.

		@exception InvalidRequestException
		@return the given list parsed into tokens or throw an exception
		*/
		private static List<Object> parseIfHeaderList (String p_ifHeaderList, HTTPContextImpl p_context) throws InvalidRequestException
		{
			List<Object> l_returnValue = new Vector<Object> (3);

			String l_str = p_ifHeaderList;

			while (l_str.length () > 0)
			{
				/**
				Handle the neg condition frist, since the lt/rt braket cares bout it.
				This should only be checked against if the token is a lock token thought.
				*/
				boolean l_isNot = false;
				// "Not" is matched case-sensitively and applies only to the single token that
				// follows it.
				if (l_str.startsWith ("Not"))
				{
					/** now skip the string **/
					l_str = l_str.substring (3).trim ();
					l_isNot = true;
				}

				if (l_str.startsWith ("<"))
				{
					/** find the end of the token **/
					int l_end = l_str.indexOf (">");
					if (l_end == -1)
					{
						throw new InvalidRequestException ("IfHeaderValidator:555 - no terminating '>' found in lock token", p_context);
					}
					// The full bracketed token, including '<' and '>', is handed to the lock token
					// parser.
					String l_lockToken = WebdavUtil.parseLockToken (l_str.substring (0, l_end + 1));
					l_str = l_str.substring (l_end + 1).trim ();
					if (l_lockToken == null)
					{
						if (XSSLog.m_bLockTrace)
						{
							XSSLog.log (2, "IfHeaderValidator:679", "Client sent lock token that probably wasn't generated by WFS: " + l_str);
						}
						l_lockToken = l_str;
					}
					// A lock token is stored as a LOCKTOKEN even when the parser did not recognise
					// its form.
					l_returnValue.add (new IfHeaderToken (IfHeaderToken.LOCKTOKEN, l_lockToken, l_isNot));
				}
				else if (l_str.startsWith ("["))
				{
					/** find the end of the token **/
					int l_end = l_str.indexOf ("]");
					if (l_end == -1)
					{
						throw new InvalidRequestException ("IfHeaderValidator:562 - bad If header format, missing ] at end of etag", p_context);
					}
					// Etags inside brackets follow the same rules as If-Match: weak W/"x" or
					// strong "x", stored without quotes.
					String l_eTag = l_str.substring (1, l_end).trim ();

					/**
					 * Assume it the is a weak tag, the safest choice
					 */
					if (l_eTag.startsWith ("W/"))
					{
						/**
						 * The token should be a weak token, but search to be nice
						 */
						final int l_eTagStart = l_eTag.indexOf ("\"");
						final int l_eTagEnd = l_eTag.indexOf ("\"", l_eTagStart + 1);
						String l_weakEtag = l_eTag.substring (l_eTagStart + 1, l_eTagEnd);
						l_returnValue.add (new IfHeaderToken (IfHeaderToken.WEAKETAG, l_weakEtag, l_isNot));
					}
					else if (l_eTag.startsWith ("\""))
					{
						final int l_eTagEnd = l_eTag.indexOf ("\"", 1);
						String l_strongEtag = l_eTag.substring (1, l_eTagEnd);
						l_returnValue.add (new IfHeaderToken (IfHeaderToken.STRONGETAG, l_strongEtag, l_isNot));
					}
					else
					{
						/** Let' not get all hyped about it, but if not started by a quote, we have a problem **/
						throw new InvalidRequestException ("IfHeaderValidator:770 - invalid ETag format in If Header", p_context);
					}

					l_str = l_str.substring (l_end + 1).trim ();
				}
				else
				{
					/** something is wrong here, expected a not, tag or list **/
					throw new InvalidRequestException ("IfHeaderValidator:715 - Error parsing if header, expected 'Not', '<' or '['" + " next", p_context);
				}
			}

			return l_returnValue;
		}


		/**
		Normalize a tagged if header resource by rebuilding the URL with
		the default port dropped and the file part decoded. If it fails
		to be normalized, the original string is passed back assuming it
		is probably in the correct form.
		*/
		private static String normalizeTagURL (String l_tagURL)
		{
			try
			{
				URL l_url = new URL (l_tagURL);
				URL l_new_url = new URL (l_url.getProtocol (),
					l_url.getHost (),
					l_url.isDefaultPort () ? -1 : l_url.getPort (),
					ServletUtil.httpURISafe2String (l_url.getFile ()) );
				l_tagURL = l_new_url.toString ();
			}
			catch (MalformedURLException l_mue)
			{
				/* not a full URL, keep the original string */ }
				// Anything that is not a full URL is returned unchanged.
				return l_tagURL;
			}

			/**
			Get a resource based off of the virtual server with the address
			in case someone is using the address instead.
			*/
			private static String getLockTokenKey (String p_normalizedURL, HTTPContextImpl p_context) throws InvalidRequestException
			{
				try
				{
					URL l_url = new URL (p_normalizedURL);
					/** if the packet was sent using the virtual servers address, attempt to force it into a name **/
					if (NetworkAddress.findVirtualServer (l_url) != null)
					{
						return NetworkAddress.findVirtualServer (l_url).getName ()
						+ l_url.getFile ();
					}
					else
					{
						/** get the url minus the protocol and proper '//' **/
						return p_normalizedURL.substring (l_url.getProtocol ().length () + "://".length ());
					}
				}
				catch (MalformedURLException l_mue)
				{
					/** can't get a url from the tag, the request is invalid **/
					throw new InvalidRequestException ("IfHeaderValidator:609 - can't get valid URL from IF header tag", l_mue, p_context);
				}
			}


			/**
			Take a normalized URL with a virtual server name or path in
			and return the entry for the URL. Any tag that
			starts with the correct virtual server would be accorded
			access, but no tags to other servers. It throws if
			the tag passed in is null.

			@exception InvalidRequestException if the URL couldn't be converted into a Resource
			@exception StorageServerException
			@param l_tag the normalized tag starting with the virtual server name
			@return the DirectoryEntry given that it is on the same virtual server
			*/
			private static DirectoryEntry getEntryFromTag (String l_tag, HTTPContextImpl p_context) throws InvalidRequestException, StorageServerException
			{
				/** fail fast on application level problems! **/
				if (l_tag == null)
				{
					throw new StorageServerException ("IfHeaderValidator:161 - error in if header validation code, no tag was passed", p_context);
				}

				// A key without '/' has no path and cannot name a resource.
				if (l_tag.indexOf ('/') == -1)
				{
					throw new InvalidRequestException ("IfHeaderValidator:162 - invalid URL found in if header tag " + l_tag, p_context);
				}
				String l_virtualServerName = l_tag.substring (0, l_tag.indexOf ('/'));
				// Only tags on this request's virtual server may be checked; any other host name
				// is rejected.
				if (!l_virtualServerName.equals (p_context.getVirtualServer ().getName () ) )
				{
					throw new InvalidRequestException ("IfHeaderValidator:173 - cannot check conditions against " + "resources on other servers", p_context);
				}
				String l_relativeURL = l_tag.substring (l_tag.indexOf ('/') );

				/** look for query char and trim string if needed **/
				int l_queryCharIndex = l_relativeURL.indexOf (QUERY_CHAR);
				// The relative URL always starts with '/', so an index above zero is the only case
				// to trim.
				if (l_queryCharIndex > 0)
				{
					l_relativeURL = l_relativeURL.substring (0, l_queryCharIndex);
				}

				// The result must be a DirectoryEntry or the cast throws.
				return (DirectoryEntry)p_context.getEntryFromRelativeUrl (l_relativeURL);
			}


			/**
			Checks the etag against the entry; only files can match.
			*/
			private static boolean doesETagMatch (FileSystemEntry p_entry, String p_etag) throws StorageServerException
			{
				boolean l_etagMatch = false;
				if (p_entry instanceof File)
				{
					// Only File entries can match an etag; anything else returns false.
					l_etagMatch = ((File)p_entry).doesETagMatch (p_etag);
				}
				return l_etagMatch;
			}


			/**
			 * The query character is kept in its HTTP-safe form to match how it appears in the tag
			 * path.
			 */
			private static final String QUERY_CHAR = ServletUtil.string2HttpSafe ("?");
			private Map<String, List<List<Object>>> m_ifHeader;
			private long m_ifModifiedSince = -1;
			private long m_ifUnmodifiedSince = -1;
			private long m_ifRangeLong = -1;
			private List<Object> m_matchList;
			private List<Object> m_unmatchList;
			private String m_ifRange = null;
			private HTTPContextImpl m_context;

			/**
			 * -1 marks an absent or unparseable date and is compared directly in every date check.
			 */
			private static final long DEFAULT_LONG_VALUE = -1;
			private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
			private static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
			private static final String IF_MATCH = "If-Match";
			private static final String IF_NONE_MATCH = "If-None-Match";
			private static final String IF_RANGE = "If-Range";
			private static final String IF_HEADER = "If";
			static
			{
				ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/IfHeaderValidator.java#46 $");
			}
		}
