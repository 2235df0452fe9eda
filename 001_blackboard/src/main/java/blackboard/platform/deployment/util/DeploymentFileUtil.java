package blackboard.platform.deployment.util;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the file-style URLs of deployments, whose path carries the deployment id.
 */
public class DeploymentFileUtil
{
  /** A path segment holding an id in external form, e.g. "_12_1". */
  private static final Pattern ID_SEGMENT = Pattern.compile( "/(_\\d+_\\d+)(?=/|$)" );

  private DeploymentFileUtil()
  {
  }

  /**
   * @return the deployment id carried by the first id segment of the uri, or Id.UNSET_ID when the uri
   *         has none
   */
  public static Id getDeploymentId( String uri ) throws PersistenceException
  {
    // Only the first whole id segment counts: "/x/_12_1/_3_1/f" gives _12_1. "/_12_1abc" does not
    // match, because the segment must end at "/" or the end of the uri.
    if ( uri != null )
    {
      Matcher m = ID_SEGMENT.matcher( uri );
      if ( m.find() )
      {
        return Id.generateId( Deployment.DATA_TYPE, m.group( 1 ) );
      }
    }
    // A null uri, or one with no id segment, gives UNSET_ID rather than null.
    return Id.UNSET_ID;
  }
}
