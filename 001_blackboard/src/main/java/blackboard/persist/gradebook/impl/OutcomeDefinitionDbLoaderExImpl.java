package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

/**
 * Loads gradable items from gradebook_main through GradebookDbMaps.OUTCOME_DEFINITION_MAP.
 */
public class OutcomeDefinitionDbLoaderExImpl extends NewBaseDbLoader<OutcomeDefinition> implements
    OutcomeDefinitionDbLoaderEx
{
  /** @return the course's gradable items whose content item has the content handler. */
  @Override
  public List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(GradebookDbMaps.OUTCOME_DEFINITION_MAP, "gm");
    // Joins cc.id to gm.ContentId; as an inner join, gradable items with no content item are never
    // returned.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "cc", "id", "ContentId", false);
    // Each condition names a mapping under its own alias: CourseId on gm, ContentHandler on cc.
    query.getCriteria().add(query.getCriteria().createBuilder("gm").equal("CourseId", courseId));
    CriterionBuilder content = query.getCriteria().createBuilder("cc");
    query.getCriteria().add(content.equal("ContentHandler", contentHandler));
    return loadList(query, null);
  }
}
