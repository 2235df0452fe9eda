package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;

/**
 * Loads OutcomeDefinition objects.
 */
public interface OutcomeDefinitionDbLoaderEx extends Loader
{
  String TYPE = "OutcomeDefinitionDbLoaderEx";
  /**
   * Default is the factory for this loader, built from the interface and TYPE.
   */
  DbLoaderFactory<OutcomeDefinitionDbLoaderEx> Default = DbLoaderFactory.newInstance(OutcomeDefinitionDbLoaderEx.class, TYPE);

  /**
   * Returns the course's gradable items whose content item uses the given content handler.
   */
  List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler) throws KeyNotFoundException, PersistenceException;
}
