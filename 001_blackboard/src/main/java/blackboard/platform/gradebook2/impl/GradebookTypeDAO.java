package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

/**
 * Loads and deletes gradebook_type rows, the gradebook categories of a course.
 */
public class GradebookTypeDAO extends SimpleDAO<GradebookType>
{
    private static final String GRADEBOOK_TYPE = "gt";
    private static final String DELETE_CUSTOM_VIEW_ALIAS = "DELETE FROM gb_custom_view_alias WHERE gradebook_type_pk1 = ?";
    private static final String DELETE_FORMULA_ALIAS = "DELETE FROM gradebook_formula_alias WHERE gradebook_type_pk1 = ?";
    /**
     * Limited to the given course and to user-defined rows. System-defined categories and other
     * courses' categories are never deleted by this statement.
     */
    private static final String DELETE_CATEGORY = "DELETE FROM gradebook_type WHERE pk1 = ? AND crsmain_pk1 = ? AND user_defined_ind = 'Y'";

    public static GradebookTypeDAO get()
    {
        return new GradebookTypeDAO();
    }

    public GradebookTypeDAO()
    {
        super(GradebookType.class, "GradebookType");
    }

    public DbObjectMap getMap()
    {
        return AnnotationMappingFactory.getMap(GradebookType.class);
    }

    /**
     * Return list of GradebookType categories by Course id.  This will not take
     * into account cross listed courses.
     *
     * @param courseId  The course ID
     * @return          List of GradebookTypes
     * @throws PersistenceRuntimeException
     */
    public List<GradebookType> getGradebookTypeByCourse(Id courseId)
            throws PersistenceRuntimeException
    {
        return getGradebookTypeByCourse(courseId, false);
    }

    /**
     * Return list of GradebookType categories by Course id and update members
     * to include those of any cross listed courses by referencing the parent
     * course.
     *
     * @param courseId             The ID of the course
     * @return List<GradebookType> The list of GradebookTypes
     * @throws PersistenceRuntimeException
     */
    public List<GradebookType> getGradebookTypeByCourse(Id courseId, boolean considerCrosslisted)
            throws PersistenceRuntimeException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getMap());
        Criteria c = query.getCriteria();

        if (considerCrosslisted)
        {
          // Rows are matched against the course Ids returned by the parent-course subquery instead
          // of courseId itself.
          DbObjectMapSubquery subq = QueryUtil.getParentCourseIdSubQuery(query, courseId);
          c.add(c.in("courseId", new Object[]{subq}));
	    }
	    else
	    {
            c.add(c.createBuilder().equal("courseId", courseId));
        }

        return getDAOSupport().loadList(query);
    }

    /**
     * Return list of GradebookType categories by Course Id and Title.  This will
     * not take into account cross listed courses.
     *
     * @param courseId             The ID of the course
     * @param title                The title of GradebookType to be retrieved
     * @return List<GradebookType> The list of GradebookTypes
     * @throws PersistenceRuntimeException
     */
    public List<GradebookType> getGradebookTypeByCourseAndTitle(Id courseId, String title)
            throws PersistenceRuntimeException
    {
        return getGradebookTypeByCourseAndTitle(courseId, title, false);
    }

    /**
     * Return list of GradebookType categories by Course Id and Title and update
     * members to include those of any cross listed courses by referencing the
     * parent course.
     *
     * @param  courseId             The ID of the course
     * @param  title                The title of GradeBookType to be retrieved
     * @return List<GradebookType>  The list of GradeBookTypes
     * @throws PersistenceRuntimeException
     */
    public List<GradebookType> getGradebookTypeByCourseAndTitle(Id courseId,
            String title, boolean considerCrosslisted) throws PersistenceRuntimeException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getMap());
        Criteria c = query.getCriteria();

        if (considerCrosslisted)
        {
          DbObjectMapSubquery subq = QueryUtil.getParentCourseIdSubQuery(query, courseId);
          c.add(c.in("courseId", new Object[]{subq}));
	    }
	    else
	    {
            c.add(c.createBuilder().equal("courseId", courseId));
        }

        // The title must match exactly.
        c.add(c.createBuilder().equal("title", title));

        return getDAOSupport().loadList(query);
    }

    /**
     * Get the Id of a system-defined GradebookType category for a given course and title. Returns
     * null if not found
     * @param courseId
     * @param title
     * @return
     */
	public Id getSystemTypeIdByCourseAndTitle(Id courseId, String title)
	{
        // Only system-defined ('N') categories of this exact course match. Because the title is
        // compared with LIKE, '%' and '_' in it act as wildcards.
        JdbcQueryHelper query = new JdbcQueryHelper("select pk1 from gradebook_type where name like ? and user_defined_ind = 'N' and crsmain_pk1 = ?");
        try
        {
            query.setString(1, title);
            query.setId(2, courseId);
            query.executeQuery();
            // No match returns null. With several matches, only the first row returned is used.
            if (!query.next())
            {
                return null;
            }
            else
            {
                // Column 1 is pk1, read as a GradebookType Id.
                return query.getId(1, GradebookType.DATA_TYPE);
            }
        }
        finally
        {
            query.close();
        }
	}

    public List<GradebookType> getGradebookTypeForCourse(Id courseId)
            throws PersistenceRuntimeException
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_TYPE);
        Criteria crit = q.getCriteria();
        CriterionBuilder activityBuilder = crit.createBuilder();

        crit.add(activityBuilder.equal("courseId", courseId));
        // Calculated categories are excluded, and a null calculated flag counts as not calculated.
        crit.add(activityBuilder.or(activityBuilder.equal("calculated", false), activityBuilder.isNull("calculated")));

        return getDAOSupport().loadList(q);
    }

    /**
     * Delete any rows in the gb_custom_view_alias or gradebook_formula_alias
     * table that related to the category to be deleted
     *
     * @param id
     * @throws PersistenceRuntimeException
     */
    private void preDeleteCategory(Id id)
    	throws PersistenceRuntimeException
    {
        // The alias rows that refer to the category are removed before the category row itself.
        JdbcQueryHelper customAliasQuery =
            new JdbcQueryHelper(DELETE_CUSTOM_VIEW_ALIAS);

        customAliasQuery.setId(1, id);
        customAliasQuery.executeUpdate();

        JdbcQueryHelper formulaAliasQuery =
            new JdbcQueryHelper(DELETE_FORMULA_ALIAS);

        formulaAliasQuery.setId(1, id);
        formulaAliasQuery.executeUpdate();
    }

    /**
     * Delete a User Defined GradebookType.  This function will not check for
     * the existence of the object being deleted.
     *
     * @param   gradebookTypeId The ID of the GradebookType
     * @param   courseId        The ID of the Course
     * @throws  PersistenceRuntimeException
     */
    public void deleteUserDefinedCategory(Id gradebookTypeId, Id courseId)
    {
    	//First clear out any foreign keys pointing to this object
    	preDeleteCategory(gradebookTypeId);

        // No error is raised if zero rows are deleted, so callers cannot tell whether a category
        // was removed.
        JdbcQueryHelper delete = new JdbcQueryHelper(DELETE_CATEGORY);

        delete.setId(1, gradebookTypeId);
        delete.setId(2, courseId);

        delete.executeUpdate();
    }

}
