package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.impl.AssignmentEventHandler;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

/**
 * Builds and persists assignments as content items paired with gradable items.
 */
public interface AssignmentManager
{
  /**
   * Creates a Content object representing an assignment. This method creates a
   * new Content object and does not persist it. If the caller wants to set
   * additional fields they should do so on the returned Content object.
   * 
   * @param name
   *          the name of the assignment
   * @param courseId
   *          The parent Course Id
   * @param parentId
   *          The Id of the folder to create the assignment in
   * @return The Content object (not persisted)
   */
  Content setAssignmentContentValues(String name, Id courseId, Id parentId);
  
  /**
   * Builds a GradableItem for a new assignment named name under parentId in courseId.
   */
  GradableItem setGradableItemValues(String name, Id parentId, Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Common method to create or modify an assignment.
   * The primary key of gradableItem or content indicates whether to create or modify. If their 
   * primary key is null, it indicates to create a new entry. Otherwise it indicates to modify 
   * a existing entry.
   * 
   * @param content              Content object to be persisted within the method
   * 
   * @param gradableItem         GradableItem object 
   * 
   * @param originalGradableItem the original GradableItem object
   * 
   * @param operation            it's monitoring the whole process. i.e CREATE, UPDATE
   * @throws PersistenceException 
   * @throws ValidationException 
   * 
   */
  @Transaction
  void persistAssignment(Content content, GradableItem gradableItem,
      GradableItem originalGradableItem, AssignmentEventHandler.Operation operation) throws PersistenceException, ValidationException;
  
  /**
   * Returns the files attached to the given content item.
   */
  List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException;

  /**
   * Deletes one attached file record by its id.
   */
  void removeContentFile(Id contentFileId) throws PersistenceException;
  
  /**
   * Loads the gradable item by id; KeyNotFoundException when it does not exist.
   */
  GradableItem getGradableItem(Id gradableItemId) throws  KeyNotFoundException,
      PersistenceException;


  /**
   * @param gradableItem
   * @return
   * @throws KeyNotFoundException 
   * @throws PersistenceException 
   */
  Content getContent(GradableItem gradableItem) throws KeyNotFoundException, PersistenceException ;

  
  /**
   * Reports whether the assignment content is currently available.
   */
  boolean isAssignmentAvailable(Content content);
}
