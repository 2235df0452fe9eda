/*
 * Declares the attribute names, ModuleId and UserId, that link a module to a user.
 */
package blackboard.portal.data;

import blackboard.data.BbObjectDef;

public interface ModuleAdminDef extends BbObjectDef
{
    public static final String MODULE_ID = "ModuleId";
    public static final String USER_ID   = "UserId";
}
