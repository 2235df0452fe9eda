package blackboard.servlet.tags;

import blackboard.platform.contentsystem.data.artifact.ArtifactLearningObjectType;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.data.ActionDividerBean;
import blackboard.servlet.data.ActionInputBean;
import blackboard.servlet.data.ActionItemBean;
import blackboard.servlet.data.ActionMenuBean;
import blackboard.servlet.data.ActionOption;
import blackboard.servlet.data.ActionOptionGroup;
import blackboard.servlet.data.ActionSelectBean;
import blackboard.servlet.data.ngui.ActionMenuItem;
import blackboard.servlet.renderer.legacy.ActionInputBeanRenderer;
import blackboard.servlet.renderer.legacy.ActionItemRenderer;
import blackboard.servlet.renderer.legacy.ArtifactDiscoverButtonRenderer;
import blackboard.servlet.renderer.legacy.SearchActionItemRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionControlBarRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionMenuRenderer;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>
 * <code>blackboard.servlet.tags.ActionBarTag</code> is a tag handler class
 * used to implement actionBar.tag that is used to render an action menu, which
 * is used to execute some action on a page.
 * </p>
 */
public class ActionBarTag extends TagSupport
{

  /**
   * This is the action bar attribute that should be used by developers to put
   * the collection of actions that you wish to display into the attribute of an
   * object that all the action bars in a page associated to the current
   * objects.
   */
  public static final String ACTION_BAR_ATTRIBUTE = "actionBar";

  /**
   * Resource key looked up in the "cs_content" bundle for the visible text of the discover button.
   */
  private final static String DISCOVER_ARTIFACT_TITLE = "artifact.discover.content.actionbar.title";

  /**
   * <code>RETURN_VAL</code> is the value that indicates to the JSP that we want
   * the container to include the tag body.
   */
  private final static int RETURN_VAL = TagSupport.EVAL_BODY_INCLUDE;

  /**
   * Default number of leading items rendered inline before the rest are folded into the "other
   * items" menu.
   */
  private final static int DEFAULT_MAX = 4;

  /**
   * <code>_colInherit</code> is the working copy of the collection, filled by
   * nested tags and rendered at the end of the tag.
   */
  private List<ActionOption> _colInherit = null;

  /**
   * <code>_colAtt</code> is a collection attribute of the tag and
   * is used to store the values before copying them into _colInherit.
   */
  private List<ActionOption> _colAtt = new ArrayList<ActionOption>();

  private String _action = "";

  private String _icon = "";

  private int _max = DEFAULT_MAX;

  private String _onChange = "";

  private String _dropLabel = "";

  private boolean _renderSearchBarButton = false;

  private String _searchBarDiv = "";

  private ArtifactLearningObjectType _learningObjectType = null;

  private String _addLearningObjectUrl = null;

  private String _addLearningObjectUrlQueryParams = null;


  /**
   * Release or reset this tag.
   */
  protected void reset()
  {
    // A fresh list is made here, not cleared, because setCollection may have stored a list the
    // page owns.
    _colAtt = new ArrayList<ActionOption>();
    _max = DEFAULT_MAX;
    _renderSearchBarButton = false;
    _action = "";
    _icon = "";
    _onChange = "";
    _dropLabel = "";
    _searchBarDiv = "";
    // Null until doStartTag runs, so getCollection returns null to any caller outside a tag
    // invocation.
    _colInherit = null;
    _learningObjectType = null;
    _addLearningObjectUrl = null;
    _addLearningObjectUrlQueryParams = null;
  }

  /**
   * <p>
   * This method sets the action attribute.
   * </p>
   * 
   * @param action
   *          the action to set.
   */
  public void setAction(String action)
  {
    _action = action;
  }

  /**
   * <p>
   * The method gets the action attribute.
   * </p>
   * 
   * @return the action.
   */
  public String getAction()
  {
    return _action;
  }

  /**
   * <p>
   * The method sets the max items of the tag.
   * </p>
   * 
   * @param max
   *          the max to set
   */
  public void setMaxItems(int max)
  {
    _max = max;
  }

  /**
   * <p>
   * The method returns the max items attribute of the tag.
   * </p>
   * 
   * @return the max
   */
  public int getMaxItems()
  {
    return _max;
  }

  /**
   * @param onChange
   *          the onChange to set
   */
  public void setOnChange(String onChange)
  {
    _onChange = onChange;
  }

  /**
   * @return the onChange
   */
  public String getOnChange()
  {
    return _onChange;
  }

  /**
   * <p>
   * This method sets the the label on the drop down.
   * </p>
   * 
   * @param dropLabel
   *          the the label on the drop down to set
   */
  public void setDropLabel(String dropLabel)
  {
    _dropLabel = dropLabel;
  }

  /**
   * <p>
   * This method gets the the label on the drop down.
   * </p>
   * 
   * @return the the label on the drop down
   */
  public String getDropLabel()
  {
    return _dropLabel;
  }
  
  public String getSearchBarDiv()
  {
    return _searchBarDiv;
  }
  
  public void setSearchBarDiv(String searchBarDiv)
  {
    // Empty or null input is ignored, so once a div is set, a later empty value does not turn the
    // search button off until reset.
    if(StringUtil.notEmpty(searchBarDiv))
    {
      _renderSearchBarButton = true;
      _searchBarDiv = searchBarDiv;
    }
  }
  
  public void setArtifactLearningObjectType(ArtifactLearningObjectType learningObjectType)
  {
    _learningObjectType = learningObjectType;
  }
  
  
  /**
   * <p>
   * The method sets the icon of this tag.
   * </p>
   * 
   * @param icon
   *          the icon to set
   * 
   * @deprecated this attribute is not used when rendering the action bar.
   */
  @Deprecated
  public void setIcon(String icon)
  {
    _icon = icon;
  }

  /**
   * <p>
   * The method returns the icon of this tag.
   * </p>
   * 
   * @return the icon
   * 
   * @deprecated this attribute is not used when rendering the action bar.
   */
  @Deprecated
  public String getIcon()
  {
    return _icon;
  }

  /**
   * <p>
   * This method sets the collection object of ActionOption.
   * </p>
   * 
   * @param col
   *          the collection to set
   */
  public void setCollection(List<ActionOption> col)
  {
    _colAtt = col;
  }

  /**
   * <p>
   * The method returns the working list of ActionOption.
   * </p>
   * 
   * @return the collection
   */
  public List<ActionOption> getCollection()
  {
    return _colInherit;
  }

  /**
   * <p>
   * Intializes the TagHandler. This is called at the beginning of every tag
   * invocation through the doStartTag method.
   * </p>
   */
  private void initTag()
  {
    // Copy the attribute collection so nested tags can add to it.
    _colInherit = new ArrayList(_colAtt);
  }

  /**
   * <p>
   * The method is executed when the tag is encountered.
   * </p>
   * 
   * @return Page evaluation flag
   */
  @Override
  public int doStartTag()
  {
    initTag();
    return RETURN_VAL;
  }
  
  private void renderSearchActionItem( String searchItem
                                     , StringBuilder actionBarBodyBuf
                                     ) throws JspException
  {
    SearchActionItemRenderer renderer = new SearchActionItemRenderer(searchItem, getSearchBarButtonJavaScript());
    try
    {
      actionBarBodyBuf.append(renderer.render());
    } catch (Exception e)
    {
      throw new JspException(e);
    }
  }
  
  private void renderDiscoverButtonItem(StringBuilder actionBarBodyBuf)
  {
    StringBuilder discoverJsFunction = new StringBuilder();
      
    discoverJsFunction.append( "<!-- Begin Generated Javascript for showDiscoverArtifactDivAction Action -->\n" );
    discoverJsFunction.append( " <script type=\"text/javascript\" language=\"javascript\" >\n" );
    discoverJsFunction.append( " function showDiscoverArtifactDivAction()\n" );
    discoverJsFunction.append( " {\n" );
    discoverJsFunction.append( " var discoverArtifactDiv = document.getElementById(\"discoverArtifactDiv\");\n" );
    discoverJsFunction.append( " if( discoverArtifactDiv != null )\n" );
    discoverJsFunction.append( " {\n" );
    discoverJsFunction.append( " if( discoverArtifactDiv.style.display == \"block\"\n" );
    discoverJsFunction.append( " || discoverArtifactDiv.style.display == \"\"\n" );
    discoverJsFunction.append( " || discoverArtifactDiv.style.display == \"undefined\")\n" );
    discoverJsFunction.append( " {\n" );
    discoverJsFunction.append( " discoverArtifactDiv.style.display = \"none\";");
    discoverJsFunction.append( "    }\n" );  
    discoverJsFunction.append( " else" );
    discoverJsFunction.append( "    {\n" );
    discoverJsFunction.append( " discoverArtifactDiv.style.display = \"block\";");
    discoverJsFunction.append( "    }\n" );
    discoverJsFunction.append( " }\n" );
    discoverJsFunction.append( " }\n" );
    discoverJsFunction.append( " var remote = null;\n");
    discoverJsFunction.append( " function launchArtPicker()\n" );
    discoverJsFunction.append( " {\n" );
    // For type ALL this expression reads the picker select element on the page; for any other type
    // it is a quoted literal.
    discoverJsFunction.append( "   var artifactType = " + getArtifactTypeForArtifactPickerJs() + ";\n");
    // Places the 800-pixel-wide popup against the right edge of the screen, for example left=480
    // on a 1280-pixel screen.
    discoverJsFunction.append( "   lpix = screen.width - " + "800;\n");
    String options = ", 'picker_browse', 'width=800,height=500,resizable=yes,scrollbars=yes,status=yes,top=20,left='+lpix);\n";    
    discoverJsFunction.append( "   remote = window.open(" + createCatalogURL() + options);
    discoverJsFunction.append( " }"); 
    discoverJsFunction.append( " </script>"); 
    
    discoverJsFunction.append(" <li class=\"secondaryButton\" nowrap=\"nowrap\">\n");
    String link = "     <a  href=\"#\" onclick=\"javascript:" + discoverButtonJsFunctionCall() + ";return false;\">\n";
    discoverJsFunction.append(link);
    // The title is appended without escaping, unlike the "other items" label in doEndTag.
    String title = BundleManagerFactory.getInstance().getBundle("cs_content").getString(DISCOVER_ARTIFACT_TITLE);
    discoverJsFunction.append(title);
    discoverJsFunction.append("</a>\n");
    discoverJsFunction.append(" </li>\n");
    
    actionBarBodyBuf.append(discoverJsFunction.toString());
  }
  
  private void renderActionItemBean( ActionItemBean bean
                                   , StringBuilder actionBarBodyBuf
                                   ) throws JspException
  {
    ActionItemRenderer renderer = new ActionItemRenderer(bean.getTitle(), bean.getHref(), bean.getTarget(), bean.getFolder(), bean.isActive());
    try
    {
      actionBarBodyBuf.append(renderer.render());
    } catch (Exception e)
    {
      throw new JspException(e);
    }
  }

  private void renderSelectActionMenuItems( ActionSelectBean select
                                          , StringBuilder actionBarBodyBuf
                                          ) throws JspException
  {
    try
    {
      final List<ActionMenuItem> selectMenuItems = new ArrayList<ActionMenuItem>();
      selectMenuItems.addAll(convertActionOptionsToActionMenuItems(select.getOptions()));
      final List<ActionOptionGroup> optionGroups = select.getOptionGroups();
      if(optionGroups != null)
      {
        for(ActionOptionGroup optionGroup : optionGroups)
        {
          if(optionGroup != null)
          {
            selectMenuItems.addAll(convertActionOptionsToActionMenuItems(optionGroup.getOptions()));
          }
        }
      }
      // Plain options come first, then each non-null group's options in order, all flattened into
      // one menu with no group headings.
      final ActionMenuRenderer renderer = new ActionMenuRenderer(select.getTitle(), selectMenuItems, "true");
      actionBarBodyBuf.append(renderer.render());
    } catch (Exception e)
    {
      throw new JspException(e);
    }
  }
  
  private void renderOtherActionMenuItems(String title, List<ActionMenuItem> otherMenuItems, 
                                          StringBuilder actionBarBodyBuf) throws JspException
  {
    try
    {
      ActionMenuRenderer renderer = new ActionMenuRenderer(title, otherMenuItems, "true");
      actionBarBodyBuf.append(renderer.render());
    } catch (Exception e)
    {
      throw new JspException(e);
    }
  }
  
  private void renderActionMenuBean( ActionMenuBean menu , StringBuilder actionBarBodyBuf) throws JspException
  {
    try
    {
      List<ActionMenuItem> menuItem = convertActionOptionsToActionMenuItems(menu.getMenuItems());
      ActionMenuRenderer renderer = new ActionMenuRenderer(menu.getTitle(), menuItem, "true");
      actionBarBodyBuf.append(renderer.render());
    } catch (Exception e)
    {
      throw new JspException(e);
    }
  }

  /**
   * Takes the url format and list of options to convert into a list of ActionMenuItem.
   * @param url The url format. If the url doesn't have any place holders (%s) URLUTF8Encoding
   * will be removed. If it does have a place holder it is used as given. If the url is empty,
   * the option value is used directly; otherwise the option value is inserted into the url format.
   * @param actionOptions The options to convert from
   * @return The new list. Will not be null, but might be empty.
   */  
  public final static List<ActionMenuItem> convertActionOptionsToActionMenuItems(String url, List<ActionOption> actionOptions)
  {
    List<ActionMenuItem> menuItems = new ArrayList<ActionMenuItem>();
    if(null != actionOptions)
    {
      //Only decode the url if it doesn't have a place holder
      String givenUrl = url;
      // A null url throws here even though the empty check further down is null-safe; the private
      // overload always passes "".
      if(!givenUrl.contains("%s"))
      {
        //this needs to be decoded only if the given url does not includes the %s/query in it, since %s
        //cannot have URLUTF8Encoder.encode be applied on it.
        givenUrl = URLUTF8Encoder.decode(url);
      }
      
      for(ActionOption option : actionOptions)
      {
        String optionValue;
        // The original url is tested, not givenUrl; an empty url puts each option value in as the
        // href unchanged.
        if(StringUtil.isEmpty(url))
        {
          optionValue = option.getOptionValue();
        }
        else
        {
          // With no %s left, String.format returns the template for every option, so all items
          // share one href.
          optionValue = String.format(givenUrl, option.getOptionValue());
        }
        menuItems.add(new ActionMenuItem(option.getOptionLabel(), optionValue, ""));
      }
    }
    return menuItems;
  }

  /**
   * Converts the list of options into a list of ActionMenuItem, using each option value as is.
   * @param actionOptions The options to convert from
   * @return The new list. Will not be null, but might be empty.
   */
  private List<ActionMenuItem> convertActionOptionsToActionMenuItems(List<ActionOption> actionOptions)
  {
    return convertActionOptionsToActionMenuItems("", actionOptions);
  }
  
  private void renderActionInputBean( ActionInputBean inputBean
                                    , StringBuilder actionBarBodyBuf
                                    ) throws JspException
  {
    ActionInputBeanRenderer renderer = new ActionInputBeanRenderer(inputBean);
    try
    {
      actionBarBodyBuf.append(renderer.render());
    } catch (Exception e)
    {
      throw new JspException(e);
    }
  }
  
  private String getSearchBarButtonJavaScript()
  {
    StringBuilder searchJsFunction = new StringBuilder();
    
    if(_renderSearchBarButton)
    {
      searchJsFunction.append("<!-- Begin Generated Javascript for ShowSearchBar Action -->\n");
      searchJsFunction.append("<script type=\"text/javascript\" language=\"javascript\" >\n");
      searchJsFunction.append("<!--\n");
      searchJsFunction.append("function ");
      searchJsFunction.append(_searchBarDiv);
      searchJsFunction.append("Action()\n");
      searchJsFunction.append("{\n");
      searchJsFunction.append("  var searchBarDiv = document.getElementById(\"");
      searchJsFunction.append(_searchBarDiv);
      searchJsFunction.append("\");\n");
      searchJsFunction.append("  if( searchBarDiv != null )\n");
      searchJsFunction.append("  {\n");
      searchJsFunction.append("    if( searchBarDiv.style.display == \"block\"\n");
      searchJsFunction.append("     || searchBarDiv.style.display == \"\"\n");
      searchJsFunction.append("     || searchBarDiv.style.display == \"undefined\")\n");
      searchJsFunction.append("    {\n");
      searchJsFunction.append("      searchBarDiv.style.display = \"none\";");
      searchJsFunction.append("    }\n");  
      searchJsFunction.append("    else");
      searchJsFunction.append("    {\n");
      searchJsFunction.append("      searchBarDiv.style.display = \"block\";");
      searchJsFunction.append("    }\n");
      searchJsFunction.append("  }\n");
      searchJsFunction.append("}\n");
      searchJsFunction.append("-->\n");
      searchJsFunction.append("</script>\n");
      searchJsFunction.append("<!-- End Generated Javascript for ShowSearchBar Action -->\n");
    }
    
    return searchJsFunction.toString();
  }
  
  
  /**
   * <p>
   * The method executes when the tag is finished.
   * </p>
   * 
   * @return TagSupport.EVAL_PAGE
   * @throws JspTagException
   *           the tag exceptions
   * @throws JspException
   *           the generic exception
   */
  @Override
  public int doEndTag() throws JspTagException, JspException
  {
    try
    {   
      StringBuilder actionBarBodyBuf = new StringBuilder();
    
      List<ActionOption> col = getCollection();
  
      // A null or empty list skips every item, including the discover and search buttons, but an
      // empty bar container is still written.
      if (col != null && !col.isEmpty())
      {
        int length = col.size();
        int max = getMaxItems();
        // Clamps max to the list size; for example 2 items with max 4 gives max 2, and no overflow
        // menu is built.
        if (length < max)
        {
          max = length;
        }
        
        List<ActionSelectBean> actionSelectBeansToRightAlign = new ArrayList<ActionSelectBean>();
        int i = 0;
        for( ; i < max; i++ )
        {
          final Object obj = col.get(i);
          
          if(obj instanceof ActionDividerBean)
          {
            // Dividers are skipped but still count toward max, so each one uses up an inline slot.
            continue;
          }
          else if(obj instanceof ActionSelectBean)
          {
            final ActionSelectBean select = (ActionSelectBean)obj;
            
            if(select.isSimpleOptionList())
            {
              final List<ActionOption> options = select.getOptions();
              
              switch(options.size())
              {
                // There are no options at all, so we'll render this select option as an inactive ActionItem.
                case(0):
                {
                  select.setActive(false);
                  renderActionItemBean(select, actionBarBodyBuf);
                  break;
                }
                // We only have one option, and assume that this option is the default selection.
                // Render this option as an action item, and disable the select unless we have
                // a href value. 
                case(1):
                {
                  // A single-option select becomes a plain item, active only if it has an href.
                  select.setActive(StringUtil.notEmpty(select.getHref()));
                  renderActionItemBean(select, actionBarBodyBuf);
                  break;
                }
                // We'll need to render this select as a menu, built from its options
                // and its option groups, if any.
                default:
                {
                  if(select.isRightAlign())
                  {
                    actionSelectBeansToRightAlign.add(select);
                  }
                  else
                  {
                    // The loop index is stored as the select index, so it includes any skipped
                    // dividers.
                    select.setSelectIndex(i);
                    renderSelectActionMenuItems(select, actionBarBodyBuf);
                  }
                  break;
                }
              }
            }
            else
            {
              if(select.isRightAlign())
              {
                actionSelectBeansToRightAlign.add(select);
              }
              else
              {
                select.setSelectIndex(i);
                renderSelectActionMenuItems(select, actionBarBodyBuf);
              }
            }
          }
          else if(obj instanceof ActionInputBean)
          {
            final ActionInputBean input = (ActionInputBean)obj;
            renderActionInputBean(input, actionBarBodyBuf);
          }
          else if( obj instanceof ActionMenuBean )
          {
            final ActionMenuBean menu = (ActionMenuBean)obj;
            renderActionMenuBean(menu, actionBarBodyBuf);
          }
          else
          {
            final ActionItemBean item = (ActionItemBean)obj;
            item.setActive(StringUtil.notEmpty(item.getHref()));
            renderActionItemBean( item, actionBarBodyBuf );
          }
        }
        
        // Every item from max on must be an ActionItemBean; a select, menu, input or divider past
        // the limit throws ClassCastException.
        if( max < length )
        {
          List<ActionMenuItem> otherMenuItems = new ArrayList<ActionMenuItem>();
          
          for( int j = max, listVal = 0; j < length; j++, listVal++ )
          {
            final ActionItemBean itemBean = (ActionItemBean)col.get(j);
            final ActionMenuItem bean = new ActionMenuItem( itemBean.getTitle()
                                                         , itemBean.getHref()
                                                         , itemBean.getTarget()
                                                         );
            // listVal always equals the current list size, so this is an ordinary append in order.
            otherMenuItems.add(listVal, bean);
          }
                    
          final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
          final String otherActionsStr = TextFormat.escape(bundle.getString("menus.label.other_items"));
          
          renderOtherActionMenuItems(otherActionsStr, otherMenuItems, actionBarBodyBuf);
        }
        
        // Right-aligned selects are drawn after the overflow menu and get indexes from max upward,
        // so they cannot clash with inline indexes.
        int index = max;
        if(!actionSelectBeansToRightAlign.isEmpty())
        {
          for( ActionSelectBean select : actionSelectBeansToRightAlign)
          {
            select.setSelectIndex(index);           
            renderSelectActionMenuItems(select, actionBarBodyBuf);
            index++;
          }
        }
        // The discover and search buttons are always placed last in the body, after all collection
        // items.
        if( canShowArtifactDiscoverButton() )
        {
          renderDiscoverButtonItem(actionBarBodyBuf);
        }
        if(_renderSearchBarButton)
        {
          renderSearchActionItem(_searchBarDiv, actionBarBodyBuf);
        }
      }
      try
      {
        final ActionControlBarRenderer actionControlBarRenderer = new ActionControlBarRenderer(actionBarBodyBuf.toString());
        actionControlBarRenderer.renderLegacyBar(pageContext.getOut());
        // The discover button's markup is written again after the legacy bar; both outputs use the
        // same JavaScript call.
        if( canShowArtifactDiscoverButton() )
        {
          final ArtifactDiscoverButtonRenderer renderer = new ArtifactDiscoverButtonRenderer(discoverButtonJsFunctionCall());
          renderer.render(pageContext.getOut());
        }
      }
      catch(Exception e)
      {
        throw new JspException("Could not render action bar.", e);
      }
      
    }
    finally
    {
      // Runs even when rendering throws, so a pooled handler instance does not carry attributes
      // into its next use.
      reset();
    }

    return EVAL_PAGE;
  }

  private String getArtifactTypeForArtifactPickerJs()
  {
    // Only reached when canShowArtifactDiscoverButton holds, which already ensures the type is not
    // null.
    if( _learningObjectType.equals(ArtifactLearningObjectType.ALL) )
    {
      return "document.getElementById(\"artifactTypePicker\").value;\n";
    }
    else
    {
      return "'" + _learningObjectType.getArtifactType() + "'";
    }
  }

  private String discoverButtonJsFunctionCall()
  {
    if( _learningObjectType != null && _learningObjectType.equals(ArtifactLearningObjectType.ALL) )
    {
      return "showDiscoverArtifactDivAction()";
    }
    else
    {
      return "launchArtPicker()";
    }
  }

  private String createCatalogURL()
  {
    // Builds a JavaScript string expression, not a URL, and it is spliced into window.open;
    // artifactType is a JS variable set earlier in launchArtPicker.
    String showCatalogUrl = "'/webapps/bbcms/execute/artifact/artifactCatalog?" + 
        "action=catalogResults&" + 
        "isPicker=true&" + 
        "isFolderPicker=false&" + 
        "isFilePicker=true&" +
        "principalID=&" +
        "artifactType=' + artifactType";
    
    String courseId = getCourseId();
    if( StringUtil.notEmpty(courseId) )
    {
      showCatalogUrl += " + '&course_id=" + courseId + "'";
    }

    String contentId = getContentId();
    if( StringUtil.notEmpty(contentId) )
    {
      showCatalogUrl += " + '&content_id=" + contentId + "'"; 
    }
    
    //Needs to be here because the artifactType needs to be used which is defined before
    //the childURL is appended, so can't be defined in the beginning
    if(StringUtil.notEmpty(_addLearningObjectUrlQueryParams))
    {
      //need to encode - will decode in the child url, before we bring the child window to childURL      
      String encodedQueryParams = URLUTF8Encoder.encode(_addLearningObjectUrlQueryParams);
      showCatalogUrl += " + '&addLearningObjectUrlQueryParams=" + encodedQueryParams + "'";
    }
    
    if(StringUtil.notEmpty(_addLearningObjectUrl))
    {
      //need to encode - will decode in the child url, before we bring the child window to childURL      
      String encodedUrl = URLUTF8Encoder.encode(_addLearningObjectUrl);
      showCatalogUrl += " + '&addLearningObjectUrl=" + encodedUrl + "'";
    }
    
    return showCatalogUrl;
  }

  private String getCourseId()
  {
    // Returns null when the request has no bbContext attribute, and the course_id parameter is
    // then left out.
    Context ctx = (Context)pageContext.getRequest().getAttribute("bbContext");
    if( ctx != null && ctx.getCourseId() != null )
    {
      return ctx.getCourseId().toExternalString();
    }
    
    return null;
  }
  
  private String getContentId()
  {
    Context ctx = (Context)pageContext.getRequest().getAttribute("bbContext");
    if( ctx != null && ctx.getContentId() != null )
    {
      return ctx.getContentId().toExternalString();
    }
    
    return null;
  }
  
  private boolean canShowArtifactDiscoverButton()
  {    
    // The type null check is second, but it depends on nothing else; all three parts have to be
    // true.
    return isContentArtifactDiscoveryEnabled()  
            && _learningObjectType != null
            && isArtifactEnabled();
  }

  private boolean isContentArtifactDiscoveryEnabled()
  {
    return ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().isContentArtifactDiscoveryEnabled();
  }
  
  /**
   * Set the url that the user should be sent to click the add button. This will be called
   * with the appropriate path for the artifact type for this button.
   * 
   * @param addLearningObjectUrl
   */
  public void setAddLearningObjectUrl(String addLearningObjectUrl)
  {
    this._addLearningObjectUrl = addLearningObjectUrl;
  }
  
  /**
   * See documentation for javadoc for ActionDiscoverArtifactButtonTag
   */
  public void setAddLearningObjectUrlQueryParams(String addLearningObjectUrlQueryParams)
  {
    _addLearningObjectUrlQueryParams = addLearningObjectUrlQueryParams;
  }
  
  /**
   * Returns true if Artifact capability is enabled.
   */
  private boolean isArtifactEnabled()
  {
  	ContentSystemServiceEx svc = ContentSystemServiceExFactory.getInstance();
  	return svc.getArtifactDocumentManager().isContentArtifactEnabled() && svc.isContentSystemEnabled();
  }

}
