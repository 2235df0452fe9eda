package blackboard.admin.persist.course.impl.clone.operator.helper;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.util.UuidFactory;

import java.util.Collection;

/**
 * Copies the grade center columns of a tool, named by their link ids, from one course to another
 * when the grade center itself is not copied.
 */
public class GradebookColumnCopier
{
  /**
   * Told about each column copied.
   */
  public interface OnCopyHandler
  {
    public void afterCopy(GradableItem originalItem, GradableItem copiedItem);
  }

  /**
   * Handler doing nothing, for subclasses that handle only some events.
   */
  public static class BaseOnCopyHandler implements OnCopyHandler
  {
    public void afterCopy(GradableItem originalItem, GradableItem copiedItem)
    {
    }
  }

  private final Id _srcCourseId;
  private final Id _tgtCourseId;
  private final Collection<String> _linkRefIds;

  public GradebookColumnCopier(Id srcCourseId, Id tgtCourseId, Collection<String> linkRefIds)
  {
    _srcCourseId = srcCourseId;
    _tgtCourseId = tgtCourseId;
    _linkRefIds = linkRefIds;
  }

  /**
   * Copies each source column with one of the link ids to the end of the target grade center.
   *
   * @param newLinkIds whether the copies get new link ids rather than the source ones
   */
  public void copy(OnCopyHandler handler, boolean newLinkIds)
  {
    GradableItemDAO dao = GradableItemDAO.get();
    for (String linkRefId : _linkRefIds)
    {
      GradableItem original = dao.getGradableItemByCourseIdAndLinkRefId(_srcCourseId, linkRefId);
      // A link id with no column in the source course is skipped, and the handler is not called
      // for it.
      if (original == null)
      {
        continue;
      }
      // A second load gives an instance to turn into the copy, leaving the original unchanged.
      GradableItem copied = dao.getGradableItemByCourseIdAndLinkRefId(_srcCourseId, linkRefId);
      // The id is cleared so the copy is stored as a new column, not written over the source one.
      copied.setId(Id.UNSET_ID);
      copied.setCourseId(_tgtCourseId);
      // The max position is read again on each pass, so copies land in order after all existing
      // columns. With a max of 7, the first copy gets 8 and the next gets 9.
      copied.setPosition(dao.getMaxPosition(_tgtCourseId) + 1);
      if (newLinkIds)
      {
        // Without new link ids, the copy keeps its source link id in the target course.
        copied.setLinkId(UuidFactory.createFormattedUuid());
      }
      dao.persist(copied);
      // The handler must not be null. It is called only after the copy has been persisted.
      handler.afterCopy(original, copied);
    }
  }
}
