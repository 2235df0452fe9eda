/*
 * Deletes every content item beneath a list of parent content ids for a course. execute loads each
 * parent's direct children and passes each one to recycleContent, which recurses depth-first. The
 * parents named in the list are not deleted themselves. Checked I/O, file-system and persistence
 * errors are rethrown as unchecked exceptions.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class ContentRecycleHandler extends AbstractRecycleHandler
{
  /**
   * Ids of the parents whose subtrees are cleared. The list is stored as passed in, and execute
   * iterates over it directly, so it must not be null.
   */
  private final List<Id> _courseContentIdList;

  public ContentRecycleHandler(Course course, List<Id> courseContentIdList)
  {
    super(course);

    _courseContentIdList = courseContentIdList;
  }


  /**
   * {@inheritDoc}
   */
  public void execute()
  {
    try
    {
      ContentDbLoader loader = ContentDbLoader.Default.getInstance();
      ContentDbPersister persister = ContentDbPersister.Default.getInstance();

      for( Id courseContentId : _courseContentIdList )
      {
        List<Content> list = loader.loadChildren(courseContentId);
        for( Content content : list )
          recycleContent(loader, persister, content);
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Post-order walk: for A holding B, which holds C, the deletion order is C, B, A. An item with
   * no children is deleted at once, and each level of nesting adds one stack frame.
   */
  private void recycleContent(ContentDbLoader loader, ContentDbPersister persister, Content parentContent)
      throws IOException, FileSystemException, PersistenceException
  {
    Id courseContentId = parentContent.getId();

    List<Content> list = loader.loadChildren(courseContentId);

    for( Content content : list )
    {
      recycleContent(loader, persister, content);
    }

    // children are deleted first, then the item itself
    persister.deleteById(courseContentId);
  }

}
