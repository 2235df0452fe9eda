/*
 * Reads a delimited input of group records and applies them as group actions, merging consecutive
 * lines into one batch when GroupActionHandler allows it. loadData first refuses global actions 1
 * and 3 when global groups are disabled, then treats the first non-blank line as a header or as
 * data. For each data line, canBeBatched decides whether it joins the pending batch held in
 * m_batchedGroupData. A line that cannot join makes commitBatch process and commit that batch,
 * after which the line either starts a new batch or is processed on its own. A final commitBatch
 * after the loop flushes the last batch, and m_context is committed per batch or per single line
 * and rolled back on failure.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.storageServer.admin.GroupActionHandler;
import com.bridelin.storageServer.api.Parameters;

public class BulkGroupLoader extends BulkLoader
{
    /**
     * Registers this class's source identifier with ClassVersionCache when the class is loaded.
     */
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/bulkload/BulkGroupLoader.java#37 $");
    }
    
    /**
     * Header names that adjustColumns compares exactly and case-sensitively.
     */
    private static String COLUMN_HEADING_GROUP_NAME = "XY_GROUP_NAME";
    private static String COLUMN_HEADING_GROUP_LOCATION = "XY_GROUP_LOCATION";
    private static String COLUMN_HEADING_DESCRIPTION = "XY_DESCRIPTION";
    private static String COLUMN_HEADING_USER_NAME = "XY_USER_NAME";
    private static String COLUMN_HEADING_USER_LOCATION = "XY_USER_LOCATION";
    
    /**
     * Default zero-based positions used when there is no header; they are changed in place and
     * never reset.
     */
    private int COLUMN_ID_GROUP_NAME       = 0;
    private int COLUMN_ID_GROUP_LOCATION   = 1;
    private int COLUMN_ID_DESCRIPTION      = 2;
    private int COLUMN_ID_USER_NAME        = 3;
    private int COLUMN_ID_USER_LOCATION    = 4;
    
    private static int NUMBER_OF_COLUMNS = 5;
    
    /**
     * The pending batch: null when nothing is pending, set by batchData and cleared only by
     * commitBatch.
     */
    private GroupActionHandler m_batchedGroupData = null;
    
    private String m_className = "com.bridelin.storageServer.admin.bulkload.BulkGroupLoader";
    
    public BulkGroupLoader()
    {
        super();
    }
    
    
    protected void loadData() throws Exception
    {
        // Checked before any input is read: with global groups disabled, a global action of 1 or 3
        // logs one error and loads nothing.
        if(!Parameters.isGlobalGroupsEnabled()&&m_globalAction!=null&&(m_globalAction.intValue()==1||m_globalAction.intValue()==3) )
        {
            LogError("PRINC_MAN_BASE_DISABLED_GROUP",
                     GroupActionHandler.getActionName(m_globalAction.intValue()));
            return;
        }
        
        int l_lineNum = 0;  
        // Line number of the record being handled, used when logging it.
        int l_dataStarted = 0;  
        // Line number of the first record in the pending batch, used when the whole batch is
        // logged as one entry.
        int l_batchDataStarted = 0; 
        GroupActionHandler l_groupData = new GroupActionHandler();
        
        try
        {
            String l_currentLine = "";
            
            // skip leading blank lines
            while( "".equals(l_currentLine) )	
            {	
                l_currentLine = m_reader.readLine();	
                if( "".equals(l_currentLine) ) {	
                        ++l_lineNum; }
            }

            if( l_currentLine == null ) {	
                    return; }
            
            String[] l_currentData = parseInputLine( l_currentLine, NUMBER_OF_COLUMNS );
            
            if( isThisAHeaderLine( l_currentData ) ) {	
                adjustColumns( l_currentData );
                l_currentLine = ""; }
            else
                offsetColumnsInCaseOfAction();
            
            
            while( l_currentLine != null )
            {
                if( "".equals(l_currentLine) )	
                {
                    l_currentLine = m_reader.readLine();
                    if( "".equals(l_currentLine) ) {	
                        ++l_lineNum; }
                    continue;
                }
                
                
                try
                {
                    ++l_lineNum;
                    l_dataStarted = l_lineNum;
                
                    l_currentData = parseInputLine( l_currentLine, NUMBER_OF_COLUMNS );
                    
                    
                    // canBeBatched builds a handler for the line and asks GroupActionHandler
                    // whether it may join m_batchedGroupData; that handler is discarded and
                    // batchData builds another one.
                    if( canBeBatched( l_currentData ) )
                    {
                        
                        // Only the first line of a batch records the start line.
                        if(m_batchedGroupData==null) {
                            l_batchDataStarted = l_dataStarted; }
                        
                        
                        batchData( l_currentData );
                        
                    }
                    
                    else
                    {
                        
                        // A line that cannot join ends the pending batch, which is committed or,
                        // on failure, logged and rolled back inside commitBatch.
                        commitBatch( l_batchDataStarted );
                
                        
                        // Now that the batch is empty, the same line is checked again, so it can
                        // start a new batch instead of running alone.
                        if( canBeBatched( l_currentData ) ) {
                            
                            if(m_batchedGroupData==null) {
                                l_batchDataStarted = l_dataStarted; }
                            
                            
                            batchData( l_currentData );
                
                        } else {
                            
                            l_groupData = populate( l_currentData );

                            // The line's work is committed right after it is processed. If
                            // processing fails, the rollback in the catch discards it.
                            m_successes += l_groupData.process( m_context );
                            m_context.commitContext();   

                            
			    LogLine( 4, l_dataStarted, l_groupData.getActionName(), "COMPLETED_SUCCESSFULLY" );
                        }
                    }

                }

                catch( Throwable l_t )
                {
                    // Any failure on a line counts one failure and rolls back, including an error
                    // from commitBatch that it does not catch itself. l_groupData is reset so that
                    // a later failure before populate returns does not log this line's action
                    // name.
                    m_failures++;
                    LogLine( 3, l_t, l_dataStarted, l_groupData.getActionName(), "FOLLOWING_ERROR_OCCURED" );
                    l_groupData = new GroupActionHandler();
                    m_context.rollbackContext();
                }

                finally {	
                    // Makes the next pass of the loop read a fresh line.
                    l_currentLine = "";	
                }	
            }
            
            // flush whatever is still batched
            commitBatch( l_batchDataStarted );
        }
        
        catch( java.io.IOException l_ioe ) {	
                // A read error ends the load without processing the pending batch, and the finally
                // rolls back whatever is uncommitted.
                LogError( l_ioe, "ERROR_READING_INPUT_FILE" );	
                return;	
        }
        
        catch( com.bridelin.common.api.BridelinException l_xe ) {	
                LogError( l_xe, "FOLLOWING_ERROR_OCCURED" );	
                return;	
        }
        
        finally
        {
            // Runs on every exit, including the early returns.
            m_context.rollbackContext();
        }
    }
    
    
    /**
     * Processes the pending batch as one unit and commits it, logging one entry at the batch's
     * first line; it does nothing when no batch is pending. On a BridelinException, the batch's
     * own failure count is added, the work is rolled back and the caller goes on with the next
     * line.
     */
    private void commitBatch( int p_lineNum ) throws com.bridelin.common.api.BridelinException, java.io.IOException
    {
        if( m_batchedGroupData != null )
        {
            try {
                
                // The count returned by process is added, so one batch can add several successes.
                m_successes += m_batchedGroupData.process( m_context );
                
                
                m_context.commitContext();
                LogLine( 4, p_lineNum, m_batchedGroupData.getActionName(), "COMPLETED_SUCCESSFULLY" );
            }
            
            catch( com.bridelin.common.api.BridelinException l_e )
            {
                m_failures += m_batchedGroupData.getFailures();
                LogLine( 3, l_e, p_lineNum, m_batchedGroupData.getActionName(), "FOLLOWING_ERROR_OCCURED" );
                
                m_context.rollbackContext();
                return;
            }
            
            finally
            {
                // Clears the batch on every outcome, including exceptions not caught here, so a
                // failed batch is never processed again.
                m_batchedGroupData = null;
            }
        }
    }
    
    
    /**
     * The first line becomes the batch handler itself, and each later line is converted and merged
     * into it.
     */
    private void batchData( String[] p_currentData ) throws com.bridelin.common.api.BridelinException
    {
        if(m_batchedGroupData==null) {
            m_batchedGroupData = populate( p_currentData ); }
        else {
            m_batchedGroupData.batchData( populate( p_currentData ) ); }
    }
    
    
    /**
     * Calls populate on every check, so a line with bad data fails here before it is batched.
     */
    private boolean canBeBatched( String[] p_currentData ) throws com.bridelin.common.api.BridelinException
    {
        return GroupActionHandler.canBeBatched( m_batchedGroupData, populate( p_currentData ) );
    }
    
    
    /**
     * Takes the action from the global action when set, otherwise from the action column; the five
     * text fields are passed on as read, with no checks.
     */
    private GroupActionHandler populate( String[] p_data ) throws com.bridelin.common.api.BridelinException
    {
        int l_action;
        if(m_globalAction!=null) l_action=m_globalAction.intValue();
        else l_action = Integer.valueOf( GroupActionHandler.getActionID( p_data[ COLUMN_ID_ACTION ] )).intValue();
        
        String l_groupName = p_data[ COLUMN_ID_GROUP_NAME ];
        String l_groupLocation = p_data[ COLUMN_ID_GROUP_LOCATION ];
        String l_description = p_data[ COLUMN_ID_DESCRIPTION ];
        String l_userName = p_data[ COLUMN_ID_USER_NAME ];
        String l_userLocation = p_data[ COLUMN_ID_USER_LOCATION ];
        
        
        return new GroupActionHandler( l_action, l_groupName, l_groupLocation, l_description, l_userName, l_userLocation );
    }
    
    
    
    /**
     * Sets each field's index to the position of its heading in the header; for example,
     * XY_USER_NAME as the first cell sets COLUMN_ID_USER_NAME to 0. Fields not named keep their
     * defaults, and an unknown heading throws.
     */
    private void adjustColumns( String[] p_data ) throws com.bridelin.common.api.BridelinException
    {
        int l_numCols = (p_data==null) ? 0 : p_data.length;
        for( int i=0; i<l_numCols; i++ )
        {
            if( COLUMN_HEADING_ACTION.equals( p_data[i] ) ) {	
                COLUMN_ID_ACTION = i; }
            else if( COLUMN_HEADING_GROUP_NAME.equals( p_data[i] ) ) {
                COLUMN_ID_GROUP_NAME = i; }
            else if( COLUMN_HEADING_GROUP_LOCATION.equals( p_data[i] ) ) {
                COLUMN_ID_GROUP_LOCATION = i; }
            else if( COLUMN_HEADING_DESCRIPTION.equals( p_data[i] ) ) {
                COLUMN_ID_DESCRIPTION = i; }
            else if( COLUMN_HEADING_USER_NAME.equals( p_data[i] ) ) {
                COLUMN_ID_USER_NAME = i; }
            else if( COLUMN_HEADING_USER_LOCATION.equals( p_data[i] ) ) {
                COLUMN_ID_USER_LOCATION = i; }
            else {
                throw new PlugInException( m_className + ":187  " + m_bun.getFormattedString( "COLUMN_UNSPECIFIED", p_data[i] ) );
            }
        }
    }
    
    // without a header line and without a global action, the first column holds the action
    private void offsetColumnsInCaseOfAction()
    {
        // Shifts every position up by one, so COLUMN_ID_USER_LOCATION goes from 4 to 5.
        if(m_globalAction==null)
        {
            ++COLUMN_ID_GROUP_NAME;
            ++COLUMN_ID_GROUP_LOCATION;
            ++COLUMN_ID_DESCRIPTION;
            ++COLUMN_ID_USER_NAME;
            ++COLUMN_ID_USER_LOCATION;
        }
    }
}
