package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A tab group: an ordered set of tabs offered to users, possibly restricted to some institution
 * roles (see TabGroupInstRoles).
 */
@Cacheable
@Table("tab_group")
public class TabGroup extends AbstractIdentifiable
{
  /**
   * Identifies tab groups to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType( TabGroup.class );

  @Column("label")
  private String _label;
  /**
   * Orders the groups themselves; tabs inside a group are ordered by the position in TabTabGroup.
   */
  @Column("position")
  private int _position;
  /**
   * New groups start enabled, and the column is declared with the default "enabled" as well.
   */
  @Column(value = "enabled_ind", def = "enabled")
  private boolean _enabled = true;
  /**
   * When false, TabGroupControl opens the group to every user and ignores its TabGroupInstRoles
   * rows.
   */
  @Column("restrict_to_roles")
  private boolean _restrictToRoles;
  @Column("allow_add_personal_tab_ind")
  private boolean _allowAddPersonalTab;
  @Column("allow_add_system_tab_ind")
  private boolean _allowAddSystemTab;
  @Column("ext_ref")
  private String _extRef;

  public String getLabel() { return _label; }
  public void setLabel( String label ) { _label = label; }
  public int getPosition() { return _position; }
  public void setPosition( int position ) { _position = position; }
  public boolean isEnabled() { return _enabled; }
  public void setEnabled( boolean enabled ) { _enabled = enabled; }
  /**
   * Boxed for callers that expect a Boolean; it is never null because the field is primitive.
   */
  public Boolean isRestrictToRoles() { return Boolean.valueOf( _restrictToRoles ); }
  public void setRestrictToRoles( boolean restrictToRoles ) { _restrictToRoles = restrictToRoles; }
  public boolean isAllowAddPersonalTab() { return _allowAddPersonalTab; }
  public void setAllowAddPersonalTab( boolean allow ) { _allowAddPersonalTab = allow; }
  public boolean isAllowAddSystemTab() { return _allowAddSystemTab; }
  public void setAllowAddSystemTab( boolean allow ) { _allowAddSystemTab = allow; }
  public String getExtRef() { return _extRef; }
  public void setExtRef( String extRef ) { _extRef = extRef; }
}
