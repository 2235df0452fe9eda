package blackboard.servlet.data.ngui;

/**
 * A tiny stub interface used for integration with DWR
 */
public interface DWRCollabComment
{
  /**
   * Returns comment id
   */
  public String getId();
  
  /**
   * Returns comment creator id
   */
  public String getCreatorId();
  
  /**
   * Returns comment creator name
   */
  public String getCreatorName();

  /**
   * Returns comment creation date
   */
  public String getCreationDate();

  /**
   * Returns comment text
   */
  public String getText();
  
  /**
   * New comment or not
   */
  public boolean isNewComment();
  
  /**
   * Can user delete the comment?
   */
  public boolean isCanDelete();

  /**
   * Is it an error message or not.
   */
  public boolean isErrorMessage();
}
