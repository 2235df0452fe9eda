package blackboard.platform.modulepage.integration;

import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.data.ModuleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A course module page as exported and imported: its tab, layout family, layouts, module
 * placements, required modules, and the ids of the modules it refers to by external reference.
 */
public class CourseModulePage
{
  /**
   * Mutable holder: the lists and map start empty, setters replace them by reference, and getters
   * return the live collections for callers to fill.
   */
  private Tab _tab;
  /**
   * Tab and layout family stay null until set.
   */
  private LayoutFamily _layoutFamily;
  private List<Layout> _layouts = new ArrayList<Layout>();
  private List<ModuleLayout> _modLayouts = new ArrayList<ModuleLayout>();
  private List<LayoutFamilyRequiredModule> _reqMods = new ArrayList<LayoutFamilyRequiredModule>();
  private Map<String, Id> _modRefs = new HashMap<String, Id>();

  public Tab getTab() { return _tab; }
  public void setTab(Tab tab) { _tab = tab; }

  public LayoutFamily getLayoutFamily() { return _layoutFamily; }
  public void setLayoutFamily(LayoutFamily layoutFamily) { _layoutFamily = layoutFamily; }

  public List<Layout> getLayouts() { return _layouts; }
  public void setLayouts(List<Layout> layouts) { _layouts = layouts; }

  public List<ModuleLayout> getModLayouts() { return _modLayouts; }
  public void setModLayouts(List<ModuleLayout> modLayouts) { _modLayouts = modLayouts; }

  public List<LayoutFamilyRequiredModule> getReqMods() { return _reqMods; }
  public void setReqMods(List<LayoutFamilyRequiredModule> reqMods) { _reqMods = reqMods; }

  /**
   * Module external reference to module id.
   */
  public Map<String, Id> getModRefs() { return _modRefs; }
  public void setModRefs(Map<String, Id> modRefs) { _modRefs = modRefs; }
}
