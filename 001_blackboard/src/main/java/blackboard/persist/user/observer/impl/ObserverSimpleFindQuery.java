package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.ChainedDbUnmarshaller;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.user.impl.ObserverAssociationDbMap;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Finds the users associated with a primary user through observer associations, in either
 * direction: the observees of an observer or the observers of an observee. Each row holds the
 * user and the association; subclasses choose which row statuses count and what a row becomes.
 */
public abstract class ObserverSimpleFindQuery extends SimpleJoinQuery
{
  protected static final String USER_ALIAS = "u";
  protected static final String ASSOCIATION_ALIAS = "ou";

  private final User _primaryUser;

  /**
   * Leaves the primary user null and adds no status criteria. prepareStatement reads the primary
   * user's id.
   */
  public ObserverSimpleFindQuery(DbObjectMap map, String alias)
  {
    super(map, alias);
    _primaryUser = null;
  }

  public ObserverSimpleFindQuery(User primaryUser)
  {
    this(primaryUser, UserDbMap.MAP);
  }

  public ObserverSimpleFindQuery(User primaryUser, DbObjectMap userMap)
  {
    super(userMap, USER_ALIAS);
    _primaryUser = primaryUser;
    // Registers the ou alias so that criteria on association properties resolve against
    // observer_user.
    getQuerySupport().getDbMappingQueryContext().registerMap(ASSOCIATION_ALIAS, ObserverAssociationDbMap.MAP);
    Criteria c = getCriteria();
    // Both calls reach subclass overrides during construction, before any subclass field is set.
    // The overrides must therefore use only their arguments.
    c.add(getUserRowStatus(c, USER_ALIAS));
    c.add(getAssociationRowStatus(c, ASSOCIATION_ALIAS));
  }

  /** @return the condition on the row status of the found users. */
  protected abstract Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias);

  /** @return the condition on the row status of the associations. */
  protected abstract Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias);

  /** @return the result for a row: the user by default (the association is the second value). */
  protected Object convertTo(List<Object> objects)
  {
    // Index 0 is the user and index 1 is the association, following the order of the chained
    // unmarshallers.
    return objects.get(0);
  }

  public User getPrimaryUser()
  {
    return _primaryUser;
  }

  protected boolean isObserver(User user)
  {
    return ObserverUtil.isObserver(user);
  }

  protected boolean canBeObservee(User user)
  {
    return ObserverUtil.canBeObservee(user);
  }

  @Override
  public void addResult(Object result)
  {
    super.addResult(result);
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    // The order here must match the column order in generateSql: user columns first, then
    // association columns.
    final ChainedDbUnmarshaller chain = new ChainedDbUnmarshaller(
        new DbBbObjectMapUnmarshaller(getPrimaryMap(), USER_ALIAS),
        ObserverAssociationDbMap.MAP.getUnmarshaller(ASSOCIATION_ALIAS));
    return new DbUnmarshaller()
    {
      public void init(Container container, ResultSet rst)
      {
        chain.init(container, rst);
      }

      @SuppressWarnings("unchecked")
      public Object unmarshall() throws SQLException, PersistenceException
      {
        return convertTo((List<Object>) chain.unmarshall());
      }
    };
  }

  @Override
  protected String generateSql(boolean allowDuplicate)
  {
    // The join works in both directions. The first branch finds the users the primary user
    // observes, and the second finds the users who observe it.
    String sql = "SELECT "
                 + MappingUtils.getSelectColumnListSql(getPrimaryMap().getMappingList(), USER_ALIAS, _bbDatabase, true,
                                                       allowDuplicate)
                 + ", " + MappingUtils.getSelectColumnListSql(ObserverAssociationDbMap.MAP.getMappingList(),
                                                              ASSOCIATION_ALIAS, _bbDatabase, true, allowDuplicate)
                 + " FROM " + getPrimaryMap().getTableName() + " " + USER_ALIAS + " INNER JOIN "
                 + ObserverAssociationDbMap.MAP.getTableName() + " " + ASSOCIATION_ALIAS
                 + " ON ((ou.observer_pk1 = ? AND ou.users_pk1 = u.pk1)"
                 + " OR (ou.users_pk1 = ? AND ou.observer_pk1 = u.pk1))";
    // Criteria from the constructor are added by the query support after the join. Their
    // placeholders therefore follow the two ids.
    return getQuerySupport().generateSql(sql);
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    PreparedStatement stmt = con.prepareStatement(generateSql(MappingUtils.ALLOW_DUPLICATE_COLUMNS));
    // Both placeholders take the same primary user id, so criteria binding starts at index 3.
    Bb5Util.setId(stmt, 1, _primaryUser.getId());
    Bb5Util.setId(stmt, 2, _primaryUser.getId());
    getQuerySupport().bind(stmt, new BindIndex(3));
    return stmt;
  }
}
