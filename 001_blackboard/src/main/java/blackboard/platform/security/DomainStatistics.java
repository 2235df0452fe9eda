/*
 * Extends Domain with a readable administrator count. Both constructors set the count to -1, and
 * getAdminCount returns it unchanged until something else writes the ADMIN_COUNT attribute.
 */
package blackboard.platform.security;

import blackboard.persist.DataType;

/**
 * Represents statistical data for a Domain
 */
public class DomainStatistics extends Domain {

  private static final long serialVersionUID = 1809417336009664400L;
  
  public static final DataType DATA_TYPE = new DataType(DomainStatistics.class);

  @Override
  public DataType getDataType() {
    return DATA_TYPE;
  }
  
  public DomainStatistics() {
    _bbAttributes.setInteger(DomainDef.ADMIN_COUNT, -1);
  }
  
  public int getAdminCount() {
    return _bbAttributes.getInteger(DomainDef.ADMIN_COUNT);
  }
}
