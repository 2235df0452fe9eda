/*
 * Loads CourseSite records through a CourseSelectQuery built on CourseSiteLoaderDbMap, either one
 * record by batch uid or a list matching a template object.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.admin.persist.course.impl.mapping.CourseSiteLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

public class CourseSiteDbLoader extends AdminNewBaseDbLoader<CourseSite> implements CourseSiteLoader {

    @Override
    public CourseSite load(String batchUid) throws KeyNotFoundException, PersistenceException {

        CourseSelectQuery query = new CourseSelectQuery(CourseSiteLoaderDbMap.MAP);
        // A single where entry on BatchUid. The base loadObject produces the result from the
        // query.
        query.addWhere("BatchUid", batchUid);

        return super.loadObject(query, null);
    }

    @Override
    public BbList<CourseSite> load(CourseSite template) throws PersistenceException {

        // The API licensing check is made only in the template-based list load, before any query
        // is built.
        super.checkApiLicensing();

        CourseSelectQuery query = new CourseSelectQuery(CourseSiteLoaderDbMap.MAP);
        initQuery(query);
        // initQuery runs before generateWhereClause, which adds where entries derived from the
        // template's fields.
        generateWhereClause(template, query);

        return super.loadList(query, null);
    }

}
