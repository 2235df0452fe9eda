package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Places a tab in a tab group at a position.
 */
@Cacheable
@Table("tab_tab_group")
public class TabTabGroup extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public TabTabGroup()
  {
  }

  public static final DataType DATA_TYPE = new DataType( TabTabGroup.class );

  /**
   * A tab may sit in several groups, one row per group, each with its own position.
   */
  @Column("tab_pk1")
  @RefersTo(Tab.class)
  private Id _tabId;
  @Column("tab_group_pk1")
  @RefersTo(TabGroup.class)
  private Id _tabGroupId;
  /**
   * Orders the tab within this group only; the same tab can have different positions in different
   * groups.
   */
  @Column("position")
  private int _position;

  public Id getTabId() { return _tabId; }
  public void setTabId( Id tabId ) { _tabId = tabId; }
  public Id getTabGroupId() { return _tabGroupId; }
  public void setTabGroupId( Id tabGroupId ) { _tabGroupId = tabGroupId; }
  public int getPosition() { return _position; }
  public void setPosition( int position ) { _position = position; }
}
