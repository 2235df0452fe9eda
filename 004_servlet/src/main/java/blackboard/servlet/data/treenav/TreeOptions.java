package blackboard.servlet.data.treenav;

/**
 * Display settings for a tree widget, as plain getters and setters. Icons default to null, icons
 * are shown, and one-click expand is on by default.
 */
public class TreeOptions
{
  /**
   * A null icon value means no icon has been set for that node kind.
   */
  private String _rootIcon = null;

  private String _leafIcon = null;

  private String _nodeIcon = null;

  private String _selectedNodeIcon = null;

  private boolean _nodeEditable = false;

  private boolean _showIcons = true;

  private boolean _useRowSelectionMode = false;

  private boolean _oneClickExpand = true;

  private boolean _selectedCookieEnabled = false;

  private boolean _checkboxEnabled = false;

  private boolean _oneTreeSelect = false;

  /**
   * Passed through unchanged; setSort does not validate the value, and the default is "no".
   */
  private String _sort = "no"; //$NON-NLS-1$

  /**
   * @return the nodeEditable
   */
  public boolean isNodeEditable()
  {
    return _nodeEditable;
  }

  /**
   * @param newVar
   *          the nodeEditable to set
   */
  public void setNodeEditable(boolean newVar)
  {
    this._nodeEditable = newVar;
  }

  /**
   * @return the selectedCookieEnabled
   */
  public boolean isSelectedCookieEnabled()
  {
    return _selectedCookieEnabled;
  }

  /**
   * @param newVar
   *          the selectedCookieEnabled to set
   */
  public void setSelectedCookieEnabled(boolean newVar)
  {
    this._selectedCookieEnabled = newVar;
  }

  /**
   * @return the leafIcon
   */
  public String getLeafIcon()
  {
    return _leafIcon;
  }

  /**
   * @param newVar
   *          the leafIcon to set
   */
  public void setLeafIcon(String newVar)
  {
    this._leafIcon = newVar;
  }

  /**
   * @return the nodeIcon
   */
  public String getNodeIcon()
  {
    return _nodeIcon;
  }

  /**
   * @param newVar
   *          the nodeIcon to set
   */
  public void setNodeIcon(String newVar)
  {
    this._nodeIcon = newVar;
  }

  /**
   * @return the oneClickExpand
   */
  public boolean isOneClickExpand()
  {
    return _oneClickExpand;
  }

  /**
   * @param newVar
   *          the oneClickExpand to set
   */
  public void setOneClickExpand(boolean newVar)
  {
    this._oneClickExpand = newVar;
  }

  /**
   * @param oneSelectedTree
   *          the oneSelectedTree to set
   */
  public void setOneTreeSelect(boolean oneSelectedTree)
  {
    this._oneTreeSelect = oneSelectedTree;
  }

  /**
   * @return the oneSelectedTree
   */
  public boolean isOneTreeSelect()
  {
    return _oneTreeSelect;
  }

  /**
   * @return the rootIcon
   */
  public String getRootIcon()
  {
    return _rootIcon;
  }

  /**
   * @param newVar
   *          the rootIcon to set
   */
  public void setRootIcon(String newVar)
  {
    this._rootIcon = newVar;
  }

  /**
   * @return the selectedNodeIcon
   */
  public String getSelectedNodeIcon()
  {
    return _selectedNodeIcon;
  }

  /**
   * @param newVar
   *          the selectedNodeIcon to set
   */
  public void setSelectedNodeIcon(String newVar)
  {
    this._selectedNodeIcon = newVar;
  }

  /**
   * @return the showIcons
   */
  public boolean isShowIcons()
  {
    return _showIcons;
  }

  /**
   * @param newVar
   *          the showIcons to set
   */
  public void setShowIcons(boolean newVar)
  {
    this._showIcons = newVar;
  }

  /**
   * @return the useRowSelectionMode
   */
  public boolean isUseRowSelectionMode()
  {
    return _useRowSelectionMode;
  }

  /**
   * @param newVar
   *          the useRowSelectionMode to set
   */
  public void setUseRowSelectionMode(boolean newVar)
  {
    this._useRowSelectionMode = newVar;
  }

  /**
   * @return the checkboxEnabled
   */
  public boolean isCheckboxEnabled()
  {
    return _checkboxEnabled;
  }

  /**
   * @param newVar
   *          the checkboxEnabled to set
   */
  public void setCheckboxEnabled(boolean newVar)
  {
    this._checkboxEnabled = newVar;
  }

  public void setSort(String sort)
  {
    _sort = sort;
  }

  public String getSort()
  {
    return _sort;
  }

}
