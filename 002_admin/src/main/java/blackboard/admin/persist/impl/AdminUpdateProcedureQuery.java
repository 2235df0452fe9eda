package blackboard.admin.persist.impl;

import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.data.IBbObject;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.GenericProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * AdminUpdateProcedureQuery calls the update_&lt;table&gt;_proc stored
 * procedure to update Admin content.  
 *
 */
public class AdminUpdateProcedureQuery extends GenericProcedureQuery
{
  /**
   * Creates a procedure query that updates the values passed in for the
   * provided object.
   * 
   * @param map
   * @param obj  object undergoing update
   */
  public AdminUpdateProcedureQuery(DbObjectMap map, BbObject obj)
  {
    // The procedure name comes from the map's alias table name, for example alias "users" gives
    // update_users_proc.
    super("update_" + map.getAliasTableName() + "_proc");
    
    // remove import.* transaction fields for Admin updates
    // RecStatus, ImportTaskId fields
    synchronized(map)
    {
      map.removeMapping("RecStatus");
      map.removeMapping("ImportTaskId");
    }
    List<Mapping> list = map.getMappingList();
    Mapping mapping = null;
    Mapping.Use use = null;
    String[] aColumns = null;
    Iterator<Mapping> i = list.iterator();
    
    while (i.hasNext())
    {
      mapping = i.next();
      use = mapping.getInsertUse();

      if (use != Mapping.Use.NONE)
      {
        aColumns = mapping.getColumns();

        for (String column : aColumns)
        {
          if (use == Mapping.Use.INPUT)
          {
            /**
             * Check for the "column-per-key" situation where the p_ prefix is
             * being applied by convention.
             */
            // cannot update data_src_pk1 in target table
            if (!column.equals("data_src_pk1"))
            {
              // A column already prefixed with p_ is passed through as is. Any other column takes
              // two parameters: p_ for the value and f_ for the dirty flag.
              if (column.startsWith("p_"))
              {
                addInputParameter(column);
              }
              else
              {
                addInputParameter("p_" + column);
                addInputParameter("f_" + column);
              }
            }
          }
          else if (use == Mapping.Use.OUTPUT)
          {
            // When output comes back through a ResultSet, the plain column name is registered.
            // Otherwise the p_ convention applies.
            if(getUseResultSet())
            {
              addOutputParameter(column);
            }
            else if (column.startsWith("p_"))
            {
              addOutputParameter(column);
            }
            else
            {
              addOutputParameter("p_" + column);
            }              
          }
          else
          {
            // Only INPUT and OUTPUT are supported. Any other non-NONE use fails while the query is
            // being built.
            String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("db.mapping.invalid");
            throw new RuntimeException(msg +
                use.toString());
          }
        }
      }
    }

    _dbBbObjMap = map;
    _obj = obj;
  }
  
  /**
   * Asks the default database type whether procedure output is returned
   * through a ResultSet.
   * 
   * @return <code>boolean</code> true if method requires a ResultSet instead 
   * of mapped parameters.
   */
  public boolean getUseResultSet()
  {
    // Evaluated lazily once and cached in _bUseResultSet for later calls.
    if(_bUseResultSet == null)
    {
      DbTypeFunctions dbTypeFunctions = BbDatabase.getDefaultInstance().getType().getFunctions();
      _bUseResultSet = dbTypeFunctions.requiresResultSetForProcedureOutput();
    }
    return _bUseResultSet;
  }
  
  /**
   * Maps values for each input / output parameter. Allows procedure called to
   * accept new data, and registers the output parameters.
   * 
   * @param stmt <code>CallableStatement</code> from factory
   * @throws SQLException
   * @throws SQLException
   * @throws PersistenceException
   */
  protected void marshallParams(CallableStatement stmt) 
      throws SQLException, SQLException, PersistenceException
  {
    // Dirty flags come from BbAttributes, so the target must implement IBbObject.
    if (!(_obj instanceof IBbObject))
    {
      throw new PersistenceException("CMS-Admin objects must sub-class BbObject");
    }

    BbAttributes attribs = ((IBbObject)_obj).getBbAttributes();
    List<Mapping> list = _dbBbObjMap.getMappingList();

    
    Mapping mapping = null;
    Mapping.Use use = null;
    int nStartPos = 0;
    Iterator<Mapping> i = list.iterator();
    
    while (i.hasNext())
    {
      mapping = i.next();
      use = mapping.getInsertUse();
      // Only the first column of each mapping is used here, while the constructor registered every
      // column.
      String mapName = mapping.getColumns()[0];
      // Positions are looked up by parameter name, so the binding order does not depend on list
      // order.
      nStartPos = getColumnPosition(mapName);

      if (use == Mapping.Use.INPUT)
      {
        // cannot update data_src_pk1 in target table
        if (mapName.equals("data_src_pk1"))
        {
          continue;
        }
        /**
         * Columns already prefixed with p_ are set directly; others get
         * their value in p_<column> and their dirty flag in f_<column>.
         */
        else if(mapName.startsWith("p_"))
        {
          mapping.marshall(getContainer(), stmt, nStartPos, 
              _dbBbObjMap.getTargetValue(_obj, mapping.getName()));
        }
        else
        {
          mapping.marshall(getContainer(), stmt, 
              getColumnPosition("p_" + mapName), 
              _dbBbObjMap.getTargetValue(_obj, mapping.getName()));

          
          // The f_ flag tells the procedure whether the attribute changed. It assumes a
          // BbAttribute exists under the mapping name.
          DbUtil.setInteger(stmt, getColumnPosition("f_" + mapName), 
              ConversionUtility.booleanToInt(
                  attribs.getBbAttribute(mapping.getName()).getIsDirty()));
        }
      }
      else if (use == Mapping.Use.OUTPUT && !getUseResultSet())
      {
        if(mapName.startsWith("p_"))
        {
          mapping.registerOutParameter(stmt, nStartPos);
        }
        else
        {
          mapping.registerOutParameter(stmt, getColumnPosition("p_" + mapName));  
        }
        
      }
    }
      
  }

  /**
   * Reads the output parameters of the statement and applies them to the
   * object.
   * 
   * @param stmt <code>CallableStatement</code>
   * @throws SQLException
   * @throws PersistenceException
   */
  public void processResults(CallableStatement stmt) throws SQLException, PersistenceException
  {
    List<Mapping> list = _dbBbObjMap.getMappingList();
    Mapping mapping = null;
    Object obj = null;
    
    Iterator<Mapping> i = list.iterator();
    
    while (i.hasNext())
    {
      mapping = i.next();
      String mapName = mapping.getColumns()[0];
      
      /*
       * Outputs get parsed and applied to the object.
       */
      if (mapping.getInsertUse() == Mapping.Use.OUTPUT)
      {
        // Outputs are read by the same p_ name under which they were registered.
        if(!mapName.startsWith("p_"))
        {
          mapName = "p_" + mapName;
        }
        obj = mapping.unmarshall(getContainer(), stmt, 
            getColumnPosition(mapName));
      
        _dbBbObjMap.setTargetValue(_obj, mapping.getName(), obj);
      }
    }
    
  }

  /**
   * Reads the output fields from the result set and applies them to the
   * object.
   * 
   * @param rst <code>ResultSet</code>
   * @throws SQLException
   * @throws PersistenceException
   */
  public void processResults(ResultSet rst) throws SQLException, PersistenceException
  {
    List<Mapping> list = _dbBbObjMap.getMappingList();
    Mapping mapping = null;
    Object obj = null;
    
    Iterator<Mapping> i = list.iterator();
    
    while (i.hasNext())
    {
      mapping = i.next();
      // Presumably only one output field at a time for a result set so 
      // we will leave that field position at null for an unmap from the rs
      if (mapping.getInsertUse() == Mapping.Use.OUTPUT)
      {
        // The position is passed as null, so the mapping reads its value from the result set by
        // column rather than by index.
        obj = mapping.unmarshall(getContainer(), rst, null);

        _dbBbObjMap.setTargetValue(_obj, mapping.getName(), obj);
      }
    }
    
  }
}
