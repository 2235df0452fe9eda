package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * Methods for working with Domains
 */
@Prerelease
public interface DomainManager
{
  /**
   * Returns a list of Domain instances.
   * @param excludeManual When true, manual domains are excluded from the list.
   * @return A List of Domain instances.
   * @throws PersistenceException
   */
  List<Domain> getDomains(boolean excludeManual) throws PersistenceException;  

  /**
   * Similar to getDomains(boolean), but returns DomainStatistics instances which contain the administrative
   * user count for each Domain.
   * @param excludeManual When true, manual domains are excluded from the list.
   * @return A List of DomainStatistics instances.
   * @throws PersistenceException
   */
  List<DomainStatistics> getDomainStatistics(boolean excludeManual) throws PersistenceException;

  
  /**
   * isManual is passed as a String here, unlike Domain.setManual, which takes a Boolean.
   */
  Domain saveDomain(String name, String batchUid, String description, String isManual) throws PersistenceException;
  void saveDomain(Domain domain) throws PersistenceException;
  void removeDomain(Domain domain) throws PersistenceException;
  void removeDomains(String[] domains) throws PersistenceException;
  Domain getDomain(String domainName) throws PersistenceException;
  Domain getDomainByBatchUid(String batchUid) throws PersistenceException;
  boolean domainExists(String name) throws PersistenceException;
  /**
   * The ids are passed as strings rather than Id objects.
   */
  void saveDomainAdminView(String domainExternalId, String[] userNames, String[] roleNames) throws PersistenceException;
  void saveDomainAdminView(String domainExternalId, String[] userNames, String roleName, String[] otherRoleNames) throws PersistenceException;
  List<DomainAdminView> getDomainAdminViewList(String domainExternalId) throws PersistenceException;
  DomainAdminView getDomainAdminView(String userName, String domainExternalId) throws PersistenceException;
  /**
   * Counts the domains the given user administers.
   */
  int getAdministeredDomainCount(Id userId) throws PersistenceException;
  List<SystemRole> getDefaultDomainRolesForUser(String userName) throws PersistenceException;
  void removeDomainAdmins(String domainExternalId, String[] userIds) throws PersistenceException, ValidationException;
  List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException;
  /**
   * The flag controls whether custom entries are returned along with the others.
   */
  List<DomainAdmin> getUserDomainAdmins(Id userId, boolean includeCustom) throws PersistenceException;
  List<Domain> getDomainsForSystemRole(SystemRole role) throws PersistenceException;
  List<Domain> getDomainsForObject(Identifiable object) throws PersistenceException;
  /**
   * Roles the user holds for the object through the domains that contain it.
   */
  List<SystemRole> getEffectiveRoles(Id userId, Identifiable object) throws PersistenceException;
  /**
   * Same as the overload above, but works on domain admin records the caller has already loaded.
   */
  List<SystemRole> getEffectiveRoles(List<DomainAdmin> domainAdmins, Identifiable object) throws PersistenceException;
  
  /**
   * Returns the default domain
   * 
   * @return the default domain
   */
  Domain getDefaultDomain() throws PersistenceException;
  
  /**
   * Recalculates the domain collections of the specified type
   */
  void calculateCollections(DomainCollection.Type collectionType) throws PersistenceException;
}
