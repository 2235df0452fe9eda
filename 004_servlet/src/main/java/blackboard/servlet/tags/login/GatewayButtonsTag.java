/*
 * Renders the login page's gateway buttons for guest access, account creation and the course
 * catalog, together with a title and instructions. Labels set through the attribute setters
 * override phrases from the "tags" bundle, and any unknown dynamic attribute fails the tag.
 * doStartTag reads the enable flags from security settings and the system registry, and looks up
 * the catalog URL only when the catalog is enabled. It then picks each label and hands everything
 * to GatewayButtonsRenderer, which writes to the page output before the body is included.
 */
package blackboard.servlet.tags.login;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.servlet.renderer.login.GatewayButtonsRenderer;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class GatewayButtonsTag extends TagSupport implements DynamicAttributes
{
  private static final long serialVersionUID = -2745249186647857148L;

  /**
   * Each label stays null until set with a non-null value; a null or empty label falls back to the
   * bundle phrase in getPhrase.
   */
  private String _guestAccessText;
  private String _createAccountText;
  private String _courseCatalogText;
  private String _titleText;
  private String _instructionsText;

  //------------------- Methods for setting JSP attributes -------------------

  public void setGuestAccessText(String guestAccessText)
  {
    // A null argument is ignored, so the field keeps whatever value it already held.
    if(null != guestAccessText)
      _guestAccessText = guestAccessText;
  }

  public void setCreateAccountText(String createAccountText)
  {
    if(null != createAccountText)
      _createAccountText = createAccountText;
  }

  public void setCourseCatalogText(String courseCatalogText)
  {
    if(null != courseCatalogText)
      _courseCatalogText = courseCatalogText;
  }

  public void setTitleText(String titleText)
  {
    if(null != titleText)
      _titleText = titleText;
  }

  public void setInstructionsText(String instructionsText)
  {
    if(null != instructionsText)
      _instructionsText = instructionsText;
  }

  public void setDynamicAttribute(String uri, String localName, Object value)
    throws JspException
  {
    // Matching is case-insensitive; these two image alt attributes are accepted and discarded so
    // pages that still pass them keep working.
    if("createAccountImgAlt".equalsIgnoreCase(localName) || "guestAccessImgAlt".equalsIgnoreCase(localName))
    {
      // Throw these away.
    }
    else
    {
      // Any other attribute name fails the page at the point where the attribute is set.
      throw new JspException("Unknown attribute: " + localName);
    }
  }

  //----------------------------- Private methods ----------------------------

  private boolean getAllowCatalog()
  {
    // A registry failure is logged and treated as false, so the catalog button is hidden rather
    // than the whole tag failing.
    try
    {
      // Should the catalog be allowed?
      return SystemRegistryUtil.getBoolean("course_catalog_button", false);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
      return false;
    }
  }

  private String getCatalogUrl(boolean allowCourseCatalog)
  {
    // The renderer then receives a null URL along with a false catalog flag.
    if(!allowCourseCatalog)
      return null;

    String urlToCatalog = "/webapps/blackboard/execute/viewCatalog?type=Course";

    try
    {
      // When the classic indicator is on, the classic link setting replaces the default path, with
      // the default passed as the fallback value.
      boolean classicCatalogLink = SystemRegistryUtil.getBoolean("classic_course_catalog_link_ind", false);
      if(classicCatalogLink)
        urlToCatalog = SystemRegistryUtil.getString("classic_course_catalog_link", urlToCatalog);
    }
    catch(Exception e)
    {
      // On failure the default catalog path is still returned.
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
    }

    return urlToCatalog;
  }

  //--------------------------- TagSupport methods ---------------------------

  @Override
  public int doStartTag()
    throws JspTagException
  {
    try
    {
      boolean allowGuestAccess = SecurityDbUtil.getGuestAllowed();
      String guestAccessUrl = "/webapps/login?action=guest_login";

      boolean allowCreateAccount = SecurityDbUtil.getCreateAccountAllowed();
      String createAccountUrl = "/webapps/blackboard/execute/selfCreateUser?context=self_add&src=gateway";

      // The catalog flag is computed first because getCatalogUrl only consults the classic link
      // settings when it is true.
      boolean allowCourseCatalog = getAllowCatalog();
      String courseCatalogUrl = getCatalogUrl(allowCourseCatalog);

      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle bundle = bundleMgr.getBundle("tags");

      // For example, a _titleText of null or "" resolves to the bundle's "gatewayButtons.title"
      // phrase, while a non-empty attribute value is used unchanged.
      String guestAccessText = getPhrase(_guestAccessText, "gatewayButtons.preview.as.guest", bundle);
      String createAccountText = getPhrase(_createAccountText, "gatewayButtons.create.new.account", bundle);
      String courseCatalogText = getPhrase(_courseCatalogText, "gatewayButtons.view.course.catalog", bundle);
      String titleText = getPhrase(_titleText, "gatewayButtons.title", bundle);
      String instructionsText = getPhrase(_instructionsText, "gatewayButtons.instructions", bundle);

      GatewayButtonsRenderer renderer = new GatewayButtonsRenderer(allowGuestAccess, guestAccessText, guestAccessUrl,
                                                                   allowCreateAccount, createAccountText, createAccountUrl,
                                                                   allowCourseCatalog, courseCatalogText, courseCatalogUrl,
                                                                   titleText, instructionsText);
      renderer.render(pageContext.getOut());

      return Tag.EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      // Failures from the security lookups, the bundle or the writer all surface as a
      // JspTagException.
      throw new JspTagException("Unexpected exception", e);
    }
  }

  /**
   * Private utility method for pulling a phrase out of the resource bundle, unless it's already
   * specified as an attribute in the tag.
   */
  private String getPhrase(String value, String languageKey, BbResourceBundle bundle)
  {
    if(StringUtil.isEmpty(value))
      return bundle.getString(languageKey);
    else
      return value;
  }
}
