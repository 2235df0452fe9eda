package blackboard.persist.datatypeext;

import blackboard.persist.DataType;
import blackboard.persist.metadata.service.EntityTypeRegistry;

/**
 * A data type contributed by an extension (plug-in) rather than by a class of the platform.
 */
public interface DataTypeExtension
{
  /**
   * Must not be null: the factory calls equals on it when looking an extension up by key.
   */
  String getKey();

  DataType getDataType();

  /** @return the entity type registration of the data type. */
  EntityTypeRegistry.EntityRecord getEntityRecord();
}
