package com.bridelin.storageServer.admin;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.XSSLog;

/**
 * <b>WARNING:</b>	<i>This class and this system is for INTERNAL USE ONLY.
 * Do not use or access directly</i>
 */
public class TicketsEnabledParameter extends BooleanParameter
{
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/admin/TicketsEnabledParameter.java,v 51.2 2006/01/06 18:07:06 pmoe Exp $");
	}

	private static final String FALSE = "FALSE";

	public TicketsEnabledParameter(int p_index, String p_name, boolean p_default, boolean p_isGlobal)
	{
		super(p_index, p_name, p_default, p_isGlobal);
	}

	/**
	 * If the stored value is no longer valid, it is reset to FALSE and written back under an admin
	 * context. FALSE is returned even if that write fails.
	 */
	public String getValue()
	{
		String l_value = super.getValue();
		if(!isValidTicketEnabledValue(l_value))
		{
			l_value = FALSE;
			com.bridelin.security.api.Context l_context=null;
			try
			{
				l_context = AdminUtil.getContextForAdmin("TicketEnabledParamter.getValue()");
				// Writing FALSE passes checkValid, because FALSE is always accepted.
				setParameterValue(l_value, l_context);
				l_context.commitContext();
				// After the commit the context is set to null, so the finally block only rolls
				// back when the write did not complete.
				l_context = null;
			}
			catch(BridelinException l_xe)
			{
				XSSLog.logException(37,"TicketsEnabledParameter.getValue()",l_xe);
			}
			finally
			{
				if(l_context!=null)
				{
					try
					{
						l_context.rollbackContext();
					}
					catch(BridelinException l_xe) {}
				}
			}
		}
		return(l_value);
	}

	protected String checkValid(String p_value)
	{
		String l_return = super.checkValid(p_value);
		if(l_return!=null) return(l_return);

		if(!isValidTicketEnabledValue(p_value))
			return("TICKET_PARAM_CANT_BE_ENABLED_WITHOUT_PGS");

		return(null);

	}

	/**
	 * FALSE, in any letter case, is always valid. Any other value is valid when private groups are
	 * enabled, or while ParameterMaster is not yet ready. Before that point the value cannot be
	 * checked, so it is allowed.
	 */
	private boolean isValidTicketEnabledValue(String p_value)
	{
		//If the parameter value is set to FALSE, then this value is valid
		//since we can always disable.
		if(p_value.equalsIgnoreCase(FALSE)) return(true);

		//If the ParameterMaster class known it is ready to determine if
		//the parameters are ready then if private groups are enabled, then
		//then this value is valid.  Otherwise, the value can't be true.
		if(ParameterMaster.isReady())
		{
			return(PrincipalManager.isPrivateGroupEnabled());
		}

		//otherwise, it returns true so that we don't mess
		//up the system.
		return(true);
	}
}
