/*
 * Reads user records line by line from m_reader, turns each into a UserActionHandler and runs it
 * against the shared Context, committing after each row so a failing row is rolled back alone.
 * Column positions live in instance fields: a header row naming the columns remaps them through
 * adjustColumns, and without one offsetColumnsInCaseOfAction shifts them past a leading action
 * column when no global action was given. populate then reads each field by those positions.
 * Success and failure counts go to m_successes and m_failures, and each row's outcome is logged
 * with its line number.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PasswordException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.admin.UserActionHandler;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;

import java.io.IOException;

/**
 * Loads users into Bridelin.
 *
 */

public class BulkUserLoader extends BulkLoader {

    //-----------------------------------------------------------------------
    /**
     * This method implements user administrative actions for Bulk Loader
     * 
     * @throws Exception  is thrown when a general exception occurs
     */
    protected void loadData() throws Exception 
    {
        // The preferred principal manager for this context decides whether user creation is
        // allowed.
        ContextConfigData l_config = m_context.getContextConfigData();
        
        PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);

        if(!l_instance.isCreateUserEnabled())
        {
            // When creation is disabled and the global action is 1 or 3, the whole load is refused
            // before any input is read; with per-row actions or other global actions it goes
            // ahead.
            if(m_globalAction != null && (m_globalAction.intValue() == 1 || m_globalAction.intValue() == 3))
            {
                LogError("PRINC_MAN_BASE_DISABLED_USER", UserActionHandler.getActionName(m_globalAction.intValue()));
                return;
            }
        }
        
        int l_lineNum = 0;
        UserActionHandler l_userData = new UserActionHandler();
        try
        {
            String l_currentLine = "";


            // 'while' statement used to skip past any empty lines of input
            // and find the first 'real' line
            while ("".equals(l_currentLine))
            { 
                l_currentLine = m_reader.readLine();
                if ("".equals(l_currentLine))
                    l_lineNum++;
            }  
                
            // Input that is empty or holds only blank lines loads nothing.
            if (l_currentLine == null)
            {
                return;
            }
                
            String l_currentData[] = parseInputLine(l_currentLine, NUMBER_OF_COLUMNS);
            // A header line is consumed here and the next line read; otherwise the first line
            // stays in l_currentLine and is processed as the first record.
            if (isThisAHeaderLine(l_currentData))   // there is a header row specifying data columns 
            {
                adjustColumns(l_currentData);
                l_currentLine = m_reader.readLine();
            }
            else    // not a header line so do some column location adjustment in case there is an action column specificed
            {
                // Without a header the default positions are shifted so that column 0 is left for
                // a per-row action.
                offsetColumnsInCaseOfAction();
            }


            // the first line of record is loaded: time for processing loop

            while (l_currentLine != null)
            {
                // Setting l_currentLine to the empty string is how the loop asks for the next
                // line: this branch reads it, and a further blank line is counted and skipped.
                if ("".equals(l_currentLine))
                {
                    l_currentLine = m_reader.readLine();
                    if ("".equals(l_currentLine))
                        l_lineNum++;
                    continue;   // goes back to while statement
                }
            
                try
                {
                    l_lineNum++;   // row counter
                    l_currentData = parseInputLine(l_currentLine, NUMBER_OF_COLUMNS);
                    l_userData = populate(l_currentData);
                    // process runs the action against the shared context; the commit right after
                    // makes each row durable on its own, so a later failing row does not undo it.
                    l_userData.process(m_context);
                    
                    m_context.commitContext();

                    ++m_successes;
                    LogLine(4, l_lineNum, l_userData.getActionName(), "COMPLETED_SUCCESSFULLY");
                    
                    l_currentLine = "";   // makes the next pass around read the following line
                }
                catch (PasswordException l_pe)
                {
                    // A password rule failure is counted, logged at level 3 and rolled back; the
                    // load continues with the next line.
                    ++m_failures;
                    LogLine(3, l_pe, l_lineNum, l_userData.getActionName(), "PASSWORD_INVALID");
                    m_context.rollbackContext();
                    
                    l_currentLine = "";
                }
                catch (Throwable l_t)
                {
                    // Any other error for the row, including a bad date format from populate, is
                    // handled the same way, so one bad row does not stop the load.
                    ++m_failures;
                    LogLine(3, l_t, l_lineNum, l_userData.getActionName(), "FOLLOWING_ERROR_OCCURED");
                    m_context.rollbackContext();
                    
                    l_currentLine = "";
                }
                finally
                {
                    // Ensures the next pass reads a fresh line whatever happened to this row.
                    l_currentLine = "";
                }
            }  // while
            
        }   // try
        catch (IOException l_ioe)
        {
            // A read failure ends the load; rows already committed stay committed.
            LogError(l_ioe, "ERROR_READING_INPUT_FILE");
            return;
        }
        catch (BridelinException l_xe)
        {
            LogError(l_xe, "FOLLOWING_ERROR_OCCURED");
            return;
        }
        finally
        {
            // Runs on every exit, including the early returns, discarding any uncommitted work
            // left in the context.
            m_context.rollbackContext();    // this also processed after a return
        }
    }

    /**
     * Builds one row's handler: the global action, when set, overrides any action column;
     * otherwise the action cell is turned into an id by UserActionHandler.getActionID.
     */
    private UserActionHandler populate(String[] p_data) throws BridelinException
    {
        int     l_action;

        if(m_globalAction != null)
            l_action = m_globalAction.intValue();
        else
            l_action = UserActionHandler.getActionID(p_data[COLUMN_ID_ACTION]);

        String l_userID           = p_data[COLUMN_ID_USER_ID];
        String l_userLocation     = p_data[COLUMN_ID_USER_LOCATION];
        String l_password         = p_data[COLUMN_ID_PASSWORD];
        String l_homeDirectory    = p_data[COLUMN_ID_HOME_DIR];
        String l_homeDirVirtualServerName    = p_data[COLUMN_ID_HOME_DIR_VS];
        String l_displayName      = p_data[COLUMN_ID_DISPLAY_NAME];
        String l_email            = p_data[COLUMN_ID_EMAIL];
        String l_language         = p_data[COLUMN_ID_LANGUAGE];
        String l_timezone         = p_data[COLUMN_ID_TIMEZONE];
        Integer l_dateFormat = null;
        try 
        {
            // A null cell leaves the date format null; otherwise it must parse as an integer, so 3
            // becomes 3 and abc raises a PlugInException that fails only this row.
            l_dateFormat = p_data[COLUMN_ID_DATE_FORMAT] == null ? null : new Integer(p_data[COLUMN_ID_DATE_FORMAT]);
        }
        catch (NumberFormatException l_nfe) 
        {
            throw new PlugInException(m_className + ":182  " + m_bun.getString("NUMBER_FORMAT_EXCEPTION"));
        }
        String l_newUserTemplate  = p_data[COLUMN_ID_NEW_USER_TEMPLATE];
        String l_userIDRename     = p_data[COLUMN_ID_USER_ID_RENAME];
        
        return new UserActionHandler(l_action, l_userID, l_userLocation, l_password, 
                                     l_homeDirectory, l_homeDirVirtualServerName, l_displayName, l_email, l_language, l_timezone, 
                                     l_dateFormat, l_newUserTemplate, l_userIDRename);
    }
    
    /**
     * Each header cell must equal one of the heading constants exactly, case included, and sets
     * that field's index to the cell's position; columns not named keep their default index, and
     * an unknown heading throws and ends the load. For example the header XY_USER_NAME,XY_PASSWORD
     * sets the user id index to 0 and the password index to 1.
     */
    private void adjustColumns(String[] p_data) throws BridelinException
    {
        int l_numCols = p_data == null ? 0 : p_data.length;
        // adjust the columns according to the header row
        for (int i=0; i < l_numCols; i++)
        {
            if (COLUMN_HEADING_ACTION.equals(p_data[i]))
                COLUMN_ID_ACTION = i;
            else if (COLUMN_HEADING_USER_ID.equals(p_data[i]))
                COLUMN_ID_USER_ID = i;
            else if (COLUMN_HEADING_USER_LOCATION.equals(p_data[i]))
                COLUMN_ID_USER_LOCATION = i;
            else if (COLUMN_HEADING_PASSWORD.equals(p_data[i]))
                COLUMN_ID_PASSWORD = i;
            else if (COLUMN_HEADING_HOME_DIR.equals(p_data[i]))
                COLUMN_ID_HOME_DIR = i;
            else if (COLUMN_HEADING_HOME_DIR_VIRTUAL_SERVER.equals(p_data[i]))
                COLUMN_ID_HOME_DIR_VS = i;
            else if (COLUMN_HEADING_DISPLAY_NAME.equals(p_data[i]))
                COLUMN_ID_DISPLAY_NAME = i;
            else if (COLUMN_HEADING_EMAIL.equals(p_data[i]))
                COLUMN_ID_EMAIL = i;
            else if (COLUMN_HEADING_LANGUAGE.equals(p_data[i]))
                COLUMN_ID_LANGUAGE = i;
            else if (COLUMN_HEADING_TIMEZONE.equals(p_data[i]))
                COLUMN_ID_TIMEZONE = i;
            else if (COLUMN_HEADING_DATE_FORMAT.equals(p_data[i]))
                COLUMN_ID_DATE_FORMAT = i;
            else if (COLUMN_HEADING_NEW_USER_TEMPLATE.equals(p_data[i]))
                COLUMN_ID_NEW_USER_TEMPLATE = i;
            else if (COLUMN_HEADING_USER_ID_RENAME.equals(p_data[i]))
                COLUMN_ID_USER_ID_RENAME = i;
            else
                throw new PlugInException(m_className + ":196  " + m_bun.getFormattedString("COLUMN_UNSPECIFIED", p_data[i]));
        }
        
    }
    
    // if there is a globally specified action there will be no action column and
    // therefore there is no offset
    private void offsetColumnsInCaseOfAction()
    {
        // Each index moves up by one, so the user id goes from 0 to 1 and the rename column from
        // 11 to 12; loadData calls this at most once, and main creates a new loader for each run.
        if(m_globalAction == null)
        {
            COLUMN_ID_USER_ID++;
            COLUMN_ID_USER_LOCATION++;
            COLUMN_ID_PASSWORD++;
            COLUMN_ID_HOME_DIR++;
            COLUMN_ID_HOME_DIR_VS++;
            COLUMN_ID_DISPLAY_NAME++;
            COLUMN_ID_EMAIL++;
            COLUMN_ID_LANGUAGE++;
            COLUMN_ID_TIMEZONE++;
            COLUMN_ID_DATE_FORMAT++;
            COLUMN_ID_NEW_USER_TEMPLATE++;
            COLUMN_ID_USER_ID_RENAME++;
        }
    }
    
    /**
     * Header texts recognised by adjustColumns.
     */
    private static String COLUMN_HEADING_USER_ID                 = "XY_USER_NAME";
    private static String COLUMN_HEADING_USER_LOCATION           = "XY_USER_LOCATION";
    private static String COLUMN_HEADING_PASSWORD                = "XY_PASSWORD";
    private static String COLUMN_HEADING_HOME_DIR                = "XY_HOME_DIR";
    private static String COLUMN_HEADING_HOME_DIR_VIRTUAL_SERVER = "XY_HOME_DIR_VSERVER";
    private static String COLUMN_HEADING_DISPLAY_NAME            = "XY_DISPLAY_NAME";
    private static String COLUMN_HEADING_EMAIL                   = "XY_EMAIL";
    private static String COLUMN_HEADING_LANGUAGE                = "XY_LANGUAGE";
    private static String COLUMN_HEADING_TIMEZONE                = "XY_TIMEZONE";
    private static String COLUMN_HEADING_DATE_FORMAT             = "XY_DATE_FORMAT";
    private static String COLUMN_HEADING_NEW_USER_TEMPLATE       = "XY_NEW_USER_TEMPLATE";
    private static String COLUMN_HEADING_USER_ID_RENAME          = "XY_USER_RENAME";

    /**
     * Per-instance column positions in the default order, changed by adjustColumns or
     * offsetColumnsInCaseOfAction before data rows are read.
     */
    private int    COLUMN_ID_USER_ID               = 0;
    private int    COLUMN_ID_USER_LOCATION         = 1;
    private int    COLUMN_ID_PASSWORD              = 2;
    private int    COLUMN_ID_HOME_DIR              = 3;
    private int    COLUMN_ID_HOME_DIR_VS           = 4;
    private int    COLUMN_ID_DISPLAY_NAME          = 5;
    private int    COLUMN_ID_EMAIL                 = 6;
    private int    COLUMN_ID_LANGUAGE              = 7;
    private int    COLUMN_ID_TIMEZONE              = 8;
    private int    COLUMN_ID_DATE_FORMAT           = 9;
    private int    COLUMN_ID_NEW_USER_TEMPLATE     = 10;
    private int    COLUMN_ID_USER_ID_RENAME        = 11;

    /**
     * Passed to parseInputLine as the column count for every line, header included.
     */
    private static int NUMBER_OF_COLUMNS = 12;
    
    /**
     * Prefix for the PlugInException messages thrown by populate and adjustColumns.
     */
    private String m_className = "com.bridelin.storageServer.admin.bulkload.BulkUserLoader";
    
    static 
    {
        // registers the version of this class
       ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/bulkload/BulkUserLoader.java#33 $");
    }
}
