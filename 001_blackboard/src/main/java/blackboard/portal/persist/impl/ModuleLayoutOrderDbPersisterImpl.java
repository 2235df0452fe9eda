/*
 * Rewrites a layout's module order in three phases on one connection. First, every non-negative
 * position in the layout is flipped to a negative value. Then each module in each column is saved
 * through the save_module_layout stored procedure with its column and position. Finally, every row
 * of the layout whose position is still negative is deleted, so the delete must come after all
 * per-item saves.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.portal.data.ModuleLayoutOrder;
import blackboard.portal.persist.ModuleLayoutOrderDbPersister;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ModuleLayoutOrderDbPersisterImpl 
       extends NewBaseDbPersister<ModuleLayoutOrder>
       implements ModuleLayoutOrderDbPersister
{
  public void persist(final ModuleLayoutOrder target)
  throws ValidationException, PersistenceException
  {
    ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
    // Wraps the work in a DatabaseTransaction on the default ConnectionManager, so all three
    // phases run on the Connection that performTransaction supplies to run.
    connMgr.performTransaction(new DatabaseTransaction("ModuleLayoutOrderDbPersisterImpl.persist")
    {
      public void run(Connection con) throws PersistenceException, ValidationException
      {
        ModuleLayoutOrderDbPersisterImpl.this.persist(target, con);
      }
    });
  }
  
  /**
   * Callers of this overload supply the connection and own any transaction around it, since none
   * is started here.
   */
  public void persist(ModuleLayoutOrder target, Connection con)
  throws PersistenceException
  {
    try
    {
      Query beginQ = new BeginProcessingQuery(target.getLayoutId());
      // Each query is initialised before it runs and closed after it, so only one statement is in
      // use at a time.
      initQuery(beginQ);
      beginQ.executeQuery(con);
      beginQ.close();
      
      // Columns and positions are zero-based loop indexes. For column 1 holding [A, B], the calls
      // are (A, column 1, position 0) and then (B, column 1, position 1).
      for (int i = 0; i < target.getNumberColumns(); i++)
      {
        List<Id> modIds = target.getColumn(i);
        for (int j = 0; j < modIds.size(); j++)
        {
          // The constructor takes layout, module, column, position, so i is passed as the column
          // and j as the position.
          Query itemQ = new PerItemProcessingQuery(target.getLayoutId(), modIds.get(j), i, j);
          initQuery(itemQ);
          itemQ.executeQuery(con);
          itemQ.close();
        }
      }
      
      // After all the items are processed, cleanup the stragglers
      Query endQ = new EndProcessingQuery(target.getLayoutId());
      initQuery(endQ);
      endQ.executeQuery(con);
      endQ.close();
    }
    catch (ConnectionNotAvailableException cnae)
    {
      // Both failure kinds are rethrown as PersistenceException with the same message, and the
      // original exception is kept as the cause.
      throw new PersistenceException("A problem occurred while persisting.", cnae);
    }
    catch (SQLException sqle)
    {
      throw new PersistenceException("A problem occurred while persisting.", sqle);
    }
  }
  
  private static class BeginProcessingQuery extends ModificationQuery
  {
    private final Id _layoutId;
    
    public BeginProcessingQuery(Id layoutId)
    {
      _layoutId = layoutId;
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Maps each position p >= 0 to -(p+1), so 0 becomes -1 and 3 becomes -4. The +1 is needed
      // because negating 0 leaves 0, which is not below zero and would escape the final delete.
      // Rows that are already negative are left as they are.
      PreparedStatement stmt =
        con.prepareStatement("update module_layout set position=-(position+1) where position>=0 and layout_pk1=?");
      Bb5Util.setId(stmt, 1, _layoutId);
      return stmt;
    }
  }
  
  private static class PerItemProcessingQuery extends StoredProcedureQuery
  {
    private final Id _layoutId;
    private final Id _moduleId;
    private final int _position;
    private final int _columnNumber;
    
    public PerItemProcessingQuery(Id layoutId, Id moduleId, int col, int pos)
    {
      // The four inputs are declared in this order, and marshallParams finds each one's index by
      // name through getColumnPosition.
      super("save_module_layout");
      addInputParameter("layout_pk1");
      addInputParameter("module_pk1");
      addInputParameter("column_number");
      addInputParameter("position");
      
      _layoutId = layoutId;
      _moduleId = moduleId;
      _columnNumber = col;
      _position = pos;
    }

    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("layout_pk1"), _layoutId);
      Bb5Util.setId(stmt, getColumnPosition("module_pk1"), _moduleId);
      DbUtil.setInteger(stmt, getColumnPosition("column_number"), _columnNumber);
      DbUtil.setInteger(stmt, getColumnPosition("position"), _position);
    }
  }
  
  private static class EndProcessingQuery extends ModificationQuery
  {
    private final Id _layoutId;
    
    public EndProcessingQuery(Id layoutId)
    {
      _layoutId = layoutId;
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Deletes the layout's rows with negative positions, including rows that were already
      // negative before the first phase.
      PreparedStatement stmt =
        con.prepareStatement("delete from module_layout where position<0 and layout_pk1=?");
      Bb5Util.setId(stmt, 1, _layoutId);
      return stmt;
    }
  }
  
}
