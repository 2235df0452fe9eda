/*
 * Declares the attribute names, LayoutFamilyId and ModuleId, linking a layout family to a required
 * module.
 */
package blackboard.portal.data;

import blackboard.data.BbObjectDef;

public interface LayoutFamilyRequiredModuleDef extends BbObjectDef

{
  public static final String LAYOUT_FAMILY_ID = "LayoutFamilyId";
  public static final String MODULE_ID        = "ModuleId";
}
