/*
 * Names the layout and module-group attributes that LayoutModuleGroup's column mappings use as
 * their defs.
 */
package blackboard.portal.data;

import blackboard.data.BbObjectDef;

public interface LayoutModuleGroupDef extends BbObjectDef
{
    public static final String LAYOUT_ID        = "LayoutId";
    public static final String MODULE_GROUP_ID  = "ModuleGroupId";
}
