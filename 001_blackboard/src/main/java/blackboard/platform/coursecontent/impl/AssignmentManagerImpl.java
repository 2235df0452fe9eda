package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.coursecontent.AssignmentManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.util.CalendarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Assignments are content items of the assignment handler paired with a grade center column that
 * refers to them.
 */
public class AssignmentManagerImpl implements AssignmentManager
{
  /**
   * Used both as the content handler and as the column's score provider handle. That pairs an
   * assignment column with content of this type.
   */
  public static final String ASSIGNMENT_HANDLER = "resource/x-bb-assignment";

  @Override
  public Content setAssignmentContentValues( String name, Id courseId, Id parentId )
  {
    // Builds new, unsaved content: a visible, untracked, non-folder item opened in the same
    // window. The caller persists it.
    Content content = new Content();
    content.setTitle( name );
    content.setCourseId( courseId );
    content.setParentId( parentId );
    content.setContentHandler( ASSIGNMENT_HANDLER );
    content.setIsFolder( false );
    content.setIsAvailable( true );
    content.setIsTracked( false );
    content.setLaunchInNewWindow( false );
    return content;
  }

  @Override
  public GradableItem setGradableItemValues( String name, Id parentId, Id courseId ) throws KeyNotFoundException,
    PersistenceException
  {
    // Builds a new, unsaved column that students can see. It is not yet linked to content;
    // persistAssignment sets that link.
    GradableItem item = new GradableItem();
    item.setTitle( name );
    item.setCourseId( courseId );
    item.setScoreProviderHandle( ASSIGNMENT_HANDLER );
    item.setVisibleToStudents( true );
    return item;
  }

  /**
   * Saves the content first, then the column referring to it, and tells the assignment event
   * handlers.
   */
  @Override
  public void persistAssignment( Content content, GradableItem gradableItem, GradableItem originalGradableItem,
                                 AssignmentEventHandler.Operation operation ) throws PersistenceException,
    ValidationException
  {
    // The stored state is loaded before saving, so event handlers can compare old and new. New
    // content, with no valid pk id, passes null.
    Content oldContent = null;
    if ( Id.isValidPkId( content.getId() ) )
    {
      oldContent = ContentDbLoader.Default.getInstance().loadById( content.getId() );
    }
    // The content is saved first, so new content has an id before the column is set to refer to
    // it.
    ContentDbPersister.Default.getInstance().persist( content );
    if ( null != gradableItem )
    {
      // Set on every save, so the column always refers to this content.
      gradableItem.setCourseContentId( content.getId() );
      GradableItemDAO.get().persist( gradableItem );
    }
    // The two false values sit where GroupAssignmentManagerImpl passes whether the content is
    // group content and whether its groups changed.
    AssignmentEventManager.Factory.getInstance().handleAssignmentOperation( operation, content, gradableItem,
                                                                            oldContent, originalGradableItem, false,
                                                                            false );
  }

  @Override
  public List<ContentFile> loadContentFiles( Id contentId ) throws PersistenceException
  {
    // Copied into a new list, so callers may change it.
    return new ArrayList<ContentFile>( ContentFileDbLoader.Default.getInstance().loadByContentId( contentId ) );
  }

  @Override
  public void removeContentFile( Id contentFileId ) throws PersistenceException
  {
    ContentFileDbPersister.Default.getInstance().deleteById( contentFileId );
  }

  @Override
  public GradableItem getGradableItem( Id gradableItemId ) throws KeyNotFoundException, PersistenceException
  {
    return GradableItemDAO.get().loadById( gradableItemId );
  }

  @Override
  public Content getContent( GradableItem gradableItem ) throws KeyNotFoundException, PersistenceException
  {
    return ContentDbLoader.Default.getInstance().loadById( gradableItem.getCourseContentId() );
  }

  /**
   * @return true when the content is available and now lies within its display dates
   */
  @Override
  public boolean isAssignmentAvailable( Content content )
  {
    // Unavailable content is never available, whatever its dates.
    return content.getIsAvailable() && CalendarUtil.isCurrentInDateRange( content.getStartDate(), content.getEndDate() );
  }
}
