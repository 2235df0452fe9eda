/*
 * Loads announcements through named external select queries and saves them with their position,
 * start date and link. Each row becomes an ExtendedAnnouncement carrying its creator, availability
 * and any referrer link. Each public loader checks its id, picks a query name, binds values and
 * variables, and hands the query to executeExternalQuery. That method's row handler enriches every
 * row, and its failures surface as NotificationException. The save path uses the registry
 * insertion marker to position new announcements and the database clock for start dates. One
 * observer manager is shared by the user-based loaders.
 */
package blackboard.platform.announcement.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.announcement.AnnouncementUtil;
import blackboard.platform.announcement.service.AnnouncementManagerEx;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.NotificationException;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AnnouncementManagerExImpl extends AnnouncementManagerImpl implements AnnouncementManagerEx
{
  private static final String GET_ANNOUNCEMENT_LIST_ALL =
                              "announcement/announcement/announcement.get_announcement_list_all";

  private static final String GET_ANNOUNCEMENT_LIST_SINCE =
                              "announcement/announcement/announcement.get_announcement_list_since";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_SINCE =
                              "announcement/announcement/announcement.get_announcement_list_for_course_since";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL =
                              "announcement/announcement/announcement.get_announcement_list_for_course_all";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE =
                              "announcement/announcement/announcement.get_announcement_list_for_course";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE =
                              "announcement/announcement/announcement.get_announcement_list_for_announce_type";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE_SINCE =
                              "announcement/announcement/announcement.get_announcement_list_for_announce_type_since";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_WITH_UNAVAILABLE =
                              "announcement/announcement/announcement.get_announcement_list_for_course_all_with_unavailable";

  /**
   * Returned by executeExternalQuery whenever the query yields no rows, so every empty result from
   * that path is this same list instance, unlike the id guards, which return
   * Collections.emptyList().
   */
  static ArrayList<ExtendedAnnouncement> EMPTY_EXTENDED_ANNOUNCEMENT = new ArrayList<ExtendedAnnouncement>();

  /**
   * Decides for each user whether the observer query variable is true; read by the three
   * user-based loaders.
   */
  private ObserverManager observerManager = ObserverManagerFactory.getInstance();

  public List<ExtendedAnnouncement> loadExtendedByCourse(Id courseId, boolean includeAdminAnnouncements)
  {
    // A null or unset course id yields an empty list without running any query; the other loaders
    // guard their ids the same way.
    if (courseId == null || courseId == Id.UNSET_ID)
    {
      return Collections.emptyList();
    }

    // includeAdminAnnouncements only chooses between the all query and the plain course query; the
    // course id is the only bound value either way.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        includeAdminAnnouncements? GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL : GET_ANNOUNCEMENT_LIST_FOR_COURSE,
        AnnouncementDbMap.MAP);
    query.setValue("course_id", courseId);

    return executeExternalQuery(query);
  }

  public List<ExtendedAnnouncement> loadExtendedByCourseWithUnavailable(Id courseId)
  {
    if (courseId == null || courseId == Id.UNSET_ID)
    {
      return Collections.emptyList();
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_WITH_UNAVAILABLE,
        AnnouncementDbMap.MAP);
    query.setValue("course_id", courseId);

    return executeExternalQuery(query);
  }

  public List<ExtendedAnnouncement> loadExtendedByUser(Id userId, User.SystemRole systemRole) throws KeyNotFoundException, PersistenceException
  {
    if (userId == null || userId == Id.UNSET_ID)
    {
      return Collections.emptyList();
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        GET_ANNOUNCEMENT_LIST_ALL,
        AnnouncementDbMap.MAP);
    query.setValue("user_id", userId);
    // The user's observer status is supplied to the query as a variable alongside the bound user
    // id.
    query.setVariable("observer", observerManager.isValidObserver(userId));

    return executeExternalQuery(query);
  }

  public List<ExtendedAnnouncement> loadExtendedByCourseAndDateSince(Id courseId, Calendar dtSince)
  {
    if (courseId == null || courseId == Id.UNSET_ID)
    {
      return Collections.emptyList();
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        GET_ANNOUNCEMENT_LIST_FOR_COURSE_SINCE,
        AnnouncementDbMap.MAP);
    query.setValue("course_id", courseId);
    // The calendar is converted to a JDBC Timestamp through its epoch milliseconds; dtSince is
    // dereferenced here, so it must not be null.
    query.setValue("since_date", new Timestamp(dtSince.getTime().getTime()));

    return executeExternalQuery(query);
  }

  public List<ExtendedAnnouncement> loadExtendedByUserAndType(char announceType, Id userId, User.SystemRole systemRole, Calendar dtSince) throws KeyNotFoundException, PersistenceException
  {
    if (userId == null || userId == Id.UNSET_ID)
    {
      return Collections.emptyList();
    }

    // A null dtSince picks the undated query and leaves since_date unbound; any other value picks
    // the since variant, which gets since_date bound below.
    String queryName = (dtSince == null) ? GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE : GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE_SINCE;
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        queryName,
        AnnouncementDbMap.MAP);
    // The type character is supplied both as a bound value and as a query variable, each time as a
    // one-character string, so 'S' becomes "S".
    query.setValue("announce_type", Character.toString(announceType));
    query.setValue("user_id", userId);
    query.setVariable("observer", observerManager.isValidObserver(userId));
    query.setVariable("announce_type", Character.toString(announceType));
    if (dtSince != null)
    {
      query.setValue("since_date", new Timestamp(dtSince.getTime().getTime()));
    }

    return executeExternalQuery(query);
  }

  public List<ExtendedAnnouncement> loadExtendedByUserAndDateSince(Id userId, Calendar dtSince, User.SystemRole systemRole) throws KeyNotFoundException, PersistenceException
  {
    if (userId == null || userId == Id.UNSET_ID)
    {
      return Collections.emptyList();
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_ANNOUNCEMENT_LIST_SINCE, AnnouncementDbMap.MAP);
    // Unlike loadExtendedByUserAndType, this method has no null case for dtSince; it is
    // dereferenced to build the timestamp.
    query.setValue("since_date", new Timestamp(dtSince.getTime().getTime()));
    query.setValue("user_id", userId);

    // The observer variable ends up equal to the boolean isValidObserver returns for this user.
    if (observerManager.isValidObserver(userId))
    {
      query.setVariable("observer", true);
    }
    else
    {
      query.setVariable("observer", false);
    }

    return executeExternalQuery(query);
  }

  /**
   * Get the count of System level announcements since dtModifiedDate
   * @param dtModifiedDate
   */
  public int getCountSystemAnnouncementsSince(Calendar dtModifiedDate)
  {
    // NOTES: This may return more announcements than expected: eg., this count can include system
    //        announcements that have been removed from the course_info admin page and
    //        are not listed on the Announcement tab but are not yet physically removed
    //        because their end date has not yet been reached.

    StringBuilder sb = new StringBuilder();
    // Counts type 'S' rows whose end date is unset or still after the database's current time and
    // that were modified at or after the given calendar.
    sb.append("select count(1) from announcements where announcement_type = 'S' ");
    sb.append("and (end_date is null or end_date > ");
    // The now() expression comes from the default database's function set, so the SQL text matches
    // that database's dialect.
    sb.append(BbDatabase.getDefaultInstance().getType().getFunctions().now()).append(" ) ");
    sb.append("and dtmodified >=?");
    // The single placeholder is bound to dtModifiedDate, and the first int of the result is
    // returned.
    return JdbcQueryHelper.get(sb.toString())
                          .setCalendar(1, dtModifiedDate)
                          .getFirstInt(0);

  }

  private List<ExtendedAnnouncement> executeExternalQuery(final ExternalSelectQuery query)
  {
    // The handler runs for each result row, turning the unmarshalled announcement into an
    // ExtendedAnnouncement; the user and link lookups are separate loads made for every row.
    query.setRowHandler(new RowHandler() {
      public Object processRow(SelectQuery innerQuery, ResultSet rst) throws java.sql.SQLException, PersistenceException
      {
        Announcement announcement = (Announcement) ((ExternalSelectQuery)innerQuery).getUnmarshaller().unmarshall();

        ExtendedAnnouncement extAnnouncement = new ExtendedAnnouncement(announcement);

        // set the user
        User user = null;
        try
        {
          // A creator id with no matching user leaves the user null instead of failing the whole
          // list.
          user = UserDbLoader.Default.getInstance().loadById(announcement.getCreatorUserId());
        }
        catch (KeyNotFoundException knfe)
        {
          // user stays null
        }
        extAnnouncement.setUser(user);
        extAnnouncement.setCourseId(announcement.getCourseId());
        extAnnouncement.setAvailable(AnnouncementUtil.isAnnouncementAvailable(announcement));

        Link link = null;
        try
        {
          // Only a link whose referrer is this announcement with the ANNOUNCEMENT referrer type is
          // used; when none is found, no link, url or link title is set.
          link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(announcement.getId(),
                                                                            Link.ReferrerType.ANNOUNCEMENT);
        }
        catch (KeyNotFoundException knfe)
        {
          // if no link, no display
        }

        if (link != null)
        {
          extAnnouncement.setLink(link);
          // The launch URL carries both ids in external string form:
          // /webapps/blackboard/content/launchLink.jsp?ann_id=<announcement id>&course_id=<course
          // id>.
          StringBuilder result = new StringBuilder("/webapps/blackboard/content/launchLink.jsp?ann_id=");
          result.append(extAnnouncement.getAnnouncement().getId().toExternalString());
          result.append("&course_id=").append(extAnnouncement.getAnnouncement().getCourseId().toExternalString());
          extAnnouncement.setUrl(result.toString());
          String strLocation = "";
          try
          {
            // Any exception while resolving the location is logged and replaced by the localized
            // unknown-location message, so one bad link does not abort the list.
            strLocation = new AnnouncementUtil().getLocation(link);
          }
          catch (Exception e)
          {
            // If the Location cannot be determined, fall back to the "unknown location" message.
            strLocation = BundleUtil.getMessage("announcements",
                "announcement.location.unknown");
            LogServiceFactory.getInstance().logError("Error in getting Location for link " + link, e);
          }
          //if the Location is not available, display the announcement title instead
          if (StringUtil.isEmpty(strLocation))
          {
            strLocation = extAnnouncement.getAnnouncement().getTitle();
          }
          // The link title is the resolved location, the unknown-location message, or the
          // announcement title when either of those is empty.
          extAnnouncement.setLinkTitle(strLocation);
        }

        return extAnnouncement;
      }
    });
    try
    {
      // The query runs with the handler above, and QueryLoader then reads the handled rows back as
      // the result list.
      query.run();

      List<ExtendedAnnouncement> results = new QueryLoader<ExtendedAnnouncement>().getResults(query);
      if(!CollectionUtils.isEmpty(results))
      {
        return results;
      }
      else
      {
        return EMPTY_EXTENDED_ANNOUNCEMENT;
      }
    }
    catch (Exception e)
    {
      // Every failure, checked or not, is rethrown as NotificationException; because this method
      // declares no checked exceptions, that type reaches callers unchecked.
      throw new NotificationException("Error attempting to load available announcements", e);
    }
  }

  public int getNextOrderNum(Id courseId)
  {
    // Starting at 0 means a failed load still yields an order number of 1.
    int maxOrderNum = 0;

    try
    {
      // The order number is the count of available course announcements, admin ones excluded, plus
      // one: 4 announcements give 5, and a null course id gives 1.
      maxOrderNum = loadExtendedByCourse(courseId, false).size();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    return maxOrderNum + 1;
  }

  public void saveAnnouncementInternal(blackboard.data.announcement.Announcement announcement, blackboard.data.content.Link link) throws PersistenceException, ValidationException
  {
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();

    Id announcementId = announcement.getId();
    // Only an announcement without a valid primary key is treated as new and given a position;
    // existing ones keep theirs.
    if (!Id.isValidPkId(announcementId))
    {
      // new addition
      int top = 1; // defaults to 1 in case there are no other announcements

      // System announcements read the marker from the system registry, others from their course's
      // registry; the stored value plus one is the slot, so "2" gives position 3 and the default
      // "0" gives 1. A non-numeric value makes parseInt throw NumberFormatException out of the
      // save.
      if (announcement.getType() == Announcement.Type.SYSTEM)
      {
        top = Integer.parseInt(
            SystemRegistryUtil.getString(COURSE_INSERTION_POSITION_KEY, "0"));
        top++;
      }
      else
      {
        // With no course id, top keeps its default of 1.
        if (announcement.getCourseId() != null) // just in case...
        {
          top = Integer.parseInt(
              CourseRegistryUtil.getString(
                  announcement.getCourseId(), COURSE_INSERTION_POSITION_KEY, "0"));
          top++;
        }
      }
      // resetPosition from the superclass is called with the course id, the new slot and 1 before
      // the slot is stored on the announcement.
      resetPosition(announcement.getCourseId(), top, 1);
      announcement.setPosition(top);
    }

    // Date restricted means not permanent; such an announcement with no start date is handled like
    // a permanent one below.
    boolean isDateRestrictedWithoutStartDate = !announcement.getIsPermanent() && announcement.getRestrictionStartDate() == null;

    if (announcement.getIsPermanent() || isDateRestrictedWithoutStartDate)
    {
      // If the announcement is permanently available or is date restricted without a start date,
      // the start date is set to the current time so that it is first available from current server time.
      // A past start date has to be set explicitly to make it available prior to current time.
      Calendar startDate = DbUtil.getCurrentDbCalendar();
      // Both cases overwrite the start date with the database's current time, so a permanent
      // announcement gets a fresh start date on every save.
      announcement.setRestrictionStartDate(startDate);

      if (isDateRestrictedWithoutStartDate && announcement.getRestrictionEndDate() != null)
      {

        // Example: an end date of 10:00 with database time 10:30 gives a start of 9:59, keeping
        // start before end; the end date is cloned, so it stays unchanged.
        if(announcement.getRestrictionStartDate().after(announcement.getRestrictionEndDate())){

          // If the end date is in the past, the start date would be later than the end date.
          // Move the start date to one minute before the end date instead.

          Calendar modifiedStartdate = (Calendar) announcement.getRestrictionEndDate().clone();
          modifiedStartdate.add(Calendar.MINUTE, -1);
          announcement.setRestrictionStartDate(modifiedStartdate);
        }
      }
    }
    // The announcement is persisted first, and the link's referrer id is read from it only
    // afterwards.
    persister.persistSimple(announcement, null);

    if (link != null)
    {
      // The link is pointed at this announcement and saved; executeExternalQuery later finds it
      // through this referrer id.
      link.setReferrerId(announcement.getId());
      blackboard.persist.content.LinkDbPersister.Default.getInstance().persist(link);
    }

    // register embedded resource links in the document table
    DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // After every save, new or existing, the links embedded in the body are registered with the
    // document manager under the course id and announcement id.
    mgr.registerEmbeddedResourceLinks(announcement.getCourseId(), announcement.getId(), announcement.getBody());
  }
}
