package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**This class provides a logical way of retrieving values from ordered tables.
 */
public abstract class OrderedTableController extends AdminUIController
{
    
    public static final String ACTION_PARAMETER = "action";
    public static final String MOVEUP_ACTION = "moveup";
    public static final String MOVEDOWN_ACTION = "movedown";
    public static final String DELETE_ACTION = "delete";
    public static final String SELECTED_ID_ATTRIBUTE = "selectedItem";
    public static final String SELECTED_INDEX_PARAMETER = "selectedIndex";
    public static final String ROWID_PREFIX = "rowID_";
    
    /**
     * Classes which need to process data in the HttpServletRequest before we handle
     * the action process it within this method. 
     * 
     * Example uses of this include: when you must remember a large number of atributes
     * to ensure that they are not lost during a processing action.
     * 
     * @param p_req The HttpServletRequest which contains the parameters for this action.
     * @throws AdminInputException 
     * @throws InternalException 
     */
    public void preHandlingCode(HttpServletRequest p_req) throws AdminInputException, InternalException
    {
        
    }

    /**
     * Handles the specific tasks needing to be accomplished for each page.
     * 
     * @param p_req The HttpServletRequest which contains the parameters for this action.
     * @throws AdminInputException 
     */
    @Override
    public final void handle(HttpServletRequest p_req) throws AdminInputException, InternalException
    {
        // Subclasses run this hook before any context is opened, so its work is not part of the
        // transaction below.
        preHandlingCode(p_req);
        
        Context l_context = null;
		try 
		{
			try 
			{
				l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());	
			
				//TODO: Is it always OK to ignore errors in this method?
				//see which button was pressed
				
				String l_action = ServletUtil.getStringParameter(p_req,ACTION_PARAMETER,null);
				// When selectedIndex is missing, the index is -1. The row id is then read from
				// rowID_-1, and the index itself is the fallback if that parameter is missing too.
				int l_index = ServletUtil.getIntParameter(p_req,SELECTED_INDEX_PARAMETER,-1);
				// For example, selectedIndex=2 with rowID_2=abc gives the id "abc"; when rowID_2
				// is missing, the id is "2".
				String l_id = ServletUtil.getStringParameter(p_req,ROWID_PREFIX+l_index,Integer.toString(l_index));
	
				//if action is a null string, no button was selected, so return 
				if(l_action ==  null)
				{
					// Returning here still runs the finally block, which rolls back the unused
					// context.
					return;
				}
				// An action that is none of moveup, movedown or delete is ignored, and the empty
				// context is committed.
				if(l_action.equals(MOVEUP_ACTION))
				{
					moveUp(l_id,l_context);
					// The moved row's id is stored on the request so that the same row stays
					// selected after the move.
					p_req.setAttribute(SELECTED_ID_ATTRIBUTE,l_id);
				}
				else if(l_action.equals(MOVEDOWN_ACTION))
				{
					moveDown(l_id,l_context);	
					p_req.setAttribute(SELECTED_ID_ATTRIBUTE,l_id);
				}
				else if(l_action.equals(DELETE_ACTION))
				{
					delete(l_id,l_context);
					//reset to blank so the checkbox doesn't stay checked after deletion.
					p_req.setAttribute(SELECTED_ID_ATTRIBUTE,"");
				}
				l_context.commitContext();
                // Clearing the reference keeps the finally block from rolling back after a
                // successful commit.
                l_context = null;
			}
		    finally
		    {
				if(l_context!=null)
				{l_context.rollbackContext();}
		    }
        }
        catch(AdminInputException l_aie)
        {throw l_aie;}
        catch(InternalException l_ie)
        {throw l_ie;}
        catch(BridelinException l_ex)
        {throw new InternalException("OrderedTableController:85", l_ex);}
    	

    }
    
    /**moves a specific row up in the table
     * @param rowId - the object id for the row to be moved up in the list
     * @param context - the context in which to apply the changes
     */
    public abstract void moveUp(String rowId, Context context) throws InternalException;
    
    /**moves a specific row down in the list
     * @param rowId - the object id for the row to be moved down in the list
     * @param context - the context in which to apply the changes
     */
    public abstract void moveDown(String rowId, Context context) throws InternalException;
    
    /**Removes an object from a table. Each API has unique methods for removing and were
     * therefore unable to provide a good generic method for removing all types of objects.
     * @param rowId - the object id for the row to be removed from the list
     * @param context - the context in which to apply the changes
     */
    public abstract void delete(String rowId, Context context) throws InternalException;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/OrderedTableController.java#13 $");
    }
}
