/*
 * Saves portal modules together with their settings (role group links, module admins, a display
 * date window and a category link) and loads module lists, categories and admins for display. The
 * full save persists the module first, then, only for a module other than the login module on a
 * dynamic portal, rewrites its group and admin links, and then always writes the date window and
 * category link. The three-argument overload runs that save and then updates institutional
 * hierarchy node associations. Loading picks a course/organization path or a portal path by tab
 * scope, and each path returns its list sorted by module title.
 */
package blackboard.platform.module.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.platform.module.ModuleManager;
import blackboard.platform.module.ModuleSettingsBean;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.data.ModuleCategory;
import blackboard.portal.data.ModuleDisplayCriteria;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleModuleCategory;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleAdminDbLoader;
import blackboard.portal.persist.ModuleAdminDbPersister;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbPersister;
import blackboard.portal.persist.impl.ModuleCategoryDAO;
import blackboard.portal.persist.impl.ModuleDisplayCriteriaDao;
import blackboard.portal.persist.impl.ModuleModuleCategoryDAO;
import blackboard.portal.servlet.PortalConfig;
import blackboard.util.CollectionUtils;
import blackboard.util.FilteredList;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModuleManagerImpl implements ModuleManager
  {
  /**
   * Ext ref of the login module; saving a module with this ext ref skips the group and admin
   * steps.
   */
  private static final String LOGIN_MODULE_EXT_REF = "portal/login";
    
  /**
   * DAO for date window rows, looked up by module id; built once per manager instance and shared
   * by the save methods.
   */
  private final ModuleDisplayCriteriaDao mdcDao;
  private final ModuleModuleCategoryDAO mmcDAO;

  public ModuleManagerImpl()
  {
    mdcDao = new ModuleDisplayCriteriaDao();
    mmcDAO = ModuleModuleCategoryDAO.get();
  }

  /**
   * @see blackboard.platform.module.ModuleManager#saveModule(blackboard.portal.data.Module)
   */
  @Override
  public void saveModule(Module module) throws PersistenceException, ValidationException
  {
    // Persists only the module row; group, admin, date and category rows are left as they are.
    ModuleDbPersister.Default.getInstance().persist(module);
  }

  @Override
  public void saveModuleAndProperties(ModuleSettingsBean moduleSettingsBean) throws PersistenceException,
      ValidationException
  {
    // Runs before any related rows are written, because each later step keys on this module's id.
    ModuleDbPersister.Default.getInstance().persist(moduleSettingsBean.getModule());
    // Calling equals on the constant means a module with no ext ref counts as not the login
    // module.
    boolean isLoginModule = LOGIN_MODULE_EXT_REF.equals(moduleSettingsBean.getModule().getExtRef());

    // saving Module Properties such as Categories, ModuleGroups,
    // ModuleAdmins and AvailFromDate/EndAvailDate
    if (!isLoginModule && PortalConfig.isDynamicPortal())
    {
  
      // isModify and isAvailToEveryone decide whether existing group links are kept, replaced or
      // added to.
      saveModuleGroups(moduleSettingsBean.getModule().getId(), moduleSettingsBean.getAvailModuleGroups(),
          moduleSettingsBean.getSelectedModuleGroups(), moduleSettingsBean.isModify(),
          moduleSettingsBean.isAvailToEveryone());

      saveModuleAdmins(moduleSettingsBean.getModule().getId(), moduleSettingsBean.getRemoveAdmins(),
          moduleSettingsBean.getNewAdmins());

    }
    // those is the properties for both portal pages and course pages
    // displaycriteria
    saveDisplayCriteria(moduleSettingsBean.getModule(), moduleSettingsBean.getStartDate(), moduleSettingsBean.getEndDate(),
        moduleSettingsBean.isModify());

    // ModuleModuleCategory
    saveModuleModuleCategory(moduleSettingsBean.getModule().getId(), moduleSettingsBean.getCategoryId());

  }

  @Override
  public void saveModuleAndProperties(ModuleSettingsBean moduleSettingsBean, List<Id> nodesToDelete, List<Id> nodesToAdd)
      throws PersistenceException, ValidationException, InstitutionalHierarchyException
  {
    // updateAssociations runs only after the module save returns, so if that save throws, the node
    // associations are left untouched.
    NodeAssociationManagerEx assocManager = NodeManagerExFactory.getAssociationManagerEx();

    saveModuleAndProperties(moduleSettingsBean);

    assocManager.updateAssociations(moduleSettingsBean.getModule().getId(), ObjectType.Module, nodesToDelete, nodesToAdd);
  }
  
  
  
  /**
   * Four cases: a link exists and categoryId is null, so the link is deleted; a link exists and an
   * id is given, so it is updated in place; no link exists and an id is given, so one is inserted;
   * neither exists, so nothing happens.
   */
  private void saveModuleModuleCategory(Id moduleId, Id categoryId)
  {
    ModuleModuleCategory mmc = mmcDAO.loadByModuleId(moduleId);
    if (mmc != null)
    {
      if (categoryId == null)
      {
        mmcDAO.deleteByModuleId(moduleId);
      }
      else
      {
        mmc.setCategoryId(categoryId);
        mmcDAO.persist(mmc);
      }
    }
    else if (categoryId != null)
    {
      mmc = new ModuleModuleCategory();
      mmc.setCategoryId(categoryId);
      mmc.setModuleId(moduleId);
      mmcDAO.persist(mmc);
    }
  }
  
  
  /**
   * For a new module, either the everyone group or each selected group is linked. For a modified
   * module, if it was and still is available to everyone, nothing changes, which keeps the
   * existing everyone link without adding a second one. Otherwise old links are removed first and
   * the new ones are added afterwards.
   */
  private void saveModuleGroups(Id moduleId, String[] availModuleGroups, String[] selectedModuleGroups,
      boolean isModify, boolean isAvailToEveryone) throws KeyNotFoundException, PersistenceException,
      ValidationException
  {
    List<ModuleModuleGroup> existingModModGroupList = ModuleModuleGroupDbLoader.Default.getInstance().loadByModuleId(
        moduleId);
    if (isModify)
    {
      // determine previous available to everyone
      boolean isPrevEveryone = isPreviousRoleAvailEveryone(existingModModGroupList);
      // Example: previously everyone, now selected groups, gives true || false, so all links are
      // removed and the selected groups are linked.
      if (!isPrevEveryone || !isAvailToEveryone)
      {
        removeUnselectedRoles(moduleId, availModuleGroups, isAvailToEveryone, isPrevEveryone, existingModModGroupList);
        if (!isAvailToEveryone)
        {
          addSelectedRoles(moduleId, selectedModuleGroups);
        }
        else
        {
          addEveryoneRole(moduleId);
        }
      }
    }
    else
    {
      if (isAvailToEveryone)
      {
        addEveryoneRole(moduleId);
      }
      else
      {
        addSelectedRoles(moduleId, selectedModuleGroups);
      }
    }
  }  
  /**
   * Loads the group of each existing link, one lookup per link, and returns true at the first
   * EVERYONE group. A null or empty list gives false.
   */
  private boolean isPreviousRoleAvailEveryone(List<ModuleModuleGroup> existingModModGroupList) throws PersistenceException
  {
    if (existingModModGroupList != null)
    {
      for (ModuleModuleGroup mmg:existingModModGroupList)
      {
        ModuleGroup modGroup = ModuleGroupDbLoader.Default.getInstance().loadById(mmg.getModuleGroupId());
        if (modGroup.getModuleGroupType() == ModuleGroup.Type.EVERYONE)
          return true;
      }
    }
    return false;
  }
  private void addEveryoneRole(Id moduleId) throws KeyNotFoundException, PersistenceException, ValidationException
  {
    ModuleModuleGroup mmg = new ModuleModuleGroup();
    mmg.setModuleId(moduleId);
    // Looks up the single everyone group so that its id can be linked to the module.
    ModuleGroup everyoneMg = ModuleGroupDbLoader.Default.getInstance().loadEveryoneModuleGroup();
    mmg.setModuleGroupId(everyoneMg.getId());
    ModuleModuleGroupDbPersister.Default.getInstance().persist(mmg);
  }

  /**
   * Blank ids are skipped. A PersistenceException on one id is logged and the loop goes on to the
   * next id, but a ValidationException still propagates to the caller.
   */
  private void addSelectedRoles(Id moduleId, String[] selectedModuleGroups) throws ValidationException,
      PersistenceException
  {
    if (selectedModuleGroups != null)
    {
      for (String id : selectedModuleGroups)
      {
        if (StringUtil.notEmpty(id))
        {
          // The form value is a string, so it is turned into an Id typed as a module group before
          // linking.
          Id selectedModGroupId = Id.generateId(ModuleGroup.DATA_TYPE, id);
          ModuleModuleGroup mmg = new ModuleModuleGroup();
          mmg.setModuleId(moduleId);
          mmg.setModuleGroupId(selectedModGroupId);
          try
          {
          ModuleModuleGroupDbPersister.Default.getInstance().persist(mmg);
          } catch (PersistenceException e) {
            //log a warning
            LogServiceFactory.getInstance().logWarning(
              "Could not persist module module group with module id=" + moduleId + " and module group id="
                  + selectedModGroupId, e);
          }
        }
      }
    }
  }

  /**
   * When the module is or was available to everyone, all of its links are deleted. Otherwise each
   * existing link whose group id appears in moduleGroups is deleted. Example: existing links to
   * groups A and B with moduleGroups {A, C} deletes the link to A and keeps the link to B.
   */
  private void removeUnselectedRoles(Id moduleId, String[] moduleGroups, boolean isEveryone, boolean isPrevEveryone,
      List<ModuleModuleGroup> existingModModGroupList) throws PersistenceException, ValidationException
  {
    if (isEveryone || isPrevEveryone)
    {
      // Deletes every group link of the module in one call, so the caller can add the everyone
      // link or the selected links afresh.
      ModuleModuleGroupDbPersister.Default.getInstance().deleteByModuleId(moduleId);
      return;
    }

    // With no existing links there is nothing to match, so the id conversion below is skipped.
    if (existingModModGroupList == null || existingModModGroupList.size() == 0)
      return;

    // we need to test all the current module module groups for existence
    List<Id> availModGroupIds = new ArrayList<Id>();
    if (moduleGroups != null)
    {
      for (String id : moduleGroups)
      {
        if (StringUtil.notEmpty(id))
        {
          Id idObj = Id.generateId(ModuleGroup.DATA_TYPE, id);
          availModGroupIds.add(idObj);
        }
      }
    }
    // Compares each existing link against every listed id; the break stops after the first match
    // because a link holds only one group id.
    for (ModuleModuleGroup existingMmg : existingModModGroupList)
    {
      for (Id availMgId : availModGroupIds)
      {
        if (existingMmg.getModuleGroupId().equals(availMgId))
        {
          ModuleModuleGroupDbPersister.Default.getInstance().deleteById(existingMmg.getId());
          break;
        }
      }
    }
  }

  /**
   * When isModify is set and a row exists, two null dates delete the row, while any other pair
   * overwrites both dates, so one of them may become null. Otherwise a new row is created only if
   * at least one date is given.
   */
  private void saveDisplayCriteria(Module module, Calendar startDate, Calendar endDate, boolean isModify)
  {
    ModuleDisplayCriteria mdc = mdcDao.loadByModuleId(module.getId());
    if (isModify && mdc != null)
    {
      if (startDate == null && endDate == null)
      {
        mdcDao.deleteById(mdc.getId());
      }
      else
      {
        mdc.setStartDate(startDate);
        mdc.setEndDate(endDate);
        mdcDao.persist(mdc);
      }
    }
    else if (startDate != null || endDate != null)
    {
      mdc = new ModuleDisplayCriteria();
      mdc.setModuleId(module.getId());
      mdc.setStartDate(startDate);
      mdc.setEndDate(endDate);
      mdcDao.persist(mdc);
    }
  }

  /**
   * Removals run first and the current admin set is loaded afterwards. As a result, a user who is
   * both removed and re-added in the same call is inserted again.
   */
  private void saveModuleAdmins(Id moduleId, String[] removeAdminIds, String[] newAdminUsernames)
      throws PersistenceException, ValidationException
  {
    // first deal with any removed admins
    if (removeAdminIds != null && removeAdminIds.length > 0)
    {
      for (String removeId : removeAdminIds)
      {
        // Entries to remove are user ids given as strings, not usernames.
        Id userId = Id.generateId(User.DATA_TYPE, removeId);
        ModuleAdminDbPersister.Default.getInstance().deleteByModuleIdAndUserId(moduleId, userId);
      }
    }

    // now deal with any added admins
    Set<Id> existingAdmins = new HashSet<Id>();
    // Collects the user ids of the current admins so that users who are already admins are not
    // linked twice.
    List<ModuleAdmin> moduleAdmins = ModuleAdminDbLoader.Default.getInstance().loadByModuleId(moduleId);
    for (ModuleAdmin admin : moduleAdmins)
    {
      existingAdmins.add(admin.getUserId());
    }

    if (newAdminUsernames != null)
    {
      for (String username : newAdminUsernames)
      {
        try
        {
          // Usernames are trimmed before the lookup. A name that matches no user throws
          // KeyNotFoundException, which is caught below.
          User u = UserDbLoader.Default.getInstance().loadByUserName(username.trim());
          // A user id that is already in the set is not persisted again.
          if (existingAdmins.isEmpty() || !existingAdmins.contains(u.getId()))
          {
            ModuleAdmin ma = new ModuleAdmin();
            ma.setModuleId(moduleId);
            ma.setUserId(u.getId());
            ModuleAdminDbPersister.Default.getInstance().persist(ma);
          }
        }
        catch (KeyNotFoundException knfe)
        {
          // usernames that match no user are skipped
        }
      }
    }
  }

  @Override
  public CategorizedModuleBean loadModuleCategoryByModuleId(Id id) throws KeyNotFoundException,
      PersistenceException
  {
    // Delegates directly to the category DAO and returns its result unchanged.
    return mmcDAO.loadModuleCategoryByModuleId(id);
  }

  @Override
  public List<CategorizedModuleBean> loadAllForUser(Id userId) throws KeyNotFoundException, PersistenceException
  {
    // Passes the module-modify entitlement key and a null third argument to the DAO.
    return mmcDAO.loadAllForUser(userId, "system.portaloptions.managemodules.MODIFY", null);
  }

  @Override
  public List<ModuleCategory> loadAllCategories()
  {
    // Returns every category in its configured display order.
    return ModuleCategoryDAO.get().loadAllCategoriesInDisplayOrder();
  }

  
  @Override
  public List<CategorizedModuleBean> loadModulesList(Tab currentTab, Id layoutId, Id userId, String searchKeyWord) 
    throws PersistenceException
  {
    // A null category means that modules from all categories are listed.
    return loadModulesList(currentTab, layoutId, userId, null, searchKeyWord);
  }
  
  
  /**
   * An organization (COMMUNITY service level) keeps only beans whose module has the organization
   * flag set to TRUE, and any other service level keeps only those with the course flag set. The
   * loaded list is then filtered and sorted by title.
   */
  private List<CategorizedModuleBean> loadModulesListForCourseOrg(Course.ServiceLevel serviceLevel, Id userId, Id categoryId, String searchKeyWord)
  throws PersistenceException
  {
    ModuleDbLoader mDbLdr = ModuleDbLoader.Default.getInstance();

    ListFilter manageableFilter = null;
    if (serviceLevel == Course.ServiceLevel.COMMUNITY)
    {
      manageableFilter = new GenericFieldFilter("getModule.getAvailableOrgInd",
          CategorizedModuleBean.class, Boolean.TRUE, ListFilter.Comparison.EQUALS);
    }
    else
    {
      manageableFilter = new GenericFieldFilter("getModule.getAvailableCourseInd",
          CategorizedModuleBean.class, Boolean.TRUE, ListFilter.Comparison.EQUALS);
    }

    List<CategorizedModuleBean> allAvailableMods = null;
    // A null category loads every addable module for the user; otherwise the load is limited to
    // that category.
    if (categoryId == null)
    {
      allAvailableMods = mDbLdr.loadAllAddableForUser(userId, searchKeyWord);
    }
    else
    {
      allAvailableMods = mDbLdr.loadAllAddableForUserByCategory(userId, categoryId, searchKeyWord);
    }

    // The filter compares the value reached through getModule().getAvailable...Ind() with
    // Boolean.TRUE for each bean.
    List<CategorizedModuleBean> filteredAvailableMods = new FilteredList<CategorizedModuleBean>(allAvailableMods,
        manageableFilter).apply();

    // now sort them according to title
    GenericFieldComparator<CategorizedModuleBean> comp1 = new GenericFieldComparator<CategorizedModuleBean>(
        "getModule.getTitle", CategorizedModuleBean.class);
    // Sorts the filtered list in place by the value of getModule().getTitle().
    Collections.sort(filteredAvailableMods, comp1);
    return filteredAvailableMods;
  }
  
  /**
   * Portal modules get no availability-flag filter. The list the loader returns is sorted in place
   * by module title and then returned.
   */
  private List<CategorizedModuleBean> loadModulesListForPortal(Id layoutId, Id categoryId, String searchKeyWord) 
    throws PersistenceException
  {
    List<CategorizedModuleBean> allAddableMods = null;
    if (categoryId == null)
    {
      allAddableMods = ModuleDbLoader.Default.getInstance().loadAllUserAddableByLayoutId(layoutId,
          searchKeyWord);
    }
    else
    {
      allAddableMods = ModuleDbLoader.Default.getInstance().loadAllUserAddableByLayoutAndCategory(layoutId,
          categoryId, searchKeyWord);
    }
    GenericFieldComparator<CategorizedModuleBean> comp = new GenericFieldComparator<CategorizedModuleBean>(
        "getModule.getTitle", CategorizedModuleBean.class);
    
    Collections.sort(allAddableMods, comp);
    
    return allAddableMods;
    
  }
  
  
  @Override
  public List<CategorizedModuleBean> loadModulesList(Tab currentTab, Id layoutId, Id userId, Id categoryId, String searchKeyWord) 
  throws PersistenceException
  {
    // On a course tab, the course in the current context must be the tab's course. If they differ,
    // an error is logged and an IllegalArgumentException carrying the localized common error text
    // is thrown. Tabs of any other scope take the portal path, which uses layoutId and not userId.
    if (currentTab.getScope() == Tab.Scope.COURSE)
    {
      Course course = ContextManagerFactory.getInstance().getContext().getCourse();
      if (!course.getId().equals(currentTab.getCourseId())) {
        LogServiceFactory.getInstance().logError("Illegal state: the Course associated to the Course " +
        		"Tab (a Course Module Page) should be the same Course as the " + "one in Context.");
        throw new IllegalArgumentException(
            LocalizationUtil.getBundleString("common", "common.error"));
      }
      return loadModulesListForCourseOrg(course.getServiceLevelType(), userId, categoryId, searchKeyWord);
    }
    return loadModulesListForPortal(layoutId, categoryId, searchKeyWord);
  }

  @Override
  public List<User> loadModuleAdmins(Id moduleId) throws KeyNotFoundException, PersistenceException
  {
    // With no admins, the method returns the shared immutable empty list, so callers must not add
    // to the result.
    List<ModuleAdmin> moduleAdmins = ModuleAdminDbLoader.Default.getInstance().loadByModuleId(moduleId);
    
    if(CollectionUtils.isEmpty(moduleAdmins))
    {
      return Collections.emptyList();
    }
    
    List<User> users = new ArrayList<User>(moduleAdmins.size());

    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    
    // Users are returned in admin order. An admin whose user record can't be found is skipped, so
    // the result can be shorter than the admin list.
    for(ModuleAdmin admin : moduleAdmins)
    {
      try {
        users.add(userLoader.loadById(admin.getUserId()));
      }
      catch(KeyNotFoundException knfe)
      {
        // admins whose user can't be loaded are skipped
      }
    }
    
    return users;        
  }
  
  }
