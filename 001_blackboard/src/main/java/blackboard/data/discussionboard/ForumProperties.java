package blackboard.data.discussionboard;

import blackboard.persist.Id;

/**
 * The grading settings of a forum: whether the forum as a whole or each thread is graded, and
 * the handle of the forum's grade center column.
 */
public class ForumProperties implements java.io.Serializable
{
  /**
   * Forum keeps this object among its attributes and is serializable, so this class must be too.
   */
  private static final long serialVersionUID = 1L;

  public ForumProperties()
  {
  }

  private Id _forumId;
  /**
   * Both flags start false, so new settings grade neither the forum nor its threads.
   */
  private boolean _allowForumGrading;
  private boolean _allowThreadGrading;
  /**
   * The grade column handle is held as a string, not as an Id.
   */
  private String _forumGradeLineitemPk;

  public Id getForumId() { return _forumId; }
  public void setForumId( Id forumId ) { _forumId = forumId; }
  public boolean getAllowForumGrading() { return _allowForumGrading; }
  public void setAllowForumGrading( boolean allow ) { _allowForumGrading = allow; }
  public boolean getAllowThreadGrading() { return _allowThreadGrading; }
  public void setAllowThreadGrading( boolean allow ) { _allowThreadGrading = allow; }
  public String getForumGradeLineitemPk() { return _forumGradeLineitemPk; }
  public void setForumGradeLineitemPk( String handle ) { _forumGradeLineitemPk = handle; }
}
