/*
 * Reads a delimited input of directory records and applies each line as one directory action, with
 * one transaction per line. loadData skips leading blank lines and looks at the first non-blank
 * line. If it is a header, adjustColumns remaps the column positions from it; if not,
 * offsetColumnsInCaseOfAction shifts the default positions and the line is treated as data. Each
 * data line is parsed, converted by populate into a DirectoryActionHandler and processed against
 * the shared m_context. The work is then committed on success or rolled back on failure, with
 * m_successes and m_failures counting the outcomes. The column index fields are the state these
 * steps share, and they are set once before any data line is read.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.storageServer.admin.DirectoryActionHandler;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Uses the reader, context, message bundle, counters, action column and global action inherited
 * from BulkLoader, and supplies the directory-specific column layout and record conversion.
 */
public class BulkDirectoryLoader extends BulkLoader
{
    /**
     * Registers this class's source identifier with ClassVersionCache when the class is loaded.
     */
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/bulkload/BulkDirectoryLoader.java#35 $");
    }
    
    /**
     * Header names that adjustColumns compares exactly and case-sensitively; a header cell
     * matching none of them, nor the inherited action heading, makes adjustColumns throw.
     */
    private static String COLUMN_HEADING_DIR_NAME = "XY_DIR_NAME";
    private static String COLUMN_HEADING_DIR_VSERVER = "XY_DIR_VSERVER";
    private static String COLUMN_HEADING_OWNER_USERNAME = "XY_OWNER_USERNAME";
    private static String COLUMN_HEADING_OWNER_LOCATION = "XY_OWNER_LOCATION";
    private static String COLUMN_HEADING_TRASH = "XY_TRASH";
    private static String COLUMN_HEADING_STORAGE_QUOTA = "XY_STORAGE_QUOTA";
    private static String COLUMN_HEADING_PROTECT_QUOTA = "XY_PROTECT_QUOTA";
    private static String COLUMN_HEADING_BANDWIDTH_QUOTA = "XY_BANDWIDTH_QUOTA";
    private static String COLUMN_HEADING_DOCSTORE = "XY_DOCSTORE";
    private static String COLUMN_HEADING_NEW_DIR_NAME = "XY_NEW_DIR_NAME";
    private static String COLUMN_HEADING_ENABLE_LOGGING = "XY_ENABLE_LOGGING";
    private static String COLUMN_HEADING_ENABLE_VERSIONING = "XY_ENABLE_VERSIONING";

    
    /**
     * Default zero-based positions of each field in a data line, used when there is no header.
     * They are changed in place by adjustColumns or offsetColumnsInCaseOfAction and never reset,
     * so they describe a single loadData run per instance.
     */
    private int COLUMN_ID_DIR_NAME = 0;
    private int COLUMN_ID_DIR_VSERVER = 1;
    private int COLUMN_ID_OWNER_USERNAME = 2;
    private int COLUMN_ID_OWNER_LOCATION = 3;
    private int COLUMN_ID_TRASH = 4;
    private int COLUMN_ID_STORAGE_QUOTA = 5;
    private int COLUMN_ID_PROTECT_QUOTA = 6;
    private int COLUMN_ID_BANDWIDTH_QUOTA = 7;
    private int COLUMN_ID_DOCSTORE = 8;
    private int COLUMN_ID_NEW_DIR_NAME = 9;
    private int COLUMN_ID_ENABLE_LOGGING = 10;
    private int COLUMN_ID_ENABLE_VERSIONING = 11;
    
    /**
     * Field count passed to parseInputLine for every line, the first line included.
     */
    private static int NUMBER_OF_COLUMNS = 12;
    
    /**
     * Prefix for the messages of most PlugInExceptions thrown while reading columns.
     */
    private String m_className = "com.bridelin.storageServer.admin.bulkload.BulkDirectoryLoader";
    
    public BulkDirectoryLoader()
    {
        super();
    }
    
    
    /**
     * Drives the whole load. A failure on one record is logged and counted and the loop goes on
     * with the next line, while a read error or a failure while handling the first line ends the
     * load.
     */
    protected void loadData() throws Exception
    {
        int l_lineNum = 0;  
        // Starts as an empty handler so that a failure before populate returns still has a handler
        // to take an action name from.
        DirectoryActionHandler l_dirData = new DirectoryActionHandler();
        
        boolean l_success = false;
        
        try
        {
            // Starting from the empty string makes the skip loop below read at least once.
            String l_currentLine = "";
            
            // skip leading blank lines
            while( "".equals(l_currentLine) )	
            {	
                l_currentLine = m_reader.readLine();	
                if( "".equals(l_currentLine) ) {	
                        ++l_lineNum; }
            }

            // An input with only blank lines, or with none at all, loads nothing; the outer
            // finally still rolls back.
            if( l_currentLine == null ) {	
                    return; }
            
            // The first non-blank line is parsed here only to decide whether it is a header.
            String[] l_currentData = parseInputLine( l_currentLine, NUMBER_OF_COLUMNS );
            
            if( isThisAHeaderLine( l_currentData ) ) {	
                adjustColumns( l_currentData );
                // Emptying the line makes the main loop read the next one rather than process the
                // header as data; in the else branch the line is kept and becomes the first
                // record.
                l_currentLine = ""; }
            else
                offsetColumnsInCaseOfAction();
            
            
            // A null line means end of input. An empty line, whether blank in the input or reset
            // after a record, triggers the next read, so each record is followed by one read at
            // the top of the loop.
            while( l_currentLine != null )
            {
                if( "".equals(l_currentLine) )	
                {
                    l_currentLine = m_reader.readLine();
                    if( "".equals(l_currentLine) ) {	
                        ++l_lineNum; }
                    continue;
                }
                
                // Cleared for each record; only a fully committed record sets it true, and after
                // the try this flag decides the failure count and the rollback.
                l_success = false;
                
                
                try
                {
                    ++l_lineNum;

                    
                    l_currentData = parseInputLine( l_currentLine, NUMBER_OF_COLUMNS );
                    // populate rejects bad quota, flag and document-store values before anything
                    // is sent to the server.
                    l_dirData = populate( l_currentData );
                    
                    
                    // The work done by process stays in m_context until the commit; if the commit
                    // itself throws, the flag stays false and the rollback below discards that
                    // work.
                    l_dirData.process( m_context );
                    
                    
                    m_context.commitContext();
                    l_success = true;
                    m_successes++;
                    
                    LogLine( 4, l_lineNum, l_dirData.getActionName(), "COMPLETED_SUCCESSFULLY" );
                    l_currentLine = "";
                }
                
                catch( InvalidEntryNameException l_iene )
                {
                    // Each catch logs at level 3 with a message key for the failure. The catches
                    // are tried in order, so a type listed earlier takes precedence over a broader
                    // one listed later.
                    l_success = false;
                    LogLine( 3, l_iene, l_lineNum, l_dirData.getActionName(), "INVALID_NAME" );
                    l_currentLine = "";
                }
                
                catch( com.bridelin.storageServer.api.QuotaExceededException l_qee )
                {
                    l_success = false;
                    LogLine( 3, l_qee, l_lineNum, l_dirData.getActionName(), "QUOTA_EXCEEDED" );
                    l_currentLine = "";
                }

                
                catch( NoSuchParentDirectoryException l_nspde )
                {
                    l_success = false;
                    LogLine( 3, l_nspde, l_lineNum, l_dirData.getActionName(), "ADMINREQHANDLER_NO_SUCH_PARENT" );
                    l_currentLine = "";
                }        

                catch( com.bridelin.storageServer.api.EntryLockedException l_ele )
                {
                    l_success = false;
                    LogLine( 3, l_ele, l_lineNum, l_dirData.getActionName(), "ENTRY_LOCKED" );
                    l_currentLine = "";
                }

                catch( EntryConditionsException l_ece )
                {
                    l_success = false;
                    LogLine( 3, l_ece, l_lineNum, l_dirData.getActionName(), "PERMISSIONS_ERROR" );
                    l_currentLine = "";
                }

                catch( EntryPermissionDeniedException l_epde )
                {
                    l_success = false;
                    LogLine( 3, l_epde, l_lineNum, l_dirData.getActionName(), "PERMISSIONS_ERROR" );
                    l_currentLine = "";
                }     
                
                catch( java.lang.NumberFormatException l_nfe )
                {
                    // NumberFormatException is a subclass of IllegalArgumentException, so this
                    // catch has to come before the one that logs BL_PATH_EXCEPTION.
                    l_success = false;
                    LogLine( 3, l_nfe, l_lineNum, l_dirData.getActionName(), "NUMBER_FORMAT_EXCEPTION" );
                    l_currentLine = "";
                }
                
                catch( com.bridelin.storageServer.api.DuplicateEntryException l_dee )
                {
                    l_success = false;
                    LogLine( 3, l_dee, l_lineNum, l_dirData.getActionName(), "DUPLICATE_DIRECTORY_EXISTS" );
                    l_currentLine = "";
                }     
                
                catch( com.bridelin.storageServer.api.MoveCopyToSubdirectoryException l_mctse )
                {
                    l_success = false;
                    LogLine( 3, l_mctse, l_lineNum, l_dirData.getActionName(), "MOVE_TO_SUBDIRECTORY_ERROR" );
                    l_currentLine = "";
                }     
                
                
                catch( IllegalArgumentException l_iae )
                {
                    l_success = false;
                    LogLine( 3, l_iae, l_lineNum, l_dirData.getActionName(), "BL_PATH_EXCEPTION" );
                    l_currentLine = "";
                }
                
                catch( StorageServerException l_sse )
                {
                    l_success = false;
                    LogLine( 3, l_sse, l_lineNum, l_dirData.getActionName(), "STORAGE_SERVER_EXCEPTION" );
                    l_currentLine = "";
                }
                
                catch( com.bridelin.common.api.BridelinException l_xe )
                {
                    l_success = false;
                    LogLine( 3, l_xe, l_lineNum, l_dirData.getActionName(), "FOLLOWING_ERROR_OCCURED" );
                    l_currentLine = "";
                }
                
                catch( Throwable l_t )
                {
                    // Any other error is logged too, so one bad record never stops the run.
                    l_success = false;
                    LogLine( 3, l_t, l_lineNum, l_dirData.getActionName(), "FOLLOWING_ERROR_OCCURED" );
                    l_currentLine = "";
                }
                
                finally {	
                    // Runs on every path, so the next pass of the loop always reads a fresh line.
                    l_currentLine = "";	
                }	
                
                // A failed record is counted, and its uncommitted work is discarded before the
                // next line so that none of it reaches a later commit.
                if( ! l_success )
                {
                    m_failures++;
                    m_context.rollbackContext();
                }
            }    
        }
        
        catch( java.io.IOException l_ioe ) {	
                // A read error ends the load; records committed before it stay committed.
                LogError( l_ioe, "ERROR_READING_INPUT_FILE" );	
                return;	
        }
        
        catch( com.bridelin.common.api.BridelinException l_xe ) {	
                // Reached from steps outside the per-record try, such as parsing and checking the
                // first line or the rollback after a failed record.
                LogError( l_xe, "FOLLOWING_ERROR_OCCURED" );	
                return;	
        }
        
        finally
        {
            // Runs on every exit, including the early returns, so no uncommitted work is left in
            // m_context.
            m_context.rollbackContext();
        }
    }
    

    /**
     * Turns one parsed line into a DirectoryActionHandler, checking and converting the typed
     * fields. An invalid value throws a PlugInException with a message from m_bun, and loadData
     * logs that record as failed.
     */
    private DirectoryActionHandler populate( String[] p_data ) throws com.bridelin.common.api.BridelinException
    {
        int l_action;
        // When a global action is set, it overrides the action column for every line.
        if(m_globalAction!=null) l_action=m_globalAction.intValue();
        else l_action = Integer.valueOf( DirectoryActionHandler.getActionID( p_data[ COLUMN_ID_ACTION ] )).intValue();
        
        String l_fullPathName = p_data[ COLUMN_ID_DIR_NAME ];
        String l_virtualServerName = p_data[ COLUMN_ID_DIR_VSERVER ];
        String l_ownerUserID = p_data[ COLUMN_ID_OWNER_USERNAME ];
        String l_ownerLocation = p_data[ COLUMN_ID_OWNER_LOCATION ];
        String l_trashPath = p_data[ COLUMN_ID_TRASH ];
        
        
        
        Long l_quota;
        try
        {
            // A null field gives a null quota; any other text must parse as a decimal long, so
            // "500" gives 500 while "500MB" or an empty string fails.
            l_quota = (p_data[COLUMN_ID_STORAGE_QUOTA]==null) ? null : new Long( p_data[COLUMN_ID_STORAGE_QUOTA] );
        }
        
        catch( java.lang.NumberFormatException l_nfe ) {
            throw new PlugInException( m_className + ":220  " + m_bun.getString( "NUMBER_FORMAT_EXCEPTION" ) );
        }
        
        
        
        // Y or N in any case maps to TRUE or FALSE, and a null field leaves null. Any other text,
        // such as "yes", is rejected, with Y and N passed as the message arguments.
        String l_protectQuotaChar = p_data[COLUMN_ID_PROTECT_QUOTA];
        Boolean l_protectQuota = null;
        if( l_protectQuotaChar != null ) {
            if( "Y".equalsIgnoreCase( l_protectQuotaChar ) ) {	
                l_protectQuota = Boolean.TRUE; }
            else if( "N".equalsIgnoreCase( l_protectQuotaChar ) ) {	
                l_protectQuota = Boolean.FALSE; }
            else {
                String[] l_args = new String[2];	
                l_args[0] = "Y";	
                l_args[1] = "N";	
                throw new PlugInException( m_className + ":189  " + m_bun.getFormattedString( "INVALID_PROTECT_QUOTA", l_args ) );
            }
        }
        
        
        
        Long l_bandwidthQuota;
        try
        {	
            l_bandwidthQuota = (p_data[COLUMN_ID_BANDWIDTH_QUOTA]==null) ? null : new Long( p_data[COLUMN_ID_BANDWIDTH_QUOTA] );
        }
        
        catch( java.lang.NumberFormatException l_nfe ) {
            throw new PlugInException( m_className + ":247  " + m_bun.getString( "NUMBER_FORMAT_EXCEPTION" ) );
        }
        
        
        
        String l_docStoreID = null;
	String l_docStoreDisplayName = p_data[COLUMN_ID_DOCSTORE];

	// An empty or null display name means no document store. Otherwise the name must match an
	// existing store, and the store's getName value, not the display name, is passed on.
	if( (l_docStoreDisplayName == null) || (l_docStoreDisplayName.equals("")) )
		l_docStoreID = null;
	else
        {
            DocumentStore l_docStore = DocumentStore.findDocumentStoreByDisplayName(l_docStoreDisplayName);
            if( l_docStore == null ) {
                throw new PlugInException( "BulkDirectoryLoader:222 " + m_bun.getFormattedString( "NO_DOCSTORE_NAMED", l_docStoreDisplayName ) );
            }
            else {
                l_docStoreID = l_docStore.getName();
            }
        }    
        
        
        
        // Follows the same Y/N rule as the protect-quota field.
        String l_enableLoggingString = p_data[COLUMN_ID_ENABLE_LOGGING];
	Boolean l_enableLogging=null;
	if(l_enableLoggingString!=null)
	{
		if(l_enableLoggingString.equalsIgnoreCase("Y")) l_enableLogging=Boolean.TRUE;
		else if(l_enableLoggingString.equalsIgnoreCase("N")) l_enableLogging=Boolean.FALSE;
		else {
                    throw new PlugInException( m_className + ":250  " + m_bun.getFormattedString("XY_LABEL_INVALID_FLAG", new String[]{"Y","N"}));
                }
	}
        
        
        
        // Follows the same Y/N rule as the protect-quota field.
        String l_enableVersioningString = p_data[COLUMN_ID_ENABLE_VERSIONING];
	Boolean l_enableVersioning=null;
	if(l_enableVersioningString!=null)
	{
		if(l_enableVersioningString.equalsIgnoreCase("Y")) l_enableVersioning=Boolean.TRUE;
		else if(l_enableVersioningString.equalsIgnoreCase("N")) l_enableVersioning=Boolean.FALSE;
		else {
                    throw new PlugInException( m_className + ":266  " + m_bun.getFormattedString("XY_LABEL_INVALID_FLAG", new String[]{"Y","N"}));
                }
	}
	        
        
        
        // Passed on unchecked; how it is used is up to DirectoryActionHandler.
        String l_newFullPathName = p_data[COLUMN_ID_NEW_DIR_NAME];

        
        return new DirectoryActionHandler( 
                 l_action 
                ,l_fullPathName 
                ,l_virtualServerName 
                ,l_ownerUserID 
                ,l_ownerLocation 
                ,l_trashPath 
		,l_quota
                ,l_protectQuota 
                ,l_bandwidthQuota
                ,l_docStoreID 
                ,l_newFullPathName
		,l_enableLogging
		,l_enableVersioning );
    }
    
    
    
    /**
     * Maps each header cell to the field it names by setting that field's index to the cell's
     * position; for example, a header whose third cell is XY_DIR_NAME sets COLUMN_ID_DIR_NAME to
     * 2. Fields not named keep their default positions, and a cell that matches no heading throws.
     */
    private void adjustColumns( String[] p_data ) throws com.bridelin.common.api.BridelinException
    {
        // A null array is treated as an empty header and changes nothing.
        int l_numCols = (p_data==null) ? 0 : p_data.length;
        for( int i=0; i<l_numCols; i++ )
        {
            if( COLUMN_HEADING_ACTION.equals( p_data[i] ) ) {	
                COLUMN_ID_ACTION = i; }
            else if( COLUMN_HEADING_DIR_NAME.equals( p_data[i] ) ) {
                COLUMN_ID_DIR_NAME = i; }
            else if( COLUMN_HEADING_DIR_VSERVER.equals( p_data[i] ) ) {
                COLUMN_ID_DIR_VSERVER = i; }
            else if( COLUMN_HEADING_OWNER_USERNAME.equals( p_data[i] ) ) {
                COLUMN_ID_OWNER_USERNAME = i; }
            else if( COLUMN_HEADING_OWNER_LOCATION.equals( p_data[i] ) ) {
                COLUMN_ID_OWNER_LOCATION = i; }
            else if( COLUMN_HEADING_TRASH.equals( p_data[i] ) ) {
                COLUMN_ID_TRASH = i; }
            else if( COLUMN_HEADING_STORAGE_QUOTA.equals( p_data[i] ) ) {
		COLUMN_ID_STORAGE_QUOTA = i; }
            else if( COLUMN_HEADING_PROTECT_QUOTA.equals( p_data[i] ) ) {
                COLUMN_ID_PROTECT_QUOTA = i; }
            else if( COLUMN_HEADING_BANDWIDTH_QUOTA.equals( p_data[i] ) ) {
                COLUMN_ID_BANDWIDTH_QUOTA = i; }
            else if( COLUMN_HEADING_DOCSTORE.equals( p_data[i] ) ) {
                COLUMN_ID_DOCSTORE = i; }
            else if( COLUMN_HEADING_NEW_DIR_NAME.equals( p_data[i] ) ) {
                COLUMN_ID_NEW_DIR_NAME = i; }
            else if( COLUMN_HEADING_ENABLE_LOGGING.equals(p_data[i])) {
		COLUMN_ID_ENABLE_LOGGING = i; }
	    else if( COLUMN_HEADING_ENABLE_VERSIONING.equals( p_data[i] ) ) {
		COLUMN_ID_ENABLE_VERSIONING = i; }
            else {
                throw new PlugInException( m_className + ":258  " + m_bun.getFormattedString( "COLUMN_UNSPECIFIED", p_data[i] ) );
            }
        }
    }
    
    
    // without a header line and without a global action, the first column holds the action
    private void offsetColumnsInCaseOfAction()
    {
        // Every default position moves up by one, so COLUMN_ID_DIR_NAME goes from 0 to 1 and
        // COLUMN_ID_ENABLE_VERSIONING from 11 to 12; with a global action the positions stay as
        // they are.
        if(m_globalAction==null)
        {
            ++COLUMN_ID_DIR_NAME;
            ++COLUMN_ID_DIR_VSERVER;
            ++COLUMN_ID_OWNER_USERNAME;
            ++COLUMN_ID_OWNER_LOCATION;
            ++COLUMN_ID_TRASH;
            ++COLUMN_ID_STORAGE_QUOTA;
            ++COLUMN_ID_PROTECT_QUOTA;
            ++COLUMN_ID_BANDWIDTH_QUOTA;
            ++COLUMN_ID_DOCSTORE;
            ++COLUMN_ID_NEW_DIR_NAME;
            ++COLUMN_ID_ENABLE_LOGGING;
            ++COLUMN_ID_ENABLE_VERSIONING;
        }
    }
}
