package blackboard.persist.metadata;

import java.util.List;

/**
 * How an entity relates to other objects through an attribute.
 *
 * @param <S> the type of the entity holding the attribute
 * @param <T> the type of the related objects
 * @param <K> the type of the values identifying the related objects in the attribute
 */
public interface Relationship<S, T, K>
{
  /** @return the objects related to the entity. */
  List<T> getRelatedObjects(S entity);
}
