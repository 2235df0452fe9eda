package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Stores and deletes organization category memberships. Every operation has an overload that takes
 * the Connection to run on.
 */
public interface OrganizationCategoryMembershipDbPersister extends Persister
{
  String TYPE = "OrganizationCategoryMembershipDbPersister";
  DbPersisterFactory<OrganizationCategoryMembershipDbPersister> Default = DbPersisterFactory.newInstance(OrganizationCategoryMembershipDbPersister.class, TYPE);

  void persist(final BbOrganizationCategoryMembership categoryMembership) throws ValidationException, PersistenceException;

  void persist(final BbOrganizationCategoryMembership categoryMembership, final Connection con) throws ValidationException, PersistenceException;


  /**
   * Deletes by the membership's own id, not by a course or category id.
   */
  void deleteById(final Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(final Id id, final Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes by batch uid, so callers need no database id.
   */
  void deleteByBatchUID(final String batchUID) throws KeyNotFoundException, PersistenceException;

  void deleteByBatchUID(final String batchUID, final Connection con) throws KeyNotFoundException, PersistenceException;
}
