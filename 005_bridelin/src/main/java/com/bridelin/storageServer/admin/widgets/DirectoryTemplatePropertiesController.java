package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.AdminReqHandler;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.userTemplates.DirectoryTemplate;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Modifies the directory template belonging to the request's "newUserTemplate" based on the parameters that are found
 * on the request's parameter map.  The modifiable properties are:
 * <ul>
 * <li> template name,
 * <li> template owner,
 * <li> the trash path of a home directory template,
 * <li> whether users can modify their quotas,
 * <li> the user's quota,
 * <li> the user's bandwidth,
 * <li> whether the user's historical data storage is enabled, and
 * <li> whether the user's events are logged.
 * </ul>
 *
 */
public class DirectoryTemplatePropertiesController extends AdminUIController {

	/**
	 * Values of the owner radio buttons. setOwner throws for any other value.
	 */
	public static final String OWNER_SELECTION_PARAMETER = "owner_radio";
	public static final String OWNER_ENTRY_PARAMETER = "owner_entry";
	public static final String DEFAULT_OWNER_SELECTION = "default";
	public static final String CREATOR_OWNER_SELECTION = "creator";
	public static final String ENTERED_OWNER_SELECTION = "entry";
	public static final String DEFAULT_LOGGING_PARAM  = "defaultlogging";
	public static final String ALLOW_CHANGE_LOGGING_PARAM = "allowchangelogging";
	public static final String DEFAULT_VERSIONING_PARAM = "defaultversioning";
	public static final String ALLOW_CHANGE_VERSIONING_PARAM = "allowchangeversioning";
	public static final String YES = "Y";
	public static final String NO = "N";
	
	public DirectoryTemplatePropertiesController() {}
	
	/**
	 * All changes go through one context that is committed once, so a failure in any setter rolls
	 * back every change made by this request.
	 */
	public void handle(HttpServletRequest p_req) throws AdminInputException, InternalException {
		Context l_context = null;
		try {
			try {
				l_context = AdminUtil.getContextForAdmin("DirectoryTemplatePropertiesController");
				DirectoryTemplate l_dirTemplate = getDirectoryTemplate(p_req, l_context);
				String l_action = ServletUtil.getStringParameter(p_req, "action","");
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "DirectoryTemplatePropertiesController:64", "Modifying a directory template: " + l_action);
				// "FindUser" changes only the owner from "principalid" and leaves all other
				// properties as they are.
				if (l_action.equals("FindUser")) {
					setFoundOwner(p_req, l_dirTemplate, l_context);
				} else {
					// These setters run in this order within one context. If setOwner throws for a
					// bad radio value, the name change already made is rolled back with the rest.
					setTemplateName(p_req, l_dirTemplate, l_context);  
					setOwner(p_req, l_dirTemplate, l_context);  		
					setTrash(p_req, l_dirTemplate, l_context);
					setProtectQuota(p_req, l_dirTemplate, l_context);
					setQuota(p_req, l_dirTemplate, l_context);
					setBandwidthQuota(p_req, l_dirTemplate, l_context);
					setVersioning(p_req, l_dirTemplate, l_context);
					setLogging(p_req, l_dirTemplate, l_context);
				}
				l_context.commitContext();
				// Setting the context to null after commit keeps the finally block from rolling
				// back committed work.
				l_context = null;   
			} finally {
				if (l_context != null) {
					l_context.rollbackContext();
				}
			}
		} catch (InternalException l_ie) { 
			throw l_ie;
		} catch (AdminInputException l_aie){ 
			throw l_aie;
		} catch (BridelinException l_xe) {
			throw new InternalException("DirectoryTemplatePropertiesController:80",l_xe);
		}
	}
	
	public void postMessages(HttpServletRequest p_req) {
		postSuccess(InternalAdminUtil.translateAdminString(p_req,"LDAPADMINHANDLER_DIRECTORYTEMPLATE_MODIFIED"),p_req);
	}

	/**
	 * Sets the default versioning and whether it is protected, according to the request parameters.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setVersioning(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException {
		//Set up the default versioning.
		boolean l_defaultVersioning = false;
		// Only an exact "Y" enables versioning. An absent parameter defaults to "N", which
		// disables it.
		String l_defaultVersioningString = ServletUtil.getStringParameter(p_req, DEFAULT_VERSIONING_PARAM, NO);
		if (l_defaultVersioningString.equals(YES)) l_defaultVersioning = true;
		p_template.setDefaultVersioning(l_defaultVersioning,p_context);
		
		//Now that the default versioning is set, determine if it is protected
		boolean l_protectDefaultVersioning = true;
		// An absent "allow change" parameter means the default is protected, so users cannot
		// change it.
		String l_allowChangeVersioningString = ServletUtil.getStringParameter(p_req, ALLOW_CHANGE_VERSIONING_PARAM, NO);
		if (l_allowChangeVersioningString.equals(YES)) l_protectDefaultVersioning = false;
		p_template.setProtectDefaultVersioning(l_protectDefaultVersioning,p_context);
	}
	
	/**
	 * Sets the default logging and whether it is protected, according to the request parameters.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setLogging(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException {
		//Set up the default logging.
		boolean l_defaultLogging = false;
		// Same rule as versioning: only "Y" enables logging, and absence protects the default.
		String l_defaultLoggingString = ServletUtil.getStringParameter(p_req, DEFAULT_LOGGING_PARAM, NO);
		if (l_defaultLoggingString.equals(YES)) l_defaultLogging = true;
		p_template.setDefaultLogging(l_defaultLogging,p_context);
		
		//Now that the default logging is set, determine if it is protected
		boolean l_protectDefaultLogging = true;
		String l_allowChangeLoggingString = ServletUtil.getStringParameter(p_req, ALLOW_CHANGE_LOGGING_PARAM, NO);
		if (l_allowChangeLoggingString.equals(YES)) l_protectDefaultLogging = false;
		p_template.setProtectDefaultLogging(l_protectDefaultLogging,p_context);
	}
	
	
	
		/**
	 * Changes a template's bandwidth quota according to corresponding parameters from the HTTP request.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setBandwidthQuota(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException {
		long l_bandwidth = AdminReqHandler.readBandwidthFromRequest(p_req, p_context);
		p_template.setBandwidth(l_bandwidth,p_context);
	}

	/**
	 * Changes a template's quota according to corresponding parameters from the HTTP request.  The
	 * requested value is in megabytes; the persisted value is in bytes.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setQuota(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException {
		// An absent "use_quota" is treated as limited. Only "unlimited" stores -1.
		String l_quotaRadioValue = ServletUtil.getStringParameter(p_req,"use_quota","limited");
		if (l_quotaRadioValue.equals("unlimited"))
		{
			// No limits.
			p_template.setQuota(-1, p_context);
		}
		else
		{
			// The template's using a quota in megabytes.
			String l_quotaLongValue = ServletUtil.getStringParameter(p_req,"quota","-1");
			try {
				long l_newQuota = Long.parseLong(l_quotaLongValue);
				// Megabytes to bytes, for example 500 becomes 524,288,000 and the default "-1"
				// becomes -1,048,576. The multiplication is unchecked, so inputs above
				// 8,796,093,022,207 wrap.
				l_newQuota = l_newQuota*1024L*1024L;
				p_template.setQuota(l_newQuota, p_context);
			} catch (NumberFormatException l_nfe){
				// Non-numeric input becomes an AdminInputException, which handle rethrows
				// unchanged after rolling back.
				throw new AdminInputException("DirectoryTemplatePropertiesController:164","The value "+l_quotaLongValue+" is not a long integer, which it must be to be set as the quota.",p_context);
			}
		}
	}
	
	/**
	 * In a template, sets whether users are forbidden to change their quotas.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setProtectQuota(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException {
		String l_protectQuota = ServletUtil.getStringParameter(p_req, "protectquota","N");
		// Only an exact "Y" protects the quota; an absent parameter leaves it unprotected.
		p_template.setProtectQuota(l_protectQuota.equals("Y"),p_context);
	}

	/**
	 * In a home DirectoryTemplate, sets the trash path to the "trash" parameter of the servlet request.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param l_context  the context to use
	 */
	private void setTrash(HttpServletRequest p_req,DirectoryTemplate p_template, Context l_context) throws BridelinException {
		// Non-home templates ignore "trash". For home templates, an absent parameter sets an empty
		// path.
		if (p_template.isHome()) {
			String l_trashPath = ServletUtil.getStringParameter(p_req, "trash","").trim();
			p_template.setTrash(l_trashPath,l_context);
		}
	}
	
	/**
	 * In a DirectoryTemplate, sets the owner to the found owner in the "principalid" parameter of the servlet request.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setFoundOwner(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException, InternalException {
		String l_newOwner = ServletUtil.getStringParameter(p_req, "principalid",null);
		// Without "principalid" the owner is left unchanged.
		if (l_newOwner != null) p_template.setOwnerPrincipalID(l_newOwner,p_context);	
	}

	/**
	 * In a DirectoryTemplate, sets the template name to the value of the "templatename" parameter in the servlet request.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setTemplateName(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException, InternalException {
		String l_templateName = ServletUtil.getStringParameter(p_req, "templatename",null);
		// An absent "templatename" leaves the current name.
		if (l_templateName != null) {
			p_template.setTemplateName(l_templateName,p_context);
		 }
	}
	
	/**
	 * In a DirectoryTemplate, sets the owner to be the creator or the default, or leaves an entered owner,
	 * depending on the state of the owner radio buttons.
	 *
	 * @param p_req  the user's servlet request
	 * @param p_template  the template being updated
	 * @param p_context  the context to use
	 */
	private void setOwner(HttpServletRequest p_req,DirectoryTemplate p_template, Context p_context) throws BridelinException, InternalException {
		String l_ownerRadioValue = ServletUtil.getStringParameter(p_req, OWNER_SELECTION_PARAMETER, null);
		// A missing or unrecognized radio value throws InternalException, which rolls back the
		// whole request.
		if (l_ownerRadioValue == null) throw new InternalException("DirectoryTemplatePropertiesController:195 - Missing owner radio value.");
		if ( l_ownerRadioValue.equals(ENTERED_OWNER_SELECTION) ) {
			// The entered owner is left unchanged here.
		} else if ( l_ownerRadioValue.equals(DEFAULT_OWNER_SELECTION) ) {
			p_template.setOwnerPrincipalID("XY_DEFAULT",p_context);
		} else if ( l_ownerRadioValue.equals(CREATOR_OWNER_SELECTION) ) {
			p_template.setOwnerPrincipalID("XY_CREATOR",p_context); 
		} else throw new InternalException("DirectoryTemplatePropertiesController:206 - Illegal owner radio value.");
	}

	/**
	 * Finds the DirectoryTemplate that the remainder of this class will operate on.  The process is this:
	 * <ol>
	 * <li>It picks out the NewUserTemplate named by the "newUserTemplate" parameter.
	 * <li>From that NewUserTemplate it picks out the home template.
	 * <li>If the "dirCfgPath" parameter is empty, the home template is used, provided its name is "dirCfgName".
	 * <li>Otherwise, it interprets the slash-separated components of "dirCfgPath" as subdirectory names, looking
	 * for the named subdirectory of the home directory, then for the named subdirectory of that, and so on.
	 * </ol>
	 * 
	 * @param p_req  the user's servlet request
	 * @param l_context  the context to use
	 * @return  the DirectoryTemplate to use with the other methods
	 */
	private DirectoryTemplate getDirectoryTemplate(HttpServletRequest p_req, Context l_context) throws AdminInputException, InternalException, BridelinException {
		String l_newUserTemplateName = ServletUtil.getStringParameter(p_req, "newUserTemplate",null);
		if (l_newUserTemplateName == null)
			throw new InternalException("DirectoryTemplatePropertiesController:178 - Unable to modify a non-existant template.");
		String l_directoryTemplateName = ServletUtil.getStringParameter(p_req,"dirCfgName", "");
		String l_directoryTemplatePath = ServletUtil.getStringParameter(p_req,"dirCfgPath", "");
		NewUserTemplate l_userTemplate = NewUserTemplate.find(l_newUserTemplateName, l_context);
		DirectoryTemplate l_homeDirectoryTemplate = l_userTemplate.getHomeDirectoryTemplate();
		// An empty path selects the home template, and "dirCfgName" must then equal its name
		// exactly.
		if (l_directoryTemplatePath.equals("")) {
			if (l_homeDirectoryTemplate.getName().equals(l_directoryTemplateName)) {
				return l_homeDirectoryTemplate;
			} else {
				throw new InternalException("DirectoryTemplatePropertiesController:244 - Template mismatch: the home directory template isn't named " + l_homeDirectoryTemplate);
			}
		} else {
			DirectoryTemplate l_foundTemplate = findSubdirectoryTemplate(l_homeDirectoryTemplate, l_directoryTemplatePath, l_context);
			return l_foundTemplate;
		}
	}

	/**
	 * Loops over the path's components until it reaches the end and returns the subdirectory it indicates.
	 *
	 * @param p_parent  the template where the path begins
	 * @param p_subDirectoryPath  the slash-separated path of a subdirectory of p_parent's directory
	 * @param p_context  the context to use
	 */
	private DirectoryTemplate findSubdirectoryTemplate(DirectoryTemplate p_parent,String p_subDirectoryPath, Context p_context) throws BridelinException  {
		// StringTokenizer skips empty tokens, so "a//b" and "/a/b/" resolve like "a/b", and a path
		// of only slashes returns p_parent.
		StringTokenizer l_tokens = new StringTokenizer(p_subDirectoryPath,"/");
		DirectoryTemplate l_nextParent = p_parent;
		while (l_tokens.hasMoreTokens()) {
			String l_nextToken = l_tokens.nextToken();
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "DirectoryTemplatePropertiesController:206", "next subdirectory name: " + l_nextToken);
			l_nextParent = l_nextParent.getSubDirectoryTemplate(l_nextToken, p_context);
		}
		return l_nextParent;
	}
	
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/DirectoryTemplatePropertiesController.java#25 $"); }


}
