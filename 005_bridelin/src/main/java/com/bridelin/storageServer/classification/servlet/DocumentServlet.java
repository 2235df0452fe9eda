package com.bridelin.storageServer.classification.servlet;

import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.common.comparators.api.DocumentClassComparator;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.BookmarkManager;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.RootBookmarkFolder;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.CutoffState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.FrozenState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.storageServer.permissions.AccessControlTemplateImpl;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.MultipartContentHandler;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavStatusImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <p><b>WARNING:</b> THIS CLASS IS INTENDED FOR INTERNAL USE ONLY AND SUBJECT TO CHANGE!</p>
 *
 * An HttpServlet implementation for Bridelin DocumentManager.
 * It handles incoming requests to upload files, query document class,
 * retention schedule and property configuration, and manipulate the
 * Document Classes and Dead Properties of files.
 */
public class DocumentServlet extends BridelinHttpServlet
{
	public static final int DOCUMENT_SERVLET_VERSION = 6;

	private static final String DOCUMENT_CLASS_TYPE_RECORD = "RECORD";
	private static final String DOCUMENT_CLASS_TYPE_EMAIL_RECORD = "EMAIL_RECORD";
	private static final String DOCUMENT_CLASS_TYPE_PHYSICAL_RECORD = "PHYSICAL_RECORD";
	private static final String DOCUMENT_CLASS_TYPE_ACCEDE_TO_NARA = "ACCEDE_TO_NARA";
	private static final String DOCUMENT_CLASS_TYPE_RECORD_FOLDER = "RECORD_FOLDER";
	private static final String DOCUMENT_CLASS_TYPE_RECORD_CATEGORY = "RECORD_CATEGORY";
	private static final String DOCUMENT_CLASS_TYPE_UNKNOWN = "TYPE_UNKNOWN";

	//the document class servlet uses an action/type pair paradigm for parameters in its GET requests.

	//actions for GET Requests
	private static final String ACTION_GET_CONFIG_XML = "getconfigxml";
	private static final String ACTION_IS_RMUSER = "isrmuser";
	private static final String ACTION_GET_DATEFORMAT = "getdateformat";
	private static final String ACTION_GET_NEXT_BATCH_FILE = "getnextbatchfile";
	private static final String ACTION_GET_HOME_DIR = "gethomedir";
	private static final String ACTION_SET_DOCUMENT_CLASS = "setclass";
	private static final String ACTION_LOGOUT = "logout";
	private static final String ACTION_GET_SERVERINFO = "getserverinfo";
	private static final String ACTION_GET_DIRECTORYINFO = "getdirectoryinfo";
	private static final String ACTION_GET_BOOKMARKS = "getbookmarkinfo";

	//types for GET Requests
	private static final String TYPE_DOCUMENT_CLASSES = "class";
	private static final String TYPE_DOCUMENT_CLASS_PROPERTIES = "property";
	private static final String TYPE_RETENTION_SCHEDULES = "retention";
	private static final String TYPE_GET_PROPERTIES_FOR_DOCUMENT_CLASSES = "getPropForClasses";

	private static final String MIME_TYPE_OCTET_STREAM = "application/octet-stream";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/servlet/DocumentServlet.java#35 $");
	}

    /**
     * This is what happens when we get a GET request for the document servlet.
     * Generally spoken, we have an "action" and a "type" parameter which let us
     * carry out this request.
     *
     * @param p_req HttpServletRequest initialized by the servlet container
     * @param p_res HttpServletResponse initialized by the servlet container
     */
    public void doGet( HttpServletRequest p_req, HttpServletResponse p_res )
	throws ServletException, IOException
    {
	    // Trace output is guarded by the flag so the log strings are only built when tracing is
	    // on.
	    if (DocumentServletLog.m_bTraceOn)
	        DocumentServletLog.logTrace("DocumentServlet:94", "GET Request to [" + p_req.getRequestURI() + "] with query string [" + p_req.getQueryString() + "]");

	    //this is the record of the current context - user, session, request parameters, etc.
	    BridelinServletContext l_context = initContext(p_req, p_res);

	    //if there is no authentication, stop here
	    if (!forceAuthentication(l_context))
	    {
	    	return;
	    }

	    //this is where we accumulate our response.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );
		PrintWriter l_out = getPrintWriter( l_bytes );
		l_out.println( Xml.XML_HEADER );

		//the Content-Type header is always set, even when we're returning a failure response.

		//the request carries an action parameter
		String l_action = getAction( p_req );

		if (DocumentServletLog.m_bTraceOn)
    	    DocumentServletLog.logTrace("DocumentServlet:105", "Found Action [" + l_action + "]");

		try
		{
            /*
             * Each of the GET actions below receives the
             * same parameters, a PrintWriter for our response data
             * and a BridelinServletContext containing the security
             * context for this request.
             */
            if (ACTION_GET_CONFIG_XML.equals(l_action))
            {
				printXMLConfiguration(l_out, l_context);
            }
            else if (ACTION_IS_RMUSER.equals(l_action))
			{
				printSuccessXML(l_out, canUseClassification(l_context));
			}
			else if (ACTION_GET_DATEFORMAT.equals(l_action))
			{
				printDateFormat(l_out, l_context);
			}
			else if (ACTION_GET_HOME_DIR.equals(l_action))
			{
				printSuccessXML(l_out, l_context.getContextUser().getHomeDirectoryName());
			}
			else if (ACTION_GET_NEXT_BATCH_FILE.equals(l_action))
			{
				printNextBatchFile(l_out, l_context);
			}
			else if(ACTION_SET_DOCUMENT_CLASS.equals(l_action))
			{
				setDocumentClass(l_out, l_context);
			}
			else if(ACTION_LOGOUT.equals(l_action))
			{
				invalidateSession(l_out, l_context);
			}
			else if(ACTION_GET_SERVERINFO.equals(l_action))
			{
				printServerInfo(l_out, l_context);
			}
			else if(ACTION_GET_DIRECTORYINFO.equals(l_action))
			{
				printDirectoryInfo(l_out, l_context);
			}
			else if(ACTION_GET_BOOKMARKS.equals(l_action))
			{
				printBookmarkInfo(l_out, l_context);
			}
			else
			{
			    //we don't recognize the action
				throw new DocumentServletException(l_context, DocumentServletException.ErrorCode.MalformedRequest );
			}

			// Commit happens only after the action wrote its output without error; any exception
			// rolls the request back.
			l_context.commitContext();

			//send the response back to the client
			p_res.setStatus( HttpServletResponse.SC_OK );
			if (DocumentServletLog.m_bTraceOn)
			    DocumentServletLog.logTrace("DocumentServlet:135", "GET Request Handled without Errors, returning status " + HttpServletResponse.SC_OK);
		}
		catch (Exception l_e)
		{
		    /*
             * This catches any exception caused by a GET
             * request.  Note that some of these exceptions
             * do not represent programming errors, so only
             * unexpected failures are logged as errors.
             */
			try
			{
                //undo anything done by this request; a failing
                //rollback is logged separately
				l_context.rollbackContext();
			}
			catch	(Exception l_e2)
			{
				//log it, the original error is still reported to the client
				XSSLog.logException( 0, "somewhere", "Rollback failed", l_e2 );
			}

			// Only 400 responses are logged as errors; quota, lock, precondition, permission and
			// duplicate failures are expected outcomes and map to their own status codes.
			int l_status = getStatusCodeForException( l_e );

			if (l_status == HttpServletResponse.SC_BAD_REQUEST)
			{
			    //an unexpected failure occurred
			    DocumentServletLog.logError("DocumentServlet:150", "Caught Exception Handling GET Request.", l_e);
			}

			//clear output and redo as an exception message
			l_bytes = new ByteArrayOutputStream( 4096 );
			l_out = getPrintWriter( l_bytes );
			l_out.println( Xml.XML_HEADER );

			// GET errors never include the stack trace; POST errors do.
			printException( l_out, l_e, l_context, false );

			p_res.setStatus( l_status );
		}
		finally
		{
			//send the response back to the client
			p_res.setHeader( "Date", WebdavUtil.formatHTTPDate( ServletUtil.getGMT() ) );
			// The whole body is buffered first so Content-Length can be set exactly before
			// anything is written.
			p_res.setContentType( Xml.XML_CONTENT_TYPE );
			p_res.setContentLength( l_bytes.size() );
			l_bytes.writeTo( p_res.getOutputStream() );
			p_res.flushBuffer();
		}
    }

    /**
	 * <p><b>WARNING:</b> THIS METHOD IS SUBJECT TO CHANGE!</p>
	 *
	 * What happens when we get a POST request to the document servlet.
	 * This is used for uploading file data.
	 *
	 * @param p_req HttpServletRequest initialized by the servlet container
	 * @param p_res HttpServletResponse initialized by the servlet container
	 */
    public void doPost(HttpServletRequest p_req, HttpServletResponse p_res)
	throws ServletException, IOException
    {
		if (DocumentServletLog.m_bTraceOn)
    	    DocumentServletLog.logTrace("DocumentServlet:160", "POST Request to [" + p_req.getRequestURI() + "] with query string [" + p_req.getQueryString() + "]");

		//get a placeholder from which we can store user data
		BridelinServletContext l_context = initContext(p_req, p_res);

		if (!forceAuthentication(l_context))
		{
			return;
		}

		// The POST writes its body only on failure; a successful upload returns 200 with an empty
		// body.
		p_res.setHeader("Date", WebdavUtil.formatHTTPDate(ServletUtil.getGMT()));

		//the Content-Type header is always set, even when we're returning a failure response.
		p_res.setContentType( Xml.XML_CONTENT_TYPE );

	    try
	    {
		    /*
		     * The only supported POST is a multipart "Create File"
		     * operation together with the parameters which go along with it.
		     */
		  if (MultipartContentHandler.isMultipartRequest(p_req))
	        {
	            MultipartContentHandler l_handler = new MultipartContentHandler(p_req);

			    String l_rawFilename = l_handler.getSuggestedFileName();
                String l_contentType = l_handler.getParameterValue("content-type");
        		String l_parentDirectory = l_handler.getParameterValue("targetpath");  //this is the Doc Mgmt name
        		String l_docClassName = l_handler.getParameterValue("docClass");
        		String l_lastModifiedDate = l_handler.getParameterValue("Bridelin-LastModifiedDate");

                String l_filename; // decoded filename
                try
                {
                    // The suggested filename may be RFC 2047 encoded, such as "=?UTF-8?B?...?=";
                    // it is decoded before use and an undecodable name is rejected.
                    l_filename = WebdavUtil.decodeRfc2047EncodedString(l_rawFilename);
                }
                catch (InvalidParameterException l_ipe)
                {
                	throw new DocumentServletException(l_context, DocumentServletException.ErrorCode.InvalidFilename);
                }

                // The client's content type is kept only when one was sent, editing content types
                // is allowed and it is not the generic octet-stream type; otherwise the type is
                // derived from the filename.
                if (l_contentType == null || !Parameters.getAllowEditContentType() ||
                	l_contentType.equals(MIME_TYPE_OCTET_STREAM))
                {
                	//no usable content type, lets find one
                	l_contentType = ServletUtil.getMimeType(getServletContext(), l_filename);
                	if (l_contentType == null)
                	{
                		//if we couldn't find a suitable mime type, let it fall back to "binary" as per HTTP Spec
                		l_contentType = MIME_TYPE_OCTET_STREAM;
                	}
                }

        		if (DocumentServletLog.m_bTraceOn)
                    DocumentServletLog.logTrace("DocumentServlet:170", "Filename: " + l_filename + "\nContentType: " + l_contentType + "\nParent Directory: " + l_parentDirectory + "\nDocument Class: " + l_docClassName);

            	InputStream l_in = l_handler.getNextInputStream();

            	CreateFileData l_filedata =
            		new CreateFileData(
            			l_context.getVirtualServer(),
                    	l_parentDirectory,
                    	l_filename,
                    	l_contentType,
                    	l_context.getContextUser().getPrincipalID(),
                    	l_in );


    			DocumentClass l_docClass = null;

    			//if we have a document class, lets find it and set it on the data to be passed to WFS
    			if (l_docClassName != null && l_docClassName.length() > 0)
    			{
        			l_docClass = ClassificationManager.findDocumentClass(l_docClassName, l_context.getVirtualServer(), l_context);
        			if (l_docClass == null)
        			{
        				throw new DocumentServletException(l_context, DocumentServletException.ErrorCode.InvalidDocumentClass );
        			}

        			l_filedata.setDocumentClass(l_docClass);
    			}

                //create the new file - note, if it fails, we will roll back below
        		FileSystemFile l_file = FileSystem.createFile( l_filedata, l_context );

        		// The last-modified date is applied after creation so it replaces the
        		// creation-time update timestamp.
        		setLastModifiedDate(l_file, l_lastModifiedDate);

        		//set the document class property values sent with the request
    			if (l_docClass != null)
    			{
    			    setClassificationProperties(l_file, l_docClass.getDocumentClassProperties(), l_handler, l_context);
    			}

    			//the VERY LAST thing we do is to add this object
    		    //to the table of stashed items for the record manager to perform
    		    //any necessary operations for this transaction.
                 FileSystemDirectory l_parentDirectoryEntry = (FileSystemDirectory) FileSystem.getEntry( l_context.getVirtualServer(), l_parentDirectory, false, l_context );

                //is the target directory a record category or record folder
                // now stash any Rm objects we have created for fixup until after
               // the commit
                if ( ( RecordsManager5015.isRecordCategory(
                        l_parentDirectoryEntry, l_context ) ) ||
                    ( RecordsManager5015.isRecordFolder(
                            l_parentDirectoryEntry, l_context ) ) )
                {
                    //is this a "real" record?
                    if ( "XY_RECORD".equals( l_docClassName ) ||
                        "XY_EMAIL_RECORD".equals( l_docClassName ) ||
                        "XY_PHYSICAL_RECORD".equals( l_docClassName ) )
                    {
                        Vector<String> l_vec = new Vector<>(1);
                        l_vec.add( l_file.getEntryID()  );
                        l_context.getTransactionalData().put("RM_OBJECT_CREATED_IN_THIS_TRANSACTION", l_vec);
                    }
                 }

    			//all's well - if we don't get this far,
    			//we won't have committed and changes
    			//to the system which were made will be rolled back
        		l_context.commitContext();

        		//send the status code back to the client
        		p_res.setStatus( HttpServletResponse.SC_OK );

            	if (DocumentServletLog.m_bTraceOn)
            	    DocumentServletLog.logTrace("DocumentServlet:215", "POST Request Handled without Errors, returning status " + HttpServletResponse.SC_OK + ".");
    		}
	  		else
	  		{
	  		    //only multipart requests are supported
	  			throw new DocumentServletException(l_context, DocumentServletException.ErrorCode.MalformedRequest);
	  		}
	    }

        catch (Exception l_e)
		{
		    /*
	         * This catches any exception caused by a POST
	         * request.  Note that some of these exceptions
	         * do not represent programming errors, so only
	         * unexpected failures are logged as errors.
	         */
			try
			{
                //undo anything done by this request; a failing
                //rollback is logged separately
			    l_context.rollbackContext();
			}
			catch	(Exception l_e2)
			{
				//log it, the original error is still reported to the client
				XSSLog.logException( 0, "somewhere", "Rollback failed", l_e2 );
			}

			int l_status = getStatusCodeForException( l_e );

			if (l_status == HttpServletResponse.SC_BAD_REQUEST)
			{
			    //an unexpected failure occurred
			    DocumentServletLog.logError("DocumentServlet:220", "Caught Exception Handling POST Request.", l_e);
			}

			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 4096 );

		 	PrintWriter l_out = getPrintWriter( l_bytes );
		 	l_out.println( Xml.XML_HEADER );

		 	printException( l_out, l_e, l_context, true );

				//send the response back to the client
			p_res.setStatus( l_status );
			p_res.setContentLength( l_bytes.size() );
			l_bytes.writeTo( p_res.getOutputStream() );
		 	p_res.flushBuffer();
		}
    }

    /**
     * Sets classification and Dead Properties on a newly-uploaded file.  This has to
     * happen after the file is created since we have to look up the document class
     * we got in the parameter to see what kind of properties we need to set on this file.
     * @param p_file The newly-created file to set classification and dead properties on.
     * @param p_docClassProps The list of properties allowed on this file by it's document class.
     * @param p_handler The MultipartContentHandler holding the submitted property values.
     * @param p_context Who is performing this operation and how should we perform it?
     *
     * @throws BridelinException If anything goes wrong messing with our new file.
     */
    private static void setClassificationProperties(FileSystemFile p_file, DocumentClassProperty[] p_docClassProps,
    		MultipartContentHandler p_handler, BridelinServletContext p_context)
    		throws BridelinException
    {
        /*
         * Submitted values are converted according to the property's
         * datatype; properties without a submitted value may receive
         * a default value for some built-in properties.
         */

        PropertyDefinition l_propDef = null;

        //setup the property -> value relationships provided in the request for the file
        for (int i = 0; i < p_docClassProps.length; i++)
        {
            try
            {
                l_propDef = p_docClassProps[i].getDefinition(p_context);

                String l_stringValue = p_handler.getRawParameterValue(l_propDef.getPropertyName());

                if (DocumentServletLog.m_bTraceOn)
                	DocumentServletLog.logTrace("DocumentServlet:735", "Setting Classification Property: " + l_propDef.getPropertyName() +
                			" value string: " + l_stringValue);

                String[] l_multiValues = null;

                if (l_stringValue != null && l_stringValue.length() > 0)
                {
                	// The datatype codes select the typed add method; a code without a case here
                	// is silently skipped and no value is stored for the property.
                	switch (l_propDef.getDatatype())
                	{
		                case 1:
		                    p_file.addStringProperty(l_propDef, l_stringValue, true, p_context);
		                    break;
		                case 3:
		                    // Long.valueOf and new BigDecimal throw NumberFormatException on bad
		                    // text, which the catch below reports with the property name.
		                    Long l_LongValue = Long.valueOf(l_stringValue);
		                    p_file.addLongProperty(l_propDef, l_LongValue, true, p_context);
		                    break;
		                case 4:
		                    l_multiValues = parseMultiValues(l_stringValue, p_context);
		                    Long[] l_LongArrayValue = new Long[l_multiValues.length];
		                    for (int j = 0; j < l_multiValues.length; j++)
		                        l_LongArrayValue[j] = Long.valueOf(l_multiValues[j]);
		                    p_file.addLongArrayProperty(l_propDef, l_LongArrayValue, true, p_context);
		                    break;
		                case 5:
		                    Timestamp l_TimestampValue = parseTimestamp(l_stringValue, p_context);
		                    p_file.addTimestampProperty(l_propDef, l_TimestampValue, true, p_context);
		                    break;
		                case 6:
		                    l_multiValues = parseMultiValues(l_stringValue, p_context);
		                    Timestamp[] l_TimestampArrayValue = new Timestamp[l_multiValues.length];
		                    for (int j = 0; j < l_multiValues.length; j++)
		                        l_TimestampArrayValue[j] = parseTimestamp(l_multiValues[j], p_context);
		                    p_file.addTimestampArrayProperty(l_propDef, l_TimestampArrayValue, true, p_context);
		                    break;
		                case 7:
		                    // Only the exact string "true" gives true; "TRUE", "1" or "yes" all
		                    // give false.
		                    Boolean l_BooleanValue = l_stringValue.equals("true") ? Boolean.TRUE : Boolean.FALSE;
		                    p_file.addBooleanProperty(l_propDef, l_BooleanValue, true, p_context);
		                    break;
		                case 9:
		                    p_file.addShortStringProperty(l_propDef, l_stringValue, true, p_context);
		                    break;
		                case 10:
		                    l_multiValues = parseMultiValues(l_stringValue, p_context);
		                    p_file.addShortStringArrayProperty(l_propDef, l_multiValues, true, p_context);
		                    break;
		                case 11:
		                    BigDecimal l_bdValue = new BigDecimal(l_stringValue);
		                    p_file.addBigDecimalProperty(l_propDef, l_bdValue, true, p_context);
	                        break;
		                case 12:
		                    l_multiValues = parseMultiValues(l_stringValue, p_context);
		                    BigDecimal[] l_bdArrayValue = new BigDecimal[l_multiValues.length];
		                    for (int j = 0; j < l_multiValues.length; j++)
		                        l_bdArrayValue[j] = new BigDecimal(l_multiValues[j]);
		                    p_file.addBigDecimalArrayProperty(l_propDef, l_bdArrayValue, true, p_context);
		                    break;
                	}
                }
                else
                {
                    //if there is no submitted parameter for this property,
                    //built-in properties may need a default value.
                    checkAddDefaultPropertyValue(l_propDef, p_file, p_context);
                }
            }
            catch (NumberFormatException l_e)
            {
                //provide the name of the property in the
                //exception, so that the user can find it.
                String l_details = null;

                // l_propDef is null only if getDefinition itself failed; the NumberFormatException
                // is then not rethrown and the loop moves on to the next property.
                if (l_propDef != null)
                {
                	l_details = "<PropertyName>" + WebdavUtil.escapeXmlCharacters(l_propDef.getPropertyName()) + "</PropertyName>";
                	String l_displayName = getTranslatedPropertyName(l_propDef.getPropertyName(), p_context);
                	if (l_displayName != null)
                	{
                		l_details = l_details + "<PropertyDisplayName>" + WebdavUtil.escapeXmlCharacters(l_displayName) + "</PropertyDisplayName>";
                	}

                	throw new DocumentServletException( l_e, p_context, DocumentServletException.ErrorCode.InvalidPropertyValue, l_details);
                }
            }
        }
    }

    /**
     * Multi-valued properties arrive as an XML string; the text of every VALUE element anywhere
     * below the root becomes one value, in document order. Any parse failure, including a VALUE
     * element with no text, becomes a MalformedRequest error.
     */
    private static String[] parseMultiValues(String p_value, BridelinServletContext p_context)
    	throws BridelinException
    {
    	try
    	{
    		String[] l_multiValues = null;

			ByteArrayInputStream l_stream = new ByteArrayInputStream(p_value.getBytes(StandardCharsets.UTF_8));

	        InputSource l_inSource = new InputSource(l_stream);

	        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
	        //the submitted XML never needs a DOCTYPE; refusing it blocks external entities
	        l_dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
	        Document l_document = l_parser.parse(l_inSource);

	        Element l_docElem = l_document.getDocumentElement();

	        //collect the text of every VALUE element
	        NodeList l_valueNodes = l_docElem.getElementsByTagName("VALUE");

	        Vector l_vector = new Vector();
	        for (int i = 0; i < l_valueNodes.getLength(); i++)
	        {
	            // An empty VALUE element has no first child, so this throws and the whole value is
	            // reported as malformed.
	            l_vector.add(l_valueNodes.item(i).getFirstChild().getNodeValue());
	        }

	        l_multiValues = new String[l_vector.size()];
	        l_multiValues = (String[]) l_vector.toArray(l_multiValues);

	        return l_multiValues;
    	}
	    catch (Exception l_e)
	    {
	    	CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e );

	    	throw new DocumentServletException( p_context, DocumentServletException.ErrorCode.MalformedRequest);
	    }
    }

    private static Timestamp parseTimestamp(String p_value, BridelinServletContext p_context)
		throws BridelinException
	{
		// A value with "T" at index 10 is taken as ISO 8601 (e.g. "2020-01-31T00:00:00Z", where
		// the date part fills indexes 0-9).
		if (p_value.length() > 11 && p_value.substring(10, 11).equals("T"))
		{

			return WebdavUtil.convertISO8601ToTimeStamp(p_value);
		}

		// Any other value is a date in the user's own field order, parsed as ScanServlet does.
		return ScanServlet.parseTimestamp(p_value, p_context);
	}

    /**
     * Prints an XML error description for the given exception.
     *
     * @param p_out The PrintWriter to write to.
     * @param p_e The exception to describe.
     * @param p_context User context and request data.
     * @param p_showTrace Whether to include the stack trace.
     */
    private static void printException( PrintWriter p_out, Exception p_e, BridelinServletContext p_context, boolean p_showTrace )
    {
        //set our defaults
        String l_message = p_e.getLocalizedMessage();
        String l_code = DocumentServletException.getErrorCodeText( DocumentServletException.ErrorCode.UnspecifiedException );
        String l_details = "";

        //fill in our options depending on which exception type was thrown
        if (p_e instanceof FileSystemEntryException)
        {
            String l_entryName = ((FileSystemEntryException)p_e).getEntryName();
            DocumentServletException.ErrorCode l_errorCode =  DocumentServletException.ErrorCode.EntryInaccessible;
            l_code = DocumentServletException.getErrorCodeText( l_errorCode );

            if (l_entryName != null)
            {
                l_details = "<Entry>" + WebdavUtil.escapeXmlCharacters(l_entryName) + "</Entry>";
            }

            l_message = DocumentServletException.getLocalizedMessage( l_errorCode, l_details, p_context );
        }
        else if (p_e instanceof DocumentServletException)
        {
            DocumentServletException l_exceptionToPrint = (DocumentServletException)p_e;

            l_code = l_exceptionToPrint.getCodeText();

            l_details = l_exceptionToPrint.getDetails();
        }
        else if ( p_e instanceof InvalidPropertyValueException)
        {
        	String l_propertyName = ((InvalidPropertyValueException)p_e).getPropertyDefinition().getPropertyName();
        	DocumentServletException.ErrorCode l_errorCode =  DocumentServletException.ErrorCode.InvalidPropertyValue;
            l_code = DocumentServletException.getErrorCodeText( l_errorCode );
            l_details = "<PropertyName>" + WebdavUtil.escapeXmlCharacters(l_propertyName) + "</PropertyName>";

            String l_displayName = getTranslatedPropertyName(l_propertyName, p_context);
        	if (l_displayName != null)
        	{
        		l_details = l_details + "<PropertyDisplayName>" + WebdavUtil.escapeXmlCharacters(l_displayName) + "</PropertyDisplayName>";
        	}

            l_message = DocumentServletException.getLocalizedMessage( l_errorCode, l_details, p_context );
        }

        //do the actual printing to XML
        p_out.println("<Error>");

        p_out.print("  <Message>");
        p_out.print(WebdavUtil.escapeXmlCharacters(l_message));
        p_out.println("</Message>");
        p_out.print("  <Code>");
        // The code text is written unescaped, unlike the message and details.
        p_out.print(l_code);
        p_out.println("</Code>");
        p_out.print("  <Details>");
        // Details already built as XML fragments such as <PropertyName> are escaped again here, so
        // the client receives them as text.
        p_out.print(WebdavUtil.escapeXmlCharacters(l_details));
        p_out.println("</Details>");

        //the stack trace is only disclosed to the client when requested
        if (p_showTrace)
        {
            p_out.println("  <Trace>");
            p_out.print(WebdavUtil.escapeXmlCharacters(StringUtil.getExceptionStackTrace(p_e)));
            p_out.println("  </Trace>");
        }

        p_out.println("</Error>");
    }

	protected static MessageBundle getStorageServerMessageBundle(BridelinServletContext p_context)
	{
		MessageBundle l_msgBundle = null;

		if (p_context != null)
		{
			String l_languageCode = p_context.getHttpServletRequest().getLocale().getLanguage();
			if (l_languageCode != null && !l_languageCode.equals(""))
			{
				l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(l_languageCode);
			}
		}

		if (l_msgBundle == null)
		{
			l_msgBundle = MessageBundleImpl.getDefaultStorageServerMessageBundle();
		}

		return l_msgBundle;
	}

	/**
     * Returns the status code to be sent to the client
     * together with the XML error response.
     */
    private static int getStatusCodeForException( Exception p_e )
    {
	    /*
	     * The more specific permission failures (locked, failed
	     * conditions) are checked within EntryPermissionDeniedException.
         */

	    if (p_e instanceof QuotaExceededException)
	    {
	        // 507 is WebDAV's Insufficient Storage, 423 Locked, 412 Precondition Failed and 405
	        // Method Not Allowed for an entry that already exists.
	        return 507;
	    }
	    else if (p_e instanceof EntryPermissionDeniedException)
	    {
	    	if (p_e instanceof EntryLockedException)
	        {
	            return 423;
	        }
	        else if (p_e instanceof EntryConditionsException)
	        {
	            return 412;
	        }
	        else
	        {
	            return HttpServletResponse.SC_FORBIDDEN;
	        }
	    }
	    else if (p_e instanceof ClassificationPermissionsException)
		{
			return HttpServletResponse.SC_FORBIDDEN;
		}
	    else if (p_e instanceof DuplicateEntryException)
	    {
	        return 405;
	    }
	    else
	    {
	        return HttpServletResponse.SC_BAD_REQUEST;
	    }
    }

    private static String getAction(HttpServletRequest p_req)
    {
		return ServletUtil.getStringParameter(p_req, "action", "NONE");
    }

    private static String getType(HttpServletRequest p_req)
    {
		// Missing action or type parameters default to "NONE", which matches no handler and gives
		// a MalformedRequest error.
		return ServletUtil.getStringParameter(p_req, "type", "NONE");
    }

	//target only used for class type
	private static String getTarget(HttpServletRequest p_req)
    {
		return ServletUtil.getStringParameter(p_req, "target", null);
    }

    private static PrintWriter getPrintWriter(ByteArrayOutputStream p_bytes)
    	throws ServletException
    {
		try
		{
			PrintWriter l_out = new PrintUTF8Writer(p_bytes, true);

			return l_out;
		}
		catch (Exception l_e)
		{
			throw new ServletException("FilerClientServlet:260" , l_e);
		}
    }

    private static BridelinServletContext initContext(HttpServletRequest p_req, HttpServletResponse p_res)
    	throws ServletException
    {
    	try
    	{
			return ContextFactory.create(p_req, p_res, null);
    	}
    	catch(BridelinException l_xe)
    	{
    		throw new ServletException("FilerClientServlet:250 - Error Initializing ServletContext.", l_xe);
    	}
    }

	/**
	 * Prints the XML to configure the class/components for the Bridelin Doc Mgmt API:
	 * document class, retention and property configuration data.
	 *
	 * @param p_out The PrintWriter to write to.
	 * @param p_context User context and request data.
	 *
	 * @throws BridelinException
	 */
	private static void printXMLConfiguration( PrintWriter p_out, BridelinServletContext p_context )
        throws BridelinException
    {

        String l_type = getType(p_context.getHttpServletRequest());
        p_out.println("<MainRootConfig>");
        if(TYPE_DOCUMENT_CLASSES.equals(l_type))
        {
	        printDocumentClassXML(getTarget(p_context.getHttpServletRequest() ), p_out, p_context);
        }
	    else if(TYPE_RETENTION_SCHEDULES.equals(l_type))
        {
	        printRetentionScheduleXML(p_out, p_context);
	    }
	    else if(TYPE_DOCUMENT_CLASS_PROPERTIES.equals(l_type))
        {
	        printDocumentClassPropertyXML(p_out, p_context, null);
	    }
	    else if (TYPE_GET_PROPERTIES_FOR_DOCUMENT_CLASSES.equals(l_type))
	    {
	    	printDocumentClassPropertyXML(p_out, p_context, getDocumentClassesFromRequest(p_context));
	    }
	    else
	    {
	    	throw new DocumentServletException(p_context, DocumentServletException.ErrorCode.MalformedRequest);
	    }

	    p_out.println("</MainRootConfig>");
	}

	/**
	 * Prints the XML which describes Document Classes.
	 *
	 * @param p_targetDirectory The directory (Doc Mgmt name) for which we want allowed
	 * 	DocumentClass descriptions.  If this is null, we give all classes.
	 * @param p_out The PrintWriter to write to.
	 * @param p_context User context and request data.
	 *
	 * @throws BridelinException
	 */
	private static void printDocumentClassXML(String p_targetDirectory, PrintWriter p_out, BridelinServletContext p_context)
	throws BridelinException
	{
		DocumentClass[] l_docClasses = null;
		DocumentClass l_defaultDocClass = null;
		MessageBundle l_msgBundle = getAdminMessageBundle(p_context);

		String l_docClassName = null;
		String l_displayName = null;
		if (p_targetDirectory != null)
		{
			FileSystemEntry l_targetDirectory = FileSystem.findEntry(p_context.getVirtualServer(), p_targetDirectory, false, p_context);

			if (l_targetDirectory == null || !(l_targetDirectory instanceof FileSystemDirectory ))
			{
	            throw new DocumentServletException( p_context, DocumentServletException.ErrorCode.InvalidTargetDirectory );
			}

			l_docClasses = ((FileSystemDirectory)l_targetDirectory).getAllowedDocumentClasses();
			l_defaultDocClass = ((FileSystemDirectory)l_targetDirectory).getDefaultAllowedDocumentClass();
		}
		else //get all classes
		{
			l_docClasses = ClassificationManager.getAllDocumentClasses(p_context.getVirtualServer(), p_context);
		}

		if (l_docClasses != null && l_docClasses.length > 0)
		{
			DocumentClassProperty[] l_properties = null;
			RetentionSchedule l_retentionSchedule = null;
			String l_desc = null;

			//sort the classes in descending order
			Arrays.sort(l_docClasses, new DocumentClassComparator("DESCENDING"));

			p_out.println("  <Classes>");

			for (int i = 0; i < l_docClasses.length; i++)
			{
				l_retentionSchedule = l_docClasses[i].getRetentionSchedule();
				l_properties = l_docClasses[i].getDocumentClassProperties();
				l_docClassName = l_docClasses[i].getName();

				p_out.print("    <Class Id=\"");
				p_out.print(((DocumentClassImpl)l_docClasses[i]).getID());
				p_out.print("\" Name=\"");
				p_out.print(WebdavUtil.escapeXmlCharacters(l_docClassName));
				//mark the default document class of the target directory
				if (l_defaultDocClass != null && l_defaultDocClass.equals(l_docClasses[i]))
				{
					p_out.print("\" default=\"true");
				}
				p_out.println("\">");

				//built-in classes get a translated display name.
				if (l_msgBundle != null && l_docClassName != null && l_docClassName.startsWith("XY_"))
				{
					// The display name is escaped here, and printValueXML writes its value as
					// given.
					l_displayName = WebdavUtil.escapeXmlCharacters(l_msgBundle.getString(l_docClassName));
					printValueXML(p_out, "DisplayName", l_displayName);
				}

				l_desc = l_docClasses[i].getDescription();
				if (l_desc != null)
				{
					p_out.print("      <Description>");
					p_out.print(WebdavUtil.escapeXmlCharacters(l_desc));
					p_out.println("</Description>");
				}
				else
				{
					p_out.println("      <Description />");
				}

				//The type is either Unknown, Record, Email Record, Physical Record,
				//Accede To NARA, Record Folder or Record Category.
				printValueXML(p_out, "Type", getDocumentClassType(l_docClasses[i]));

				if (l_properties != null && l_properties.length > 0)
				{
					p_out.println("      <Properties>");

					for (int j = 0; j < l_properties.length; j++)
					{
						p_out.println("        <Property>");
						p_out.print("          <Id>");
						p_out.print(((DeadPropertyDefinition)l_properties[j].getDefinition(p_context)).getID());
						p_out.println("</Id>");
						p_out.print("          <Required>");
						p_out.print(isPropertyRequired(l_properties[j], p_context) ? "T" : "F");
						p_out.println("</Required>");
						p_out.print("          <ReadOnly>");
						p_out.print(isPropertyReadOnly(l_properties[j], p_context) ? "T" : "F");
						p_out.println("</ReadOnly>");
						p_out.println("        </Property>");
					}

					p_out.println("      </Properties>");
				}
				else
				{
					p_out.println("      <Properties />");
				}

				if (l_retentionSchedule != null)
				{
					p_out.println("      <Retentions>");
					p_out.print("        <Retention>");
					p_out.print(((RetentionScheduleImpl)l_retentionSchedule).getID());
					p_out.println("</Retention>");
					p_out.println("      </Retentions>");
				}
				else
				{
					p_out.println("      <Retentions />");
				}

				//no ACL is reported for a document class
				p_out.println("      <Acl />");

				p_out.println("    </Class>");
			}
			p_out.println("  </Classes>");
		}
		else
		{
			p_out.println("  <Classes />");
		}
	}

	/**
	 * Prints the XML describing all the RetentionSchedules in the system.
	 *
	 * @param p_out The PrintWriter to write to.
	 * @param p_context User context and request data.
	 *
	 * @see RetentionSchedule
	 * @throws BridelinException
	 */
	private static void printRetentionScheduleXML(PrintWriter p_out, BridelinServletContext p_context)
	throws BridelinException
	{
		RetentionSchedule[] l_retentions =
			ClassificationManager.getAllRetentionSchedules(p_context.getVirtualServer(), p_context);

		String l_owner = null;
		String l_desc = null;
		AccessControlTemplate l_aclTemplate = null;

		p_out.println("  <Retentions>");
		for (int i = 0; i < l_retentions.length; i++)
		{
			p_out.print("    <Retention Id=\"");
			p_out.print(((RetentionScheduleImpl)l_retentions[i]).getID());
			p_out.print("\" Name=\"");
			p_out.print(WebdavUtil.escapeXmlCharacters(l_retentions[i].getName()));
			p_out.println("\">");

			l_desc = l_retentions[i].getDescription();
			if (l_desc != null)
			{
				p_out.print("      <Description>");
				p_out.print(WebdavUtil.escapeXmlCharacters(l_desc));
				p_out.println("</Description>");
			}
			else
			{
				p_out.println("      <Description />");
			}

			l_owner = l_retentions[i].getOwnerPrincipalID();
			if (l_owner != null)
			{
				p_out.print("      <Owner>");
				p_out.print(l_owner);
				p_out.println("</Owner>");
			}
			else
			{
				p_out.println("      <Owner />");
			}

			//print our duration
			p_out.println("      <Duration>");
			p_out.println("        <Expiration>");
			p_out.print("          <Years>");
			p_out.print(l_retentions[i].getExpirationYears());
			p_out.println("</Years>");
			p_out.print("          <Months>");
			p_out.print(l_retentions[i].getExpirationMonths());
			p_out.println("</Months>");
			p_out.print("          <Days>");
			p_out.print(l_retentions[i].getExpirationDays());
			p_out.println("</Days>");
			p_out.println("        </Expiration>");
			p_out.println("      </Duration>");

			p_out.print("      <Permanent>");
			p_out.print(l_retentions[i].isPermanent() ? "Y" : "N");
			p_out.println("</Permanent>");

			//print the ID of the retention's access control template, if any
			l_aclTemplate = l_retentions[i].getAccessControlTemplate();
			if (l_aclTemplate != null)
			{
				p_out.print("      <Acl>");
				p_out.print(((AccessControlTemplateImpl)l_aclTemplate).getID());
				p_out.println("</Acl>");
			}
			else
			{
				// This empty Acl element is printed without the indentation the other elements
				// get.
				p_out.println("<Acl />");
			}

			p_out.println("    </Retention>");
		}
		p_out.println("  </Retentions>");
	}

	/**
	 * Prints the XML configuration of valid properties for
	 * a set of document classes or all classes, if the list
	 * of document classes is null.
	 *
	 * @param p_out The PrintWriter to write to.
	 * @param p_context User context and request data.
	 *
	 * @throws BridelinException
	 */
	private static void printDocumentClassPropertyXML(PrintWriter p_out, BridelinServletContext p_context,
			DocumentClass[] p_docClasses)
		throws BridelinException
	{
		PropertyDefinition[] l_properties = null;

		if (p_docClasses != null)
		{
			//using a HashSet to remove potential duplicates
			HashSet<PropertyDefinition> l_docClassPropDefSet = new HashSet<PropertyDefinition>();

			for (DocumentClass l_docClass : p_docClasses)
			{
				DocumentClassProperty[] l_docClassProperties = l_docClass.getDocumentClassProperties();

				if (l_docClassProperties != null)
				{
					for (int i = 0; i < l_docClassProperties.length; i++)
					{
						PropertyDefinitionImpl l_propDef = (PropertyDefinitionImpl)l_docClassProperties[i].getDefinition(p_context);
						l_docClassPropDefSet.add(l_propDef);
					}
				}
			}

			//now get them out of the set and back into an array for printing
			l_properties = l_docClassPropDefSet.toArray(new PropertyDefinition[l_docClassPropDefSet.size()]);
		}
		else
		{
			//all document class property definitions
			l_properties = ClassificationManager.searchDocumentClassPropertyDefinitions("*",
					p_context.getVirtualServer(), p_context);
		}

		PropertyDefinitionValidator2 l_validator = null;
		Object[] l_options = null;
		Object l_default = null;
		String l_className = null;
		String l_displayName = null;
		String l_propertyName = null;

		p_out.println("  <Properties>");

		for (int i = 0; i < l_properties.length; i++)
		{
			l_propertyName = l_properties[i].getPropertyName();
			p_out.print("    <Property Id=\"");
			p_out.print(((DeadPropertyDefinition)l_properties[i]).getID());
			p_out.print("\" Name=\"");
			p_out.print(WebdavUtil.escapeXmlCharacters(l_propertyName));
			p_out.print("\" Datatype=\"");
			p_out.print(l_properties[i].getDatatype());
			p_out.println("\">");

			//get the internationalized name as it would appear on a UI
			l_displayName = getTranslatedPropertyName(l_propertyName, p_context);
			if (l_displayName != null)
			{
				printValueXML(p_out, "DisplayName", WebdavUtil.escapeXmlCharacters(l_displayName));
			}

			if (l_properties[i].getDescription() != null)
			{
				p_out.print("      <Description>");
				// Descriptions are wrapped in CDATA instead of being escaped.
				p_out.print(Xml.wrapInCDATA(l_properties[i].getDescription()));
				p_out.println("</Description>");
			}
			else
			{
				p_out.println("      <Description />");
			}

			//Document Class Properties use Validators for their
			//option and default values, so pick out what we need from it.
			l_validator = l_properties[i].getPropertyDefinitionValidator2();
			l_options = null;
			l_default = null;
			l_className = null;

			if (l_validator != null)
			{
				l_options = l_validator.getValueChoices();
				l_default = l_validator.getDefaultValue();
				//the fully qualified class name of the validator
				l_className = l_validator.getClass().getName();

				//if we are simply type validating, we return null here
				if (l_className.equals(PropertyDefinitionValidatorBase.class.getName()))
				{
					l_className = null;
				}
			}

			if (l_options != null && l_options.length > 0)
			{
				p_out.println("      <Options>");

				for(int j = 0; j < l_options.length; j++)
				{
					p_out.print("        <Option");

					//<Option default="true">
					if (l_default != null && l_default.equals(l_options[j]))
					{
						p_out.print(" default=\"true\" ");
					}

					p_out.print(">");
					p_out.print(WebdavUtil.escapeXmlCharacters(String.valueOf(l_options[j])));
					p_out.println("</Option>");
				}

				p_out.println("      </Options>");
			}
			else
			{
				p_out.println("      <Options />");
			}

			if (l_className != null)
			{
				p_out.print("      <Class>");
				p_out.print(l_className);
				p_out.println("      </Class>");
			}
			else
			{
				p_out.println("      <Class />");
			}

			p_out.println("    </Property>");
		}
		p_out.println("  </Properties>");
	}

	/**
	 * Get a list of existing document classes from the "documentClasses" request XML.  Each class name
	 * is expected as the text of a DOCUMENTCLASS element below the root element:<br>
	 *
	 * &nbsp;&lt;DOCUMENTCLASS&gt;MyClassName&lt;/DOCUMENTCLASS&gt;<br>
	 *
	 * @param p_context The current BridelinServletContext
	 * @return An array of DocumentClass objects (in order & possibly containing duplicates)
	 * @throws BridelinException
	 */
	private static DocumentClass[] getDocumentClassesFromRequest(BridelinServletContext p_context) throws BridelinException
	{
		// The documentClasses XML lists one class name per DOCUMENTCLASS element; duplicates are
		// kept, and any unknown name fails the whole request.
		String p_docClassXML = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "documentClasses", "");
		if (p_docClassXML == null || p_docClassXML.length() <= 0)
        {
            throw new DocumentServletException(p_context, DocumentServletException.ErrorCode.MalformedRequest);
        }

        try
        {
        	ByteArrayInputStream l_stream = new ByteArrayInputStream(p_docClassXML.getBytes(StandardCharsets.UTF_8));

            InputSource l_inSource = new InputSource(l_stream);

            DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
            //the submitted XML never needs a DOCTYPE; refusing it blocks external entities
            l_dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
            Document l_document = l_parser.parse(l_inSource);

            Element l_docElem = l_document.getDocumentElement();

            NodeList l_valueNodes = l_docElem.getElementsByTagName("DOCUMENTCLASS");

            ArrayList<DocumentClass> l_docClassList = new ArrayList<DocumentClass>();

            for (int i = 0; i < l_valueNodes.getLength(); i++)
            {
            	// A DOCUMENTCLASS element with no text throws here and is reported as
            	// MalformedRequest.
            	String l_docClassName = l_valueNodes.item(i).getFirstChild().getNodeValue();
            	DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_docClassName, p_context.getVirtualServer(), p_context);
				if (l_docClass == null)
				{
					throw new DocumentServletException(p_context, DocumentServletException.ErrorCode.InvalidDocumentClass );
				}

				l_docClassList.add(l_docClass);
            }

            return l_docClassList.toArray(new DocumentClass[l_docClassList.size()]);
        }
        catch (DocumentServletException l_dse)
        {
        	throw l_dse;
        }
        catch (Exception l_e)
        {
        	throw new DocumentServletException( l_e, p_context, DocumentServletException.ErrorCode.MalformedRequest, null);
        }
	}

    /**
     * Prints the current user's date format in the order specified.
     *
     * @param p_out The PrintWriter to write to.
     * @param p_context User context and request data.
     *
     * @throws BridelinException
     */
    private static void printDateFormat(PrintWriter p_out, BridelinServletContext p_context)
        throws BridelinException
    {
        String l_dateOrder = ServletUtil.getDateOrder(p_context.getContextUser().getDateFormat());
        StringBuffer l_format = new StringBuffer();

        for (int i = 0; i < 3; i++)
        {
            // Builds a pattern such as "mm/dd/yyyy" from the order "MDY"; the order string must
            // have at least three letters.
            if(l_dateOrder.charAt(i) == 'Y')
            {
                l_format.append("yyyy");
            }
            if(l_dateOrder.charAt(i) == 'M')
            {
                l_format.append("mm");
            }
            if(l_dateOrder.charAt(i) == 'D')
            {
                l_format.append("dd");
            }

            if (i < 2)
            {
                l_format.append("/");
            }
        }
        printSuccessXML(p_out, l_format.toString());
    }

    /**
     * Attempts to set the Document Class on already existing file.
     *
     * @param p_out The PrintWriter to write to.
     * @param p_context User context and request data.
     *
     * @throws BridelinException
     */
    private static void setDocumentClass(PrintWriter p_out, BridelinServletContext p_context)
    	throws BridelinException
    {
        String l_docClassName = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "class", null);
        String l_fileName = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "entry", null);

        if (DocumentServletLog.m_bTraceOn)
        	DocumentServletLog.logTrace("DocumentServlet:585","Setting DocumentClass: " + l_docClassName + " on file " + l_fileName);

        // Missing parameters, an unknown class or an unknown file give a false success value
        // rather than an error status.
        if (l_docClassName == null || l_fileName == null)
        {
            printSuccessXML(p_out, false);
            return;
        }

        DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_docClassName, p_context.getVirtualServer(), p_context);
        // The cast fails with a ClassCastException when the entry is a directory.
        FileSystemFile l_file = (FileSystemFile) FileSystem.findEntry( p_context.getVirtualServer(), l_fileName, true, p_context );

        if (l_docClass == null || l_file == null)
        {
        	//an unknown class or file is reported as failure, not as an exception
            printSuccessXML(p_out, false);
            return;
        }

        l_file.setDocumentClass(l_docClass);
        printSuccessXML(p_out, true);
    }

    /**
     * Prints the name of the oldest non-directory file in the provided batch directory.
     *
     * @param p_out The PrintWriter to write to.
     * @param p_context User context and request data.
     *
     * @throws BridelinException
     */
    private static void printNextBatchFile(PrintWriter p_out, BridelinServletContext p_context)
    	throws BridelinException
    {
        String l_batchDirPath = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "batchdir", null);

        if (DocumentServletLog.m_bTraceOn)
        	DocumentServletLog.logTrace("DocumentServlet:540","Getting Next Batch File From BatchDir: " + l_batchDirPath);

        if (l_batchDirPath == null)
        {
            printSuccessXML(p_out, false);
            return;
        }

        // The cast fails with a ClassCastException when the path names a file rather than a
        // directory.
        FileSystemDirectory l_batchDir = (FileSystemDirectory)FileSystem.findEntry(p_context.getVirtualServer(), l_batchDirPath, false, p_context);
        if (l_batchDir == null)
        {
            printSuccessXML(p_out, false);
            return;
        }

        String l_nextBatchFilePath = "";

        FileSystemEntry[] l_batchFiles = l_batchDir.getDirectoryContents(true, false);

        //find the oldest
        Timestamp l_oldest = null;
        for (int i = 0; i < l_batchFiles.length; i++)
        {
        	if (l_batchFiles[i] instanceof FileSystemFile)
        	{
	        	Timestamp l_current = l_batchFiles[i].getCreationTimestamp();
	            // The earliest creation timestamp wins; on a tie the first file listed is kept. An
	            // empty directory or one holding only directories yields an empty name.
	            if ((l_oldest == null) || (l_current.before(l_oldest)))
	            {
	            	l_oldest = l_current;

	            	l_nextBatchFilePath = l_batchFiles[i].getName();
	            }
        	}
		}

        if (DocumentServletLog.m_bTraceOn)
        	DocumentServletLog.logTrace("DocumentServlet:570","Next Batch File is: " + l_nextBatchFilePath);

        printSuccessXML(p_out, l_nextBatchFilePath);
    }

    /**
     * Forces an invalidation of the currently logged in user's active sessions.
     */
    private static void invalidateSession(PrintWriter p_out, BridelinServletContext p_context)
		throws BridelinException
	{
		String l_sessionID = SessionManager.findValidSession(p_context.getContextUser(),
			p_context.getContextConfigData());

		if (DocumentServletLog.m_bTraceOn)
        	DocumentServletLog.logTrace("DocumentServlet:680", "Invalidating Session: " + l_sessionID);

    	// The loop repeats until no valid session is left for the user, so every active session is
    	// removed, not only the current one.
    	while (l_sessionID != null)
    	{
			SessionManager.deleteSession(l_sessionID, p_context.getHttpServletRequest());

			//remove the session from the response
			SessionManager.removeSessionFromResponse(p_context.getHttpServletRequest(),
				p_context.getHttpServletResponse());

			l_sessionID = SessionManager.findValidSession(p_context.getContextUser(),
					p_context.getContextConfigData());
    	}

		printSuccessXML(p_out, true);
	}

    private static void printServerInfo(PrintWriter p_out, BridelinServletContext p_context)
    	throws BridelinException
    {
        if (DocumentServletLog.m_bTraceOn)
        	DocumentServletLog.logTrace("DocumentServlet:757","Printing server info.");

        String l_rmRootDirectory = RecordsManager5015.getRMRootDirectory(p_context.getVirtualServer());
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

		p_out.println("<ServerInfo>");

		printValueXML(p_out, "ServletRevision", String.valueOf(DOCUMENT_SERVLET_VERSION));
		printValueXML(p_out, "isRMEnabled",
				getTextValue(RecordsManager5015.isRecordsManagementEnabled(p_context.getVirtualServer())));

		//the prefix of the webdav servlet in use
		printValueXML(p_out, "WebdavServletPrefix", l_app.getWebdavServletInPrefix());

		if (l_rmRootDirectory != null)
		{
			printValueXML(p_out, "RMRootDirectory", l_rmRootDirectory);
		}

		//indicates whether the file classification ability is enabled or not for the current logged in user
		printValueXML(p_out, "currentUserCanClassify", getTextValue(canUseClassification(p_context)));

		//indicates whether the user can create a Record object manually
		printValueXML(p_out, "currentUserCanCreateRecord" , getTextValue(canCreateRecord(p_context)));

		p_out.println("</ServerInfo>");
    }

    private static void printBookmarkInfo(PrintWriter p_out, BridelinServletContext p_context)
    	throws DocumentServletException
    {
    	try
    	{
    		UserBase l_user = p_context.getContextUser();

    		if (DocumentServletLog.m_bTraceOn)
            	DocumentServletLog.logTrace("DocumentServlet:813", "Printing bookmark info for user " + l_user.getDisplayName());

    		RootBookmarkFolder l_root = BookmarkManager.getRootBookmarkFolder(l_user, p_context);
    		p_out.println("<BookmarkInfo>");
    		p_out.println(BookmarkSerializer.getXML(l_root, l_user, p_context.getVirtualServer().getID(), p_context));
    		p_out.println("</BookmarkInfo>");
    	}
    	catch(BridelinException l_xe)
    	{
	    	CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe );

	    	throw new DocumentServletException( p_context, DocumentServletException.ErrorCode.UnspecifiedException );
    	}
    }

    private static void printDirectoryInfo(PrintWriter p_out, BridelinServletContext p_context)
    	throws DocumentServletException
    {
    	try
    	{
    		String l_dirName = ServletUtil.getStringParameter(p_context.getHttpServletRequest(), "entry", null);
    		DirectoryEntry l_entry = null;

    		if (DocumentServletLog.m_bTraceOn)
            	DocumentServletLog.logTrace("DocumentServlet:770", "Printing info for directory " + l_dirName);

        	// A missing parameter or unknown directory gives a false success value instead of an
        	// error.
        	if (l_dirName == null ||
    			(l_entry = DirectoryEntry.find(p_context.getVirtualServer(), l_dirName, false, (ContextImpl) p_context)) == null)
    		{
    			printSuccessXML(p_out, false);
    			return;
    		}

    		//collect the disposition states of the directory
    		State[] l_states =
    			DispositionManager.getStates(l_entry, p_context);
    		String l_stateName = "DispositionState";

    		p_out.println("<DirectoryInfo>");

    		//have the directory, just see if it's writeable
    		printValueXML(p_out, "isEntryWriteable" , getTextValue(p_context.isEntryWriteable(l_entry)));

    		//list the frozen and cutoff disposition states
    		if (l_states != null)
    		{
				for (int i = 0; i < l_states.length; i++)
				{
					// Only frozen and cutoff states are reported; other disposition states are
					// omitted.
					if (l_states[i] instanceof FrozenState)
					{
						printValueXML(p_out, "DispositionState", "Frozen");
					}
					else if (l_states[i] instanceof CutoffState)
					{
						printValueXML(p_out, "DispositionState", "Cutoff");
					}
				}
    		}

    		p_out.println("</DirectoryInfo>");
    	}
    	catch(BridelinException l_xe)
    	{
	    	CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe );

	    	throw new DocumentServletException( p_context, DocumentServletException.ErrorCode.EntryInaccessible );
    	}
    }

	/**
	 * Print a generic <root> XML response with a success value inside.
	 *
	 * @param p_out The PrintWriter to write to.
	 * @param p_success The success value.
	 * @throws BridelinException
	 */
	private static void printSuccessXML(PrintWriter p_out, boolean p_success)
		throws BridelinException
	{
		printSuccessXML(p_out, getTextValue(p_success));
	}

	/**
	 * Print a generic <root> XML response with a success value inside.
	 *
	 * @param p_out The PrintWriter to write to.
	 * @param p_message The text of the success element.
	 * @throws BridelinException
	 */
	private static void printSuccessXML(PrintWriter p_out, String p_message)
		throws BridelinException
	{
		p_out.println("<root>");
		p_out.print("  <success>");
		p_out.print(WebdavUtil.escapeXmlCharacters(p_message));
		p_out.println("</success>");

		p_out.println("</root>");
	}

	/**
	 * Print a <Tag>Value</Tag> pair on one line, if both are non-null.
	 */
	private static void printValueXML(PrintWriter p_out, String p_tagName, String p_tagValue)
	{
		// A null value drops the element altogether, so clients must treat the tag as optional.
		if (p_tagName == null || p_tagValue == null)
		{
			return;
		}

		// Neither name nor value is escaped here; callers escape values that may contain markup
		// characters.
		p_out.println("<" + p_tagName + ">" + p_tagValue + "</" + p_tagName + ">");
	}

	/**
	 * Get a "true" or "false" value string
	 */
	private static String getTextValue(boolean p_value)
	{
		return p_value ? "true" : "false";
	}

	private static MessageBundle getAdminMessageBundle(BridelinServletContext p_context)
	{
		MessageBundle l_defaultMsgBundle = MessageBundleImpl.getDefaultAdminMessageBundle();
		MessageBundle l_msgBundle = null;

		// An empty language code falls back to the default admin bundle.
		String l_languageCode = p_context.getHttpServletRequest().getLocale().getLanguage();
		if (l_languageCode != null && !l_languageCode.equals(""))
		{
			l_msgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", l_languageCode);
		}

		return (l_msgBundle != null)? l_msgBundle: l_defaultMsgBundle;
	}

	//sets the default value for the allowed property if it is a built-in property
	//for which we need to provide a value.
	private static void checkAddDefaultPropertyValue(PropertyDefinition p_propDef, FileSystemFile p_file,
		BridelinServletContext p_context)
		throws BridelinException
	{
		//If it isn't part of the xy props namepace, return
		if (!ClassificationManager.getDocumentClassPropertyNamespace(p_context.getVirtualServer()).equals(p_propDef.getPropertyNamespaceName()))
			return;

        // These three names are the built-in properties that isPropertyRequired reports as not
        // required, because this method fills them in; keep both lists in step.
        if( p_propDef.getPropertyName().equals("XY_DATE_FILED") )
        {
			p_file.addTimestampProperty(p_propDef, new Timestamp (System.currentTimeMillis()),true, p_context);
        }
        else if( p_propDef.getPropertyName().equals("XY_RECORD_VERSION_NUMBER") )
        {
			p_file.addLongProperty(p_propDef, 0L, true, p_context);
        }
        else if( p_propDef.getPropertyName().equals("XY_UNIQUE_IDENTIFIER") )
        {
            // The unique identifier gets an empty string here; its value is not generated by this
            // servlet.
            p_file.addShortStringProperty(p_propDef, "", true, p_context);
        }
	}

	/**
	 * Determine whether a DocumentClassProperty is required or not.  Built-in properties
	 * which receive a default value are not reported as required.
	 */
	private static boolean isPropertyRequired(DocumentClassProperty p_property, BridelinServletContext p_context)
		throws BridelinException
	{
		//if it were merely optional
		if (!p_property.isMandatory())
			return false;

		//if it isn't a built-in (sys) property, then it is required
		if (!ClassificationManager.getDocumentClassPropertyNamespace(p_context.getVirtualServer()).equals(p_property.getDefinition(p_context).getPropertyNamespaceName()))
			return true;

		//if it is a builtin property that we handle the setting.
		if (p_property.getDefinition(p_context).getPropertyName().equals("XY_DATE_FILED"))
		{
			return false;
		}
		else if (p_property.getDefinition(p_context).getPropertyName().equals("XY_RECORD_VERSION_NUMBER"))
		{
			return false;
		}
		else if (p_property.getDefinition(p_context).getPropertyName().equals("XY_UNIQUE_IDENTIFIER"))
		{
			return false;
		}
		else
			return true;
	}

	//same as above, but for readonly

	private static boolean isPropertyReadOnly(DocumentClassProperty p_property, BridelinServletContext p_context)
		throws BridelinException
	{

		//if it isn't a built-in (sys) property, then it is not readonly, the user may set its value as he wishes
		if (!ClassificationManager.getDocumentClassPropertyNamespace(p_context.getVirtualServer()).equals(p_property.getDefinition(p_context).getPropertyNamespaceName()))
			return false;

		//if it is a builtin property that we handle the setting.
		if (p_property.getDefinition(p_context).getPropertyName().equals("XY_DATE_FILED"))
		{
			//is readonly
			return true;
		}
		else if (p_property.getDefinition(p_context).getPropertyName().equals("XY_SUPERSEDING_RECORD"))
		{
			//is readonly
			return true;
		}
		else if (p_property.getDefinition(p_context).getPropertyName().equals("XY_RECORD_VERSION_NUMBER"))
		{
			//is readonly
			return true;
		}
		else if (p_property.getDefinition(p_context).getPropertyName().equals("XY_RECORD_VERSIONS"))
		{
			//is readonly
			return true;
		}
		else
			return false;
	}

	/**
	 * Determine whether we can create/edit classification data when dealing with files/entries.
	 */
	private static boolean canUseClassification(BridelinServletContext p_context)
		throws BridelinException
	{
		Ability l_ability = RolesManager.findAbility( ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME, p_context.getVirtualServer(), p_context);

		if (l_ability != null)
		{
			return p_context.hasAbility(l_ability, p_context);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Determine whether we can create Record objects in the system (not applying classification to existing files).
	 */
	private static boolean canCreateRecord(BridelinServletContext p_context)
		throws BridelinException
	{
		Ability l_ability = RolesManager.findAbility( "XY_ABILITY_TO_CREATE_RECORDS", p_context.getVirtualServer(), p_context);

		if (l_ability != null)
		{
			return p_context.hasAbility(l_ability, p_context);
		}
		else
		{
			return false;
		}
	}

	private static String getDocumentClassType(DocumentClass p_docClass)
	{
		if ("XY_RECORD".equals(p_docClass.getName()))
			return DOCUMENT_CLASS_TYPE_RECORD;
		if ("XY_EMAIL_RECORD".equals(p_docClass.getName()))
			return DOCUMENT_CLASS_TYPE_EMAIL_RECORD;
		if ("XY_PHYSICAL_RECORD".equals(p_docClass.getName()))
			return DOCUMENT_CLASS_TYPE_PHYSICAL_RECORD;
		if ("XY_ACCEDE_TO_NARA".equals(p_docClass.getName()))
			return DOCUMENT_CLASS_TYPE_ACCEDE_TO_NARA;
		if ("XY_RECORD_FOLDER".equals(p_docClass.getName()))
			return DOCUMENT_CLASS_TYPE_RECORD_FOLDER;
		if ("XY_RECORD_CATEGORY".equals(p_docClass.getName()))
			return DOCUMENT_CLASS_TYPE_RECORD_CATEGORY;

		return DOCUMENT_CLASS_TYPE_UNKNOWN;
	}

	private static String getTranslatedPropertyName(String p_propertyName, BridelinServletContext p_context)
	{
		//get the internationalized name as it would appear on a UI
		if (p_propertyName != null && p_propertyName.startsWith("XY_"))
		{
			MessageBundle l_msgBundle = getStorageServerMessageBundle(p_context);
			if (l_msgBundle != null)
			{
				return l_msgBundle.getString(p_propertyName);
			}
		}

		return null;
	}

	//set last modified date on p_file if Parameters.useBridelinHttpHeaderDates() value is set,
	//the file is outside RM space and the Bridelin-LastModifiedDate value is not null
	private static void setLastModifiedDate(FileSystemFile p_file, String p_bridelinLastModifiedDate)
		throws BridelinException
	{
		// The client's last-modified date is applied only when header dates are enabled, the file
		// is outside RM space and the date was sent.
		if (Parameters.useBridelinHttpHeaderDates() && !RecordsManagementUtil.isInRMSpace(p_file) && p_bridelinLastModifiedDate != null)
		{
            p_file.changeLastUpdateTimestamp(WebdavUtil.convertISO8601ToTimeStamp(p_bridelinLastModifiedDate));
		}
	}

	/**
     * Helper method to tell unauthenticated requestors that they must authenticate.
     *
     * @param p_context
     * @return false if the user is not authenticated; it is then the responsibility of this method to inform the user
     * that they must authenticate before using this service.
     */
    private static boolean forceAuthentication(BridelinServletContext p_context)
    {
        // Both a failed login and the unauthenticated principal are rejected; the client receives
        // an authentication challenge, or a 500 status if the challenge cannot be built.
        if (p_context.getAuthFailed()
                || p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
        {
            try
        	{
				ContextConfigData l_config = p_context.getContextConfigData();
				WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
				WebdavStatusImpl l_status = new WebdavStatusImpl( null, l_app.getWebdavServletOutPrefix());

				l_status.doMustAuthenticateResponse(p_context);
        	}
            catch (BridelinException l_e)
            {
            	CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e );
            	HttpServletResponse l_res = p_context.getHttpServletResponse();

            	if (DocumentServletLog.m_bTraceOn)
	                DocumentServletLog.logTrace("DocumentServlet:1222", "User not authorized");

                l_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            // user is not authenticated, so the request is not handled further
            return false;
        }

        // Callers must stop when false is returned, because the response has already been used for
        // the challenge.
        return true;
    }
}
