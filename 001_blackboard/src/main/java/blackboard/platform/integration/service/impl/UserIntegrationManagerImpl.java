package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.LmsIntegrationDbLoader;
import blackboard.platform.integration.service.UserIntegrationManagerEx;
import blackboard.platform.integration.service.UserLmsIntegrationDbLoader;
import blackboard.platform.log.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the links between users and the LMS integrations they come from.
 */
public class UserIntegrationManagerImpl implements UserIntegrationManagerEx
{
  private final SimpleDAO<UserLmsIntegration> _dao = new SimpleDAO<UserLmsIntegration>( UserLmsIntegrationDbMap.MAP );

  private UserLmsIntegrationDbLoader getLoader() throws PersistenceException
  {
    return UserLmsIntegrationDbLoader.Default.getInstance();
  }

  public boolean isUserOwnedByIntegration( Id id ) throws IntegrationException
  {
    try
    {
      return getLoader().isIntegrated( id );
    }
    catch ( PersistenceException e )
    {
      throw new IntegrationException( "Unexpected exception", e );
    }
  }

  public boolean doesUserHaveIntegrations( Id id ) throws IntegrationException
  {
    return !getAllIntegrationsByUserId( id ).isEmpty();
  }

  public UserLmsIntegration getUserLmsIntegrationBySourcedid( Id connectorId, String sourcedid, String sourceidType )
    throws IntegrationException
  {
    try
    {
      for ( UserLmsIntegration uli : getLoader().getUserLmsIntegrationsBySourcedid( sourceidType, sourcedid ) )
      {
        if ( connectorId == null || connectorId.equals( uli.getLmsIntegrationId() ) )
        {
          return uli;
        }
      }
      return null;
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new IntegrationException( "Unexpected exception", e );
    }
  }

  public UserLmsIntegration getUserLmsIntegrationByUserId( Id connectorId, Id user ) throws IntegrationException
  {
    try
    {
      return getLoader().getIntegrationByUserId( connectorId, user );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new IntegrationException( "Unexpected exception", e );
    }
  }

  public List<UserLmsIntegration> getAllIntegrationsByUserId( Id user ) throws IntegrationException
  {
    try
    {
      return getLoader().getAllIntegrationsByUserId( user, false );
    }
    catch ( KeyNotFoundException e )
    {
      return new ArrayList<UserLmsIntegration>();
    }
    catch ( PersistenceException e )
    {
      throw new IntegrationException( "Unexpected exception", e );
    }
  }

  public void saveUserIntegration( UserLmsIntegration uli ) throws IntegrationException
  {
    _dao.persist( uli );
  }

  /**
   * Drops the user's link to the integration; with <code>removeData</code> the user is deleted too
   * when no other integration links remain.
   */
  public void removeUserFromLmsIntegration( Id user, Id connectorId, boolean removeData ) throws IntegrationException
  {
    UserLmsIntegration uli = getUserLmsIntegrationByUserId( connectorId, user );
    if ( uli == null )
    {
      throw new IntegrationException( "Could not find user" );
    }
    _dao.deleteById( uli.getId() );
    if ( removeData && getAllIntegrationsByUserId( user ).isEmpty() )
    {
      try
      {
        UserDbPersister.Default.getInstance().deleteById( user );
      }
      catch ( PersistenceException e )
      {
        throw new IntegrationException( "Unexpected exception", e );
      }
    }
  }

  public List<Id> getAllIntegrationIdsByUserId( Id userId, boolean includeHidden ) throws PersistenceException
  {
    List<Id> ids = new ArrayList<Id>();
    try
    {
      for ( UserLmsIntegration uli : getLoader().getAllIntegrationsByUserId( userId, includeHidden ) )
      {
        ids.add( uli.getLmsIntegrationId() );
      }
    }
    catch ( KeyNotFoundException e )
    {
      // the user has no integrations
    }
    return ids;
  }

  public Id getUsersHighestPriorityLmsIntegrationId( Id userId )
  {
    try
    {
      LmsIntegration integration = getLoader().getHighestPriorityLmsIntegration( userId );
      return ( integration == null ) ? null : integration.getId();
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new IntegrationException( "Unexpected exception", e );
    }
  }

  public void setLmsUserAttributes( Id integrationId, Id userId, String lmsUsername, String sourcedidSource,
                                    String sourcedidId ) throws ValidationException
  {
    UserLmsIntegration uli = getUserLmsIntegrationByUserId( integrationId, userId );
    if ( uli == null )
    {
      uli = new UserLmsIntegration();
      uli.setUserId( userId );
      uli.setLmsIntegrationId( integrationId );
    }
    uli.setLmsUsername( lmsUsername );
    uli.setSourcedidSource( sourcedidSource );
    uli.setSourcedidId( sourcedidId );
    saveUserIntegration( uli );
  }

  public void updateUserDataSourceAndIntegrationRole( LmsIntegration integration )
  {
    try
    {
      UserDbLoader userLoader = UserDbLoader.Default.getInstance();
      for ( Id userId : getLoader().getAllUsersOwnedByIntegration( integration.getId() ) )
      {
        if ( integration.getId().equals( getUsersHighestPriorityLmsIntegrationId( userId ) ) )
        {
          User user = userLoader.loadById( userId );
          user.setDataSourceId( integration.getDataSourceId() );
          if ( Id.isValid( integration.getRoleId() ) )
          {
            user.setPortalRoleId( integration.getRoleId() );
          }
          UserDbPersister.Default.getInstance().persist( user );
        }
      }
    }
    catch ( Exception e )
    {
      throw new IntegrationException( "Could not update the users of integration " + integration.getId(), e );
    }
  }

  public Set<LmsUserConversionResult> convertUsers( Set<String> userNames, Log log, boolean removeIntegrationLinks )
  {
    Set<LmsUserConversionResult> results = new HashSet<LmsUserConversionResult>();
    for ( String userName : userNames )
    {
      try
      {
        User user = UserDbLoader.Default.getInstance().loadByUserName( userName );
        List<UserLmsIntegration> links = getAllIntegrationsByUserId( user.getId() );
        if ( links.isEmpty() )
        {
          results.add( new LmsUserConversionResult( userName, false, "User " + userName + " is not an integration user" ) );
          continue;
        }
        if ( removeIntegrationLinks )
        {
          for ( UserLmsIntegration uli : links )
          {
            _dao.deleteById( uli.getId() );
          }
        }
        else
        {
          results.add( new LmsUserConversionResult( userName, false, "User " + userName + " keeps its integration links" ) );
          continue;
        }
        String message = "User " + userName + " converted to a local user";
        log.logInfo( message );
        results.add( new LmsUserConversionResult( userName, true, message ) );
      }
      catch ( Exception e )
      {
        log.logError( "Could not convert user " + userName, e );
        results.add( new LmsUserConversionResult( userName, false, e.getMessage() ) );
      }
    }
    return results;
  }

  public List<UserLmsIntegration> getUserLmsIntegrationsBySourcedid( String sourcedidSource, String sourcedidId )
    throws PersistenceException
  {
    try
    {
      return new ArrayList<UserLmsIntegration>( getLoader().getUserLmsIntegrationsBySourcedid( sourcedidSource, sourcedidId ) );
    }
    catch ( KeyNotFoundException e )
    {
      return new ArrayList<UserLmsIntegration>();
    }
  }

  public List<LmsIntegration> getIntegrationsByUsersSourcedId( String sourcedidSource, String sourcedidId )
    throws PersistenceException
  {
    return new ArrayList<LmsIntegration>( getLoader().getIntegrationsBySourcedid( sourcedidSource, sourcedidId ) );
  }

  public void addPrimaryIntegrationRole( User user, LmsIntegration integration )
  {
    if ( Id.isValid( integration.getRoleId() ) )
    {
      user.setPortalRoleId( integration.getRoleId() );
    }
  }

  public void addSecondaryIntegrationRole( User user )
  {
    try
    {
      Set<Id> roleIds = new HashSet<Id>();
      roleIds.add( user.getPortalRoleId() );
      try
      {
        for ( PortalRole role : PortalRoleDbLoader.Default.getInstance().loadSecondaryRolesByUserId( user.getId() ) )
        {
          roleIds.add( role.getId() );
        }
      }
      catch ( KeyNotFoundException e )
      {
        // the user has no secondary roles yet
      }
      for ( LmsIntegration integration : LmsIntegrationDbLoader.Default.getInstance().loadByUserId( user.getId(), false ) )
      {
        if ( Id.isValid( integration.getRoleId() ) && roleIds.add( integration.getRoleId() ) )
        {
          JdbcQueryHelper.get( "insert into user_roles (users_pk1, institution_roles_pk1) values (?, ?)" )
              .setId( 1, user.getId() ).setId( 2, integration.getRoleId() ).executeUpdate();
        }
      }
    }
    catch ( KeyNotFoundException e )
    {
      // the user belongs to no integration
    }
    catch ( PersistenceException e )
    {
      throw new IntegrationException( "Could not add the integration roles of user " + user.getId(), e );
    }
  }
}
