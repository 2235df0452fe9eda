/*
 * Renders a titled list of announcements with display dates worked out in advance. The constructor
 * builds a map from each announcement's id to its formatted restriction start date, and render
 * passes the title, the list and that map to one template, so the template receives ready-made
 * date strings.
 */
package blackboard.servlet.renderer.login;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemAnnouncementsRenderer extends BaseRenderer
{
  private final String _titleText;
  private final List<Announcement> _announcements;
  private Map<Id, String> _announcementDateMap;

  public SystemAnnouncementsRenderer(
      String titleText, List<Announcement> announcements)
  {
    _titleText = titleText;
    _announcements = announcements;
    formatAnnouncementDate();
  }

  /**
   * Runs once from the constructor, so dates use the locale current at that moment; an
   * announcement with no restriction start date maps to an empty string, and a repeated id keeps
   * the date of the last such announcement.
   */
  private void formatAnnouncementDate()
  {
    _announcementDateMap = new HashMap<Id, String>();
    for(Announcement announcement : _announcements)
    {
      String formatedDate = "";
      if(announcement.getRestrictionStartDate() != null)
      {
        formatedDate = LocaleManagerFactory.getInstance().getLocale().formatDate(announcement.getRestrictionStartDate().getTime());
      }
      _announcementDateMap.put(announcement.getId(), formatedDate);
    }
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("login/systemAnnouncements.vm");
    tagTemplate.setParameter("titleText", _titleText);
    tagTemplate.setParameter("announcements", _announcements);
    tagTemplate.setParameter("announcementDateMap", _announcementDateMap);
    tagTemplate.evaluate(w);
  }
}
