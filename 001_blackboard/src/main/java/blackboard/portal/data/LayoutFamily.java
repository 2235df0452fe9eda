package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import java.util.ArrayList;
import java.util.List;

/**
 * The layouts that share one tab (or course module page), with the modules fixed at the top of their columns.
 */
@Table( "layout_family" )
public class LayoutFamily extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( LayoutFamily.class );

  public enum Width
  {
    FULL, FIXED
  }

  public enum LayoutFamilyType
  {
    TAB, COURSE_MODULE_PAGE
  }

  @Column( "tab_pk1" )
  @RefersTo( Tab.class )
  private Id _tabId;

  /**
   * A new family is customizable, has full-width header and footer and is of type TAB until set
   * otherwise.
   */
  @Column( "customizable_ind" )
  private boolean _customizableInd = true;

  @Column( "header_width" )
  private Width _headerWidth = Width.FULL;

  @Column( "footer_width" )
  private Width _footerWidth = Width.FULL;

  @Column( "layout_family_type" )
  private LayoutFamilyType _layoutFamilyType = LayoutFamilyType.TAB;

  private List<Id> _columnTopModuleIds = new ArrayList<Id>();

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId( Id tabId )
  {
    _tabId = tabId;
  }

  public boolean getCustomizableInd()
  {
    return _customizableInd;
  }

  public void setCustomizableInd( boolean customizableInd )
  {
    _customizableInd = customizableInd;
  }

  public Width getHeaderWidth()
  {
    return _headerWidth;
  }

  public void setHeaderWidth( Width headerWidth )
  {
    _headerWidth = headerWidth;
  }

  public Width getFooterWidth()
  {
    return _footerWidth;
  }

  public void setFooterWidth( Width footerWidth )
  {
    _footerWidth = footerWidth;
  }

  public LayoutFamilyType getLayoutFamilyType()
  {
    return _layoutFamilyType;
  }

  public void setLayoutFamilyType( LayoutFamilyType layoutFamilyType )
  {
    _layoutFamilyType = layoutFamilyType;
  }

  public List<Id> getColumnTopModuleIds()
  {
    // Returns the live list, not a copy, so changes to it change this family.
    return _columnTopModuleIds;
  }

  public void setColumnTopModuleIds( List<Id> columnTopModuleIds )
  {
    // Stores the given list itself; null is kept as null.
    _columnTopModuleIds = columnTopModuleIds;
  }
}
