package blackboard.platform.module;

import blackboard.persist.Id;
import blackboard.portal.data.Module;

import java.util.Calendar;

/**
 * The settings of a portal module as edited on its settings page, saved together by
 * ModuleManager.saveModuleAndProperties.
 */
public class ModuleSettingsBean
{
  /**
   * Plain holder filled from the settings page; arrays are kept as passed, not copied, and every
   * object field stays null until set.
   */
  private Module _module;
  /**
   * False by default, so an unset bean describes a new module.
   */
  private boolean _modify;
  private String[] _availModuleGroups;
  private String[] _selectedModuleGroups;
  private boolean _availToEveryone;
  private String[] _removeAdmins;
  private String[] _newAdmins;
  /**
   * Calendars are held by reference: changing one after setting it also changes this bean's date.
   */
  private Calendar _startDate;
  private Calendar _endDate;
  private Id _categoryId;

  public Module getModule() { return _module; }
  public void setModule(Module module) { _module = module; }

  /** True when an existing module is edited, false for a new one. */
  public boolean isModify() { return _modify; }
  public void setModify(boolean modify) { _modify = modify; }

  /** The ids of the module groups offered on the page. */
  public String[] getAvailModuleGroups() { return _availModuleGroups; }
  public void setAvailModuleGroups(String[] ids) { _availModuleGroups = ids; }

  /** The ids of the module groups chosen for the module. */
  public String[] getSelectedModuleGroups() { return _selectedModuleGroups; }
  public void setSelectedModuleGroups(String[] ids) { _selectedModuleGroups = ids; }

  public boolean isAvailToEveryone() { return _availToEveryone; }
  public void setAvailToEveryone(boolean availToEveryone) { _availToEveryone = availToEveryone; }

  /** The ids of the module admins to remove. */
  public String[] getRemoveAdmins() { return _removeAdmins; }
  public void setRemoveAdmins(String[] ids) { _removeAdmins = ids; }

  /** The user names of new module admins. */
  public String[] getNewAdmins() { return _newAdmins; }
  public void setNewAdmins(String[] userNames) { _newAdmins = userNames; }

  /** Start of the display period; null for none. */
  public Calendar getStartDate() { return _startDate; }
  public void setStartDate(Calendar startDate) { _startDate = startDate; }

  /** End of the display period; null for none. */
  public Calendar getEndDate() { return _endDate; }
  public void setEndDate(Calendar endDate) { _endDate = endDate; }

  public Id getCategoryId() { return _categoryId; }
  public void setCategoryId(Id categoryId) { _categoryId = categoryId; }
}
