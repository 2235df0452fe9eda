package blackboard.ls.ews.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.ls.ews.service.EwsService;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.UrlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * The platform's early warning system. A rule of a course (table ews_rule) warns about the course's students who have
 * not opened the course for the rule's number of days, or never; evaluating ("refreshing") a rule counts them and
 * records when.
 */
public class EwsServiceImpl implements EwsService
{
  /** The entitlement to see the early warning notifications of a course. */
  public static final Entitlement VIEW_ENTITLEMENT = new Entitlement( "course.ews.VIEW" );

  /** The bundle of the tool's texts. */
  public static final String BUNDLE = "ews";

  /** Where the tool's pages are, in the platform's web application. */
  public static final String TOOL_PATH = "/webapps/blackboard/execute/ews/";

  private static final String SELECT = "SELECT pk1, crsmain_pk1, name, warned_count, last_refresh_date FROM ews_rule ";

  private static final String COUNT_WARNED = "SELECT count(*) FROM course_users cu WHERE cu.crsmain_pk1 = ? AND cu.role = ?"
                                             + " AND coalesce(cu.row_status, 0) = 0 AND (cu.last_access_date IS NULL"
                                             + " OR cu.last_access_date < now() - make_interval(days => ?))";

  public boolean hasViewEntitlementForEwsNotification( Id userId, Id courseId ) throws Exception
  {
    return SecurityUtil.userHasEntitlement( userId, courseId, VIEW_ENTITLEMENT );
  }

  public List<EwsRuleDisplay> loadRulesByCourseId( Id courseId, boolean refresh ) throws Exception
  {
    long l_courseKey = ( (PkId) courseId ).getKey();
    if ( refresh )
    {
      for ( long l_ruleKey : ruleKeys( "crsmain_pk1 = ?", l_courseKey ) )
      {
        refresh( l_ruleKey );
      }
    }
    return load( "WHERE crsmain_pk1 = ? ORDER BY name, pk1", l_courseKey );
  }

  public List<EwsRuleDisplay> getNotificationRuleDisplayByCourseIds( Set<Id> courseIds, boolean refresh ) throws Exception
  {
    List<EwsRuleDisplay> l_rules = new ArrayList<EwsRuleDisplay>();
    for ( Id courseId : courseIds )
    {
      l_rules.addAll( loadRulesByCourseId( courseId, refresh ) );
    }
    return l_rules;
  }

  public EwsRuleDisplay getNotificationRuleDisplayByRuleId( String ruleId, boolean refresh ) throws Exception
  {
    long l_ruleKey = ruleKey( ruleId );
    if ( refresh )
    {
      refresh( l_ruleKey );
    }
    List<EwsRuleDisplay> l_rules = load( "WHERE pk1 = ?", l_ruleKey );
    return l_rules.isEmpty() ? null : l_rules.get( 0 );
  }

  public void refreshSingleRule( String ruleId ) throws Exception
  {
    refresh( ruleKey( ruleId ) );
  }

  public String generateActionUrl( String path )
  {
    return UrlUtil.calculateFullUrl( TOOL_PATH + path );
  }

  public String generateBundleMessage( String key, String[] args )
  {
    return BundleManagerFactory.getInstance().getBundle( BUNDLE ).getString( key, args );
  }

  private static long ruleKey( String ruleId ) throws Exception
  {
    return ( (PkId) Id.generateId( EwsRuleDisplay.DATA_TYPE, ruleId ) ).getKey();
  }

  /** Counts the students the rule warns now and records the count with the time; a rule that is gone is left. */
  private void refresh( long ruleKey ) throws Exception
  {
    ConnectionManager l_cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection l_con = null;
    try
    {
      l_con = l_cm.getConnection();
      long l_courseKey;
      int l_days;
      try ( PreparedStatement l_stmt = l_con.prepareStatement( "SELECT crsmain_pk1, inactive_days FROM ews_rule WHERE pk1 = ?" ) )
      {
        l_stmt.setLong( 1, ruleKey );
        try ( ResultSet l_rs = l_stmt.executeQuery() )
        {
          if ( !l_rs.next() )
          {
            return;
          }
          l_courseKey = l_rs.getLong( 1 );
          l_days = l_rs.getInt( 2 );
        }
      }
      int l_warned;
      try ( PreparedStatement l_stmt = l_con.prepareStatement( COUNT_WARNED ) )
      {
        l_stmt.setLong( 1, l_courseKey );
        l_stmt.setString( 2, CourseMembership.Role.STUDENT.getIdentifier() );
        l_stmt.setInt( 3, l_days );
        try ( ResultSet l_rs = l_stmt.executeQuery() )
        {
          l_rs.next();
          l_warned = l_rs.getInt( 1 );
        }
      }
      try ( PreparedStatement l_stmt = l_con.prepareStatement( "UPDATE ews_rule SET warned_count = ?, last_refresh_date = now(), dtmodified = now() WHERE pk1 = ?" ) )
      {
        l_stmt.setInt( 1, l_warned );
        l_stmt.setLong( 2, ruleKey );
        l_stmt.executeUpdate();
      }
    }
    finally
    {
      l_cm.releaseConnection( l_con );
    }
  }

  private List<Long> ruleKeys( String where, long key ) throws Exception
  {
    List<Long> l_keys = new ArrayList<Long>();
    for ( EwsRuleDisplay l_rule : load( "WHERE " + where, key ) )
    {
      l_keys.add( ( (PkId) l_rule.getId() ).getKey() );
    }
    return l_keys;
  }

  private List<EwsRuleDisplay> load( String where, long key ) throws Exception
  {
    ConnectionManager l_cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection l_con = null;
    List<EwsRuleDisplay> l_rules = new ArrayList<EwsRuleDisplay>();
    try
    {
      l_con = l_cm.getConnection();
      try ( PreparedStatement l_stmt = l_con.prepareStatement( SELECT + where ) )
      {
        l_stmt.setLong( 1, key );
        try ( ResultSet l_rs = l_stmt.executeQuery() )
        {
          while ( l_rs.next() )
          {
            l_rules.add( toRule( l_rs ) );
          }
        }
      }
    }
    finally
    {
      l_cm.releaseConnection( l_con );
    }
    return l_rules;
  }

  private static EwsRuleDisplay toRule( ResultSet rs ) throws Exception
  {
    EwsRuleDisplay l_rule = new EwsRuleDisplay();
    l_rule.setId( Id.generateId( EwsRuleDisplay.DATA_TYPE, rs.getLong( "pk1" ) ) );
    l_rule.setCourseId( Id.generateId( Course.DATA_TYPE, rs.getLong( "crsmain_pk1" ) ) );
    l_rule.setRuleName( rs.getString( "name" ) );
    l_rule.setWarnedCount( rs.getInt( "warned_count" ) );
    Timestamp l_refreshed = rs.getTimestamp( "last_refresh_date" );
    if ( l_refreshed != null )
    {
      Calendar l_cal = Calendar.getInstance();
      l_cal.setTimeInMillis( l_refreshed.getTime() );
      l_rule.setLastRefreshDate( l_cal );
    }
    return l_rule;
  }
}
