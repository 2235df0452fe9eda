package blackboard.servlet.util;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Helpers shared by the tags and renderers: locale-relative alignment, titles and the copyright
 * year.
 */
public class TagUtil
{
  /**
   * Request attribute under which an including tag leaves itself for the tags of an included
   * fragment.
   */
  private static final String EFFECTIVE_PARENT_TAG = "blackboard.servlet.util.TagUtil.effectiveParentTag";

  /**
   * An alignment given relative to the reading direction: NATURAL is the side text starts on
   * ("left" in a left-to-right locale), INVERSE the other side.
   */
  public enum RelativeAlignment
  {
    /**
     * The sides are those of a left-to-right locale; turning them into the current locale's side
     * is left to LocaleUtil.
     */
    NATURAL("left"), INVERSE("right");

    private final String _side;

    private RelativeAlignment(String side)
    {
      _side = side;
    }
  }

  private TagUtil()
  {
  }

  /**
   * @return the align attribute value ("left" or "right") of the alignment in the current locale
   */
  public static String getAlignAttrValue(RelativeAlignment alignment)
  {
    return LocaleUtil.getAlignAttrValue(alignment._side);
  }

  public static boolean isLeftToRight()
  {
    return LocaleUtil.isLeftToRight();
  }

  /**
   * @return the current year, as shown in the copyright notice
   */
  public static String getCopyrightYear()
  {
    // Read in the JVM default time zone on each call, so the year turns over without a restart.
    return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
  }

  /**
   * @return the default browser window title
   */
  public static String browserTitle()
  {
    return BundleManagerFactory.getInstance().getBundle("tags").getString("browser.title");
  }

  /**
   * @return the whole document title: the page title followed by the default browser title, or
   *         the default title alone when there is no page title
   */
  public static String getDisplayTitle(String pageTitle)
  {
    String browserTitle = browserTitle();
    if (StringUtil.isEmpty(pageTitle))
    {
      return browserTitle;
    }
    // An en dash joins the two, e.g. "Grades" gives "Grades – " followed by the browser title.
    return pageTitle + " \u2013 " + browserTitle;
  }

  /**
   * @return the tag an including page left for the tags of the included fragment, or null
   */
  public static JspTag getEffectiveParentTag()
  {
    // Outside a request there may be no context, or a context with no request; both give null.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    HttpServletRequest request = ctx == null ? null : ctx.getRequest();
    if (request == null)
    {
      return null;
    }
    Object tag = request.getAttribute(EFFECTIVE_PARENT_TAG);
    // A value under the key that is not a tag gives null rather than a ClassCastException.
    return tag instanceof JspTag ? (JspTag) tag : null;
  }
}
