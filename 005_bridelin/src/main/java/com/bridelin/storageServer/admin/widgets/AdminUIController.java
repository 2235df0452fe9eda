package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for admin actions chosen by the "controller" request parameter. Subclasses need an
 * accessible no-argument constructor because they are created through Class.newInstance.
 */
public abstract class AdminUIController {

	public static String CONTROLLER_PARAMETER = "controller";
	
	/**
	 * Looks for a controller class on the request and instantiates and executes it.
	 */
	public static void dispatchController(HttpServletRequest p_req) throws AdminInputException, InternalException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String l_controllerClassName = ServletUtil.getStringParameter(p_req, CONTROLLER_PARAMETER, null);
		if (l_controllerClassName == null) return; //no controller specified; nothing to do 
		// The class is loaded without initializing it. asSubclass throws ClassCastException when
		// the named class is not an AdminUIController.
		Class<? extends AdminUIController> l_controllerClass = Class.forName(l_controllerClassName, false, AdminUIController.class.getClassLoader()).asSubclass(AdminUIController.class);
		AdminUIController l_controller = l_controllerClass.newInstance();
		l_controller.handle(p_req);
		// Messages are posted only when handle returned without throwing.
		l_controller.postMessages(p_req);
	}
	
	/**
	 * Performs actions specific to a type of processing.
	 */
	public abstract void handle(HttpServletRequest p_req) throws AdminInputException, InternalException;
	
	/**
	 * Posts any success or failure messages appropriate to the processing.
	 */
	public abstract void postMessages(HttpServletRequest p_req);
	
	/**
	 * Sets the given string on the request as the 'msg' attribute.
	 */
	protected static void postSuccess(String p_translatedMessage, HttpServletRequest p_req) {
		p_req.setAttribute("msg", p_translatedMessage);
	}
	
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/AdminUIController.java#13 $"); }
}
