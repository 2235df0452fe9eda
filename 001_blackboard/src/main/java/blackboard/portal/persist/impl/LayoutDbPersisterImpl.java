package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.security.SecurityUtil;
import blackboard.portal.data.Layout;
import blackboard.portal.persist.LayoutDbPersister;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Implementation of interface which persists Layout objects to the database.
 */
public class LayoutDbPersisterImpl extends NewBaseDbPersister<Layout> implements LayoutDbPersister
{
  /**
   * Persists the Layout to the underlying data system. The target Id field will <br>
   * be updated with the generated PK if the db includes the logic.
   * 
   * @param target Object to persist.
   * @throws ValidationException
   *           if the method fails.
   * @throws PersistenceException
   *           if the method fails.
   */
  @Override
  public void persist(Layout target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /**
   * Persists the Layout to the underlying data system. The target Id field will <br>
   * be updated with the generated PK if the db includes the logic.
   * 
   * @param target Object to persist.
   * @param con Used connection for the db query
   * @throws ValidationException
   *           if the method fails.
   * @throws PersistenceException
   *           if the method fails.
   */
  @Override
  public void persist(Layout target, Connection con) throws ValidationException,
      PersistenceException
  {
    super.doPersist(LayoutDbMap.MAP, target, con);

  }

  /**
   * Creates the specified tab layout in terms of modules for the user.
   * 
   * @param userId
   * @param tabId
   */
  @Override
  public void createUserTabLayout(Id userId, Id tabId) throws PersistenceException
  {
    createUserTabLayout(userId, tabId, null);
  }

  /**
   * Creates the specified tab layout in terms of modules for the user.
   * 
   * @param userId
   * @param tabId
   * @param con
   *          Used connection for the db query
   */
  @Override
  public void createUserTabLayout(Id userId, Id tabId, Connection con) throws PersistenceException
  {
    CreateUserTabLayoutQuery query = new CreateUserTabLayoutQuery(userId, tabId);
    super.runQuery(query, con);
  }

  /**
   * Deletes a layout by id.
   * 
   * @param id
   *          of object to delete.
   * @throws KeyNotFoundException
   *           if the object was not found.
   * @throws PersistenceException
   *           if the method fails.
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * Deletes a layout by id.
   * 
   * @param id
   *          of object to delete
   * @param con
   *          Used connection for the db query
   * @throws KeyNotFoundException
   *           if the object was not found.
   * @throws PersistenceException
   *           if the method fails.
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission is checked before the query is built. If the check fails, nothing is deleted.
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(LayoutDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * Deletes personalized layouts by layout family id.
   * 
   * @param layoutFamilyId Id of the LayoutFamilyId to delete the personalized layouts for.
   * 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId) throws KeyNotFoundException,
      PersistenceException
  {
    deletePersonalizedByLayoutFamilyId(layoutFamilyId, null);  
  }

  /**
   * Deletes personalized layouts by layout family id.
   * 
   * @param layoutFamilyId Id of the LayoutFamilyId to delete the personalized layouts for.
   * 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Same permission as a single delete; this removes every matching row for the family in one
    // statement.
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(LayoutDbMap.MAP);
    query.addParameter("LayoutFamilyId", layoutFamilyId);
    super.runQuery(query, con);    
  }
  
  /**
   * Updates any personalized layout by layout family id with defaultLayout's layout information.
   * 
   * @param defaultLayout Default layout object.
   * 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */  
  @Override
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout) throws KeyNotFoundException, PersistenceException
  {
    updatePersonalizedByDefaultLayout(defaultLayout, null);
  }
  
  /**
   * Updates any personalized layout by layout family id with defaultLayout's layout information.
   * 
   * @param defaultLayout Default layout object.
   * 
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    UpdatePersonalizedByDefultLayoutQuery query = new UpdatePersonalizedByDefultLayoutQuery(defaultLayout);
    super.runQuery(query, con);    
  }

  /**
   * Runs the create_user_tab_layout stored procedure. Parameters are registered by name, and their
   * order here decides their column positions.
   */
  private static class CreateUserTabLayoutQuery extends 
    StoredProcedureQuery
  {
    private final Id _userId;
    private final Id _tabId;
    
    public CreateUserTabLayoutQuery(Id userId, Id tabId)
    {
      super("create_user_tab_layout");
      addInputParameter("users_pk1");
      addInputParameter("tab_pk1");
      _userId = userId;
      _tabId = tabId;
    }
    
    /**
     * @see blackboard.persist.impl.StoredProcedureQuery#marshallParams(java.sql.CallableStatement)
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Positions are looked up by the names added in the constructor, so the two must stay
      // spelled the same.
      Bb5Util.setId(stmt, getColumnPosition("users_pk1"), _userId);
      Bb5Util.setId(stmt, getColumnPosition("tab_pk1"), _tabId);
    }
  }
  
  /**
   * Update query class for the SQL statement.
   * 
   */
  class UpdatePersonalizedByDefultLayoutQuery extends ModificationQuery
  {
    private Layout _defaultLayout;
    
    public UpdatePersonalizedByDefultLayoutQuery(Layout defaultLayout)
    {
      _defaultLayout = defaultLayout;
    }
    
    private String getSql()
    {
      StringBuffer sql = new StringBuffer();
      sql.append("UPDATE layout ");
      sql.append("SET content_column_1 = ?, content_column_2 = ?, content_column_3 = ? ");
      // Only non-default rows (default_ind = 'N') are changed, so the family's default layout row
      // stays as it is.
      sql.append("WHERE layout_family_pk1 = ? AND default_ind = 'N' ");
      return sql.toString();
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // get SQL statement
      String sql = getSql();
      
      // get prepared statement. 
      PreparedStatement stmt = con.prepareStatement(sql);
      
      // configure the prepared statement from the Layout object.
      stmt.setInt(1, _defaultLayout.getContentColumn1());
      stmt.setInt(2, _defaultLayout.getContentColumn2());     
      stmt.setInt(3, _defaultLayout.getContentColumn3());
      // Parameter 4 is the family id. Rows of other families are never touched.
      Bb5Util.setId(stmt, 4, _defaultLayout.getLayoutFamilyId());      
      return stmt;
    }
  }
}
