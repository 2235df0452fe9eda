package blackboard.admin.persist.impl;

import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.BbObject;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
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
   * This is an extension of {@link blackboard.persist.impl.GenericProcedureQuery} that handles insert procedures
   * whose parameters begin with p_. For example, if the table is SifUsers, and the field is UserName the
   * insert procedure will have the variable p_UserName.<br><br>
   * This version of the query also allows for procedures that return results as a ResultSet vs. OUT params.
   */
  public class AdminInsertProcedureQuery
    extends GenericProcedureQuery
  {


    /**
     * Class constructor
     *
     * @param map DbObjectMap
     * @param obj BbObject
     */
    public AdminInsertProcedureQuery(DbObjectMap map, BbObject obj)
    {
      /*
      * Most of our stored procedures are of the format INSERT_<ALIAS>_PROC
      * for example, INSERT_SIFUSERS_PROC, INSERT_SIFGROUPS_PROC, etc.
      */
      super("insert_" + map.getAliasTableName() + "_proc");

      // The map is changed in place and shared, so removal is done under its lock; every later use
      // of this map, including other queries built from it, no longer sees RecStatus or
      // ImportTaskId.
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
      while(i.hasNext())
      {
        mapping = i.next();
        use = mapping.getInsertUse();
        // NONE mappings get no parameter, so they take no position in the procedure call.
        if(use == Mapping.Use.NONE)           // skip if mapping not used during insert
        {
          continue;
        }
        // A mapping can have multiple columns; each one becomes a parameter.
        aColumns = mapping.getColumns();
        // Parameter order follows mapping order and then column order, and marshallParams relies
        // on getColumnPosition finding these same names.
        for(String column : aColumns)
        {
          if(use == Mapping.Use.INPUT)       // input parameter
          {
            /*
            * data_src_pk1 is not needed in the Admin procedures
            */
            if(column.equals("data_src_pk1"))
            {
              // data_src_pk1 is never registered as a parameter; marshallParams must skip it too,
              // or getColumnPosition would be asked for a name that was never added.
              continue;
            }

            /*
             * Add the p_ input param, unless the column already has the prefix.
             */
            if(column.startsWith("p_"))
            {
              // A column already named p_x is used as is, so it is never prefixed twice as p_p_x.
              addInputParameter(column);
            }
            else
            {
              addInputParameter("p_"+column);
            }
          }
          else if(use == Mapping.Use.OUTPUT) // output parameter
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
      // Both fields must be set before marshallParams or processResults runs, since they read the
      // mappings and target values from them.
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
      // The Boolean stays null until the first call, so the database type is looked up once per
      // query object.
      if(_bUseResultSet == null)
      {
        DbTypeFunctions dbTypeFunctions = BbDatabase.getDefaultInstance().getType().getFunctions();
        _bUseResultSet = dbTypeFunctions.requiresResultSetForProcedureOutput();
      }
      return _bUseResultSet.booleanValue();
    }


    /**
     * Marshall values into parameters for the INSERT statement.
     *
     * @param stmt CallableStatement
     * @throws SQLException
     */
    protected void marshallParams( CallableStatement stmt )
      throws SQLException, SQLException, PersistenceException
    {
      List<Mapping> list = _dbBbObjMap.getMappingList();
      Iterator<Mapping> i;
      Mapping mapping = null;
      Mapping.Use use;
      String mapName;         // name of the mapping
      int nStartPos = 0;      // position in Statement for setting values

      i = list.iterator();
      while( i.hasNext() )
      {
        mapping = i.next();
        use = mapping.getInsertUse();

        /*
        * Based on the name of the column, getColumnPosition() will
        * return the correct position in the CallableStatement for the first
        * INPUT from that column.
        */
        mapName = mapping.getColumns()[0];
        // Only the first column of each mapping is bound here, although the constructor adds a
        // parameter for every column.
        nStartPos = getColumnPosition(mapName);
        if( use == Mapping.Use.INPUT )
        {
          // Matches the skip in the constructor; data_src_pk1 has no parameter position to bind.
          if(mapName.equals("data_src_pk1"))
      	  {
          	continue;
          }
          if(mapName.startsWith("p_"))
          {
            mapping.marshall( 
              getContainer(), 
              stmt, 
              nStartPos,
              _dbBbObjMap.getTargetValue( _obj, mapping.getName() ) 
            );
          }
          else
          {
            // Unprefixed columns were registered as p_<column>, so the position must be looked up
            // under that name.
            mapping.marshall( 
              getContainer(), 
              stmt, 
              getColumnPosition("p_"+mapName),
              _dbBbObjMap.getTargetValue( _obj, mapping.getName() ) 
            );
          }
        }
        else if(use==Mapping.Use.OUTPUT && !getUseResultSet())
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

    public void processResults( CallableStatement stmt )
      throws SQLException, PersistenceException
    {
      List<Mapping> list = _dbBbObjMap.getMappingList();
      Iterator<Mapping> i;
      Mapping mapping = null;
      Object obj = null;
      String mapName = null;

      i = list.iterator();
      while( i.hasNext() )
      {
        mapping = i.next();

        // A mapping can have multiple columns; only the first one is used here.
        mapName = mapping.getColumns()[0];
        if(mapping.getInsertUse() == Mapping.Use.OUTPUT)
        {
          /*
          * Based on the name of the column, getColumnPosition() will
          * return the correct position in the statement for the first
          * OUTPUT from that column.
          */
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
      Iterator<Mapping> i;
      Mapping mapping = null;
      Object obj = null;

      i = list.iterator();
      while( i.hasNext() )
      {
        mapping = i.next();

        if(mapping.getInsertUse() == Mapping.Use.OUTPUT)
        {
          /*
          * Since this mapping is an OUT param then no column is needed
          * for the unmarshall call
          */
          obj = mapping.unmarshall(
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

  }/*end AdminInsertProcedureQuery class*/
