/*
 * Loads the links between platform users and LMS integrations, and records related to them, from
 * the database. Each public method builds one query and hands it to a QueryLoader or to the
 * inherited loadObject/loadList. The query is either a join or select over the integration and
 * user maps, or a named ExternalSelectQuery whose maps and parameters are bound first. When a
 * query yields scalars instead of mapped records, an anonymous RowHandler turns each result row
 * into an Integer, an Id or a private count pair. No state is kept between calls apart from the
 * two alias constants used by the join queries.
 */
package blackboard.platform.integration.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.UserLmsIntegrationDbLoader;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.OrderBy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data loader for LMS user information
 */
public class UserLmsIntegrationDbLoaderImpl extends NewBaseDbLoader<UserLmsIntegration> implements UserLmsIntegrationDbLoader
{
  //
  // CONSTANTS
  //
  private static final String USER_INTEGRATION_ALIAS = "i";
  /**
   * Table aliases let criteria name columns on a specific side of a join, as the sourcedid lookups
   * do with USER_INTEGRATION_ALIAS.
   */
  private static final String LMS_INTEGRATION_ALIAS = "l";

  /**
   * @see UserLmsIntegrationDbLoader#isIntegrated(blackboard.persist.Id)
   * 
   */
  public boolean isIntegrated(Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    // Rooting the query on integrations and inner-joining the link rows means only integrations
    // with a link row can match.
    SimpleJoinQuery query = new SimpleJoinQuery(LmsIntegrationDbMap.MAP, LMS_INTEGRATION_ALIAS); 
    query.setSingleObject(true);
    // The two tables are joined on the lmsIntegrationId and id columns.
    query.addJoin(JoinType.Inner, UserLmsIntegrationDbMap.MAP, USER_INTEGRATION_ALIAS, 
          "lmsIntegrationId", "id", false); 

    Criteria c = query.getCriteria();
    // Both conditions must hold: the link belongs to this user and the integration is active.
    c.add(c.createBuilder().equal("userId", userId));
    c.add(c.createBuilder().equal("integrationActive", true));

    QueryLoader<LmsIntegration> loader = new QueryLoader<LmsIntegration>();
    LmsIntegration loaded = loader.loadObject(this, query, null);
    // Any loaded integration means the user has at least one active integration.
    return (null != loaded);
  }

  /**
   * @see UserLmsIntegrationDbLoader#getAllIntegrationsByUserId(blackboard.persist.Id, boolean)
   * 
   */
  public List<UserLmsIntegration> getAllIntegrationsByUserId(Id userId, boolean allEntriesIncludingASIntegration)
    throws KeyNotFoundException, PersistenceException
  {
    ExternalQueryFactory queryFactory = ExternalQueryFactory.getInstance();
    // The SQL comes from a named external query, so the maps added next are needed to map its
    // columns to UserLmsIntegration fields.
    ExternalSelectQuery query = queryFactory.loadSelect("integration/user/load.user.lms.integrations.by.userid");

    query.addMap(UserLmsIntegrationDbMap.MAP);
    query.addMap(LmsIntegrationDbMap.MAP);
    query.addMap(UserDbMap.MAP);

    query.setValue("userId", userId);
    // The flag goes in through setVariable while userId goes in through setValue, so the named
    // query receives it differently from the user key.
    query.setVariable("includeASIntegration", allEntriesIncludingASIntegration);

    QueryLoader<UserLmsIntegration> loader = new QueryLoader<UserLmsIntegration>();
    List<UserLmsIntegration> loaded = loader.loadList(this, query, null);
    return loaded;
  }

  /**
   * @see UserLmsIntegrationDbLoader#getIntegrationsBySourcedid(java.lang.String, java.lang.String)
   * 
   */
  public List<LmsIntegration> getIntegrationsBySourcedid(String sourcedidSource, String sourcedidId)
    throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(LmsIntegrationDbMap.MAP, LMS_INTEGRATION_ALIAS);
    query.addJoin(JoinType.Inner, UserLmsIntegrationDbMap.MAP, USER_INTEGRATION_ALIAS, 
              "lmsIntegrationId", "id", false);
    Criteria c = query.getCriteria();
    // Both sourcedid columns are qualified with the link-table alias because they belong to the
    // joined link rows, not to the integration root.
    c.add( c.createBuilder(USER_INTEGRATION_ALIAS).equal("sourcedidSource", sourcedidSource) );
    c.add( c.createBuilder(USER_INTEGRATION_ALIAS).equal("sourcedidId", sourcedidId) );
    query.setSingleObject(true);

    QueryLoader<LmsIntegration> loader = new QueryLoader<LmsIntegration>();
    // Loaded as a list, so every integration whose link rows carry this sourcedid pair is
    // returned.
    List<LmsIntegration> loaded = loader.loadList(this, query, null);
    return loaded;
  }

  /**
   * @see UserLmsIntegrationDbLoader#getUserLmsIntegrationsBySourcedid(java.lang.String, java.lang.String)
   * 
   */
  public List<UserLmsIntegration> getUserLmsIntegrationsBySourcedid(String sourcedidSource, String sourcedidId)
    throws KeyNotFoundException, PersistenceException
  {
    // Queries the link table alone, with no join, and returns the link records themselves.
    SimpleJoinQuery query = new SimpleJoinQuery(UserLmsIntegrationDbMap.MAP, USER_INTEGRATION_ALIAS);
    query.setSingleObject(true);
    Criteria c = query.getCriteria();
    c.add( c.createBuilder(USER_INTEGRATION_ALIAS).equal("sourcedidSource", sourcedidSource) );
    c.add( c.createBuilder(USER_INTEGRATION_ALIAS).equal("sourcedidId", sourcedidId) );

    // The inherited loadList maps rows with this loader's own UserLmsIntegration type, so no
    // separate QueryLoader is created.
    return super.loadList(query, null);
  }

  /**
   * @see UserLmsIntegrationDbLoader#getHighestPriorityLmsIntegration(blackboard.persist.Id)
   * 
   */
  public LmsIntegration getHighestPriorityLmsIntegration(Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(LmsIntegrationDbMap.MAP, LMS_INTEGRATION_ALIAS); 
    query.setSingleObject(true);
    query.addJoin(JoinType.Inner, UserLmsIntegrationDbMap.MAP, USER_INTEGRATION_ALIAS, 
          "lmsIntegrationId", "id", false);
    

    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("userId", userId));
    c.add(c.createBuilder().equal("integrationActive", true));
    // Negative delegation priorities are excluded, so only links with a priority of zero or more
    // can be chosen.
    c.add(c.createBuilder().greaterThanEqual("delegationPriority", 0));  

    // lowest delegation priority value first
    OrderBy order = query.getOrderBy();
    order.add(order.ascending("delegationPriority"));  

    QueryLoader<LmsIntegration> loader = new QueryLoader<LmsIntegration>();
    // With the ascending order, priorities 3, 0 and 5 on active integrations give the integration
    // with priority 0.
    LmsIntegration loaded = loader.loadObject(this, query, null);
    return loaded;
  }

  /**
   * @see UserLmsIntegrationDbLoader#getLmsUsername(blackboard.persist.Id, blackboard.persist.Id)
   * 
   */
  public String getLmsUsername(Id integrationId, Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserLmsIntegrationDbMap.MAP);
    query.addWhere("userId", userId);
    // Both keys are set, so the match is the single link for this user on this integration.
    query.addWhere("lmsIntegrationId", integrationId);

    UserLmsIntegration userIntegration = super.loadObject(query, null);

    // Only the LMS-side username is taken from the loaded link record.
    return userIntegration.getLmsUsername();
  }

  /**
   * Reverse of getLmsUsername: finds the platform User whose link on the given integration holds
   * the given LMS username.
   */
  public User getUserByLmsUsername(Id integrationId, String lmsUsername)
    throws KeyNotFoundException, PersistenceException
  {
    ExternalQueryFactory queryFactory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = queryFactory.loadSelect("integration/user/load.user.by.lms.username");
    query.addMap(UserDbMap.MAP);
    query.addMap(UserLmsIntegrationDbMap.MAP);

    query.setValue("lmsIntegrationId", integrationId);
    // Both parameters bind into the named query, so the username is matched only within the given
    // integration.
    query.setValue("lmsUsername", lmsUsername);

    QueryLoader<User> loader = new QueryLoader<User>();
    User loaded = loader.loadObject(this, query, null);
    return loaded;
  }


  /**
   * @see UserLmsIntegrationDbLoader#getIntegrationByUserId(Id, Id)
   * 
   */
  public UserLmsIntegration getIntegrationByUserId(Id integrationId, Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    // Same lookup as getLmsUsername, but the whole link record is returned instead of just its
    // username.
    SimpleSelectQuery query = new SimpleSelectQuery(UserLmsIntegrationDbMap.MAP);
    query.addWhere("userId", userId);
    query.addWhere("lmsIntegrationId", integrationId);

    UserLmsIntegration userIntegration = super.loadObject(query, null);

    return userIntegration;
  }

  /**
   * @see blackboard.platform.integration.service.UserLmsIntegrationDbLoader#getNumberOfIntegratedUsers(blackboard.persist.Id) 
   * 
   */
  public int getNumberOfIntegratedUsers(Id integrationId)
    throws PersistenceException
  {
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect("integration/user/load.lms.integration.user.count");
    query.addMap(UserLmsIntegrationDbMap.MAP);
    query.addMap(UserDbMap.MAP);

    query.setValue("lmsIntegrationId", integrationId);

    // The named query returns a count rather than mapped rows, so the handler reads the first
    // column as an int.
    query.setRowHandler(new RowHandler(){

      public Object processRow(SelectQuery selectQuery, ResultSet rst)
              throws SQLException
      {
        return rst.getInt(1);
      }});

    QueryLoader<Integer> loader = new QueryLoader<Integer>();
    Integer loaded = loader.loadObject(this, query, null);
    // The boxed count from the handler is unwrapped to the int return value.
    return loaded.intValue();
  }

  /**
   * @see blackboard.platform.integration.service.UserLmsIntegrationDbLoader#getAllIntegratedUsersByIntegration(blackboard.persist.Id)
   * 
   */
  public List<UserLmsIntegration> getAllIntegratedUsersByIntegration(Id integrationId)
    throws PersistenceException
  {
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    // Loads link records for every user on the integration; the user map is added alongside the
    // link map for the named query.
    ExternalSelectQuery query = factory.loadSelect("integration/user/load.user.integrations.by.integration.id");
    query.addMap(UserLmsIntegrationDbMap.MAP);
    query.addMap(UserDbMap.MAP);
    query.setValue("lmsIntegrationId", integrationId);

    return super.loadList(query, null);
  }

  /**
   * @see blackboard.platform.integration.service.UserLmsIntegrationDbLoader#getAllUsersOwnedByIntegration(blackboard.persist.Id)
   * 
   */
  public List<Id> getAllUsersOwnedByIntegration(Id integrationId)
    throws PersistenceException
  {
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect("integration/user/load.all.users.owned.by.integration.id");
    query.addMap(UserLmsIntegrationDbMap.MAP);
    query.addMap(LmsIntegrationDbMap.MAP);
    // This query's parameter is named "id", unlike the "lmsIntegrationId" used by the other
    // integration-keyed queries.
    query.setValue("id", integrationId);

    query.setRowHandler(new RowHandler(){

      public Object processRow(SelectQuery selectQuery, ResultSet rst)
              throws SQLException, PersistenceException
      {
        // Each row's first column is a numeric key, wrapped as a User-typed Id.
        Id userId = Id.generateId(User.DATA_TYPE, rst.getLong(1));
        return userId;
      }
    }
   );

    QueryLoader<Id> loader = new QueryLoader<Id>();
    List<Id> loaded = loader.loadList(this, query, null);
    return loaded;
  }
  
  /**
   * @see blackboard.platform.integration.service.UserLmsIntegrationDbLoader#areUsersOwnedByIntegration(blackboard.persist.Id) 
   */
  public boolean areUsersOwnedByIntegration(Id integrationId)
    throws PersistenceException
  {
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect("integration/user/load.are.users.owned.by.integration");
    query.addMap(UserLmsIntegrationDbMap.MAP);
    query.addMap(LmsIntegrationDbMap.MAP);
    query.setValue("id", integrationId);

    query.setRowHandler(new RowHandler(){

      public Object processRow(SelectQuery selectQuery, ResultSet rst)
              throws SQLException
      {
        // Reads the single count column that the named query returns.
        return rst.getInt(1);
      }});

    QueryLoader<Integer> loader = new QueryLoader<Integer>();
    try {
      Integer total = loader.loadObject(this, query, null);
      // Any count above zero means the integration owns at least one user.
      return (0 < total.intValue());
    } catch (KeyNotFoundException k) {
      // A KeyNotFoundException from the loader is treated like a count of zero.
      return false;
    }
  }
  
  /**
   * @see UserLmsIntegrationDbLoader#getUserIntegrationCount(blackboard.persist.Id) 
   */
  public Map<Id, Integer> getUserIntegrationCount(Id integrationId)
    throws PersistenceException
  {
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect("integration/user/load.integration.count.for.users");
    query.addMap(UserLmsIntegrationDbMap.MAP);
    query.setValue("lmsIntegrationId", integrationId);

    query.setRowHandler(new RowHandler() {

		@Override
		public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException,
				PersistenceException {
        // Each row carries a user key in column 1 and that user's integration count in column 2.
        Id userId = PkId.generateId(User.DATA_TYPE, rst.getLong(1));
        int integrationCount = rst.getInt(2);
				return new UserIntegrationCount(userId, integrationCount);
			}
    });

    QueryLoader<UserIntegrationCount> loader = new QueryLoader<UserIntegrationCount>();
    List<UserIntegrationCount> users = loader.loadList(this, query, null);
    // Keyed by user Id; if a user appeared on two rows, the later count would replace the earlier
    // one.
    Map<Id, Integer> result = new HashMap<Id, Integer>();
    for (UserIntegrationCount user : users) {
    	result.put(user.getUserId(), user.getIntegrationCount());
    }
    return result;
  }

    /* (non-Javadoc)
     * @see UserLmsIntegrationDbLoader#getDisabledIntegrationUsers(Id)
     */
    public List<Id> getDisabledIntegrationUsers(Id integrationId)
      throws PersistenceException
    {
      /* get the ids of all disabled users on this integration */
      SimpleJoinQuery query = new SimpleJoinQuery(UserLmsIntegrationDbMap.MAP, "uli"); 
      // Rows are loaded as link records; the user table is joined only to filter them.
      query.setSingleObject(true);
      // Inner join on the user's id and the link's userId, so each link row is paired with its
      // user.
      query.addJoin(JoinType.Inner, UserDbMap.MAP, "u", 
            "id", "userId", false); 
  
      Criteria c = query.getCriteria();
      c.add(c.createBuilder().equal("RowStatus", 2));
      // Both criteria must hold, keeping only rows on this integration that match the RowStatus
      // value.
      c.add(c.createBuilder().equal("lmsIntegrationId", integrationId));
      
      // Stays null when the loader throws KeyNotFoundException, and the null check below then
      // yields an empty list.
      List<UserLmsIntegration> userInts = null;      
      try {
          QueryLoader<UserLmsIntegration> loader = new QueryLoader<UserLmsIntegration>();
          userInts = loader.loadList(this, query, null);          
      } catch (KeyNotFoundException e) {
          // ignored, it means that there are no disabled users for this integration.
      }
      List<Id> users = new ArrayList<Id>();
      if (null != userInts) {
          // Only the user Id from each link record is returned.
          for (UserLmsIntegration userLmsInt : userInts) {
              users.add(userLmsInt.getUserId());
          }
      }
      
      return users;    
    }

  /**
   * Utility class to encapsulate a user and its number of integrations
   */
  private static class UserIntegrationCount 
  {
	  /**
	   * Immutable pair built from one result row in getUserIntegrationCount and then copied into
	   * the returned map.
	   */
	  UserIntegrationCount(Id userId, int integrationCount)
	  {
		  _userId = userId;
		  _integrationCount = integrationCount;
	  }
	private final Id _userId;
	private final int _integrationCount;
	
	/**
	 * @return the user id
	 */
	public Id getUserId() {
		return _userId;
	}
	/**
	 * @return the number of integrations of the user
	 */
	public int getIntegrationCount() {
		return _integrationCount;
	}
	  
  }
}
