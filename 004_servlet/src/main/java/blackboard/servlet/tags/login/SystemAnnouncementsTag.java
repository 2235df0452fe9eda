/*
 * Renders the system login announcements under a title from the "tags" bundle. doStartTag fills
 * _announcements through getSystemAnnouncements and then passes that list to
 * SystemAnnouncementsRenderer, so the two calls must stay in that order. Each fetched announcement
 * body is replaced with its display text before rendering, and a failed fetch is logged rather
 * than failing the tag.
 */
package blackboard.servlet.tags.login;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.renderer.login.SystemAnnouncementsRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class SystemAnnouncementsTag extends TagSupport
{
  private static final long serialVersionUID = 6673726678620590993L;

  /**
   * Stays -1 unless the maxItems attribute is set; the value is passed unchanged to the
   * announcement manager.
   */
  private int _maxItems = -1;
  private List<Announcement> _announcements;

  //------------------- Methods for setting JSP attributes -------------------

  public void setMaxItems(int maxItems)
  {
    _maxItems = maxItems;
  }

  //----------------------------- Private methods ----------------------------

  private void getSystemAnnouncements()
  {
    // Starting with an empty list gives the renderer a non-null list if the manager call throws.
    _announcements = new ArrayList<Announcement>();
    try
    {
      _announcements = AnnouncementManagerFactory.getInstance().getSystemLoginAnnouncements(_maxItems);

      // If a conversion throws partway through the loop, _announcements keeps the fetched list
      // with only the earlier bodies replaced.
      for(Announcement a : _announcements)
      {
        String fText = a.getBody().getFormattedText();
        // Each body is wrapped as HTML in WysiwygText for the current request, and its display
        // text becomes the new HTML body on the announcement object itself.
        WysiwygText wt= new WysiwygText(new FormattedText(fText, FormattedText.Type.HTML),
                                        null, (HttpServletRequest)pageContext.getRequest());
        fText = wt.getDisplayText();
        FormattedText newText = new FormattedText(fText, FormattedText.Type.HTML);
        a.setBody(newText);
      }
    }
    catch(Exception e)
    {
      // The error is logged rather than rethrown, so the title still renders with whatever list
      // was built.
      LogServiceFactory.getInstance().logError("Problem retrieving System Announcements", e);
    }
  }

  //--------------------------- TagSupport methods ---------------------------

  @Override
  public int doStartTag()
    throws JspTagException
  {
    try
    {
      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle bundle = bundleMgr.getBundle("tags");
      String titleText = bundle.getString("system.announcements");

      getSystemAnnouncements();

      SystemAnnouncementsRenderer renderer = new SystemAnnouncementsRenderer(titleText, _announcements);
      renderer.render(pageContext.getOut());

      return Tag.EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("Unexpected exception", e);
    }
  }
}
