/*
 * Bundles an Announcement with display values gathered alongside it: the posting user, course id,
 * content item, link, URL, link title, availability flag and posted-to text. The wrapped
 * announcement is fixed at construction, while every other value starts null or false and is
 * filled by its own setter in any order; none of them is written back into the announcement.
 * getPostedName derives a display name from the stored user at call time, so it reflects whichever
 * user was last set.
 */
package blackboard.data.announcement;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

public class ExtendedAnnouncement
{
  /**
   * Default format for displayed posted name. Presently <code>BbLocale.Name.SHORT</code>
   */
  public static final BbLocale.Name POSTED_NAME_FORMAT = BbLocale.Name.SHORT;
  /**
   * Final reference; the wrapper never replaces it, though callers can still change the
   * announcement through getAnnouncement and its setters.
   */
  private final Announcement _announcement;
  private User _user;
  private String _postedTo;
  private Id _courseId;
  private Content _content;
  private Link _link;
  private String _url;
  private String _linkTitle;
  private boolean _isAvailable;

  public ExtendedAnnouncement(Announcement announcement)
  {
    _announcement = announcement;
  }

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  public String getPostedName()
  {
    // Starts empty so that any exception thrown while getting the locale or formatting the user's
    // name leaves the result as an empty string instead of propagating.
    String calculatedPostedName = "";
    try
    {
      User user = getUser();
      calculatedPostedName = LocaleManagerFactory.getInstance().getLocale().formatName(user, POSTED_NAME_FORMAT);
    }
    catch (Exception e)
    {
      //do nothing other than return empty string
    }
    return calculatedPostedName;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Announcement getAnnouncement()
  {
    return _announcement;
  }

  public Content getContent()
  {
    return _content;
  }

  public void setContent(Content content)
  {
    _content = content;
  }

  public Link getLink()
  {
    return _link;
  }

  public void setLink(Link link)
  {
    _link = link;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getLinkTitle()
  {
    return _linkTitle;
  }

  public void setLinkTitle(String linkTitle)
  {
    _linkTitle = linkTitle;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  public void setPostedTo(String postedTo)
  {
    _postedTo = postedTo;
  }

  public String getPostedTo()
  {
    return _postedTo;
  }
}
