package blackboard.platform.user.mapping.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMapping.MappingState;
import blackboard.platform.user.mapping.service.UserMapping.SynchStatus;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingSupport;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform's user maps, kept in the tables user_map and user_mapping. A map's keys come from the
 * {@link UserMappingSupport} registered at the extension point given when the map was registered.
 */
public class UserMappingManagerImpl implements UserMappingManager
{
  @Override
  public boolean mapExists( String mapName )
  {
    // getMapPk returns -1 when no map has the name.
    return getMapPk( mapName ) != -1;
  }

  @Override
  public void registerMap( String mapName, boolean trackChanges, String supportExtensionPoint )
  {
    // The pk comes from the sequence user_map_seq, and trackChanges is stored as Y or N.
    JdbcQueryHelper.get( "insert into user_map (pk1, name, track_changes_ind, support_extension_point) "
                         + "values (nextval('user_map_seq'), ?, ?, ?)" )
        .setString( 1, mapName ).setString( 2, trackChanges ? "Y" : "N" )
        .setString( 3, supportExtensionPoint ).executeUpdate();
  }

  @Override
  public void unregisterMap( String mapName ) throws PersistenceException
  {
    int rows = JdbcQueryHelper.get( "delete from user_map where name = ?" ).setString( 1, mapName ).executeUpdate();
    // Zero deleted rows means no map had the name, which is reported as KeyNotFoundException.
    if ( rows == 0 )
    {
      throw new KeyNotFoundException( "No user map " + mapName );
    }
  }

  /**
   * Users not yet in the map are added as New; a mapped user whose key changed gets the new key and,
   * when the map tracks changes, the state Modified; mappings of users that are gone become Deleted
   * (tracked maps) or are removed.
   */
  @Override
  public void mapAllUsers( String mapName, SynchStatus status )
  {
    // An unknown map name throws IllegalArgumentException before anything is read or written.
    int mapPk = getExistingMapPk( mapName );
    boolean trackChanges = JdbcQueryHelper.get( "select track_changes_ind from user_map where pk1 = ?" )
        .setInt( 1, mapPk ).getFirstYesNo( false );
    String point = JdbcQueryHelper.get( "select support_extension_point from user_map where pk1 = ?" )
        .setInt( 1, mapPk ).getFirstString( null );
    UserMappingSupport support = ExtensionRegistryFactory.getInstance().getExtension( point );
    // Fails before any mapping is written, so the map is left unchanged when its support is
    // missing.
    if ( support == null )
    {
      throw new IllegalStateException( "No user mapping support registered at " + point + " for the map " + mapName );
    }

    // Existing mappings by user pk, holding [0] the key and [1] the state. Every row counts,
    // whatever its state.
    final Map<Integer, String[]> mapped = new HashMap<Integer, String[]>();
    JdbcQueryHelper.get( "select users_pk1, mapping_key, mapping_state from user_mapping where user_map_pk1 = ?" )
        .setInt( 1, mapPk ).forEach( new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row( JdbcQueryHelper q )
          {
            mapped.put( q.getInt( 1 ), new String[] { q.getString( 2 ), q.getString( 3 ) } );
          }
        } );

    final List<Integer> userPks = new ArrayList<Integer>();
    // User pks are collected first, and users are loaded only after this query has finished
    // reading.
    JdbcQueryHelper.get( "select pk1 from users order by pk1" ).forEach( new JdbcQueryHelper.PerRow()
    {
      @Override
      public void row( JdbcQueryHelper q )
      {
        userPks.add( q.getInt( 1 ) );
      }
    } );
    for ( Integer userPk : userPks )
    {
      User user;
      try
      {
        // A user that fails to load ends the run with PersistenceRuntimeException, before the
        // final synch_status update.
        user = UserDbLoader.Default.getInstance().loadById( Id.generateId( User.DATA_TYPE, userPk ) );
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( "Unable to load user " + userPk, e );
      }
      String key = support.getMappingKey( user );
      // Any existing row counts as mapped, Deleted ones included, so a user already in the map is
      // never inserted twice.
      String[] old = mapped.remove( userPk );
      if ( old == null )
      {
        // New rows are New whether or not the map tracks changes.
        JdbcQueryHelper.get( "insert into user_mapping (user_map_pk1, users_pk1, mapping_key, mapping_state, synch_status) "
                             + "values (?, ?, ?, ?, ?)" )
            .setInt( 1, mapPk ).setInt( 2, userPk ).setString( 3, key ).setString( 4, MappingState.New.name() )
            .setString( 5, status.name() ).executeUpdate();
      }
      else if ( !StringUtil.isEqual( old[0], key ) )
      {
        // A row still New stays New. Otherwise, tracked maps mark it Modified and untracked maps
        // keep its state. For example, in a tracked map, a row in state None whose key goes from
        // "a" to "b" becomes Modified.
        String state = trackChanges && !MappingState.New.name().equals( old[1] ) ? MappingState.Modified.name() : old[1];
        JdbcQueryHelper.get( "update user_mapping set mapping_key = ?, mapping_state = ? "
                             + "where user_map_pk1 = ? and users_pk1 = ?" )
            .setString( 1, key ).setString( 2, state ).setInt( 3, mapPk ).setInt( 4, userPk ).executeUpdate();
      }
    }

    // what is left in mapped are users that no longer exist
    for ( Integer gone : mapped.keySet() )
    {
      if ( trackChanges )
      {
        JdbcQueryHelper.get( "update user_mapping set mapping_state = ? where user_map_pk1 = ? and users_pk1 = ?" )
            .setString( 1, MappingState.Deleted.name() ).setInt( 2, mapPk ).setInt( 3, gone ).executeUpdate();
      }
      else
      {
        JdbcQueryHelper.get( "delete from user_mapping where user_map_pk1 = ? and users_pk1 = ?" )
            .setInt( 1, mapPk ).setInt( 2, gone ).executeUpdate();
      }
    }

    // Every mapping of the map ends with this status, including unchanged and Deleted rows.
    JdbcQueryHelper.get( "update user_mapping set synch_status = ? where user_map_pk1 = ?" )
        .setString( 1, status.name() ).setInt( 2, mapPk ).executeUpdate();
  }

  @Override
  public List<UserMapping> getUserMappings( MappingState[] states, SynchStatus status, String mapName )
  {
    final List<UserMapping> result = new ArrayList<UserMapping>();
    // Returning here also avoids building an empty "in ()", which is not valid SQL.
    if ( states == null || states.length == 0 )
    {
      return result;
    }
    StringBuilder sql = new StringBuilder( "select users_pk1, mapping_key, mapping_state, synch_status from user_mapping "
                                           + "where user_map_pk1 = ? and synch_status = ? and mapping_state in (" );
    // One placeholder per state; for example, three states give "in (?, ?, ?)".
    for ( int i = 0; i < states.length; i++ )
    {
      sql.append( i == 0 ? "?" : ", ?" );
    }
    sql.append( ") order by users_pk1" );
    JdbcQueryHelper q = JdbcQueryHelper.get( sql.toString() ).setInt( 1, getExistingMapPk( mapName ) )
        .setString( 2, status.name() );
    for ( int i = 0; i < states.length; i++ )
    {
      // State parameters start at 3, after the map pk and the status.
      q.setString( i + 3, states[i].name() );
    }
    q.forEach( new JdbcQueryHelper.PerRow()
    {
      @Override
      public void row( JdbcQueryHelper r )
      {
        UserMapping mapping = new UserMapping();
        mapping.setUserId( r.getId( 1, User.DATA_TYPE ) );
        mapping.setMappingKey( r.getString( 2 ) );
        // valueOf throws IllegalArgumentException for a stored name that is not a constant of the
        // enum.
        mapping.setMappingState( MappingState.valueOf( r.getString( 3 ) ) );
        mapping.setSynchStatus( SynchStatus.valueOf( r.getString( 4 ) ) );
        result.add( mapping );
      }
    } );
    return result;
  }

  @Override
  public void deleteMappingsByState( MappingState state, SynchStatus status, String mapName )
  {
    JdbcQueryHelper.get( "delete from user_mapping where user_map_pk1 = ? and mapping_state = ? and synch_status = ?" )
        .setInt( 1, getExistingMapPk( mapName ) ).setString( 2, state.name() ).setString( 3, status.name() )
        .executeUpdate();
  }

  @Override
  public void updateMappingStates( MappingState newState, SynchStatus newStatus, SynchStatus oldStatus, String mapName )
  {
    // Every mapping with oldStatus gets both new values, whatever its current state.
    JdbcQueryHelper.get( "update user_mapping set mapping_state = ?, synch_status = ? "
                         + "where user_map_pk1 = ? and synch_status = ?" )
        .setString( 1, newState.name() ).setString( 2, newStatus.name() ).setInt( 3, getExistingMapPk( mapName ) )
        .setString( 4, oldStatus.name() ).executeUpdate();
  }

  /**
   * Users of the map (not Deleted) sharing their non-empty key with another such user, ordered by key so that
   * the users of one key follow each other.
   */
  @Override
  public List<User> getDuplicatedMappedUsers( String mapName )
  {
    List<User> result = new ArrayList<User>();
    int mapPk = getExistingMapPk( mapName );
    // Deleted rows are left out on both sides of the comparison. A null key is never listed, since
    // SQL comparisons with null are not true. For example, users 5 and 9 both keyed "x" give [5,
    // 9]; a Deleted row keyed "x" neither appears nor makes others duplicates.
    List<Id> ids = JdbcQueryHelper.get( "select m.users_pk1 from user_mapping m where m.user_map_pk1 = ? "
                                        + "and m.mapping_state <> ? and m.mapping_key <> '' and exists (select 1 from user_mapping o "
                                        + "where o.user_map_pk1 = m.user_map_pk1 and o.mapping_key = m.mapping_key "
                                        + "and o.users_pk1 <> m.users_pk1 and o.mapping_state <> ?) "
                                        + "order by m.mapping_key, m.users_pk1" )
        .setInt( 1, mapPk ).setString( 2, MappingState.Deleted.name() ).setString( 3, MappingState.Deleted.name() )
        .getAllIds( User.DATA_TYPE );
    for ( Id id : ids )
    {
      try
      {
        // One failed load ends the call with PersistenceRuntimeException, and no partial list is
        // returned.
        result.add( UserDbLoader.Default.getInstance().loadById( id ) );
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( "Unable to load user " + id, e );
      }
    }
    return result;
  }

  private int getMapPk( String mapName )
  {
    // -1 stands for no map with that name; getFirstInt returns it when the query finds no row.
    return JdbcQueryHelper.get( "select pk1 from user_map where name = ?" ).setString( 1, mapName ).getFirstInt( -1 );
  }

  private int getExistingMapPk( String mapName )
  {
    int pk = getMapPk( mapName );
    // Callers that need the map get an IllegalArgumentException instead of working with pk -1.
    if ( pk == -1 )
    {
      throw new IllegalArgumentException( "No user map " + mapName );
    }
    return pk;
  }
}
