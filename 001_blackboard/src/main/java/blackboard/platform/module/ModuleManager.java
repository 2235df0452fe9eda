package blackboard.platform.module;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;

import java.util.List;

/**
 * Loads and saves portal modules, their settings and categories, and the users who administer
 * them.
 */
public interface ModuleManager {
    /**
     * This method saves the given {@link Module}.
     *
     * @param settings
     * @throws PersistenceException
     */
    public void saveModule(Module settings) throws PersistenceException, ValidationException;

    /**
     * Saves the module and its settings described by the given bean.
     *
     * @param moduleBean
     * @throws PersistenceException
     */
    @Transaction
    public void saveModuleAndProperties(ModuleSettingsBean moduleBean) throws PersistenceException, ValidationException;

    /**
     * Saves the module and its settings described by the given bean.
     *
     * @param moduleBean
     * @param nodeIds
     * @param excludeNodeIds
     * @throws PersistenceException
     */
    @Transaction
    public void saveModuleAndProperties(ModuleSettingsBean moduleBean, List<Id> nodeIds, List<Id> excludeNodeIds) throws PersistenceException, ValidationException, InstitutionalHierarchyException;

    /**
     * Loads the module with the given id together with its category.
     *
     * @param moduleId Module Id
     * @return CategorizedModuleBean
     * @throws KeyNotFoundException, PersistenceException
     */
    public CategorizedModuleBean loadModuleCategoryByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException;

    /**
     * This method will load the modules for the given user.
     *
     * @param userId User Id
     * @return List<CategorizedModuleBean>
     */
    public List<CategorizedModuleBean> loadAllForUser(Id userId) throws KeyNotFoundException, PersistenceException;

    /**
     * This method will load all of the module categories in
     * the system.
     *
     * @return List<ModuleCategory>
     */
    public List<ModuleCategory> loadAllCategories();

    /**
     * Loads the modules visible on the given tab for the user in the given course context and
     * environment.
     */
    List<CategorizedModuleBean> loadModulesList(Tab tab, Id userId, Id courseId, String environment) throws PersistenceException;

    /**
     * Same as the other overload with a group context added.
     */
    List<CategorizedModuleBean> loadModulesList(Tab tab, Id userId, Id courseId, Id groupId, String environment) throws PersistenceException;

    /**
     * This method collects a list of module administrators based on the module id.
     *
     * @param moduleId
     * @return List of moduleAdmins
     * @throws PersistenceException
     * @throws KeyNotFoundException
     */
  public List<User> loadModuleAdmins(Id moduleId ) throws KeyNotFoundException, PersistenceException;

}
