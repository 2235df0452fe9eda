package blackboard.platform;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.util.URLUTF8Encoder;

/**
 * External links shown inside the course frame go through the content wrapper page, which keeps
 * the course navigation around the linked page.
 */
public class ContentWrapperHelper
{
  public static final String WRAPPER_PAGE = "/webapps/blackboard/content/contentWrapper.jsp";

  /**
   * @return true for content that links to an external (absolute http/https) URL and is not
   *         opened in a new window
   */
  public static boolean contentNeedsWrapping(Content content)
  {
    if (content == null || content.getLaunchInNewWindow())
    {
      return false;
    }
    String url = content.getUrl();
    return url != null && url.trim().toLowerCase().matches("^https?://.+");
  }

  /** @return the wrapper page URL that shows href for the content item of the course */
  public static String getContentWrapperLink(Id courseId, Content content, String href)
  {
    // content, its title and courseId must not be null. Title and href are URL-encoded, href with
    // the alternate space option. The ids are added as their external strings.
    return WRAPPER_PAGE + "?content_id=" + content.getId().getExternalString() + "&displayName="
           + URLUTF8Encoder.encode(content.getTitle()) + "&course_id=" + courseId.getExternalString()
           + "&navItem=content&href=" + URLUTF8Encoder.encode(href, URLUTF8Encoder.Option.ALTERNATE_SPACE);
  }
}
