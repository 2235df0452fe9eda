package blackboard.persist.category.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.OrgCategoryUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrgCategoryUIDDAO;
import blackboard.persist.category.OrganizationCategoryMembershipDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;

/**
 * Persister Implementation.
 */

public class OrganizationCategoryMembershipDbPersisterImpl extends NewBaseDbPersister<BbOrganizationCategoryMembership>
  implements OrganizationCategoryMembershipDbPersister
{
  /**
   * The permission required to persist a organization category membership.
   */
  private final PersistPermission _persistPerm = new PersistPermission("OrganizationCategoryMembership", "persist");
  /**
   * The permission required to delete a organization category membership.
   */
  private final PersistPermission _deletePerm = new PersistPermission("OrganizationCategoryMembership", "delete");

  /**
   * Stores the batch UIDs of memberships in their own records, keyed by membership id, rather than
   * in this table.
   */
  private final OrgCategoryUIDDAO _uidDAO = new OrgCategoryUIDDAO();

  /**
   * Initializes this persister by calling the parent.
   * 
   * @param pm {@inheritDoc}
   * @param appV {@inheritDoc}
   */
  @Override
  public void init(final BbPersistenceManager pm, final AppVersion appV)
  {
    // Nothing extra to set up. The permissions and the DAO are created as fields.
    super.init(pm, appV);
  }

  /**
   * Persists the organization category membership to the database.
   * 
   * @param categoryMembership The membership to persist to the database.
   */
  @Override
  public void persist(final BbOrganizationCategoryMembership categoryMembership)
    throws ValidationException, PersistenceException
  {
    // A null connection means the caller supplies no transaction of its own.
    persist(categoryMembership, (Connection)null);
  }

  /**
   * Persists the organization category membership to the database.
   * 
   * @param categoryMembership The organization category membership to persist to
   *          the database.
   * @param con The connection.
   */
  @Override
  public void persist(final BbOrganizationCategoryMembership categoryMembership, final Connection con)
    throws ValidationException, PersistenceException
  {
    // Checked before any transaction starts, so a caller without permission changes nothing.
    SecurityUtil.checkPermission(_persistPerm);
    // The membership row and its batch UID record are written in one transaction, so a failure in
    // either rolls back both.
    ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("OrganizationCategoryMembershipDbPersisterImpl.persist")
        {
          @Override
          public void run(final Connection connection) throws PersistenceException, ValidationException
          {
            // Must run first: for a new membership this gives getId() a value, which the UID
            // record below needs.
            doPersist(OrganizationCategoryMembershipDbMap.MAP, categoryMembership, connection);
            // With an empty or null batch UID, any UID records already stored for this membership
            // are left as they are.
            if (StringUtil.notEmpty(categoryMembership.getBatchUID()))
            {
              // replace all existing batchUIDs of this membership
              _uidDAO.deleteByOrgCategoryMembershipId(categoryMembership.getId());
              // Old UIDs are deleted before this insert, so a membership ends up with at most one
              // batch UID from this path.
              final OrgCategoryUID membershipUID = new OrgCategoryUID();
              membershipUID.setBatchUID(categoryMembership.getBatchUID());
              membershipUID.setOrgCategoryMembershipId(categoryMembership.getId());
              _uidDAO.persist(membershipUID);
            }
          }
        }, con);
  }

  /**
   * Delegates with a null connection.
   */
  @Override
  public void deleteById(final Id id)
    throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, (Connection)null);
  }

  /**
   * Checks the delete permission first, then removes the row through the map's delete procedure.
   */
  @Override
  public void deleteById(final Id id, final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Check the permissions.
    SecurityUtil.checkPermission(_deletePerm);

    // Build the query.
    final DeleteProcedureQuery query = new DeleteProcedureQuery(OrganizationCategoryMembershipDbMap.MAP);
    // The "id" parameter is bound to the membership's pk1 through the map.
    query.addParameter("id", id);

    // Run the query.
    super.runQuery(query, con);

  }

  /**
   * Delegates with a null connection.
   */
  @Override
  public void deleteByBatchUID(final String batchUID) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUID, (Connection)null);
  }

  /**
   * Deletes every membership linked to the batch UID, which can be zero, one or several rows.
   */
  @Override
  public void deleteByBatchUID(final String batchUID, final Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Build the query: DELETE FROM community_course_categories WHERE id IN
    // (SELECT ocm.id FROM community_course_categories ocm INNER JOIN
    // blackboard.data.category.OrgCategoryUID ocuid ON ocm.id =
    // ocuid.orgCategoryMembershipId WHERE ocuid.batchUID = ?)

    final DeleteQuery query = new DeleteQuery(OrganizationCategoryMembershipDbMap.MAP);
    // The subquery selects membership ids under alias "ocm", which the outer IN clause compares
    // against.
    final DbObjectMapSubquery sq = new DbObjectMapSubquery(query, OrganizationCategoryMembershipDbMap.MAP, "ocm", "id");

    // The inner join keeps only memberships that have a UID record. Memberships without one are
    // never matched.
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(OrgCategoryUID.class), "ocuid", "orgCategoryMembershipId",
        "id", false);

    // The batch UID filter applies inside the subquery, not to the outer delete.
    final Criteria sqc = sq.getCriteria();
    sqc.add(sqc.createBuilder("ocuid").equal("batchUID", batchUID));

    // The outer delete is limited to ids returned by the subquery, so an unknown batch UID deletes
    // nothing.
    final Criteria dqc = query.getCriteria();
    dqc.add(dqc.in("id", new Object[] { sq }));
    super.runQuery(query, con);

  }
}
