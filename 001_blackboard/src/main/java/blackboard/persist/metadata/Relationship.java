package blackboard.persist.metadata;

import java.util.List;

/**
 * How an entity relates to other objects through an attribute.
 */
public interface Relationship
{
  /** @return the objects related to the entity. */
  <T> List<T> getRelatedObjects(Object entity);
}
