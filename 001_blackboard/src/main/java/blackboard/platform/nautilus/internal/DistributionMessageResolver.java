/*
 * Answers the "nautilus" keys of a message template from one notification distribution: resolve
 * picks a value by the method name, mostly straight from the distribution, and builds two values
 * itself. The link value is a login URL whose return location is the notification response
 * dispatch action. It is hosted on the user's branded host, or else on a host name cached for the
 * whole class. The announcement value loads the announcement named by the distribution's source id
 * and falls back to an empty body on any failure.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves "nautilus" template keys from the details of a notification distribution.
 */
public class DistributionMessageResolver implements ResolverComponent
{
  public DistributionMessageResolver(NotificationDistributionInfo notificationDistributionInfo)
  {
    _distribution = notificationDistributionInfo;
  }

  public String[] getKeys()
  {
    return new String[]{"nautilus"};
  }

  public String resolve(String method, String[] args)
  {
    // Method names match without regard to case and are tested in turn; a name matched by none of
    // them ends in the RuntimeException at the bottom.
    if ("title".equalsIgnoreCase(method))
    {
      return _distribution.getTitle();
    }

    if ("course_name".equalsIgnoreCase(method))
    {
      return _distribution.getCourseName();
    }

    if ("course_description".equalsIgnoreCase(method))
    {
      return _distribution.getCourseDescription();
    }

    if ("context".equalsIgnoreCase(method))
    {
      return getContextLabel(_distribution);
    }

    if ("url".equalsIgnoreCase(method))
    {
      return buildNotificationResponseUrl(_distribution);
    }

    if ("owner".equalsIgnoreCase(method))
    {
      return _distribution.getOwner();
    }

    if ("start_date".equalsIgnoreCase(method))
    {
      return _distribution.getStartDate();
    }

    if ("end_date".equalsIgnoreCase(method))
    {
      return _distribution.getEndDate();
    }

    if ("due_date".equalsIgnoreCase(method))
    {
      return _distribution.getDueDate();
    }

    // Gives the same owner value as the "owner" key.
    if ("senders_names".equalsIgnoreCase(method))
    {
      return _distribution.getOwner();
    }
    if ("announcement".equalsIgnoreCase(method))
    {
      String body = "";
      try
      {
        // The announcement Id is rebuilt from the pk1 part of the distribution's source id. Any
        // exception here, from a malformed source id to a missing announcement, is logged and
        // leaves the body empty, so template resolution carries on.
        Id anId = Id.generateId(Announcement.DATA_TYPE, BaseSourceId.getPk1ExternalString(
            _distribution.getSourceId()));
        ExtendedAnnouncement announcement = AnnouncementManagerFactory.getInstance().getAnnouncement(anId);
        body = announcement.getAnnouncement().getBody().getFormattedText();
      }
      catch (Exception e)
      {
        NautilusToolbox.getLog().logError("Could not get announcement body for email distribution notification. Notification title: " + _distribution.getTitle(), e);
      }
      return body;
    }

    throw new RuntimeException(method + " is not defined");
  }

  private static String buildNotificationResponseUrl(NotificationDistributionInfo distribution)
  {
    // An absent Id becomes null, which StringBuilder.append writes as the text "null" for userId
    // and courseId; contentId is instead passed through StringUtil.valueOf with an empty default.
    String userId = (distribution.getUserId() == null) ? null : distribution.getUserId().toExternalString();
    String courseId = (distribution.getCourseId() == null) ? null : distribution.getCourseId().toExternalString();
    String contentId = (distribution.getContentId() == null) ? null : distribution.getContentId().toExternalString();


    StringBuilder nautilusParams = new StringBuilder();

    nautilusParams.append("/webapps/blackboard/execute/nautilus/notificationResponse?action=dispatch");
    nautilusParams.append('&');
    nautilusParams.append("userId").append('=').append(userId);
    nautilusParams.append('&');
    nautilusParams.append("courseId").append('=').append(courseId);
    nautilusParams.append('&');
    nautilusParams.append("contentId").append('=').append(StringUtil.valueOf(contentId, ""));
    nautilusParams.append('&');
    // Only sourceId and parentId are URL-encoded here; the source and event types are appended as
    // they are.
    nautilusParams.append("sourceId").append('=').append(URLUTF8Encoder.encode(distribution.getSourceId()));
    nautilusParams.append('&');
    nautilusParams.append("parentId").append('=').append(URLUTF8Encoder.encode(distribution.getParentId()));
    nautilusParams.append('&');
    nautilusParams.append("sourceType").append('=').append(distribution.getSourceType());
    nautilusParams.append('&');
    nautilusParams.append("eventType").append('=').append(distribution.getEventType());

    String URL = NautilusToolbox.frameUrl(nautilusParams.toString());

    StringBuilder params = new StringBuilder();
    params.append("/webapps/login?action=login");
    params.append('&');
    // The framed dispatch URL is encoded as a whole into new_loc, so its own query string survives
    // inside the login URL's parameter.
    params.append("new_loc").append('=').append(UrlUtil.encodeUrl(URL));

    String hostName = null;
    // A branded host is looked up only when there is a user id; if none is found, the shared host
    // from getFullUrl is used.
    if (StringUtil.notEmpty(userId))
    {
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      // The branded host name is found for this user only and is not shared with other
      // distributions.
      hostName = brandingManager.getFirstAvailableBrandedHostName(userId);
    }
    return (hostName == null) ? getFullUrl(params.toString())
        : UrlUtil.calculateFullUrl(hostName, params.toString(), false, false, true);
  }

  private static String getFullUrl(String relURL)
  {
    // Lazily caches the first host name UrlUtil returns for a null argument; every later call
    // reuses it.
    if (_hostName == null)
    {
      _hostName = UrlUtil.getHostName(null);
    }

    return UrlUtil.calculateFullUrl(_hostName, relURL, false, false, true);
  }

  private static String getContextLabel(NotificationDistributionInfo distribution)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus");
    // Community service level courses get the organization label and every other level gets the
    // course label, both read from the nautilus bundle.
    return (distribution.getCourseServiceLevel() == Course.ServiceLevel.COMMUNITY) ?
        bundle.getString("nautilus.distribution.org") : bundle.getString("nautilus.distribution.course");
  }

  protected final NotificationDistributionInfo _distribution;
  /**
   * Static and mutable: written and read by getFullUrl across all distributions.
   */
  private static String _hostName;
}
