package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.DataType;
import blackboard.platform.security.Domain;

/**
 * The security domain created for each node of the institutional hierarchy; node administrators
 * are the administrators of the node's domain.
 */
public class NodeDomain extends Domain
{
  /**
   * Serialization version of this Domain subclass.
   */
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( NodeDomain.class );

  /**
   * Reports NodeDomain's own data type instead of the one Domain would give.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
