package blackboard.platform.contentarea;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoader;

import java.util.Calendar;

/**
 * A review of a content area (e.g. an evidence area) written by a reviewer.
 */
public class Review
{
  private Id _contentAreaId;
  private Id _reviewerId;
  private String _comments;
  /**
   * Defaults to the moment the object is built; setDateCreated replaces it, and null is accepted.
   */
  private Calendar _dateCreated = Calendar.getInstance();

  public Id getContentAreaId()
  {
    return _contentAreaId;
  }

  public void setContentAreaId( Id contentAreaId )
  {
    _contentAreaId = contentAreaId;
  }

  public Id getReviewerId()
  {
    return _reviewerId;
  }

  public void setReviewerId( Id reviewerId )
  {
    _reviewerId = reviewerId;
  }

  /**
   * @return the reviewer, or null when the user no longer exists
   */
  public User getReviewer()
  {
    // An unset or invalid reviewer id returns null without touching the database.
    if ( !Id.isValidPkId( _reviewerId ) )
    {
      return null;
    }
    try
    {
      return UserDbLoader.Default.getInstance().loadById( _reviewerId );
    }
    catch ( KeyNotFoundException e )
    {
      // A reviewer id with no matching user is treated like a missing reviewer rather than an
      // error.
      return null;
    }
    catch ( PersistenceException e )
    {
      // Any other load failure becomes unchecked, so getReviewer declares no checked exception.
      throw new PersistenceRuntimeException( e );
    }
  }

  public String getComments()
  {
    return _comments;
  }

  public void setComments( String comments )
  {
    _comments = comments;
  }

  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated( Calendar dateCreated )
  {
    _dateCreated = dateCreated;
  }
}
