package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.OrganizationCategoryMembershipLoader;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryMembershipLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * A DB loader for Organization Category and Group Membership objects.
 */
public class OrganizationCategoryMembershipDbLoader extends AdminNewBaseDbLoader<OrganizationCategoryMembership> implements OrganizationCategoryMembershipLoader
{
    /**
     * Loads a OrganizationCategoryMembership by the organization and category batchUids using a single query to the DB.
     * 
     * @param   sOrgBatchUid        The batchUid of the organization
     * @param   sCategoryBatchUid   The batchUid of the category
     * @return  A OrganizationCategoryMembership instance
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    @Override
    public OrganizationCategoryMembership load(String sOrgBatchUid, String sCategoryBatchUid) throws KeyNotFoundException, PersistenceException
    {
        // Memberships are looked up through the organization and category batchUids, so no
        // internal IDs are needed.
        AdminSelectQuery query = new OrganizationCategoryMembershipSelectQuery(OrganizationCategoryMembershipLoaderDbMap.MAP);
        // "GroupBatchUid" holds the organization's batchUid, since organizations are stored as
        // groups.
        query.addWhere("GroupBatchUid", sOrgBatchUid);
        query.addWhere("CategoryBatchUid", sCategoryBatchUid);
        // Both conditions must match; a missing pair is reported through loadObject rather than as
        // null here.
        return super.loadObject(query, null);
    }
    
    /**
     * Loads the objects that match the non-null attributes in the template parameter
     * 
     * @param template for organization category membership objects
     * @return results of the loaded organization category membership objects
     * @throws PersistenceException
     *             Any errors with the underlying persistence-mechanism.
     */
    @Override
    public BbList<OrganizationCategoryMembership> load(OrganizationCategoryMembership template) throws PersistenceException
    {
        AdminSelectQuery query = new OrganizationCategoryMembershipSelectQuery(OrganizationCategoryMembershipLoaderDbMap.MAP);
        // initQuery must run before generateWhereClause so the template conditions are added to a
        // prepared query.
        initQuery(query);
        generateWhereClause(template, query);
        // An empty template adds no conditions, which loads every membership row.
        return super.loadList(query, null);
    }
}
