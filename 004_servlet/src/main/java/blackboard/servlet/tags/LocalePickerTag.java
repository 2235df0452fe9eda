package blackboard.servlet.tags;

import blackboard.db.DbUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.portal.view.FramesetUtil;
import blackboard.servlet.data.LocalePickerOption;
import blackboard.servlet.renderer.ngui.picker.LocalePickerRenderer;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * @see LocalePickerRenderer
 *
 */
public class LocalePickerTag extends TagSupport
{
  //VARIABLES
  private static final long serialVersionUID = -7896005407887661548L;

  /**
   * Display inline, meaning listbox followed by Set Language button
   */
  public static final String DISPLAY_INLINE = "inline";
  /**
   * Display in read only mode, meaning listbox is read only, no Set Language button is displayed
   */
  public static final String DISPLAY_READ_ONLY = "readonly";

  protected String _targetUrl;

  /**
   * Locale to be used to add SELECTED in the option list
   */
  private String _locale;

  /**
   * Type of function i.e. ORG, COURSE, USER etc.
   */
  private String _type;

  /**
   * Size (height) to be used in the listbox
   */
  private String _size;

  /**
   * display type, meaning INLINE or READ_ONLY
   */
  protected String _displayType;

  /**
   * Script to be invoked on the Set Language button click
   */
  private String _script;

  /**
   * Flag to check if Site Default is to be shown in option list
   */
  private boolean _bShowDefault = false;

  // CONSTRUCTOR
  public LocalePickerTag()
  {
  }

  // SETTERS
  /**
   * Setter to indicate which createTabUrl to pass onto the client.
   * @param targetUrl
   *  String
   */
  public void setTarget(String targetUrl)
  {
    _targetUrl = targetUrl;
  }

  /**
   * Set the type for the locale picker.
   * @param type
   *  String
   */
  public void setType(String type)
  {
    _type = type;
  }

  /**
   * Set the type of display for the locale picker.
   * @param type
   *  String
   */
  public void setDisplayType(String type)
  {
    _displayType = type;
  }

  /**
   * Set size/height of the listbox to be displayed
   * @param size
   *  String
   */
  public void setSize(String size)
  {
    _size = size;
  }

  /**
   * Set locale to be used for SELECTED on an option
   * @param locale
   *  String
   */
  public void setLocale(String locale)
  {
    _locale = locale;
  }

  /**
   * Set property to indicate whether Site Default is to be show in the listbox
   * @param flag
   *  String
   */
  public void setDisplayDefaultOption(String flag)
  {
    _bShowDefault = DbUtil.ynToBoolean(flag);
  }

  /*
   * Accepted as a tag attribute; the value is ignored.
   */
  public void setIsForm(String flag)
  {
  }

  /**
   * Set Javascript to be used on Set Language button click
   * @param script
   *  String
   */
  public void setScript(String script)
  {
    _script = script;
  }

  /**
   * Called by the JSP container when the starting tag is encountered.
   * <p>
   * The request attributes are set and nest tags are able to extract them.
   *
   * @return EVAL_BODY_INCLUDE
   * @throws JspTagException if setting the attributes fails
   */
  public int doStartTag()
    throws JspTagException
  {
    try
    {
      // Values go into request scope rather than onto the tag, so nested tags can override them,
      // for example by setting "reloadFlag", before doEndTag reads them back.
      pageContext.setAttribute("targetUrl", _targetUrl, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute("locale", _locale, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute("type", _type, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute("displayType", _displayType, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute("size", _size, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute("displayDefaultOption", DbUtil.booleanToYN(_bShowDefault), PageContext.REQUEST_SCOPE);
      pageContext.setAttribute("script", _script, PageContext.REQUEST_SCOPE);

      return EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("Unexpected exception", e);
    }
  }

  /**
   * Called by the JSP container to include the content after the body and starting tags.  Nested tags will
   * have already executed if they are within this tag.
   *
   * @return EVAL_PAGE
   * @throws JspTagException if rendering the picker fails
   */
  public int doEndTag()
    throws JspTagException
  {
    try
    {
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

      String targetUrl = (String)request.getAttribute("targetUrl");
      if(targetUrl == null)
        targetUrl = FramesetUtil.getDefaultTabUrl();

      String reloadFlag = (String)request.getAttribute("reloadFlag");
      boolean bReloadFlag = "Y".equalsIgnoreCase(reloadFlag);

      // When the redirect is taken, the picker is not rendered. reset still runs in the finally
      // block.
      if(bReloadFlag)
      {
        // Redirect to the target url if reload flag is "Y"
        response.sendRedirect(targetUrl);
        return SKIP_PAGE;
      }

      boolean showDefault = DbUtil.ynToBoolean((String)request.getAttribute("displayDefaultOption"));
      String displayType = (String)request.getAttribute("displayType");
      boolean isInline = LocalePickerTag.DISPLAY_INLINE.equalsIgnoreCase(displayType);
      boolean isReadOnly = LocalePickerTag.DISPLAY_READ_ONLY.equalsIgnoreCase(displayType);

      Context ctx = ContextManagerFactory.getInstance().getContext();

      // The locale starts from the guest session locale. A logged-in user's own locale replaces it
      // only when not inline, and an explicit "locale" attribute overrides both.
      String strLocale = ctx.getGuestSessionLocale();

      //if in Portal mode
      //show existing USER locale, if not a guest
      if(!isInline && ctx.hasUserContext())
      {
        strLocale = ctx.getUser().getLocale();
      }

      //An explicitly passed locale overrides
      String passedLocale = (String)request.getAttribute("locale");
      if(passedLocale != null)
        strLocale = passedLocale;

      String type = (String)request.getAttribute("type");
      if(StringUtil.isEmpty(type))
        type = "USER";

      String strSize = (String)request.getAttribute("size");
      if(StringUtil.isEmpty(strSize))
        strSize = "5";

      // A non-numeric size throws here and is wrapped in a JspTagException.
      int size = Integer.parseInt(strSize);

      String script = (String)request.getAttribute("script");
      if(script == null)
        script = "";

      int optionsCounter= 0;

      LocalePickerOption lpOption=null;
      List<LocalePickerOption> optionsList = new ArrayList<LocalePickerOption>();
      boolean isSelected = false;

      if(showDefault)
      {
        optionsCounter++;
        // The site-default option is selected only when no locale has been resolved.
        if(StringUtil.isEmpty(strLocale))
          isSelected=true;

        String strDefaultText = LocalizationUtil.getBundleString("locale_manager", "portal.locale.default");
        lpOption = new LocalePickerOption(isSelected, strDefaultText, "");
        optionsList.add(lpOption);
      }

      // Get the available locales and build the listing
      BbLocale locale = null;

      boolean isTypeUser = "USER".equalsIgnoreCase(type);
      boolean isTypeOrg= "ORG".equalsIgnoreCase(type);
      boolean isTypeCourse= "COURSE".equalsIgnoreCase(type);
      boolean isTypeDisplay= "DISPLAY".equalsIgnoreCase(type);

      // In read-only mode only the current locale is shown. With an empty locale the list stays
      // empty. isSelected here still carries the site-default result.
      if(isReadOnly && StringUtil.notEmpty(strLocale))
      {
        //Display locale in READ ONLY mode
        locale = LocaleManagerFactory.getInstance().getLocale(strLocale);
        lpOption = new LocalePickerOption(isSelected, locale.getName(), locale.getLocale());
        optionsList.add(lpOption);
      }
      else if(!isReadOnly)
      {
        //Display available locale options
        List<BbLocale> localeList = LocaleManagerFactory.getInstance().getAll();

        Iterator<BbLocale> iterObj = localeList.iterator();
        while(iterObj.hasNext())
        {
          locale = iterObj.next();
          // For type DISPLAY every locale is listed. Otherwise a locale must be available and also
          // enabled for the given type. Unknown types only require availability.
          if(!isTypeDisplay && (!locale.getIsAvailable() ||
              (isTypeUser && !locale.getIsUserEnabled()) ||
              (isTypeCourse && !locale.getIsCourseEnabled()) ||
              (isTypeOrg && !locale.getIsOrganizationEnabled())))
          {
            continue;
          }

          isSelected=false;
          optionsCounter++;

          // Check if this is the locale to be SELECTED
          if(strLocale != null && strLocale.equals(locale.getLocale()))
          {
            isSelected = true;
          }

          //create an option that goes into the options list
          lpOption = new LocalePickerOption(isSelected, locale.getName(), locale.getLocale());
          optionsList.add(lpOption);
        }
      }

      //whether there is more than one option to choose from
      boolean hasOptionsMoreThanOne = false;
      if(optionsCounter>1)
        hasOptionsMoreThanOne=true;

      // No option is marked as last for type DISPLAY.
      if(optionsList.size()>0 && !isTypeDisplay)
      {   //mark the last option
        lpOption = optionsList.get(optionsList.size()-1);
        lpOption.setLastOption(true);
      }

      LocalePickerRenderer renderer= new LocalePickerRenderer(targetUrl, hasOptionsMoreThanOne,
                              size, isInline, optionsList, script, isReadOnly);
      renderer.render(pageContext.getOut());
    }
    catch(Exception e)
    {
      throw new JspTagException("Unexpected exception", e);
    }
    finally
    {
      // reset runs even on failure, so a pooled tag instance does not carry attributes over to its
      // next use.
      reset();
    }

    return EVAL_PAGE;
  }

  /**
   * Clean up resources used by this class.
   */
  private void reset()
  {
    _targetUrl = null;
    _locale=null;
    _type=null;
    _size=null;
    _displayType=null;
    _script=null;
    _bShowDefault=false;
  }
}
