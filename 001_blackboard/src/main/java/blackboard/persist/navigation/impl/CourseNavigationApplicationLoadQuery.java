/*
 * Builds and runs a SELECT that lists each navigation application flagged as a course or
 * organization tool, left-joined to the given course's own settings row, and turns each enabled
 * row into a SimpleCourseNavigationApplication. The constructor checks its input and registers the
 * table maps. prepareStatement then builds the SQL from the type, filter and menu flags and binds
 * the course id, and processRow reads each row. The type is used in both steps, so the same mask
 * columns can give different answers for courses and organizations.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.SimpleCourseNavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.query.DbMappingQueryContext;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// SELECT query loading the navigation applications of a given course, joined with
// the course level settings, and mapping them to SimpleCourseNavigationApplication results.
// The application's enabled_mask is checked first to see if the tool is enabled.
public class CourseNavigationApplicationLoadQuery extends SelectQuery
{
	private final Id _courseId;
	private final NavigationApplicationDbLoader.Type _type;
	/**
	 * Defaults to BB, which keeps only applications tied to neither a plugin nor a proxy tool; a
	 * null filter passed to the constructor keeps this default.
	 */
	private NavigationApplicationDbLoader.Filter _filter = NavigationApplicationDbLoader.Filter.BB;

	// Alias for the course navigation application table
	private static final String COURSE_APPLICATION = "ca";
  private static final String APPLICATION = "ap";
  
  /**
   * Column aliases that keep the two label columns apart, since both tables have a label column;
   * processRow reads them back by these names.
   */
  private static final String APP_LABEL = "app_label";
  private static final String COURSE_LABEL = "course_label";
  
	/**
	 * The navigation item sub-select is added only when _courseMenu is true, and _excludeUsedItems
	 * has no effect without it.
	 */
	private boolean _courseMenu = false;
	private boolean _excludeUsedItems = false;

	// Public Constructor
	// Initializes the database mappings for CourseNavigationApplication and
	// NavigationApplication
	public CourseNavigationApplicationLoadQuery(Id courseId, NavigationApplicationDbLoader.Type type,
	    NavigationApplicationDbLoader.Filter filter)
	{
    // Delegates with courseMenu false, so the true exclude flag passed here never adds the
    // course_toc sub-select.
    this(courseId, type, filter, false, true);
	}


  public CourseNavigationApplicationLoadQuery(Id courseId, NavigationApplicationDbLoader.Type type,
      NavigationApplicationDbLoader.Filter filter, boolean courseMenu, boolean excludeUsedItemsIfInMenu)
  {
    // A null or unset course id, or a null type, fails at once because both are needed later for
    // parameter binding and mask lookup.
    if ( ((courseId == null) || (courseId.isSet() == false)) || (type == null))
    {
      // Can't complete!
      throw new IllegalArgumentException("Invalid input parameters passed in to CourseNavigationApplicationLoadQuery.");
    }
    _courseMenu = courseMenu;
    _courseId = courseId;
    _type = type;
    _excludeUsedItems = excludeUsedItemsIfInMenu;
    if (filter != null)
    {
      _filter = filter;
    }

    // DB Setup
    // Register DB mappings.
    DbMappingQueryContext qc = getQuerySupport().getDbMappingQueryContext();
    // The aliases registered here match the ca and ap prefixes written directly into the SQL text.
    qc.registerMap(COURSE_APPLICATION, CourseNavigationApplicationDbMap.MAP);
    qc.registerMap(APPLICATION, NavigationApplicationDbMap.MAP);
  }


	/*
	 * (non-Javadoc)
	 * 
	 * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
	 */
	@Override
	protected Statement prepareStatement(Connection con) throws SQLException
	{

		StringBuilder sql = new StringBuilder();
		PreparedStatement stmt = null;

		// Only COURSE and ORG build a query; for any other type stmt stays null and null is
		// returned.
		if(_type.equals(NavigationApplicationDbLoader.Type.COURSE) || _type.equals(NavigationApplicationDbLoader.Type.ORG))
		{
			// Begin building SQL query String
			sql.append("SELECT ");
			sql.append("ap.label AS " + APP_LABEL + ", ");
			sql.append("ap.application, ");
			sql.append("ap.enabled_mask, ");
			sql.append("ap.can_allow_guest_ind, ");
			sql.append("ap.can_allow_observer_ind, ");
			sql.append("ap.allow_guest_mask, ");
			sql.append("ap.allow_observer_mask, ");
			sql.append("ap.can_relabel_ind, ");
			sql.append("ap.relabel_ind, ");
			sql.append("ap.plugins_pk1, ");
			sql.append("ap.proxy_tools_pk1, ");
			sql.append("ca.pk1, ");
			sql.append("ca.label AS " + COURSE_LABEL + ", ");
			sql.append("ca.enable_ind, ");
			sql.append("ca.visible_ind, ");
			sql.append("ca.allow_guest_ind, ");
			sql.append("ca.allow_observer_ind, ");
			sql.append("ca.crsmain_pk1 ");
			sql.append(" FROM " + NavigationApplicationDbMap.MAP.getTableName() + " " + APPLICATION );
			// The left outer join keeps applications that have no settings row for this course;
			// their ca columns come back as SQL NULL, which processRow reads as 0 or false.
			sql.append(" LEFT OUTER JOIN " +CourseNavigationApplicationDbMap.MAP.getTableName() +" "+ COURSE_APPLICATION + " ON ( ");
			// Course settings are joined by application for the given course only
			sql.append(" ap.application = ca.application ");
			// Placeholder 1, bound to the course id below; it comes before any sub-select
			// placeholder in the text, which fixes the parameter order.
			sql.append(" AND ca.crsmain_pk1 = ?) ");
			
			sql.append(" WHERE (ap.COURSE_TOOL_IND = 'Y' or ap.ORG_TOOL_IND = 'Y')");
			
			if(_type.equals(NavigationApplicationDbLoader.Type.ORG))
      {
			  // Exclude the Observer tool from Organizations
			  sql.append(" AND ap.application <> '"+"observer_tools"+"'");
      }

      // BB keeps applications with neither a plugin nor a proxy tool, PLUGIN those with a plugin,
      // PROXYTOOL those with a proxy tool; any other filter adds no condition.
      if(_filter != null && _filter.equals(NavigationApplicationDbLoader.Filter.BB)){
        sql.append(" AND ap.plugins_pk1 IS NULL");
        sql.append(" AND ap.proxy_tools_pk1 IS NULL");
      } else if (_filter != null && _filter.equals(NavigationApplicationDbLoader.Filter.PLUGIN)){
        sql.append(" AND ap.plugins_pk1 IS NOT NULL");
      } else if (_filter != null && _filter.equals(NavigationApplicationDbLoader.Filter.PROXYTOOL)){
        sql.append(" AND ap.proxy_tools_pk1 IS NOT NULL");
      }
			
			// In course menu mode only applications named by course-entry navigation items are
			// kept; with exclusion on, items whose internal handle is already in course_toc for
			// this course are also dropped, through placeholder 2.
			if (_courseMenu){
			  sql.append(" AND ap.application in ");
        sql.append(" ( SELECT Application FROM " +NavigationItemDbMap.MAP.getTableName()+
            " WHERE component_type = '" + NavigationItem.ComponentType.COURSE_ENTRY.toFieldName() + "' " +
            (_excludeUsedItems  ? " and not exists (select * from course_toc " +
            		" where course_toc.internal_handle="+NavigationItemDbMap.MAP.getTableName()+".internal_handle "+
            		" and course_toc.crsmain_pk1=?)" : "")+
            ") ");			  
			}
			
			// Prepare Query, insert Course ID string
			stmt = con.prepareStatement(sql.toString());
			Bb5Util.setId(stmt, 1, _courseId);
			
			// optional - set course id for exclude items sub-select
			if (_excludeUsedItems  && _courseMenu)
			{
			  // Bound only under the same two flags that added the sub-select, so the parameters
			  // set always match the placeholders present.
			  Bb5Util.setId(stmt, 2, _courseId);        
			}
		}

		return stmt;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
	 */
	@Override
	protected void processRow(ResultSet rst) throws SQLException
	{
      // Check application enabled status
      int appEnabledMask = rst.getInt("enabled_mask"); 
      // A row whose enabled mask lacks this type's bit is skipped and adds no result.
      boolean appEnabled = getBoolValueForMask(appEnabledMask);

			// Only proceed for active course tools
      if (appEnabled)
      {
        // JDBC getInt returns 0 for SQL NULL, so an application with no course row gets "0" for
        // both ids.
        String strCourseAppId = String.valueOf(rst.getInt("pk1"));
        String strApplicationName = rst.getString("application");
        String strCourseOrgId = String.valueOf(rst.getInt("crsmain_pk1"));

        // ok to pass _type as data type, as it has already been used to derive mask value
        String strLabel = rst.getString("app_label");
        // Determine if this tool can be relabelled
        String strCanRelabel = rst.getString("can_relabel_ind");
        // The application label is used unless relabelling is allowed, relabel_ind is yes and the
        // course label is non-empty; e.g. 'Y', 'Y' and 'Units' gives 'Units', while an empty
        // course label keeps the application label.
        boolean bCanRelabel = getBoolValueForString(strCanRelabel);
        if (bCanRelabel)
        {
          // Check if tool is relabelled
          String strRelabelled = rst.getString("relabel_ind");
          String strCourseLabel = rst.getString("course_label");
          boolean bRelabelled = getBoolValueForString(strRelabelled);
          if (bRelabelled && StringUtil.notEmpty(strCourseLabel))
          {
            // course level relabelling supercedes default relabel
            strLabel = strCourseLabel;
          }
        }
        
        
        SimpleCourseNavigationApplication courseApp = new SimpleCourseNavigationApplication(strCourseAppId,
            strApplicationName, _type, strLabel, strCourseOrgId);
				
				// get setting for tool enabled
				String strCourseAppEnabled = rst.getString("enable_ind");
				// With no course row the indicators are null, so enabled and visible both come out
				// false.
				courseApp.setEnabled(getBoolValueForString(strCourseAppEnabled));
				
				// get setting for tool visible
				String strCourseAppVisible = rst.getString("visible_ind");
				courseApp.setVisible(getBoolValueForString(strCourseAppVisible));
				
				String strCanAllowGuest = rst.getString("can_allow_guest_ind");
				boolean canAllowGuest = getBoolValueForString(strCanAllowGuest);
				// Guest access needs both the can-allow indicator and this type's bit in
				// allow_guest_mask; if the bit is clear, canAllowGuest is reset to false and
				// setAllowGuest is never called.
				if(canAllowGuest)
				{
					int allowGuestMask = rst.getInt("allow_guest_mask");
          boolean allowGuest = getBoolValueForMask(allowGuestMask);
          
          if (allowGuest)
          {
            String strAllowGuest = rst.getString("allow_guest_ind");
            allowGuest = getBoolValueForString(strAllowGuest);
            courseApp.setAllowGuest(allowGuest);
          }
          else
          {
            // the mask does not allow guests for this type
            canAllowGuest = false;
          }
				}
				courseApp.setCanAllowGuest(canAllowGuest);
				
				
				String strCanAllowObserver = rst.getString("can_allow_observer_ind");
				boolean canAllowObserver = getBoolValueForString(strCanAllowObserver);
				// The same two-stage check as for guests, applied to the observer columns.
				if(canAllowObserver)
				{
					int allowObserverMask = rst.getInt("allow_observer_mask");
          boolean allowObserver = getBoolValueForMask(allowObserverMask);

					if (allowObserver)
					{
  					String strAllowObserver = rst.getString("allow_observer_ind");
  					allowObserver = getBoolValueForString(strAllowObserver);
  					courseApp.setAllowObserver(allowObserver);
					}
					else
					{
					  // the mask does not allow observers for this type
					  canAllowObserver = false;
					}
				}
				courseApp.setCanAllowObserver(canAllowObserver);
				
				int pluginId = rst.getInt("plugins_pk1");
				// The > 0 test skips the 0 that getInt returns for a NULL key, so plugin and proxy
				// tool ids are set only when present.
				if (pluginId > 0)
				{
				  courseApp.setPluginId(String.valueOf(pluginId));
				}
        int proxyToolId = rst.getInt("proxy_tools_pk1");
        if (proxyToolId > 0)
        {
          courseApp.setProxyToolId(String.valueOf(proxyToolId));
        }
				
				// add to list of results
				addResult(courseApp);
			}
	}
  

  
  /**
   * Reads the bit chosen by the current type from the stored mask, so one mask column holds
   * separate answers for COURSE and ORG.
   */
  private boolean getBoolValueForMask(int maskIntValue)
  {
    Mask mask = new Mask(maskIntValue);
    return mask.getValue(_type.getMaskBit());    
  }
  
  /**
   * Null or empty gives false; only "y" or "Y" gives true, so "N" or any other text is false.
   */
  private boolean getBoolValueForString(String strDataValue)
  {
    boolean value = false;
    if (!StringUtil.isEmpty(strDataValue))
    {
      value = strDataValue.equalsIgnoreCase("y");
    }
    return value;
  }
			
}
