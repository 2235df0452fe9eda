package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Lesson;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.List;

/**
 * @blackboard.selling true
 */
public class LearningUnitHelper
{

  /**
   * Quick convenience function to return the learning unit containing the current content in
   * this current context (or null).
   * 
   * @return the containing Lesson, or null
   * @throws PersistenceException
   */
  public static Lesson getContainingLearningUnit() throws PersistenceException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    if (context.hasContentContext())
    {
      // Without a content context this returns null and does not look anything up.
      return getContainingLearningUnit(context.getContent());
    }
    return null;
  }

  /**
   * Return the learning unit that is the ancestor of or identical to the specified content.
   * This method searches for a learning module ancestor for the given content.
   * @param content
   * @return Lesson if a learning module ancestor is found, else null
   * @throws PersistenceException
   */
  public static Lesson getContainingLearningUnit(Content content) throws PersistenceException
  {
    // Walks the content path in the order the loader returns it, and the first item that is a
    // Lesson wins.
    List<Content> ancestors = ContentDbLoader.Default.getInstance().loadContentPath(content.getId());
    for (Content ancestor : ancestors)
    {
      // Both checks are needed: the flag alone does not guarantee the object can be cast to
      // Lesson.
      if (ancestor.getIsLesson() && ancestor instanceof Lesson)
      {
        return (Lesson)ancestor;
      }
    }
    // The content itself is checked only after no ancestor matched, so an enclosing lesson takes
    // priority.
    if (content.getIsLesson() && content instanceof Lesson)
    {
      return (Lesson)content;
    }
    return null;
  }

}
