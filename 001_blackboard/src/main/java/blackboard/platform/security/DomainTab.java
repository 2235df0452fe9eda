package blackboard.platform.security;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Links a tab to the domain it administers.
 */
@Table("domain_tab")
public class DomainTab extends AbstractIdentifiable
{
  /**
   * The data type that names this class to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(DomainTab.class);

  /**
   * domain_pk1 holds the Id of a Domain and tab_pk1 the Id of a Tab. Each def gives the property
   * name used for the column.
   */
  @Column(value = "domain_pk1", def = "domainId")
  @RefersTo(Domain.class)
  private Id _domainId;
  @Column(value = "tab_pk1", def = "tabId")
  @RefersTo(Tab.class)
  private Id _tabId;

  public Id getDomainId() { return _domainId; }
  public void setDomainId(Id domainId) { _domainId = domainId; }
  public Id getTabId() { return _tabId; }
  public void setTabId(Id tabId) { _tabId = tabId; }
}
