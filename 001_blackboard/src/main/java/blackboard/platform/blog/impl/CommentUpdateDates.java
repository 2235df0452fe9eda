package blackboard.platform.blog.impl;

import java.util.Calendar;

/**
 * When the comments of a blog entry last changed and when a comment was last added.
 */
public class CommentUpdateDates
{
  /**
   * Null until set. The getters return the stored Calendar itself, so changing it changes this
   * object.
   */
  private Calendar _lastChangeUpdateDate;
  private Calendar _newCommentAddedDate;

  public Calendar getLastChangeUpdateDate()
  {
    return _lastChangeUpdateDate;
  }

  public void setLastChangeUpdateDate( Calendar lastChangeUpdateDate )
  {
    _lastChangeUpdateDate = lastChangeUpdateDate;
  }

  public Calendar getNewCommentAddedDate()
  {
    return _newCommentAddedDate;
  }

  public void setNewCommentAddedDate( Calendar newCommentAddedDate )
  {
    _newCommentAddedDate = newCommentAddedDate;
  }
}
