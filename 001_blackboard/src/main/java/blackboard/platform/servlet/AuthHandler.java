/*
 * Single check deciding whether the current user is authorized; true means allowed.
 */
package blackboard.platform.servlet;

public interface AuthHandler
{
	public boolean isAuthorized();
}
