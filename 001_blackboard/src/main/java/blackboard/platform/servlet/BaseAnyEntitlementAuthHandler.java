/*
 * Grants authorization when SecurityUtil reports the user holds any of the entitlements a subclass
 * lists.
 */
package blackboard.platform.servlet;

import blackboard.platform.security.SecurityUtil;

public abstract class BaseAnyEntitlementAuthHandler implements AuthHandler
{
	public abstract String[] getEntitlements();
	public boolean isAuthorized()
	{
		return SecurityUtil.userHasAnyEntitlements(getEntitlements());
	}
}
