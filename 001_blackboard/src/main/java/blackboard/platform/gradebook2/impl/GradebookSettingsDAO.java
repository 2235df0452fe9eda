package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Types;

/**
 * Reads and updates the per-course gradebook_settings row, keyed by crsmain_pk1. Each update
 * method changes only the columns it names.
 */
public class GradebookSettingsDAO extends SimpleDAO<GradebookSettings>
{
    /**
     * Alias for the table in the select built by getSettingsForCourse.
     */
    private static final String GRADEBOOK_SETTINGS = "gs";

    private static final String UPDATE_NUM_FROZEN_COLUMNS = "UPDATE gradebook_settings SET num_frozen_columns = ? WHERE crsmain_pk1 = ?";

    private static final String UPDATE_DEFAULT_VIEW = "UPDATE gradebook_settings SET default_grading_period_pk1 = ?, default_custom_view_pk1 = ?  WHERE crsmain_pk1 = ?";

    private static final String UPDATE_PUBLIC_ITEM = "UPDATE gradebook_settings SET public_item_pk1 = ? WHERE crsmain_pk1 = ?";

    /**
     * Returns a new instance on every call.
     */
    public static GradebookSettingsDAO get()
    {
        return new GradebookSettingsDAO();
    }


    public GradebookSettingsDAO()
    {
        super(GradebookSettings.class, "GradebookSettings");
    }

    public DbObjectMap getMap()
    {
        DbObjectMap map = AnnotationMappingFactory.getMap(GradebookSettings.class);
        return map;
    }

    /**
     * Return a settings object for a course.
     * @param courseId
     * @return
     * @throws PersistenceRuntimeException
     */
    public GradebookSettings getSettingsForCourse(Id courseId)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_SETTINGS);
        Criteria crit = q.getCriteria();
        CriterionBuilder activityBuilder = crit.createBuilder();
        crit.add(activityBuilder.equal("courseId", courseId));
        try
        {
	        // Checked persistence failures reach callers as PersistenceRuntimeException.
	        return getDAOSupport().load(q);
        }
        catch (PersistenceException e)
        {
			throw new PersistenceRuntimeException(e);
		}
    }

    /**
     * Save the number of columns that are frozen in the grid view to the database.
     * @param courseId - the course id
     * @param numFrozenColumns - the number of frozen columns
     */
    public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns )
    {
    	// If the course has no settings row, the UPDATE changes nothing and no row is inserted.
    	JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_NUM_FROZEN_COLUMNS);

    	query.setInt( 1, numFrozenColumns );

    	query.setId( 2, courseId);

    	query.executeUpdate();
    }

    /**
     * Set the default grading period
     * @param courseId     Id of course
     * @param defaultGradingPeriod   Id of default grading period to set
     * @param defaultCustomView      Id of default custom view to set
     */
    public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView)
    {
    	JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_DEFAULT_VIEW);
    	try
    	{
    	    // A null argument clears the stored default by binding SQL NULL of type NUMERIC.
    	    if ( null != defaultGradingPeriod )
    	    {
    	        query.setId(1, defaultGradingPeriod);
    	    }
    	    else
    	    {
    	        query.setNull(1, Types.NUMERIC);
    	    }

    	    if ( null != defaultCustomView )
    	    {
    	        query.setId( 2, defaultCustomView);
    	    }
    	    else
    	    {
    	        query.setNull(2, Types.NUMERIC);
    	    }

    	    query.setId( 3, courseId);

    	    query.executeUpdate();
    	}
    	finally
    	{
    	    // Closed in finally so the statement is released even when the update throws.
    	    query.close();
    	}
    }

    /**
     * Set the public item
     * @param courseId     Id of course
     * @param publicItemId   Id of public item to set
     */
    public void updatePublicItemId(Id courseId, Id publicItemId )
    {
    	JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_PUBLIC_ITEM);

    	query.setId( 1, publicItemId);

    	query.setId( 2, courseId);

    	query.executeUpdate();
    }


    public int getUpgradeVersion(Id courseId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("select upgrade_version from gradebook_settings where crsmain_pk1 = ?");
        return query.setId(1, courseId).getFirstInt(0);

    }

    public void setUpgradeVersion(Id courseId, int version)
    {
        // Versions start at 1. This is enforced only when assertions are enabled.
        assert (version>0);
        JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_settings set upgrade_version = ? where crsmain_pk1 = ?");
        // Parameters bind in order, version then courseId, matching the two placeholders.
        query.setParameters(version, courseId).executeUpdate();
    }
}
