package blackboard.platform.branding.impl;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Brandings are chosen by host name and institution role: a branding for the host and the role wins
 * over one for the host alone (no role), which wins over the default branding.
 */
public class BrandingManagerImpl implements BrandingManager
{
  private SimpleDAO<Branding> dao()
  {
    // A new DAO for each operation. No state is kept between calls.
    return new SimpleDAO<Branding>( Branding.class, "Branding" );
  }

  @Override
  public List<Branding> getAllBrandings() throws BrandingException
  {
    try
    {
      return dao().loadAll();
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new BrandingException( e );
    }
  }

  /**
   * @return of the brandings whose host name is hostName + "-" + number, the one with the smallest
   *         number; hostName itself when there is none
   */
  @Override
  public String getFirstAvailableBrandedHostName( String hostName ) throws BrandingException
  {
    // For host "lms", the brandings "lms-3", "lms-10" and "lms-x" give "lms-3". "lms-x" is skipped
    // as not numeric. startsWith is case sensitive, unlike the host match in getBranding.
    String prefix = hostName + "-";
    String best = null;
    long bestNumber = Long.MAX_VALUE;
    for ( Branding branding : getAllBrandings() )
    {
      String name = branding.getHostName();
      if ( null != name && name.startsWith( prefix ) )
      {
        try
        {
          long number = Long.parseLong( name.substring( prefix.length() ) );
          if ( number < bestNumber )
          {
            bestNumber = number;
            best = name;
          }
        }
        catch ( NumberFormatException e )
        {
          // not a numbered variant of the host
        }
      }
    }
    return null == best ? hostName : best;
  }

  @Override
  public List<Branding> getBrandingsByThemeId( Id themeId ) throws BrandingException
  {
    List<Branding> result = new ArrayList<Branding>();
    for ( Branding branding : getAllBrandings() )
    {
      // themeId must not be null. Brandings without a theme never match.
      if ( themeId.equals( branding.getThemeId() ) )
      {
        result.add( branding );
      }
    }
    return result;
  }

  @Override
  public Branding getBrandingById( Id brandingId ) throws BrandingException
  {
    try
    {
      return dao().loadById( brandingId );
    }
    catch ( KeyNotFoundException | PersistenceRuntimeException e )
    {
      throw new BrandingException( e );
    }
  }

  @Override
  public void createBranding( Branding branding ) throws BrandingException
  {
    // Creating and updating use the same persist call, so both stamp the modification time.
    updateBranding( branding );
  }

  @Override
  public void updateBranding( Branding branding ) throws BrandingException
  {
    try
    {
      // Stamped before persisting, so the stored dtmodified reflects this save. Any value set by
      // the caller is overwritten.
      branding.setLastUpdated( java.util.Calendar.getInstance() );
      dao().persist( branding );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new BrandingException( e );
    }
  }

  @Override
  public void deleteBrandingById( Id brandingId ) throws BrandingException
  {
    try
    {
      dao().deleteById( brandingId );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new BrandingException( e );
    }
  }

  @Override
  public Branding getBrandingByHostNameAndUser( String hostName, Id userId ) throws BrandingException
  {
    Id roleId = null;
    // A user id that is not valid means no role, so only host-only and default brandings can
    // match.
    if ( Id.isValid( userId ) )
    {
      try
      {
        User user = UserDbLoader.Default.getInstance().loadById( userId );
        roleId = user.getPortalRoleId();
      }
      catch ( PersistenceException e )
      {
        // A user that cannot be loaded fails the lookup instead of falling back to the default
        // branding.
        throw new BrandingException( e );
      }
    }
    return getBranding( hostName, roleId );
  }

  @Override
  public Branding getBrandingByHostNameAndRole( String hostName, PortalRole role ) throws BrandingException
  {
    return getBranding( hostName, null == role ? null : role.getId() );
  }

  private Branding getBranding( String hostName, Id roleId ) throws BrandingException
  {
    Branding forHost = null;
    Branding byDefault = null;
    for ( Branding branding : getAllBrandings() )
    {
      // Host names compare ignoring case. A null hostName matches no host-specific branding.
      boolean hostMatches = null != hostName && hostName.equalsIgnoreCase( branding.getHostName() );
      if ( hostMatches && null != roleId && roleId.equals( branding.getRoleId() ) )
      {
        // A match on host and role returns at once, ahead of any host-only or default branding.
        return branding;
      }
      if ( hostMatches && null == branding.getRoleId() )
      {
        // With several host-only matches, the last one loaded wins. The same holds for several
        // defaults.
        forHost = branding;
      }
      if ( branding.getIsDefault() )
      {
        byDefault = branding;
      }
    }
    if ( null != forHost )
    {
      return forHost;
    }
    if ( null == byDefault )
    {
      // With no default branding at all, an unmatched host is an error rather than null.
      throw new BrandingException( "No branding for host " + hostName );
    }
    return byDefault;
  }
}
