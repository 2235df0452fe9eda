/*
 * Carries a document servlet failure as an ErrorCode plus optional free-form details, on top of
 * StorageServerException. The enum constant's name becomes the base exception message.
 * getLocalizedMessage maps the code to a message bundle key and looks it up through the servlet
 * context. For EntryInaccessible and InvalidPropertyValue, the details string is searched for
 * simple tagged nodes so the user-facing message can name the entry or property involved.
 */
package com.bridelin.storageServer.classification.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Provides an exception for all document servlet errors
 *
 *
 */
@SuppressWarnings("serial")
public class DocumentServletException extends StorageServerException
{
	/**
	 * Each constant's name also serves as the text returned by getErrorCodeText and passed to the
	 * superclass as the message.
	 */
	protected enum ErrorCode
	{
		UnspecifiedException,
		MalformedRequest,
		InvalidFilename,
		InvalidTargetDirectory,
		EntryInaccessible,
		QuotaExceeded,
		DuplicateEntry,
		ClassificationPermissionsException,
		InvalidPropertyValue,
		InvalidDocumentClass
		}

	/**
	 * Delegates with null details, so codes that read details fall back to the generic bundle
	 * text.
	 */
	public DocumentServletException(BridelinServletContext p_context, ErrorCode p_errorCode)
	{
		this(p_context, p_errorCode, null);
	}

	public DocumentServletException(BridelinServletContext p_context, ErrorCode p_errorCode, String p_errorDetails)
	{
		// The superclass receives the bare code name, for example "QuotaExceeded", as its message;
		// translated text comes only from getLocalizedMessage.
		super(getErrorCodeText(p_errorCode), p_context);
		m_errorCode = p_errorCode;
		m_errorDetails = p_errorDetails;
		m_context = p_context;
	}

	/**
	 * For creating an exception that wraps another exception
	 * @param p_e the underlying exception
	 * @param p_context
	 * @param p_errorCode error code
	 * @param p_errorDetails error details
	 */
	public DocumentServletException(Exception p_e, BridelinServletContext p_context, ErrorCode p_errorCode, String p_errorDetails)
	{
		super(getErrorCodeText(p_errorCode), p_e, p_context);
		m_errorCode = p_errorCode;
		m_errorDetails = p_errorDetails;
		m_context = p_context;
	}

	public ErrorCode getCode()
	{
		return m_errorCode;
	}

	public String getCodeText()
	{
		return getErrorCodeText(m_errorCode);
	}

	public String getDetails()
	{
		return m_errorDetails;
	}

	public static String getErrorCodeText(ErrorCode p_code)
	{
		return p_code.name();
	}

	@Override
	public String getLocalizedMessage()
	{
		// Falls back to the superclass message, which is the code name, only when the bundle
		// returns null for the chosen key.
		String l_message = getLocalizedMessage(m_errorCode, m_errorDetails, m_context);
		if(l_message != null)
			return l_message;

		return super.getLocalizedMessage();
	}

	protected static String getLocalizedMessage(ErrorCode p_errorCode, String p_errorDetails,
			BridelinServletContext p_context)
	{
		MessageBundle l_bundle = DocumentServlet.getStorageServerMessageBundle(p_context);

		if (p_errorCode == null)
		{
			return l_bundle.getString("XM_DOCSERVLET_UNSPECIFIEDEXCEPTION");
		}

		switch (p_errorCode)
		{
			case MalformedRequest:
				return l_bundle.getString("XM_DOCSERVLET_MALFORMEDREQUEST");

			case InvalidFilename:
				return l_bundle.getString("XM_DOCSERVLET_INVALIDFILENAME");

			case InvalidTargetDirectory:
				return l_bundle.getString("XM_DOCSERVLET_INVALIDTARGETDIRECTORY");

			case EntryInaccessible:
			{
				// Details such as "<Entry>report.doc</Entry>" yield "report.doc" and select the
				// formatted message. Without an Entry node, the generic access-denied text is
				// used.
				String l_entryName = getNodeContent(p_errorDetails, "Entry");
				if(l_entryName != null)
					return l_bundle.getFormattedString("XM_DOCSERVLET_ENTRYINACCESSIBLE_ACCESSDENIED_ON_ENTRY",
							l_entryName);

				return l_bundle.getString("XM_DOCSERVLET_ENTRYINACCESSIBLE_ACCESSDENIED");
			}

			case QuotaExceeded:
				return l_bundle.getString("XM_DOCSERVLET_QUOTAEXCEEDED");

			case DuplicateEntry:
				return l_bundle.getString("XM_DOCSERVLET_DUPLICATEENTRY");

			case ClassificationPermissionsException:
				return l_bundle.getString("XM_DOCSERVLET_CLASSIFICATIONPERMISSIONSEXCEPTION");

			case InvalidPropertyValue:
			{
				// The display name is preferred and the raw property name is the fallback; when
				// neither node is present, the unnamed message is returned.
				String l_propertyName = getNodeContent(p_errorDetails, "PropertyDisplayName");
				if (l_propertyName == null)
					l_propertyName = getNodeContent(p_errorDetails, "PropertyName");
				if (l_propertyName != null)
					return l_bundle.getFormattedString("XM_DOCSERVLET_INVALIDPROPERTYVALUE_NAMED", l_propertyName);

				return l_bundle.getString("XM_DOCSERVLET_INVALIDPROPERTYVALUE");
			}

			case InvalidDocumentClass:
				return l_bundle.getString("XM_DOCSERVLET_INVALIDDOCUMENTCLASS");

			// UnspecifiedException and any constant without its own case share the generic
			// message.
			case UnspecifiedException:
			default:
				return l_bundle.getString("XM_DOCSERVLET_UNSPECIFIEDEXCEPTION");
		}
	}

	/**
	 * Returns the text between the starting and ending tags of a node in a document, or null if not found.
	 * The start tag should be in the form <nodeName>, and the end tag should be in the form </nodeName>
	 * @param p_document the document containing the content to search for
	 * @param p_nodeName the name of the node in the document
	 */
	private static String getNodeContent(String p_document, String p_nodeName)
	{
		if(p_document == null || p_nodeName == null)
			return null;

		int l_nodeNameStart = p_document.indexOf("<" + p_nodeName + ">");
		int l_nodeNameEnd = p_document.indexOf("</" + p_nodeName + ">");
		if(l_nodeNameStart == -1 || l_nodeNameEnd == -1)
			return null;

		// Skips past the opening tag, whose length is the node name plus the two angle brackets.
		// For "<Entry>a</Entry>", the start is 0, so content begins at 0 + 5 + 2 = 7 and ends at
		// the index of "</Entry>", giving "a". Only the first occurrence of each tag is used.
		return p_document.substring(l_nodeNameStart + p_nodeName.length() + 2, l_nodeNameEnd);
	}

	private ErrorCode m_errorCode = ErrorCode.UnspecifiedException;
	private String m_errorDetails;
	private BridelinServletContext m_context;

	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/servlet/DocumentServletException.java#13 $" );
	}
}
