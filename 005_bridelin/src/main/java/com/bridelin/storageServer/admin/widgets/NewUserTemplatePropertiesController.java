/*
 * Handles the admin form for adding, editing and deleting new user templates. handle reads the
 * "action" parameter and dispatches to doDeleteNewUserTemplate or doProcessNewUserTemplate. Each
 * helper opens its own admin Context, commits it on success and rolls it back in a finally block
 * otherwise. Each helper stores a message key in m_untranslatedMessage, so postMessages has a
 * message to translate and post only after handle has run on the same instance. Template names are
 * checked by isValidName before any change is made.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.CantModifyWhileInUseException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemLimits;
import com.bridelin.storageServer.api.userTemplates.DirectoryTemplate;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/** 
	This class handles the processing of new user templates.
	The action parameters processed are deleteNewUserTemplate, addNewUserTemplate and editNewUserTemplate. 
	The action deleteNewUserTemplate deletes the user template selected and the only other parameter 
	is the name of the new user template to delete. 
	addNewUserTemplate and editNewUserTemplate process an add or an edit. The parameters used 
	are the same for edit and add except add does not pass in the parameter newUserTemplate.
 */
public class NewUserTemplatePropertiesController extends AdminUIController
{
	// HTML Parameter names.
	public static final String NAME_PARAM="text";
	/**
	 * Each of these constants is a request parameter name read by doProcessNewUserTemplate, with
	 * the defaults given there when a parameter is absent.
	 */
	public static final String DESCRIPTION_PARAM="desc";
	public static final String DEFAULT_PARAM="default";
	public static final String HOME_DIRECTORY_PATH_PARAM="home_directory_path";	
	public static final String HOME_DIRECTORY_VIRTUAL_SERVER_PARAM="home_directory_virtual_server";
	public static final String LANGUAGE_PARAM="language";		
	public static final String TIMEZONE_PARAM="timezone";
	public static final String DATE_TIME_FORMAT_PARAM="dateformat";
	public static final String DIRECTORY_TEMPLATE_PARAM="directorytemplate";
	
	/**
	 * @param p_req
	 * @throws AdminInputException Thrown if there are AdminErrors
	 * @throws InternalException
	 */
	@Override
	public void handle(HttpServletRequest p_req) throws AdminInputException, InternalException
	{	
		// This outer context is separate from the contexts the helpers open, so their commits do
		// not depend on this one.
		Context l_context = null;
		try 
		{
			try 
			{
				l_context = AdminUtil.getContextForAdmin("NewUserTemplatePropertiesController");	
				if(XSSLog.m_bAdminTrace)
				{XSSLog.log(35,"NewUSerTemplatePropertiesController:64","Modifying, creating, or deleting a directory template.");}
				
				
				///////////////////////////////////
				// Retrieve necessary parameters //
				///////////////////////////////////
				//see which button was pressed
				String l_action = ServletUtil.getStringParameter(p_req,"action",null);
				// A request with no action is an input error; an action other than the three known
				// ones matches no branch and changes nothing.
				if(l_action==null)
                {throw new AdminInputException("NewUserTemplatePropertiesController:72","NO action selected",l_context);}
                
				if(l_action.equals("deleteNewUserTemplate"))
				{
					// look at the parameters
					// send them off to delete		
					doDeleteNewUserTemplate(p_req);			
				}
				else if(l_action.equals("addNewUserTemplate") || l_action.equals("editNewUserTemplate"))
				{
					doProcessNewUserTemplate(p_req);	
				}  	
				l_context.commitContext();
			}
			finally 
			{
				if(l_context!=null)
				{l_context.rollbackContext();}
			}
		}
		catch(InternalException l_ie)
		{throw l_ie;}
		catch(AdminInputException l_aie)
		{throw l_aie;}
        catch(BridelinException l_xe)
        {throw new InternalException("NewUserTemplatePropertiesController:80",l_xe);}
	}
	
	/**
	 * Translates the key the last helper stored, so handle must run first on the same instance.
	 */
	@Override
	public void postMessages(HttpServletRequest p_req)
	{
		postSuccess(InternalAdminUtil.translateAdminString(p_req,m_untranslatedMessage), p_req);
	}

	/**
	 * Looks up the template by the "newUserTemplate" parameter and deletes it in a context of its
	 * own; a template that is still in use becomes an input error instead of an internal one.
	 */
	private boolean doDeleteNewUserTemplate(HttpServletRequest p_req)
		throws BridelinException
	{
		String l_newUserTemplateName = ServletUtil.getStringParameter(p_req,"newUserTemplate","");
		if(XSSLog.m_bAdminTrace)
		{XSSLog.log(35,"NewUserTemplatePropertiesController:126","Deleting new user template: "+l_newUserTemplateName);}
		boolean l_success = true;
		Context l_context = null;
		try{
            l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
			NewUserTemplate l_newUserTemplateToDelete = NewUserTemplate.find(l_newUserTemplateName, l_context);
			
			NewUserTemplate.delete(l_newUserTemplateToDelete, l_context);
			l_context.commitContext();
			l_context=null; // I just committed the context, so no need to rollback.
			m_untranslatedMessage = "ADMINREQHANDLER_NEW_USER_TEMPLATE_DELETE_SUCCESS";
        }
		catch (CantDeleteWhileInUseException l_e)
		{
			// The in-use failure is logged, then reported to the admin as a translated input
			// error; l_context is still set here, so the finally block rolls it back.
			XSSLog.logException(37,"NewUserTemplatePropertiesController:138",l_e);
			throw new AdminInputException("NewUserTemplatePropertiesController:140","UNABLE_TO_DELETE_MAPPED_NEW_USER_TEMPLATE",l_context);
		}
		finally{
			// This is reached with a non-null context only when the commit did not happen, because
			// the success path clears l_context after committing.
			if(l_context!=null)
			{l_context.rollbackContext();}
		}
		
		if(XSSLog.m_bAdminTrace)
		{XSSLog.log(35,"LdapAdminHandler:474","Deleted new user template '"+l_newUserTemplateName+"'.");}
		
		return l_success;
	}

	
	/**
	 * Reads every form field, then validates in order: the name is not empty, has no forbidden
	 * characters, is not used by another template, and the home directory path exists on the
	 * chosen virtual server. It then creates or edits the template and commits. A PlugInException
	 * is logged and turned into a generic error message rather than thrown.
	 */
	private void doProcessNewUserTemplate(HttpServletRequest p_req)
		throws BridelinException
	{
		///////////////////////////////////////////////////////////////
		// retrieve the stuff that was in the form
		String l_action = ServletUtil.getStringParameter(p_req,"action","").trim();
		// The original name of the template being edited; an add form does not send it, so it
		// defaults to empty.
		String l_newUserTemplateName = ServletUtil.getStringParameter(p_req,"newUserTemplate","");
		String l_name = ServletUtil.getStringParameter(p_req,NAME_PARAM,"").trim();
		String l_desc = ServletUtil.getStringParameter(p_req,DESCRIPTION_PARAM,"").trim();
		String l_homeDirectoryPath = ServletUtil.getStringParameter(p_req,HOME_DIRECTORY_PATH_PARAM,"");
		String l_homeDirectoryVirtualServerString = ServletUtil.getStringParameter(p_req,HOME_DIRECTORY_VIRTUAL_SERVER_PARAM,"0");
		// A non-numeric value makes parseInt throw NumberFormatException, which is not a
		// BridelinException and so leaves handle unwrapped; a missing value defaults to "0".
		int l_homeDirectoryVirtualServer = Integer.parseInt(l_homeDirectoryVirtualServerString);
		String l_defaultCheckbox = ServletUtil.getStringParameter(p_req,DEFAULT_PARAM,"").trim();
		// An HTML checkbox sends "on" when ticked and nothing when not, so an absent parameter
		// gives false.
		boolean l_default = l_defaultCheckbox.equals("on");
		String l_language = ServletUtil.getStringParameter(p_req,LANGUAGE_PARAM,"en");
		String l_timezone = ServletUtil.getStringParameter(p_req,TIMEZONE_PARAM,"GMT");
		String l_dateTimeFormatString = ServletUtil.getStringParameter(p_req,DATE_TIME_FORMAT_PARAM,"1");
		int l_dateTimeFormat = Integer.parseInt(l_dateTimeFormatString);
		// The sentinel value means a new home directory template is made, named after the
		// template; any other value is looked up with DirectoryTemplate.find.
		String l_dirTemplateIdentifier = ServletUtil.getStringParameter(p_req,DIRECTORY_TEMPLATE_PARAM,"**CREATE_NEW_DIR_TEMPLATE**");
		
		NewUserTemplate l_justCreated = null;
		Context l_context = null;

		try 
		{

			l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr());

			// Check to make sure there is a name
			if(l_name.equals(""))
			{throw new AdminInputException("NewUserTemplatePropertiesController:182","LDAPADMINHANDLER_NEWUSERTEMPLATE_ENTER_NAME",l_context);}

			//Check that the name doesn't include invalid characters
			if(!isValidName(l_name))
			{throw new AdminInputException("NewUserTemplatePropertiesController:186","NEWUSERTEMPLATE_NAME_INVALID",new String[]{String.valueOf(FileSystemLimits.getMaximumPathLength())},l_context);}

			// See if the name is already taken by another template
			NewUserTemplate l_existing = NewUserTemplate.find(l_name, l_context);
			// Only the edit branch uses l_toEdit; on an add the lookup uses the empty original
			// name.
			NewUserTemplate l_toEdit = NewUserTemplate.find(l_newUserTemplateName, l_context);
			// A matching name is allowed only when it equals the original name. For example,
			// saving "Staff" unchanged passes, but renaming "Staff" to "Guests" fails if "Guests"
			// exists. On an add the original name is empty, so any existing match fails.
			if(l_existing != null && !l_name.equals(l_newUserTemplateName))
            {throw new AdminInputException("NewUserTemplatePropertiesController:197","NEWUSERTEMPLATE_NAME_NOT_UNIQUE",new String[]{l_name},l_context);}

			// Check if the parent path entered exists
			VirtualServer l_vs = VirtualServerImpl.find(l_homeDirectoryVirtualServer);
			// A null entry means the path does not exist on that virtual server; the error message
			// receives both the path and the server name.
			if(FileSystem.findEntry(l_vs, l_homeDirectoryPath, false, l_context) == null)
                {throw new AdminInputException("NewUserTemplatePropertiedController:212","NEWUSERTEMPLATE_NONEXISTANT_DIRECTORY_PATH", new String[]{l_homeDirectoryPath,l_vs.getName()},l_context);}

			// Only the PlugInException handler below clears this flag.
			boolean l_success = true;
			try 
			{
				if(l_action.equals("addNewUserTemplate"))
				{
					// Create the template with the given values.
					if(XSSLog.m_bAdminTrace)
					{XSSLog.log(35,"NewUSerTempaltePropertiesController:215","Adding new user template: "+l_name+" - "+l_desc+" - "+l_default+" - "+l_homeDirectoryPath+" - "+l_homeDirectoryVirtualServer+" - "+l_language+" - "+l_timezone+" - "+l_dateTimeFormat);}
		
					// Creation and the directory template assignment share one context, so a
					// failure in either leaves nothing committed.
					l_justCreated = NewUserTemplate.create(l_name, l_desc, l_default, l_homeDirectoryPath, VirtualServerImpl.find(l_homeDirectoryVirtualServer), l_language, l_timezone, l_dateTimeFormat, l_context);
					
					// Now set up the directory template stuff
					if(l_dirTemplateIdentifier.equals("**CREATE_NEW_DIR_TEMPLATE**"))
					{
						l_justCreated.setHomeDirectoryTemplate(DirectoryTemplate.createHomeDirectoryTemplate(l_name, l_context), l_context);
					}
					else
					{
						l_justCreated.setHomeDirectoryTemplate(DirectoryTemplate.find(l_dirTemplateIdentifier, l_context), l_context);
					}
				}			
				else if(l_action.equals("editNewUserTemplate"))
				{
					//set all the properties to what the form says:
					if(l_dirTemplateIdentifier.equals("**CREATE_NEW_DIR_TEMPLATE**"))
					{
						// The directory template is set before any rename, so a newly created one
						// takes the name from the form.
						l_toEdit.setHomeDirectoryTemplate(DirectoryTemplate.createHomeDirectoryTemplate(l_name, l_context), l_context);
					}
					else
					{
						l_toEdit.setHomeDirectoryTemplate(DirectoryTemplate.find(l_dirTemplateIdentifier, l_context), l_context);
					}	
					
					// Renaming is attempted only when the name actually changed; a template in use
					// cannot be renamed and this becomes an input error.
					if(!l_name.equals(l_toEdit.getName()))
					{
						try
						{
							l_toEdit.setName(l_name, l_context);
						}
						catch(CantModifyWhileInUseException l_e)
						{
							XSSLog.logException(37,"NewUserTemplatePropertiesController:245",l_e);
							throw new AdminInputException("NewUserTemplatePropertiesController:247","UNABLE_TO_RENAME_MAPPED_NEW_USER_TEMPLATE",l_context);
						}
					}
					
					l_toEdit.setDescription(l_desc,l_context);
					l_toEdit.setDefaultFlag(l_default,l_context);
					l_toEdit.setHomeDirectoryVirtualServer(VirtualServerImpl.find(l_homeDirectoryVirtualServer),l_context);
					l_toEdit.setHomeDirectoryParentPath(l_homeDirectoryPath,l_context);
					l_toEdit.setLanguageCode(l_language,l_context);
					l_toEdit.setTimezoneCode(l_timezone,l_context);				
					l_toEdit.setDateTimeFormatCode(l_dateTimeFormat,l_context);
				}
				
				// Clearing the context after the commit stops the finally block from rolling back
				// work that is already committed.
				l_context.commitContext();
				l_context = null;

			}
			catch (PlugInException l_ex) 
			{
				//write the exception to the log.
				l_success = false; // don't let the user know about the exception but just to the log.
				// This path skips the commit, so the finally block rolls back every change made so
				// far and the admin sees only the generic error key.
				String l_msg = "LdapAdminHandler.doProcessNewUserTemplate():542";
				XSSLog.logException(0,l_msg,l_ex);
			}
			
			if(l_success)
			{
				if(l_action.equals("addNewUserTemplate"))
					{m_untranslatedMessage = "LDAPADMINHANDLER_NEWUSERTEMPLATE_CREATED";}
				else if(l_action.equals("editNewUserTemplate"))
					{m_untranslatedMessage="LDAPADMINHANDLER_NEWUSERTEMPLATE_MODIFIED";}
			}
			else
			{m_untranslatedMessage= "LDAPADMINHANDLER_ERROR";}
		}
		finally
		{
			// Runs after any validation error, exception or plug-in failure left the context
			// uncommitted.
			if(l_context!=null)
			{
				l_context.rollbackContext();
				l_context = null;
			}
		}
		if(XSSLog.m_bAdminTrace)
		{
			if(!l_name.equals(""))
			{XSSLog.log(35,"LdapAdminHandler:557","Added new user template '"+l_name+"'.");}
			else
			{XSSLog.log(35,"LdapAdminHandler:561","Changes made to new user template '"+l_newUserTemplateName+"'.");}
		}
	}
	/**
	 * Instance state written by both helpers and read by postMessages; it holds a key for
	 * translation, not display text.
	 */
	private String m_untranslatedMessage="";
	
    static
    {
        // Registers this class's identifier string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/NewUserTemplatePropertiesController.java#24 $");
    }
    
    /**
     * Returns false as soon as it finds any of the nine characters < > : * ? | \ / "; otherwise
     * true. An empty name passes here, which is why the caller checks for empty first. Length is
     * not checked.
     */
    private static boolean isValidName(String p_name)
    {
        //Name must not include any of: <>:*?|\/"
    	if (p_name.indexOf('<') != -1)
    	{
    		return false;
    	}
    	if (p_name.indexOf('>') != -1)
    	{
    		return false;
    	}
        if (p_name.indexOf(':') != -1)
        {
            return false;
        }
    	if (p_name.indexOf('*') != -1)
    	{
    		return false;
    	}
    	if (p_name.indexOf('?') != -1)
    	{
    		return false;
    	}
    	if (p_name.indexOf('|') != -1)
    	{
    		return false;
    	}
    	if (p_name.indexOf('\\')  != -1)
    	{
    		return false;
    	}
    	if (p_name.indexOf('/')  != -1)
    	{
    		return false;
    	}
    	if (p_name.indexOf('"')  != -1)
    	{
    		return false;
    	}
    	return true;
    }
}
