package blackboard.persist.metadata;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.DbObjectMapFactory;

import java.util.Set;

/**
 * Builds the object map factory of an entity type, for the given (extension) attribute
 * definitions. Implementations are named in the entity type registry and need a no-argument
 * constructor.
 */
public interface DbObjectMapFactoryBuilder
{
  /**
   * dataType names the entity type; the builder class used is the one named in that type's
   * EntityRecord.
   */
  DbObjectMapFactory createMapFactory(DataType dataType, Set<PropertyAttributeDefinition> definitions);
}
