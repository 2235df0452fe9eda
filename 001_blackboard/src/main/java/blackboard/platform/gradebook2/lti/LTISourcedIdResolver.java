package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.persist.Id;

/**
 * Resolves the sourced ids that tools send back with outcomes to the course membership and gradable
 * item they stand for.
 */
public interface LTISourcedIdResolver
{
  /**
   * @throws NotValidSourcedIdException if the sourced id is malformed or names no known pair
   * @throws UnsupportedOperationException if grading through tools is turned off
   */
  ResolvedSourcedId resolve( String sourcedId ) throws NotValidSourcedIdException, UnsupportedOperationException;

  /**
   * A resolved sourced id: the membership and item it names, and the key and secret of the
   * placement that may send grades for it.
   */
  public static class ResolvedSourcedId
  {
    /**
     * Only the sourced id is fixed when the object is built. The other fields stay null until they
     * are set.
     */
    private final String _sourcedId;
    private Id _courseMembershipId;
    private Id _gradableItemId;
    private String _key;
    private String _secret;

    public ResolvedSourcedId( String sourcedId )
    {
      _sourcedId = sourcedId;
    }

    public String getSourcedId()
    {
      return _sourcedId;
    }

    public Id getCourseMembershipId()
    {
      return _courseMembershipId;
    }

    public void setCourseMembershipId( Id courseMembershipId )
    {
      _courseMembershipId = courseMembershipId;
    }

    public Id getGradableItemId()
    {
      return _gradableItemId;
    }

    public void setGradableItemId( Id gradableItemId )
    {
      _gradableItemId = gradableItemId;
    }

    public String getKey()
    {
      return _key;
    }

    public void setKey( String key )
    {
      _key = key;
    }

    public String getSecret()
    {
      return _secret;
    }

    public void setSecret( String secret )
    {
      _secret = secret;
    }
  }
}
