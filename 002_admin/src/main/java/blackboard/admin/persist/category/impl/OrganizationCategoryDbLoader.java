package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.OrganizationCategoryLoader;
import blackboard.admin.persist.category.impl.mapping.OrganizationCategoryLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * A DB loader for Organization Category objects.
 */
public class OrganizationCategoryDbLoader extends AdminNewBaseDbLoader<OrganizationCategory> implements OrganizationCategoryLoader
{
    /**
     * Organization categories are stored in this table; the parent key column links each category
     * to its parent category.
     */
    private static final String TABLE_NAME = "community_categories";
    private static final String PARENT_KEY = "commcat_pk1";

    /**
     * Loads an Organization Category by its batchUid.
     * 
     * @param batchuid
     *            batchUid of the Organization Category to load
     * @return the matching Organization Category
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    @Override
    public OrganizationCategory load(String batchuid) throws KeyNotFoundException, PersistenceException
    {
        // Each load builds a fresh query, so where clauses from earlier calls never carry over.
        AdminSelectQuery query = new CategorySelectQuery(OrganizationCategoryLoaderDbMap.MAP, TABLE_NAME, PARENT_KEY);
        query.addWhere("BatchUid", batchuid);
        // Returns exactly one object; what happens when there is no match or several matches is
        // decided by loadObject.
        return super.loadObject(query, null);
    }
    
    /**
     * Loads the objects that match the non-null attributes in the template parameter
     * 
     * @param template for organization category objects
     * @return results of the loaded organization categories
     * @throws PersistenceException
     *             Any errors with the underlying persistence-mechanism.
     */
    @Override
    public BbList<OrganizationCategory> load(OrganizationCategory template) throws PersistenceException
    {
        AdminSelectQuery query = new CategorySelectQuery(OrganizationCategoryLoaderDbMap.MAP, TABLE_NAME, PARENT_KEY);
        initQuery(query);
        // Only attributes set on the template become where conditions; an empty template matches
        // every row.
        generateWhereClause(template, query);
        return super.loadList(query, null);
    }
}
