/*
 * Loads course-category membership rows from the database. Each method builds a
 * CourseCategoryMembershipSelectQuery over the loader map, adds where conditions and hands the
 * query to the inherited loadObject or loadList. The key-based load filters on the course and
 * category batch uids together. The template load lets generateWhereClause derive its conditions
 * from the template.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipLoader;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryMembershipLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * A Course Category Membership DbLoader to load a CourseCategoryMembership object from the DB.
 * @see CourseCategoryMembership
 * @see CourseCategoryMembershipLoader
 * @see CourseCategoryMembershipDbPersister
 */
public class CourseCategoryMembershipDbLoader extends AdminNewBaseDbLoader<CourseCategoryMembership> implements
      CourseCategoryMembershipLoader {

    /**
     * Default CourseCategoryMembershipDbLoader constructor
     */
    public CourseCategoryMembershipDbLoader() {
    }


    /*
     *  (non-Javadoc)
     * @see blackboard.admin.persist.category.CourseCategoryMembershipLoader#load(java.lang.String, java.lang.String)
     */
    public CourseCategoryMembership load(String crsBatchUid, 
                                         String catBatchUid) throws KeyNotFoundException, 
                                                                    PersistenceException {
      AdminSelectQuery query;
      query = new CourseCategoryMembershipSelectQuery(CourseCategoryMembershipLoaderDbMap.MAP);
      // These are attribute names in the loader map, not column names; the select query looks up
      // each name's mapped columns and ANDs the two conditions, so the match is on the course and
      // category pair.
      query.addWhere("GroupBatchUid", crsBatchUid);
      query.addWhere("CategoryBatchUid", catBatchUid);
      return super.loadObject(query, null);
    }


    public BbList<CourseCategoryMembership> load(CourseCategoryMembership template) throws PersistenceException {
      AdminSelectQuery query = new CourseCategoryMembershipSelectQuery(CourseCategoryMembershipLoaderDbMap.MAP);
      // The query is initialised before the template's conditions are added. The database
      // persister calls this method with a template that holds only an id, to read back a
      // membership's batch uids.
      initQuery(query);
      generateWhereClause(template, query);
      return super.loadList(query, null);
    }
}
