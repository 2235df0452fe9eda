/*
 * Controller, created by name through AdminUIController's dispatch, that marks the new-user
 * template named by the request as the default. The change runs in an admin context, which is
 * committed on success and rolled back on any other exit. A translated success message is then
 * posted.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets the default flag on the user template whose name comes from the
 * "defaultNewUserTemplate" parameter on the servlet request.
 *
 */
public class DefaultNewUserTemplateController extends AdminUIController {

	public void handle(HttpServletRequest p_req) throws AdminInputException, InternalException {
		setDefaultNewUserTemplate(p_req);
	}
	
	/**
	 * The message is posted even when the template parameter was empty and nothing changed.
	 */
	public void postMessages(HttpServletRequest p_req) {
		postSuccess(InternalAdminUtil.translateAdminString(p_req,"LDAP_SUCCESS_MOD_ATTRIBUTE_NAMES"),p_req);
	}

	/**
	* Sets the NewUserTemplate named on the request as the default template for new users.
	* 
	* @param	p_req  the user's servlet request
	*/
	private static void setDefaultNewUserTemplate(HttpServletRequest p_req) throws AdminInputException, InternalException 
	{ 
		Context l_context = null;
		try 
		{
			try {
				// The admin context is obtained for the request's remote address.
				l_context = AdminUtil.getContextForAdmin(p_req.getRemoteAddr()); 
				String l_templateName = ServletUtil.getStringParameter(p_req, "defaultNewUserTemplate", "");
				// A missing or empty parameter returns early, and the finally block then rolls
				// back the unused context.
				if (l_templateName.equals("")) return;
				NewUserTemplate l_template = NewUserTemplate.find(l_templateName, l_context);
				l_template.setDefaultFlag(true, l_context);
				l_context.commitContext(); 
				// Clearing the reference keeps the finally block from rolling back a context that
				// was already committed.
				l_context = null; 
			} finally {
				if (l_context != null) 
					l_context.rollbackContext();
			}
		} catch (AdminInputException l_aie) { 
			throw l_aie;
		} catch (InternalException l_ie) {
			throw l_ie;
		} catch (BridelinException l_ex) { 
			// Any other BridelinException is wrapped in an InternalException. Admin input and
			// internal errors pass through unchanged.
			throw new InternalException(":1318",l_ex); 
		} 
	}
	
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/DefaultNewUserTemplateController.java#14 $"); }


}
