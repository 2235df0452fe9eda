/*
 * Manages Basic LTI domain configurations: loading is handed to the config DAO, while delete and
 * save also maintain the placements and host rows tied to each config. Saving replaces all host
 * rows of a config with its current primary and secondary hosts. ensureDomainConfig returns the
 * stored config for a domain, or builds one from the global defaults, saves it and returns it.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.BasicLTIDomainHostDAO;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;

import java.util.List;

/**
 *  Implementation of the BasicLTIDomainConfigManager API.
 */

public class BasicLTIDomainConfigManagerImpl implements BasicLTIDomainConfigManager
{
  @Override
  public BasicLTIDomainConfig loadById(Id id) throws KeyNotFoundException
  {
    return BasicLTIDomainConfigDAO.getInstance().loadById(id);
  }
  
  @Override
  public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException
  {
    return BasicLTIDomainConfigDAO.getInstance().loadByDomain(domain);
  }
  
  @Override
  public List<BasicLTIDomainConfig> loadAll()
  {
    return BasicLTIDomainConfigDAO.getInstance().loadAll();
  }

  @Override
  public List<BasicLTIDomainConfig> loadAllWithCounts()
  {
    return BasicLTIDomainConfigDAO.getInstance().loadAllWithCounts();
  }

  @Override
  public List<Course> loadAssociatedCoursesById(Id id) {
    return BasicLTIDomainConfigDAO.getInstance().loadAssociatedCoursesById(id);
  }

  @Override
  public void deleteById(Id id)
  {
    // Placements of the config are deleted before the config itself, so none are left pointing at
    // a removed domain config.
    BasicLTIPlacementManager.Factory.getInstance().deleteByDomainConfigId(id);
    BasicLTIDomainConfigDAO.getInstance().deleteById(id);
  }

  @Override
  public void deleteByIds(List<Id> ids)
  {
    // Each Id goes through the full single delete, placements included; an empty list deletes
    // nothing.
    for (Id id : ids) {
      deleteById(id);
    }
  }

  @Override
  public void save(BasicLTIDomainConfig config)
  {
    BasicLTIDomainConfigDAO configDao = BasicLTIDomainConfigDAO.getInstance();
    BasicLTIDomainHostDAO hostDao = BasicLTIDomainHostDAO.getInstance();

    // Save domain config first
    configDao.persist(config);

    // Replace the domain config's host associations
    if (Id.isValid(config.getId())) {
      // After persisting, the config has an Id, so its old host rows are removed and rewritten
      // from the current primary and secondary hosts.
      hostDao.deleteByDomainConfigId(config.getId());
    }
    
    BasicLTIDomainHost primary = config.getPrimaryHost();
    if (primary != null)
    {
      // Resetting the Id makes each persist insert a new host row rather than updating one just
      // deleted; the primary flag is forced to match the host's role.
      primary.setId(Id.UNSET_ID);
      primary.setBasicLTIDomainConfigId(config.getId());
      primary.setPrimary(true);
      hostDao.persist(primary);      
    }
    
    List<BasicLTIDomainHost> secondaryHosts = config.getSecondaryHosts();
    if (!secondaryHosts.isEmpty())
    {
      for (BasicLTIDomainHost secondary: secondaryHosts)
      {
        secondary.setId(Id.UNSET_ID);
        secondary.setBasicLTIDomainConfigId(config.getId());
        secondary.setPrimary(false);
        hostDao.persist(secondary);
      }
    }
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#setStatus(java.util.List, blackboard.data.blti.BasicLTIDomainConfig.Status)
   */
  @Override
  public void setStatus(List<Id> domainConfigIds, BasicLTIDomainConfig.Status status) {
    BasicLTIDomainConfigDAO.getInstance().bulkUpdateStatus(domainConfigIds, status);
  }

  @Override
  public BasicLTIDomainConfig ensureDomainConfig(String domain)
  {
    BasicLTIDomainConfig result = null;
    BasicLTIDomainConfigDAO configDao = BasicLTIDomainConfigDAO.getInstance();
    
    try
    {
      // A KeyNotFoundException means no config exists for this domain, so a default one is built
      // with the domain as its primary host and saved, making the next lookup find it.
      result = configDao.loadByDomain(domain);
    }
    catch (KeyNotFoundException e)
    {
      // Create a new config with default settings and this domain.
      result = generateNewDefaultConfig();
      BasicLTIDomainHost host = new BasicLTIDomainHost();
      host.setPrimary(true);
      host.setDomain(domain);
      result.setPrimaryHost(host);
      save(result);
    }
    return result;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#generateNewDefaultConfig()
   */
  @Override
  public BasicLTIDomainConfig generateNewDefaultConfig() {
    BasicLTIGlobalSettingsManager settingsManager = BasicLTIGlobalSettingsManagerFactory.getInstance();
    BasicLTIDomainConfig result = new BasicLTIDomainConfig();
    result.setSendEmail(settingsManager.isSendEmailDefault());
    result.setSendName(settingsManager.isSendNameDefault());
    result.setSendRole(settingsManager.isSendRoleDefault());
    result.setSendBatchUid(settingsManager.isSendBatchUidDefault());
    result.setSendUuid(settingsManager.isSendUuidDefault());
    result.setSendUserData(settingsManager.getDefaultSendUserData());
    result.setSplashMessage(settingsManager.getDefaultSplashMessage());
    
    // A global default of Excluded is stored as NeedsApproval on a new config; any other default
    // status is kept as is.
    BasicLTIDomainConfig.Status defaultStatus = settingsManager.getDefaultToolProviderStatus();
    
   //exclude is not a valid default status
    result.setStatus(defaultStatus == BasicLTIDomainConfig.Status.Excluded ? BasicLTIDomainConfig.Status.NeedsApproval : defaultStatus);
    result.setUseSplash(settingsManager.isUseSplashDefault());
    return result;
  }
  
}
