package blackboard.persist.impl.mapping;

/**
 * Creates object maps.
 */
public interface DbObjectMapFactory
{
  DbObjectMap createDbObjectMap();
}
