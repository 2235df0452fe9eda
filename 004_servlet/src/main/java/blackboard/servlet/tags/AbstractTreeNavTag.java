/*
 * Holds the attributes of a tree-navigation JSP body tag, checks in doStartTag that the style
 * sheet and style prefix come as a pair, and buffers the tag body. doEndTag calls reset so a
 * reused instance starts from blank attributes and a fresh TreeOptions. getTreeOptionsJS turns the
 * options into JavaScript statements on the object named by the name attribute, and jsString
 * quotes single values for it.
 */
package blackboard.servlet.tags;

import blackboard.platform.intl.JsResource;
import blackboard.servlet.data.treenav.TreeOptions;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Customized abstract tree node tag which implements {@link TreeOptionsTagSupport}
 * @see BodyTagSupport
 */
public class AbstractTreeNavTag extends BodyTagSupport implements TreeOptionsTagSupport
{
  private static final long serialVersionUID = -6610726301592820668L;
	
  public static final String WEB_PATH = "/webapps/taglibs/interfaces/standard/taglib";
  public static final String NLS_TREE_JS = WEB_PATH + "/nlsTree/nlstree.js";
  public static final String NLS_TREE_CSS = WEB_PATH + "/nlsTree/nlstree.css";
  
  /**
   * Marked transient, so it is not serialized with the tag; it is replaced either by
   * setTreeOptions or by a new instance in reset.
   */
  private transient TreeOptions     _treeOptions = new TreeOptions();
  private String      _name;
  private String      _treeCSS;
  private String      _ctxMenuName;
  private String      _treeStylePrefix;
  private String      _target;
  
  /**
   * Clears every attribute and creates a new TreeOptions. doEndTag calls it so values from one tag
   * use do not carry into the next use of the same instance.
   */
  protected void reset()
  {
    _ctxMenuName = null;
    _name = null;
    _target = null;
    _treeCSS = null;
    _treeStylePrefix = null;
    _treeOptions = new TreeOptions();
  }

  @Override
  public int doStartTag() throws JspException
  {
    // The style sheet and style prefix must be set together. Setting only one throws before the
    // body is evaluated.
    if (null != _treeCSS && null == _treeStylePrefix)
      throw new JspException("The treeStylePrefix attribute must be specified if the treeStyleSheet attribute is specified.");

    if (null != _treeStylePrefix && null == _treeCSS)
      throw new JspException("The treeStyleSheet attribute must be specified if the treeStylePrefix attribute is specified.");

    // Asks the container to capture the tag body in a BodyContent buffer rather than write it
    // straight to the page.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    reset();  // ensure instance variables are clean for next use
    return super.doEndTag();
  }
  
  /* (non-Javadoc)
   * @see blackboard.servlet.tags.TreeOptionsTagSupport#setTreeOptions(blackboard.servlet.data.treenav.TreeOptions)
   */
	@Override
	public void setTreeOptions(TreeOptions options)
	{
	  _treeOptions = options;
	}
	
	public TreeOptions getTreeOptions()
	{
	  return _treeOptions;
	}
	
	public void setTreeStyleSheet(String url)
	{
	  _treeCSS = url;
	}
	
	public String getTreeStyleSheet()
	{
	  return _treeCSS;
	}
	
	public void setTreeStylePrefix(String stylePrefix)
	{
	  _treeStylePrefix = stylePrefix;
	}
	
	public String getTreeStylePrefix()
	{
	  return _treeStylePrefix;
	}
	
	public void setName(String name)
	{
	  // The name is emitted as the object prefix of each generated JavaScript line. A null
	  // argument throws NullPointerException here.
	  _name = name.trim();
	}
	
	public String getName()
	{
	  return _name;
	}
	
	public void setContextMenuName(String ctxMenuName)
	{
	  _ctxMenuName = ctxMenuName;
	}
	
	public String getContextMenuName()
	{
	  return _ctxMenuName;
	}
	
	public void setTarget(String target)
	{
	  _target = target;
	}
	
	public String getTarget()
	{
	  return _target;
	}
	
  /**
   * Handles encoding for JavaScript string.
   */
  protected String jsString(String val)
  {
    // A null value becomes the unquoted JavaScript literal null. Any other value is encoded and
    // wrapped in single quotes, so "a" gives 'a'.
    if (null == val)
      return "null";
    
    return "'" + JsResource.encode(val) + "'";    
  }
  
  protected StringBuilder getTreeOptionsJS()
  {
    StringBuilder js = new StringBuilder();
    
    // With _name "tree" and icons shown, this emits "tree.opt.icon = true;". A null _name is
    // appended as the text "null".
    js.append(_name).append(".opt.icon = ").append(_treeOptions.isShowIcons()).append(";").append("\n");
    js.append(_name).append(".opt.check = ").append(_treeOptions.isCheckboxEnabled()).append(";").append("\n");
    js.append(_name).append(".opt.editable = ").append(_treeOptions.isNodeEditable()).append(";").append("\n");
    js.append(_name).append(".opt.selRow = ").append(_treeOptions.isUseRowSelectionMode()).append(";").append("\n");
    js.append(_name).append(".opt.oneClick = ").append(_treeOptions.isOneClickExpand()).append(";").append("\n");
    js.append(_name).append(".opt.enableCookie = ").append(_treeOptions.isSelectedCookieEnabled()).append(";").append("\n");
    js.append(_name).append(".opt.oneTreeSel = ").append(_treeOptions.isOneTreeSelect()).append(";").append("\n");    
    // Sort goes through jsString, so an unset sort becomes JavaScript null instead of a quoted
    // string.
    js.append(_name).append(".opt.sort = ").append(jsString(_treeOptions.getSort())).append(";").append("\n");

    // Each optional setting below is emitted only when it is non-null, so settings that were not
    // given add no line.
    if (null != _treeStylePrefix)
      js.append(_name).append(".opt.stlprf =").append("'").append(_treeStylePrefix).append("';").append("\n");

    if (null != _treeOptions.getRootIcon())
      js.append(_name).append(".ico.rot = '").append(_treeOptions.getRootIcon()).append("';").append("\n");
    
    if (null != _treeOptions.getSelectedNodeIcon())
      js.append(_name).append(".ico.opf = '").append(_treeOptions.getSelectedNodeIcon()).append("';").append("\n");

    if (null != _treeOptions.getNodeIcon())
      js.append(_name).append(".ico.clf = '").append(_treeOptions.getNodeIcon()).append("';").append("\n");
    
    if (null != _treeOptions.getLeafIcon())
      js.append(_name).append(".ico.chd = '").append(_treeOptions.getLeafIcon()).append("';").append("\n");
    
    return js;
  }
}
