package blackboard.platform.customlogin.impl;

import blackboard.persist.GlobalCacheListener;
import blackboard.persist.PersistenceException;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.filesystem.FileSystemException;

/**
 * Copies the custom login pages into this node's web application when another node changed them.
 */
public class CustomLoginPageCacheListener implements GlobalCacheListener
{
  /**
   * refresh acts only on this token, so changes must be announced under exactly this value.
   */
  public static final String TOKEN = "customLoginPageSyncToken";

  @Override
  public String getName()
  {
    return CustomLoginPageCacheListener.class.getName();
  }

  @Override
  public String[] getTokens()
  {
    return new String[] { TOKEN };
  }

  @Override
  public void refresh( String token ) throws PersistenceException
  {
    // Other tokens are ignored.
    if ( TOKEN.equals( token ) )
    {
      try
      {
        CustomLoginPageManager.Factory.getInstance().syncCustomLoginPagesToWebapp();
      }
      catch ( FileSystemException e )
      {
        // Wrapped because refresh may throw only PersistenceException.
        throw new PersistenceException( "Could not copy the custom login pages", e );
      }
    }
  }
}
