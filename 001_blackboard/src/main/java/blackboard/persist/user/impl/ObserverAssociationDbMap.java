package blackboard.persist.user.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * The map of {@link BbObserverAssociation} to the observer_user table.
 */
public final class ObserverAssociationDbMap
{
  /**
   * Built from the annotations on BbObserverAssociation. The observer queries join observer_user
   * through this map.
   */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(BbObserverAssociation.class);

  private ObserverAssociationDbMap()
  {
  }
}
