package blackboard.platform.batch.helper;

import blackboard.persist.DataType;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Finds the {@link EntityHelper} for a kind of entity.
 */
public class EntityHelperFactory
{
  private EntityHelperFactory()
  {
  }

  /**
   * @throws IllegalArgumentException when no helper handles the data type
   */
  public static EntityHelper getInstance( DataType dataType )
  {
    Collection<EntityHelper> helpers = ExtensionRegistryFactory.getInstance().getExtensions( EntityHelper.EXTENSION_POINT );
    // If two helpers share a data type, registry order decides which one is returned.
    for ( EntityHelper helper : helpers )
    {
      // With at least one helper registered, a null dataType throws NullPointerException here
      // instead of IllegalArgumentException.
      if ( dataType.equals( helper.getDataType() ) )
      {
        return helper;
      }
    }
    throw new IllegalArgumentException( "No batch entity helper for " + dataType );
  }
}
