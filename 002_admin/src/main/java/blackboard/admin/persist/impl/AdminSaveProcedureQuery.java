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
 * This is an extension of {@link blackboard.persist.impl.GenericProcedureQuery} that handles save procedures
 * whose variables begin with p_ and f_. For example, if the table is SifUsers, and the field is UserName the
 * save procedure will have two variables p_UserName and f_UserName.<br><br>
 * This version of the query also allows for procedures that return results as a ResultSet vs. OUT params.
 */
public class AdminSaveProcedureQuery
  extends GenericProcedureQuery
{
  

  /**
   * Class constructor
   *
   * @param map DbObjectMap
   * @param obj BbObject
   */
  public AdminSaveProcedureQuery(DbObjectMap map, BbObject obj)
  {
    /*
     * Most of our stored procedures are of the format SAVE_<ALIAS>_PROC
     * for example, SAVE_SIFUSERS_PROC, SAVE_SIFGROUPS_PROC, etc.
     */
    super("save_"+map.getAliasTableName()+"_proc");

    // As in the insert query, the shared map loses these mappings for every later user, so removal
    // is done under its lock.
    synchronized(map)
    {
      /*
      * Remove mapping of RecStatus. We do not have this
      * field in the stored procedure
      */
      map.removeMapping("RecStatus");
      /*
      * Remove mapping of ImportTaskId. We do not have this
      * field in the stored procedure
      */
      map.removeMapping("ImportTaskId");
    }

    List<Mapping> list = map.getMappingList();
    Mapping mapping = null;
    Mapping.Use use = null;                 // usage type INPUT, OUTPUT, or NONE

    Iterator<Mapping> i = list.iterator();
    String[] aColumns = null;

    while( i.hasNext() )
    {
      mapping = i.next();
      // The save procedure uses the insert use of each mapping to decide its parameters.
      use = mapping.getInsertUse();
      if( use == Mapping.Use.NONE )         // skip if mapping not used during save
      {
        continue;
      }

      // A mapping can have multiple columns; each one becomes a parameter.
      aColumns = mapping.getColumns();
      for(String column : aColumns)
      {
        if( use == Mapping.Use.INPUT )     // input parameter
        {
          /*
          * Add p_ input and f_ flag for user param.
          * The p_ should always be placed in front of f_
          */
          if(column.startsWith("p_"))
          {
            // A p_ column gets no f_ flag, so marshallParams must not set one for it.
            addInputParameter(column);
          }
          else
          {
            // The p_ parameter must be added before f_; the pair for each column sits at adjacent
            // positions in that order.
            addInputParameter("p_"+column);
            addInputParameter("f_"+column);
          }
        }
        else if( use == Mapping.Use.OUTPUT )  // output parameter
        {
          /*
           * If the DB uses a result set, the column name is used as is.
           * Otherwise the OUT param name gets the "p_" prefix,
           * unless the column already has it.
           */
          if(getUseResultSet())
          {
            // With a result set the output comes back as a row, so the plain column name is
            // registered and no OUT parameter is bound later.
            addOutputParameter(column);
          }
          else
          {
            if(column.startsWith("p_"))
            {
              addOutputParameter(column);
            }
            else
            {
              addOutputParameter("p_"+column);
            }
          }
        }
        else
        {
          // Any Use value other than NONE, INPUT or OUTPUT stops construction with the localized
          // message followed by the value.
          String msg = ConfigurationManager.getGlobalLocaleExceptionMessage("db.mapping.invalid");
          throw new RuntimeException(msg + use.toString());
        }
      }
    }

    /*
     * Set instance variables.
     */
    _dbBbObjMap = map;
    _obj = obj;
  }


  /*------------------------------------------------------------------------
  * Public methods
  */


  /**
   * If the database requires a result set for procedure return
   * values, return TRUE. The value is determined once and cached.
   *
   * @return TRUE if the database uses a result set for procedure output
   */
  public boolean getUseResultSet()
  {
    if( _bUseResultSet == null )
    {
      DbTypeFunctions dbTypeFunctions = BbDatabase.getDefaultInstance().getType().getFunctions();
      _bUseResultSet = ( dbTypeFunctions.requiresResultSetForProcedureOutput() );
    }
    return _bUseResultSet.booleanValue();
  }


  /**
   * Marshall values into parameters for SAVE statement.
   *
   * @param stmt CallableStatement
   * @throws SQLException
   */
  protected void marshallParams( CallableStatement stmt )
    throws SQLException, SQLException, PersistenceException
  {
    // The dirty flags come from getBbAttributes, so objects that do not implement IBbObject are
    // rejected before any parameter is set.
    if( !(_obj instanceof IBbObject) )
    {
      throw new PersistenceException("CMS-Admin objects must implement IBbObject");
    }
    BbAttributes attribs = ((IBbObject)_obj).getBbAttributes();

    String mapName;         // name of the mapping
    int    nStartPos        // position in Statement for setting values
     = 0;
    List<Mapping>  list = _dbBbObjMap.getMappingList();
    Iterator<Mapping> i = list.iterator();
    while( i.hasNext() )
    {
      Mapping mapping = i.next();
      Mapping.Use use = mapping.getInsertUse();

      /*
      * Based on the name of the column, getColumnPosition() will
      * return the correct position in the CallableStatement for the first
      * INPUT from that column.
      */
      mapName = mapping.getColumns()[0];
      nStartPos = getColumnPosition(mapName);

      if( use == Mapping.Use.INPUT )
      {
        /*
        * The p_<field name> param gets the value. Unless the column
        * already has the p_ prefix, the f_<field name> param is set
        * to the attribute's dirty flag.
        */
        if( mapName.startsWith("p_") )
        {
        mapping.marshall( 
          getContainer(), 
          stmt, 
          getColumnPosition(mapName),
          _dbBbObjMap.getTargetValue( _obj, mapping.getName() ) 
        );
        }
        else
        {
          mapping.marshall( 
            getContainer(), 
            stmt, 
            getColumnPosition("p_"+mapName),
            _dbBbObjMap.getTargetValue( _obj, mapping.getName() ) 
          );
          /*
           * The f_ flag tells whether the attribute has been changed.
           */
          DbUtil.setInteger( 
            stmt, 
            getColumnPosition( "f_"+mapName ), 
            ConversionUtility.booleanToInt(
              attribs.getBbAttribute( mapping.getName() ).getIsDirty()
            )
          );
        }
      }
      else if( use == Mapping.Use.OUTPUT && !getUseResultSet())
      {
        if(mapName.startsWith("p_"))
        {
          mapping.registerOutParameter( stmt, nStartPos );
        }
        else
        {
          mapping.registerOutParameter( stmt, getColumnPosition("p_"+mapName));
        }
      }
    }

  }/*end marshallParams*/

  /**
   * Re-map output parameter values.
   *
   * @param stmt CallableStatement
   * @throws SQLException
   */
  public void processResults( CallableStatement stmt )
    throws SQLException, PersistenceException
  {
    Mapping mapping = null;
    Object obj = null;
    String mapName;

    List<Mapping>  list = _dbBbObjMap.getMappingList();
    Iterator<Mapping> i = list.iterator();
    while( i.hasNext() )
    {
      mapping = i.next();
      mapName = mapping.getColumns()[0];

      if( mapping.getInsertUse() == Mapping.Use.OUTPUT )
      {
        // OUT parameters were registered as p_<column>, so the lookup must use the same name.
        if(!mapName.startsWith("p_"))
        {
          mapName = "p_"+mapName;
        }
        obj = mapping.unmarshall(
            getContainer(),
            stmt, 
            getColumnPosition(mapName) 
          );
        _dbBbObjMap.setTargetValue(
          _obj, 
          mapping.getName(),  
          obj 
        );
      }
    }
  }/*end processResults*/


  /**
   * Re-map output values returned as a result set.
   *
   * @param rst ResultSet
   * @throws SQLException
   */
  public void processResults( ResultSet rst )
    throws SQLException, PersistenceException
  {
    List<Mapping> list = _dbBbObjMap.getMappingList();
    Iterator<Mapping> i = list.iterator();
    while(i.hasNext())
    {
      Mapping mapping = i.next();

      if(mapping.getInsertUse() == Mapping.Use.OUTPUT)
      {
        /*
        * Since this mapping is an OUT param then no column is needed
        * for the unmarshall call
        */
        Object obj = mapping.unmarshall(
          getContainer(),
          rst, 
          null
        );
        _dbBbObjMap.setTargetValue(
          _obj,
          mapping.getName(),
          obj
        );
      }
    }
  }/*end processResults*/

}/*end AdminSaveProcedureQuery*/
