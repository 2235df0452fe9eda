/*
 * Grants authorization when SecurityUtil reports the user holds all of the entitlements a subclass
 * lists.
 */
package blackboard.platform.servlet;

import blackboard.platform.security.SecurityUtil;

public abstract class BaseAllEntitlementAuthHandler implements AuthHandler
{
	public abstract String[] getEntitlements();
	public boolean isAuthorized()
	{			
		return SecurityUtil.userHasAllEntitlements(getEntitlements());
	}
}
