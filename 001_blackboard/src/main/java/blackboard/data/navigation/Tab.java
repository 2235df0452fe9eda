package blackboard.data.navigation;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A portal tab: a top-level page of the portal, shown by the navigation item named by its handle
 * or, for an HREF tab, by a URL.
 */
@Cacheable
@Table("tab")
public class Tab extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( Tab.class );

  /** Whether a tab belongs to the system (portal) or to course navigation. */
  public enum Scope
  {
    SYSTEM, COURSE
  }

  /** How a tab shows its page: by its modules, or by a URL. */
  public enum Type
  {
    MODULE, HREF
  }

  /** What a course module page shows as its title: its label or its page header. */
  public enum TitleType
  {
    LABEL, PAGE_HEADER
  }

  /** The built-in tabs that list the user's courses and organizations. */
  public enum TabType
  {
    /**
     * The lowercase constant names matter because name() is the value used as both the handle and
     * the external reference.
     */
    courses, community;

    /**
     * The navigation item handle of the tab.
     */
    public String getHandle()
    {
      return name();
    }

    /**
     * The external reference of the tab group showing this type of course, as matched against
     * TabGroup.getExtRef() and passed in the tab_group request parameter.
     */
    public String getExtRef()
    {
      // Both getHandle() and getExtRef() return the constant name. Renaming courses or community
      // therefore changes the navigation handle and the tab_group value together.
      return name();
    }
  }

  @Column("label")
  private String _label;
  @Column("links_label")
  private String _linksLabel;
  @Column("sponsors_label")
  private String _sponsorsLabel;
  /**
   * Used by HREF tabs. MODULE tabs are shown through their navigation item instead.
   */
  @Column("url")
  private String _url;
  /**
   * A new tab starts at position 0.
   */
  @Column("position")
  private int _position;
  /**
   * A new tab is SYSTEM scoped, of MODULE type, enabled, titled by its label, and may be deleted
   * and disabled. All of its availability flags and role restriction start false.
   */
  @Column(value = "tab_scope", def = "tab_scope")
  private Scope _scope = Scope.SYSTEM;
  @Column("tab_type")
  private Type _type = Type.MODULE;
  @Column("enabled_ind")
  private boolean _isEnabled = true;
  @Column("navigation_item_handle")
  private String _navigationItemHandle;
  @Column("ext_ref")
  private String _extRef;
  /**
   * Null for a new tab until it is set.
   */
  @Column("crsmain_pk1")
  private Id _courseId;
  @Column("short_name")
  private String _shortName;
  /**
   * Shown as the title when the title type is PAGE_HEADER.
   */
  @Column("page_header")
  private FormattedText _pageHeader;
  @Column("title_type")
  private TitleType _titleType = TitleType.LABEL;
  @Column("search_label")
  private String _searchLabel;
  @Column("course_search_label")
  private String _courseSearchLabel;
  @Column("tools_label")
  private String _toolsLabel;
  @Column("allow_delete_ind")
  private boolean _allowDelete = true;
  @Column("allow_disable_ind")
  private boolean _allowDisable = true;
  @Column("search_avail_ind")
  private boolean _isSearchAvailable;
  @Column("course_search_avail_ind")
  private boolean _isCourseSearchAvailable;
  @Column("links_avail_ind")
  private boolean _isLinksAvailable;
  @Column("sponsors_avail_ind")
  private boolean _isSponsorsAvailable;
  @Column("tools_avail_ind")
  private boolean _isToolsAvailable;
  @Column("restrict_to_roles_ind")
  private boolean _restrictToRoles;

  /**
   * Here getLabel() and getPersistentLabel() both return the stored field.
   */
  public String getLabel() { return _label; }
  public void setLabel( String label ) { _label = label; }

  /**
   * The label as stored, before any localization of built-in labels.
   */
  public String getPersistentLabel() { return _label; }

  public String getLinksLabel() { return _linksLabel; }
  public void setLinksLabel( String linksLabel ) { _linksLabel = linksLabel; }
  public String getSponsorsLabel() { return _sponsorsLabel; }
  public void setSponsorsLabel( String sponsorsLabel ) { _sponsorsLabel = sponsorsLabel; }
  public String getUrl() { return _url; }
  public void setUrl( String url ) { _url = url; }
  public int getPosition() { return _position; }
  public void setPosition( int position ) { _position = position; }
  public Scope getScope() { return _scope; }
  public void setScope( Scope scope ) { _scope = scope; }
  public Type getType() { return _type; }
  public void setType( Type type ) { _type = type; }
  public boolean getIsEnabled() { return _isEnabled; }
  public void setIsEnabled( boolean isEnabled ) { _isEnabled = isEnabled; }
  public String getNavigationItemHandle() { return _navigationItemHandle; }
  public void setNavigationItemHandle( String handle ) { _navigationItemHandle = handle; }
  public String getExtRef() { return _extRef; }
  public void setExtRef( String extRef ) { _extRef = extRef; }
  public Id getCourseId() { return _courseId; }
  public void setCourseId( Id courseId ) { _courseId = courseId; }
  public String getShortName() { return _shortName; }
  public void setShortName( String shortName ) { _shortName = shortName; }
  public FormattedText getPageHeader() { return _pageHeader; }
  public void setPageHeader( FormattedText pageHeader ) { _pageHeader = pageHeader; }
  public TitleType getTitleType() { return _titleType; }
  public void setTitleType( TitleType titleType ) { _titleType = titleType; }
  public String getSearchLabel() { return _searchLabel; }
  public void setSearchLabel( String searchLabel ) { _searchLabel = searchLabel; }
  public String getCourseSearchLabel() { return _courseSearchLabel; }
  public void setCourseSearchLabel( String courseSearchLabel ) { _courseSearchLabel = courseSearchLabel; }
  public String getToolsLabel() { return _toolsLabel; }
  public void setToolsLabel( String toolsLabel ) { _toolsLabel = toolsLabel; }
  public boolean getAllowDelete() { return _allowDelete; }
  public void setAllowDelete( boolean allowDelete ) { _allowDelete = allowDelete; }
  public boolean getAllowDisable() { return _allowDisable; }
  public void setAllowDisable( boolean allowDisable ) { _allowDisable = allowDisable; }
  public boolean getIsSearchAvailable() { return _isSearchAvailable; }
  public void setIsSearchAvailable( boolean available ) { _isSearchAvailable = available; }
  public boolean getIsCourseSearchAvailable() { return _isCourseSearchAvailable; }
  public void setIsCourseSearchAvailable( boolean available ) { _isCourseSearchAvailable = available; }
  public boolean getIsLinksAvailable() { return _isLinksAvailable; }
  public void setIsLinksAvailable( boolean available ) { _isLinksAvailable = available; }
  public boolean getIsSponsorsAvailable() { return _isSponsorsAvailable; }
  public void setIsSponsorsAvailable( boolean available ) { _isSponsorsAvailable = available; }
  public boolean getIsToolsAvailable() { return _isToolsAvailable; }
  public void setIsToolsAvailable( boolean available ) { _isToolsAvailable = available; }
  public boolean getRestrictToRoles() { return _restrictToRoles; }
  public void setRestrictToRoles( boolean restrictToRoles ) { _restrictToRoles = restrictToRoles; }
}
