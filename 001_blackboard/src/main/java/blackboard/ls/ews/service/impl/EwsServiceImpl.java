package blackboard.ls.ews.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.ls.ews.service.EwsService;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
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

  /**
   * Counts the course's students with an active row (a null row_status counts as 0) who never
   * accessed the course or last did more than the given number of days ago. With 14 days, a
   * student last seen 15 days ago counts and one seen yesterday does not.
   */
  private static final String COUNT_WARNED = "SELECT count(*) FROM course_users cu WHERE cu.crsmain_pk1 = ? AND cu.role = ?"
                                             + " AND coalesce(cu.row_status, 0) = 0 AND (cu.last_access_date IS NULL"
                                             + " OR cu.last_access_date < now() - make_interval(days => ?))";

  public boolean hasViewEntitlementForEwsNotification( Id userId, Id courseId ) throws Exception
  {
    return SecurityUtil.userHasEntitlement( userId, courseId, VIEW_ENTITLEMENT );
  }

  public List<EwsRuleDisplay> loadRulesByCourseId( Id courseId, boolean refresh ) throws Exception
  {
    // Only PkId ids are accepted; any other Id type fails here with a ClassCastException.
    long courseKey = ( (PkId) courseId ).getKey();
    if ( refresh )
    {
      // The keys are collected before any rule is evaluated, so the load below returns the new
      // counts and dates.
      for ( long ruleKey : ruleKeys( "crsmain_pk1 = ?", courseKey ) )
      {
        refresh( ruleKey );
      }
    }
    // pk1 fixes the order of rules with the same name.
    return load( "WHERE crsmain_pk1 = ? ORDER BY name, pk1", courseKey );
  }

  public List<EwsRuleDisplay> getNotificationRuleDisplayByCourseIds( Set<Id> courseIds, boolean refresh ) throws Exception
  {
    List<EwsRuleDisplay> rules = new ArrayList<EwsRuleDisplay>();
    for ( Id courseId : courseIds )
    {
      rules.addAll( loadRulesByCourseId( courseId, refresh ) );
    }
    return rules;
  }

  public EwsRuleDisplay getNotificationRuleDisplayByRuleId( String ruleId, boolean refresh ) throws Exception
  {
    long ruleKey = ruleKey( ruleId );
    if ( refresh )
    {
      refresh( ruleKey );
    }
    List<EwsRuleDisplay> rules = load( "WHERE pk1 = ?", ruleKey );
    // null when no row is found, for example when the rule was deleted.
    return rules.isEmpty() ? null : rules.get( 0 );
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
    // Parses the external id into the rule's numeric key.
    return ( (PkId) Id.generateId( EwsRuleDisplay.DATA_TYPE, ruleId ) ).getKey();
  }

  /** Counts the students the rule warns now and records the count with the time; a rule that is gone is left. */
  private void refresh( long ruleKey )
  {
    // The rule row is read and the query closed before the count and update run; a missing rule
    // returns without writing anything.
    JdbcQueryHelper ruleQuery = JdbcQueryHelper.get( "SELECT crsmain_pk1, inactive_days FROM ews_rule WHERE pk1 = ?" ).setLong( 1, ruleKey );
    Id courseId;
    int days;
    try
    {
      ruleQuery.executeQuery();
      if ( !ruleQuery.next() )
      {
        return;
      }
      courseId = ruleQuery.getId( 1, Course.DATA_TYPE );
      days = ruleQuery.getInt( 2 );
    }
    finally
    {
      ruleQuery.close();
    }
    int warned = JdbcQueryHelper.get( COUNT_WARNED ).setId( 1, courseId )
        .setString( 2, CourseMembership.Role.STUDENT.getIdentifier() ).setInt( 3, days ).getFirstInt( 0 );
    // Count and evaluation time are written together, so last_refresh_date always belongs to
    // warned_count.
    JdbcQueryHelper.get( "UPDATE ews_rule SET warned_count = ?, last_refresh_date = now(), dtmodified = now() WHERE pk1 = ?" )
        .setInt( 1, warned ).setLong( 2, ruleKey ).executeUpdate();
  }

  private List<Long> ruleKeys( String where, long key )
  {
    List<Long> keys = new ArrayList<Long>();
    for ( EwsRuleDisplay rule : load( "WHERE " + where, key ) )
    {
      keys.add( ( (PkId) rule.getId() ).getKey() );
    }
    return keys;
  }

  private List<EwsRuleDisplay> load( String where, long key )
  {
    List<EwsRuleDisplay> rules = new ArrayList<EwsRuleDisplay>();
    // The where clause must hold exactly one placeholder, which is bound to the key.
    JdbcQueryHelper.get( SELECT + where ).setLong( 1, key ).forEach( query -> rules.add( toRule( query ) ) );
    return rules;
  }

  private static EwsRuleDisplay toRule( JdbcQueryHelper query )
  {
    EwsRuleDisplay rule = new EwsRuleDisplay();
    rule.setId( query.getId( 1, EwsRuleDisplay.DATA_TYPE ) );
    rule.setCourseId( query.getId( 2, Course.DATA_TYPE ) );
    rule.setRuleName( query.getString( 3 ) );
    rule.setWarnedCount( query.getInt( 4 ) );
    rule.setLastRefreshDate( query.getCalendar( 5 ) );
    return rule;
  }
}
