package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A tool that supplies scores to gradable items, known by its handle.
 */
@Table("gradebook_score_provider")
public class ScoreProvider extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ScoreProvider.class );

  @Column(value = "handle")
  private String _handle;
  @Column(value = "name", multiByte = true)
  private String _name;
  @Column(value = "attempt_based_ind")
  private boolean _attemptBased;
  @Column(value = "allow_multiple_ind")
  private boolean _allowMultiple;
  @Column(value = "allow_attempt_grading_ind")
  private boolean _allowAttemptGrading;
  @Column(value = "grade_action")
  private String _gradeAction;
  @Column(value = "review_action")
  private String _reviewAction;
  @Column(value = "plugins_pk1")
  private Id _pluginId;

  public String getHandle()
  {
    return _handle;
  }

  public void setHandle( String handle )
  {
    _handle = handle;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public boolean isAttemptBased()
  {
    return _attemptBased;
  }

  public void setAttemptBased( boolean attemptBased )
  {
    _attemptBased = attemptBased;
  }

  public boolean isAllowMultiple()
  {
    return _allowMultiple;
  }

  public void setAllowMultiple( boolean allowMultiple )
  {
    _allowMultiple = allowMultiple;
  }

  public boolean isAllowAttemptGrading()
  {
    return _allowAttemptGrading;
  }

  public void setAllowAttemptGrading( boolean allowAttemptGrading )
  {
    _allowAttemptGrading = allowAttemptGrading;
  }

  public String getGradeAction()
  {
    return _gradeAction;
  }

  public void setGradeAction( String gradeAction )
  {
    _gradeAction = gradeAction;
  }

  public String getReviewAction()
  {
    return _reviewAction;
  }

  public void setReviewAction( String reviewAction )
  {
    _reviewAction = reviewAction;
  }

  public Id getPluginId()
  {
    return _pluginId;
  }

  public void setPluginId( Id pluginId )
  {
    _pluginId = pluginId;
  }

  /**
   * Handles of the blog and discussion board providers, in the form compared with an item's score
   * provider handle.
   */
  public static final String BLOG = "resource/x-bb-blog";
  public static final String DISCUSSION_BOARD = "resource/x-bb-discussionboard";

  /**
   * @return whether the item's content is still there for this provider: an item graded by a
   *         content item needs the content, other items are valid when linked; null when the item is
   *         not this provider's
   */
  public Boolean isValidContent( GradableItem item )
  {
    // Null for no item or another provider's item. _handle must be set, or the equals call throws
    // a NullPointerException.
    if ( item == null || !_handle.equals( item.getScoreProviderHandle() ) )
    {
      return null;
    }
    // A valid content id decides alone; the link id is only checked when there is none.
    if ( Id.isValid( item.getCourseContentId() ) )
    {
      // False when the item names content that can no longer be loaded.
      return Boolean.valueOf( item.getCourseContent() != null );
    }
    return Boolean.valueOf( item.getLinkId() != null );
  }
}
