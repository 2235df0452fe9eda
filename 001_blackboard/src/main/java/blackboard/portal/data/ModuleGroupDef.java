/*
 * Declares the attribute names for a module group's title, group type and portal role ID.
 */
package blackboard.portal.data;

import blackboard.data.BbObjectDef;

public interface ModuleGroupDef extends BbObjectDef
{
    public static final String TITLE     = "Title";
    public static final String MODULE_GROUP_TYPE = "ModuleGroupType";
    public static final String PORTAL_ROLE_ID = "PortalRoleId";
}
