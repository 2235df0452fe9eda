/*
 * Handles admin form posts that change search-indexing settings and manage content parser
 * factories. actionDispatch gets an admin Context for the caller's remote address and routes the
 * request's action string to one private handler. It commits the context only if that handler
 * returns normally; otherwise the finally block rolls it back. Handlers pass data to the redirect
 * step through two instance fields: m_returnMsg, set to the translated "changes saved" text before
 * dispatch, and m_parameters, which only createParserFactory fills. doTarget then merges those
 * parameters with name, entry, principal and virtual-server values from the request and shows the
 * target page.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;
import com.bridelin.storageServer.api.search.content.parsers.DuplicateContentParserFactoryException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import org.apache.commons.lang.StringUtils;

/**
 * Admin controller for search index related configuration management.
 */

public class AdminSearchParamsRequestHandler
{


  
    /**
     * Dispatch admin action for search index related configuration.
     * 
     * 
     * @param p_adminReq Admin request
     * @param p_resp HttpServletResponse
     * @param p_servlet HttpJspPage
     * @throws Exception any exception encountered on processing
     */


    public void actionDispatch( AdminRequest p_adminReq, HttpServletResponse p_resp,
            HttpJspPage p_servlet ) throws Exception
    {
        HttpServletRequest l_req = p_adminReq.getRequest();
        // Kept non-null until the commit succeeds, so the finally block can tell a completed
        // commit from an early exit caused by an exception.
        Context l_context = null;

        try
        {
            try
            {
                // get the action to perform
                l_context = AdminUtil.getContextForAdmin( l_req.getRemoteAddr() );

                String l_action = p_adminReq.getAction();

                if( XSSLog.m_bAdminTrace )
                    XSSLog.log( 35, "AdminSearchParamsRequestHandler:77", "Action=" + l_action );

                // Set before dispatch because the handlers do not set it. If a handler throws,
                // doTarget is never reached and this text is not shown.
                m_returnMsg = InternalAdminUtil.translateAdminString( l_req, "CHANGES_SAVED" );

                if( l_action.equals( "" ) )
                {
                    throw new StorageServerException( "AdminSearchParamsRequestHandler:150 - No action specified in request", l_context );
                }

                // Each recognised action runs exactly one handler. CreateParserFactoryNoAttr
                // changes nothing but still commits and redirects. Any other non-empty action
                // raises WFSSecurityException, which is logged and rethrown below.
                if( l_action.equals( "ModifySearchParameters" ) )
                    modifySearchParams( l_req, l_context );
                else if( l_action.equals( "DeleteParserFactory" ) )
                    deleteParserFactory( l_req, l_context );
                else if( l_action.equals( "CreateParserFactory" ) )
                    createParserFactory( l_req, l_context );
                else if( l_action.equals( "ModifyParserFactory" ) )
                    modifyParserFactory( l_req, l_context );
                else if( l_action.equals( "CreateParserFactoryAttr" ) )
                    createParserFactoryAttr( l_req, l_context );
                else if( l_action.equals( "CreateParserFactoryNoAttr" ) )
                {
                    //Do nothing:
                }
                else
                    throw new WFSSecurityException( "AdminSearchParamsRequestHandler:157 - Action not recognized: " +
                            l_action ); 
                
                 // The commit happens only after the handler returns. Nulling the reference
                 // afterwards stops the finally block from rolling back a context that is already
                 // committed.
                 l_context.commitContext();
                 l_context = null;

            } finally
            {
                // A non-null context here means the commit was never reached, so every change the
                // handler made is rolled back before the exception propagates.
                if( l_context != null )
                    l_context.rollbackContext(); //if exiting in midst due to exception 
            }

        } catch( AdminInputException l_aie )
        {
            // Input and duplicate-entry errors are rethrown without logging. Every other exception
            // is logged at level 37 first and then rethrown unchanged, so none of them reaches the
            // redirect.
            throw l_aie;
        } catch( DuplicateEntryException l_dee )
        {
            throw l_dee;
        } catch( Exception l_e )
        {
            XSSLog.logException( 37, "AdminReqHandler:148", l_e );

            throw l_e;
        }



        //all done, return to target page
        doTarget( p_adminReq, p_resp, m_returnMsg, m_parameters );

    } // end actionDispatch()

    ////////////////////////////////////////////////////////////////////////
    //
    //                          private methods
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Helper method to perform navigation to appropriate target page.
     * 
     * @param p_adminReq Admin request
     * @param p_res HTTP servlet response
     * @param p_msg message to show
     * @param p_parameters parameters post-processing
     * 
     */

    protected static void doTarget( AdminRequest p_adminReq, HttpServletResponse p_res,
            String p_msg, HashMap p_parameters )

    {
        // Falls back to index.html when the request names no target page.
        String l_target = p_adminReq.getStringParameter( "target", "index.html" );
        String l_principalID = p_adminReq.getStringParameter( "principalid", "" );
        // An empty principalid request parameter falls back to a request attribute of the same
        // name. That attribute may be absent, in which case null is put in the map.
        if( l_principalID.equals( "" ) )
        {
            l_principalID = (String) p_adminReq.getRequest().getAttribute( "principalid" );
        }
        String l_vServerName = p_adminReq.getStringParameter( "vserver", "" );
        String l_name = p_adminReq.getStringParameter( "name", "" );
        String l_entry = p_adminReq.getStringParameter( "entry", "" );

        //add needed params to the full parameter map passed to the target page
        HashMap l_fullParameters = new HashMap();

        // Handler-supplied parameters are copied first, so the five request-derived entries below
        // overwrite any key they share. For example, a handler's "msg" entry would be replaced by
        // p_msg.
        if( p_parameters != null )
        {
            l_fullParameters.putAll( p_parameters );
        }

        l_fullParameters.put( "name", l_name );
        l_fullParameters.put( "entry", l_entry );
        l_fullParameters.put( "principalid", l_principalID );
        l_fullParameters.put( "vserver", l_vServerName );
        l_fullParameters.put( "msg", p_msg );

        InternalAdminUtil.showPage( p_res, l_fullParameters, l_target );
    }

    /**
     * Saves the indexing on/off flag on every call. It saves the other search parameters only when
     * indexing was already on at the start of the call. Each parameter is written only when the
     * submitted string differs from the stored one, which avoids needless writes.
     */
    private void modifySearchParams( HttpServletRequest p_req, Context p_context )
            throws BridelinException, AdminInputException
    {
        // Indexing counts as previously enabled only if at least one index exists and the global
        // flag is on. With no indexes, a stored TRUE flag alone does not unlock the other
        // settings.
        boolean l_indexesExist = !ContentSearchFactory.getIndexAdminManager().getIndexes()
                .getAllIndexes().isEmpty();
        boolean l_indexingWasEnabled = l_indexesExist && Parameters.isIndexingEnabled();
        String l_indexingEnabledValue = ServletUtil.getStringParameter( p_req,
                "Bridelin.Search.Enabled", "" );
        // Only the exact string TRUE enables indexing. Anything else, including a missing field or
        // lowercase "true", is normalised to FALSE below.
        boolean l_indexingWillBeEnabled = "TRUE".equals( l_indexingEnabledValue );

        if( l_indexingWillBeEnabled )
        {
            if( !l_indexesExist )
            {
                //can't enable indexing if no indexes exist
                throw new StorageServerException(
                        "Indexing can not be enabled when there are no indexes defined.",
                        p_context );
            }
        }
        else
            l_indexingEnabledValue = "FALSE";
        
        //always save new indexing state because it is only param that is changeable with indexing off
        Parameter l_indexingEnabledParameter = Parameters
                .getGlobalParameter( Parameters.INDEXING_ENABLED );
        if( !l_indexingEnabledParameter.getValue().equals( l_indexingEnabledValue ) )
        {
            l_indexingEnabledParameter.setParameterValue( l_indexingEnabledValue, p_context );
        }


        //do the rest of the parameters only when indexing was already turned on before
        if( l_indexingWasEnabled )
        {
            // l_indexingWasEnabled was computed before the flag was written above. A request that
            // switches indexing on therefore saves only the flag, and these fields are saved on a
            // later submit once indexing is already on.
            String l_newParsedFilesLocation = ServletUtil.getStringParameter( p_req,
                    "Bridelin.Search.ParseTemporaryLocation", "" );
            Parameter l_oldParsedFilesLocationParameter = Parameters
                    .getGlobalParameter( Parameters.PARSE_TEMPORARY_LOCATION );
            boolean l_parsedFilesLocationIsChanged =
                !l_oldParsedFilesLocationParameter.getValue().equals(l_newParsedFilesLocation);

            // The location is validated when indexing stays on or when the location changes. For
            // example, turning indexing off while leaving an invalid location unchanged skips the
            // check, so a bad path cannot block disabling.
            if ((l_indexingWillBeEnabled || l_parsedFilesLocationIsChanged)
                    && !isLocationValid(l_newParsedFilesLocation))
            {
                //parsed files location must be an existing, writable directory
                throw new AdminInputException("AdminReqHandler:3618",
                        "XM_ERROR_MSG_SEARCH_INVALID_PARSED_FILES_LOCATION", p_context); //$NON-NLS-1$
            }

            // Saved only after validation passes, so a rejected path is never stored.
            if (l_parsedFilesLocationIsChanged)
            {
                l_oldParsedFilesLocationParameter.setParameterValue(l_newParsedFilesLocation, p_context);
            }


            // Process report error on unmounted index setting
            String l_reportErrorValue = ServletUtil.getStringParameter( p_req,
                    "Bridelin.Search.ReportCritErrorUnmountedIndex", "" );
            // As with the enable flag, only the exact string TRUE counts as on; any other
            // submitted text is stored as FALSE.
            if( !"TRUE".equals( l_reportErrorValue ) )
                l_reportErrorValue = "FALSE";

            Parameter l_reportErrorParameter = Parameters
                    .getGlobalParameter( Parameters.REPORT_ERROR_ON_UNMOUNTED_INDEX );
            if( !l_reportErrorParameter.getValue().equals( l_reportErrorValue ) )
            {
                l_reportErrorParameter.setParameterValue( l_reportErrorValue, p_context );
            }

            // This threshold and the size, count and analyzer values below are stored as
            // submitted. This method does no parsing or range checking, and a missing field is
            // compared and stored as an empty string.
            String l_queueSizeThreshold = ServletUtil.getStringParameter( p_req, "Bridelin.Search.IndexQueueAlertThreshold",
                "" );

            Parameter l_queueSizeThresholdParam = Parameters.getGlobalParameter(Parameters.INDEX_QUEUE_ALERT_THRESHOLD);
            if( !l_queueSizeThresholdParam.getValue().equals( l_queueSizeThreshold ) )
            {
                l_queueSizeThresholdParam.setParameterValue( l_queueSizeThreshold, p_context );
            }


            // Process event based indexing setting
            String l_eventBasedIndexingEnabled = ServletUtil.getStringParameter( p_req,
                            "Bridelin.Search.EventBasedIndexingEnabled", "" );
            if( !"TRUE".equals( l_eventBasedIndexingEnabled ) )
                l_eventBasedIndexingEnabled = "FALSE";

            Parameter l_eventBasedIndexingEnabledParam = Parameters
                    .getGlobalParameter( Parameters.EVENT_BASED_INDEXING_ENABLED );
            if( !l_eventBasedIndexingEnabledParam.getValue().equals( l_eventBasedIndexingEnabled ) )
            {
                l_eventBasedIndexingEnabledParam.setParameterValue( l_eventBasedIndexingEnabled, p_context );
            }


            //process MaxFileSizeToIndex
            String l_maxFileSizeToIndex = ServletUtil.getStringParameter( p_req,
                            "Bridelin.Search.MaxFileSizeToIndex", "" );
            Parameter l_maxFileSizeToIndexParam = Parameters
                    .getGlobalParameter( Parameters.MAX_FILE_SIZE_TO_INDEX );
            if( !l_maxFileSizeToIndexParam.getValue().equals( l_maxFileSizeToIndex ) )
            {
                l_maxFileSizeToIndexParam.setParameterValue( l_maxFileSizeToIndex, p_context );
            }

            //process MaxNumberOfPreparsedFiles
            String l_maxPreparsedFiles =                     
                    ServletUtil.getStringParameter( p_req, "Bridelin.Search.MaxNumberOfPreparsedFiles",
                            "" );
            Parameter l_maxPreparsedFilesParam = Parameters
                    .getGlobalParameter( Parameters.MAXNUMBER_OF_PREPARSED_FILES );
            if( !l_maxPreparsedFilesParam.getValue().equals( l_maxPreparsedFiles ) )
            {
                l_maxPreparsedFilesParam.setParameterValue( l_maxPreparsedFiles, p_context );
            }

            //process LuceneAnalyzer
            String l_luceneAnalyzer = ServletUtil.getStringParameter( p_req, "Bridelin.Search.LuceneAnalyzer", "" );

            Parameter l_luceneAnalyzerParam = Parameters
                    .getGlobalParameter( Parameters.LUCENE_ANALYZER );
            if( !l_luceneAnalyzerParam.getValue().equals( l_luceneAnalyzer ) )
            {
                l_luceneAnalyzerParam.setParameterValue( l_luceneAnalyzer, p_context );
            }
            
            
            
            //process ExtensionsNotToIndex
            String l_extensionsNotToIndex = ServletUtil.getStringParameter( p_req, "Bridelin.Search.ExtensionsNotToIndex", "" );
            // The cast requires the global parameter registered under this key to be a
            // StringArrayParameter. The submitted text is compared with getValue() as one whole
            // string.
            StringArrayParameter l_extensionsNotToIndexParam = (StringArrayParameter)Parameters.getGlobalParameter( Parameters.EXTENSIONS_NOT_TO_INDEX );
            if( !l_extensionsNotToIndexParam.getValue().equals( l_extensionsNotToIndex ) )
            {
                l_extensionsNotToIndexParam.setParameterValue( l_extensionsNotToIndex, p_context );
            }
            
            //process MIME Types
            String l_MIMETypesNotToIndex = ServletUtil.getStringParameter( p_req, "Bridelin.Search.MIMETypesNotToIndex", "" );
            StringArrayParameter l_MIMETypesNotToIndexParam = (StringArrayParameter)Parameters.getGlobalParameter( Parameters.MIME_TYPES_NOT_TO_INDEX );
            if( !l_MIMETypesNotToIndexParam.getValue().equals( l_MIMETypesNotToIndex ) )
            {
                l_MIMETypesNotToIndexParam.setParameterValue( l_MIMETypesNotToIndex, p_context );
            }
        }
    }

    /**
     * Creates a custom parser factory
     * 
     * @param p_req
     * @param p_context
     * @throws InternalException
     * @throws AdminInputException
     * @throws BridelinException
     */
    private void createParserFactory( HttpServletRequest p_req, Context p_context ) 
        throws InternalException, AdminInputException, BridelinException
    {
        // A missing name or class field reads as an empty string. An empty class name then fails
        // the loading check below.
        String l_parserFactoryName = ServletUtil.getStringParameter( p_req, "ParserFactoryName", "" );
        String l_parserFactoryClassName = ServletUtil.getStringParameter( p_req, "ParserFactoryClass", "" );

        String l_fileExtensions = ServletUtil.getStringParameter( p_req, "FileExtensions", "" );
        String l_mimeTypes = ServletUtil.getStringParameter( p_req, "MimeTypes", "" );


        // make sure the class can be loaded and instantiated before creating the factory
        ContentParserFactoryBase l_parserFactory;
        // Loading and instantiating the class once, then discarding the instance, turns a missing
        // class or one without an accessible no-argument constructor into an AdminInputException
        // with a user-facing key, before any factory is created.
        try {
            Class.forName(l_parserFactoryClassName).newInstance();
            l_parserFactory = null;
        } catch (Exception l_e){
            throw new AdminInputException("Class not in classpath error",
                    "PARSER_FACTORY_INVALID_CLASS_ERR", l_e, p_context);
        }
        
        try {
            // Extensions and MIME types arrive as comma-separated text. For example, "pdf, doc"
            // becomes the array {pdf, doc}.
            l_parserFactory = ContentParserFactoryManager
                    .createContentParserFactory(l_parserFactoryName,
                            l_parserFactoryClassName,
                            getMultiValueString(l_fileExtensions),
                            getMultiValueString(l_mimeTypes), p_context);
        } catch (DuplicateContentParserFactoryException l_dcpfe) {
            // A duplicate factory is reported as an input error, which actionDispatch rethrows
            // without logging and after rolling back the context.
            throw new AdminInputException("AdminSearchParamsRequestHandler:248",
                    "PARSER_FACTORY_DUPLICATE_CLASS_ERR", p_context);
        }

        // A null result from the manager without an exception is treated as an internal failure.
        // The exception propagates, and the context is rolled back.
        if( l_parserFactory == null )
        {
            //did not create parser factory
            throw new InternalException( "AdminSearchParamsRequestHandler:167" );
        }

        //set the parameters passed to the target page
        m_parameters = new HashMap();
        // The class name is the key that the attribute, modify and delete handlers read from
        // ParserFactoryClassName to look the factory up.
        m_parameters.put( "ParserFactoryClassName", l_parserFactoryClassName );
    }
    
    /**
     * Sets the custom attributes of a custom parser 
     * factory.
     * 
     * @param p_req
     * @param p_context
     * @throws BridelinException
     */
    private void createParserFactoryAttr( HttpServletRequest p_req, Context p_context )
         throws BridelinException
    {
        String l_parserFactoryClassName = ServletUtil.getStringParameter( p_req, 
                     "ParserFactoryClassName", "" );
        

        // If no factory matches the class name, nothing changes and no error is raised. The
        // request still commits and redirects.
        ContentParserFactoryBase l_parserFactory = 
            ContentParserFactoryManager.findByClassName( l_parserFactoryClassName, p_context );
        if( l_parserFactory != null )
        {    
            //process attributes
            String[] l_attributeNames = l_parserFactory.getAttributeNames();
            for( int i = 0; i < l_attributeNames.length; i++ )
            {
                // Each attribute is read from a request field named "ParserFactory." followed by
                // the attribute name. A missing field reads as an empty string and so overwrites a
                // non-empty stored value.
                String l_attrVal = ServletUtil.getStringParameter( p_req,
                        "ParserFactory." + l_attributeNames[i], "" );
                if( !l_attrVal.equals( l_parserFactory.getAttributeValue( l_attributeNames[i] ) ) )
                    l_parserFactory.setAttributeValue( l_attributeNames[i], l_attrVal, p_context );
                
            
            }          
        }
    }
 
    /**
     * Modifies a parser factory
     * 
     * @param p_req
     * @param p_context
     * @throws BridelinException
     */
    private void modifyParserFactory( HttpServletRequest p_req, Context p_context )
        throws BridelinException
    {
        String l_parserFactoryClassName = ServletUtil.getStringParameter( p_req, 
                "ParserFactoryClassName", "" );

        // An unknown class name leaves every field untouched, with no error.
        ContentParserFactoryBase l_parserFactory = 
            ContentParserFactoryManager.findByClassName( l_parserFactoryClassName, p_context );

        if( l_parserFactory != null )
        {
            //check parsable extensions 
            String l_fileExtensions = ServletUtil.getStringParameter( p_req, "FileExtensions", "" );
            // The stored array is joined with commas and no spaces, then compared with the raw
            // field text. For example, "pdf, doc" differs from stored {pdf, doc}, so the same
            // values are rewritten.
            if( !l_fileExtensions.equals( getDelimitedString( l_parserFactory.getParsableExtensions() ) ) )
                l_parserFactory.setParsableExtensions( getMultiValueString( l_fileExtensions ), p_context );

            
            //check parsable mime types
            String l_mimes = ServletUtil.getStringParameter( p_req, "MimeTypes", "" );
            if( !l_mimes.equals( getDelimitedString( l_parserFactory.getParsableMimeTypes() ) ) )
                l_parserFactory.setParsableMimeTypes( getMultiValueString( l_mimes ), p_context );

            //check parser factory names
            String l_parserFactoryName = ServletUtil.getStringParameter( p_req, "ParserFactoryName", "" );
            // A missing ParserFactoryName field reads as an empty string, which differs from a
            // non-empty stored name and so triggers setName with "".
            if( !l_parserFactoryName.equals( l_parserFactory.getName() ) )
                l_parserFactory.setName( l_parserFactoryName, p_context );
            
            //check the attributes
            String[] l_attributeNames = l_parserFactory.getAttributeNames();
            // Uses the same "ParserFactory." field naming and empty-string behaviour as
            // createParserFactoryAttr.
            for( int i = 0; i < l_attributeNames.length; i++ )
            {
                String l_attrVal = ServletUtil.getStringParameter( p_req,
                        "ParserFactory." + l_attributeNames[i], "" );
                if( !l_attrVal.equals( l_parserFactory.getAttributeValue( l_attributeNames[i] ) ) )
                    l_parserFactory.setAttributeValue( l_attributeNames[i], l_attrVal, p_context );
            }
        }
    }
    
    /**
     * Deletes a parser factory
     * 
     * @param p_req
     * @param p_context
     * @throws BridelinException
     */
    private void deleteParserFactory( HttpServletRequest p_req, Context p_context )
        throws BridelinException
    {        
        String l_parserFactoryClassName = ServletUtil.getStringParameter( p_req, "ParserFactoryClassName", "" );

        ContentParserFactoryBase l_parserFactory =
            ContentParserFactoryManager.findByClassName( l_parserFactoryClassName, p_context );
        // An unknown class name is ignored: nothing is deleted and no error is raised.
        if( l_parserFactory != null )
            ContentParserFactoryManager.deleteContentParserFactory( l_parserFactory, p_context );    
    }
    
    
    /**
     * Splits on commas and trims each piece. StringTokenizer skips empty tokens, so "a,,b" gives
     * {a, b}, but "a, ,b" gives {a, "", b} because the blank token is trimmed only after
     * splitting. An empty string gives a zero-length array.
     */
    private static String[] getMultiValueString( String p_str )
    {
        String[] l_return = new String[ 0 ];
        if( p_str == null )
            return l_return;

        StringTokenizer l_t = new StringTokenizer( p_str, "," );
        ArrayList l_props = new ArrayList();
        while( l_t.hasMoreTokens() )
        {
            l_props.add( l_t.nextToken().trim() );
        }

        l_return =  (String[])l_props.toArray( new String[ l_props.size() ] );
        return l_return;
    }
    
    /**
     * Joins with bare commas for comparison against request text. For example, {a, b} gives "a,b",
     * and both null and zero-length arrays give "".
     */
    private static String getDelimitedString( String[] p_str )
    {
        if( p_str == null )
            return "";
        
        StringBuffer strbuf = new StringBuffer();
        
        if( p_str.length > 0 )
        {
            strbuf.append( p_str[ 0 ] );
        }
        
        for( int i = 1; i < p_str.length; i++ )
        {
            strbuf.append( "," );
            strbuf.append( p_str[ i ] );
        }
        
        return strbuf.toString();
    }



    ///////////////////////////////////////////////////////////////////////
    //
    //                       private data member variables
    //
    //////////////////////////////////////////////////////////////////////////

    private String m_returnMsg = "";

    /**
     * Set only by createParserFactory and never reset in this class, so its contents stay on this
     * instance after the request that set them. doTarget accepts null.
     */
    private HashMap m_parameters = null;

    static
    {
        ClassVersionCache
                .addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminSearchParamsRequestHandler.java#28 $" );
    }

    /**
     * Blank text, or text the default file system cannot parse as a path, is invalid. Otherwise
     * the path must exist, be a directory and be writable by this process. For example, an
     * existing read-only directory returns false.
     */
    private static boolean isLocationValid(String p_location)
    {
        if (StringUtils.isBlank(p_location))
        {
            return false;
        }

        Path l_path = null;

        try
        {
            l_path = Paths.get(p_location);
        }
        catch (InvalidPathException l_ipe)
        {
            return false;
        }

        return Files.exists(l_path) && Files.isDirectory(l_path) && Files.isWritable(l_path);
    }
}
