/*
 * Builds and runs a stored-procedure call that deletes one admin object's snapshot rows, with the
 * procedure name derived from the map's alias table name. The constructor registers one parameter
 * per column of each input or output mapping, plus a trailing data source input. marshallParams
 * binds the object's attribute values to those positions and registers out parameters, and the two
 * processResults overloads copy output values back onto the object. executeBatchQuery prepares the
 * statement once and reuses it, swapping the shared object field before each execution.
 */
package blackboard.admin.snapshot.persist.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.intl.BundleManagerFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * This makes use of the DbObjectMap and BbObject to marshall a snapshot remove
 * procedure call to the database.
 */
public class SnapshotRemoveProcedureQuery extends StoredProcedureQuery {
  private DbObjectMap _dbBbObjMap = null;
  /**
   * Replaced for each item in executeBatchQuery, so marshallParams and processResults always act
   * on the object currently being executed.
   */
  private BbObject _bbObj = null;
  private static final String DATA_SRC = "p_data_src_pk1";

  /**
   * Creates a SnapshotRemoveProcedureQuery object based on a DbObjectMap.
   * 
   * @param dbBbObjMap
   *          The DbObjectMap behind all this.
   * @param bbObj
   *          The bbObject that is being worked with.
   */
  public SnapshotRemoveProcedureQuery(DbObjectMap dbBbObjMap, BbObject bbObj) {
    // For an alias table name "users" the procedure called is "delete_users_snap_proc".
    super("delete_" + dbBbObjMap.getAliasTableName() + "_snap_proc");

    List<Mapping> mappings = dbBbObjMap.getMappingList();
    Mapping theMapping = null;

    blackboard.persist.impl.mapping.Mapping.Use newUse = null;
    String[] columns = null;

    for (Iterator<Mapping> iterator = mappings.iterator(); iterator.hasNext();) {
      theMapping = iterator.next();
      newUse = theMapping.getInsertUse();
      // Mappings whose insert use is NONE add no parameter; any use other than INPUT or OUTPUT
      // throws a RuntimeException with a localized message.
      if (newUse != Mapping.Use.NONE) {
        columns = theMapping.getColumns();
        for (String col : columns) {
          if (newUse == Mapping.Use.INPUT) {
            this.addInputParameter(col);
          } else if (newUse == Mapping.Use.OUTPUT) {
            // If output comes back in a result set, the column name is kept; otherwise it gets a
            // "p_" prefix unless it already has one, so "batch_uid" becomes "p_batch_uid".
            if (this.getUseResultSet()) this.addOutputParameter(col);
            else {
              if (col.startsWith("p_")) this.addOutputParameter(col);
              else this.addOutputParameter("p_" + col);
            }
          } else throw new RuntimeException(BundleManagerFactory.getInstance().getBundle("snapshot").getString(
                                                "db.mapping.invalid")
                                            + newUse.toString());
        }
      }
    }

    // Added after all mapped columns, so the data source parameter always takes the last position.
    this.addInputParameter(DATA_SRC);
    _dbBbObjMap = dbBbObjMap;
    _bbObj = bbObj;
  }

  /**
   * @see blackboard.persist.impl.StoredProcedureQuery#getUseResultSet()
   */
  @Override
  public boolean getUseResultSet() {
    // knowledge about the db-type is necessary here.
    if (_bUseResultSet == null) {
      DbTypeFunctions dbFuncs = BbDatabase.getDefaultInstance().getType().getFunctions();
      // Cached in _bUseResultSet, so the database type is checked only on the first call.
      _bUseResultSet = dbFuncs.requiresResultSetForProcedureOutput();
    }
    return _bUseResultSet.booleanValue();
  }

  /**
   * @see blackboard.persist.impl.StoredProcedureQuery#marshallParams(CallableStatement)
   */
  protected void marshallParams(CallableStatement callStmt) throws java.sql.SQLException, SQLException,
      PersistenceException {
    BbAttributes bbAttribs = _bbObj.getBbAttributes();
    List<Mapping> mappings = _dbBbObjMap.getMappingList();
    Mapping theMapping = null;
    blackboard.persist.impl.mapping.Mapping.Use newUse = null;
    String mapToCol = null;
    int pos = 0;

    for (Iterator<Mapping> iterator = mappings.iterator(); iterator.hasNext();) {
      theMapping = iterator.next();
      newUse = theMapping.getInsertUse();
      // Only the first column of each mapping decides its position, even though the constructor
      // registers every column.
      mapToCol = theMapping.getColumns()[0];
      pos = getColumnPosition(mapToCol);

      // This paragraph serves for placing the 'incoming' parameters within the
      // stored procedure.
      if (newUse == Mapping.Use.INPUT) {
        // The value comes from the object's attribute whose name matches the mapping name.
        Object value = bbAttribs.getBbAttribute(theMapping.getName()).getValue();
        theMapping.marshall(getContainer(), callStmt, pos, value);
      } else if (newUse == Mapping.Use.OUTPUT) {
        // When output arrives in a result set, no out parameters are registered here;
        // processResults(ResultSet) reads those values instead.
        if (!getUseResultSet()) {
          if (mapToCol.startsWith("p_")) {
            theMapping.registerOutParameter(callStmt, pos);
          } else {
            // Uses the same "p_" prefix rule as the constructor so the position matches the
            // registered parameter name.
            pos = this.getColumnPosition("p_" + mapToCol);
            theMapping.registerOutParameter(callStmt, pos);
          }
        }
      }
    }
    // map the "p_data_src_pk1" value.
    pos = getColumnPosition(DATA_SRC);
    // The current object must be an IAdminObject or this cast fails; its data source id fills the
    // last parameter.
    Bb5Util.setId(callStmt, pos, ((IAdminObject) _bbObj).getDataSourceId());

  }

  /**
   * @see blackboard.persist.impl.StoredProcedureQuery#processResults(CallableStatement)
   */
  public void processResults(CallableStatement callStmt) throws java.sql.SQLException, PersistenceException {
    List<Mapping> mappings = _dbBbObjMap.getMappingList();
    Mapping theMapping = null;
    String mapToCol = null;
    int pos = 0;
    Object value = null;
    for (Iterator<Mapping> iterator = mappings.iterator(); iterator.hasNext();) {
      theMapping = iterator.next();
      mapToCol = theMapping.getColumns()[0];
      if (theMapping.getInsertUse() == Mapping.Use.OUTPUT) {
        // Rebuilds the prefixed name used at registration, since out parameters are always looked
        // up under the "p_" form here.
        if (!mapToCol.startsWith("p_")) mapToCol = "p_" + mapToCol;

        pos = this.getColumnPosition(mapToCol);
        value = theMapping.unmarshall(this.getContainer(), callStmt, pos);
        // Writes the unmarshalled value onto the current object under the mapping's name.
        _dbBbObjMap.setTargetValue(_bbObj, theMapping.getName(), value);
      }
    }
  }

  /**
   * @see blackboard.persist.impl.StoredProcedureQuery#processResults(java.sql.ResultSet)
   * 
   */
  public void processResults(ResultSet rSet) throws java.sql.SQLException, PersistenceException {
    List<Mapping> mappings = _dbBbObjMap.getMappingList();
    Mapping theMapping = null;

    Object value = null;
    for (Iterator<Mapping> iterator = mappings.iterator(); iterator.hasNext();) {
      theMapping = iterator.next();

      if (theMapping.getInsertUse() == Mapping.Use.OUTPUT) {
        // Each output mapping is read from the same result set with a null position and then
        // written back to the object.
        value = theMapping.unmarshall(this.getContainer(), rSet, null);
        _dbBbObjMap.setTargetValue(_bbObj, theMapping.getName(), value);
      }
    }
    // no need to map "p_data_src_pk1" value since this will never return a
    // value.
  }

  /**
   * This executes a batch query for this object
   * 
   * @param objects
   *          Incoming objects for batch marshalling.
   * @return The Results object.
   */
  public Results executeBatchQuery(List<?> objects) throws PersistenceException, ConnectionNotAvailableException {
    Connection conn = getBbDatabase().getConnectionManager().getConnection();
    // The results object is sized to the number of objects passed in.
    Results myResults = new RemoteResults(objects.size());
    try {
      // The statement is prepared once and reused for every object in the list.
      _stmt = prepareStatement(conn);

      Iterator<?> iter = objects.iterator();
      while (iter.hasNext()) {
        // Every list element must be a BbObject; it becomes the object that marshallParams and
        // processResults use.
        _bbObj = (BbObject) iter.next();
        try {
          this.doExecute(conn);
        } catch (Exception exc) {
          // A failure on one object is recorded against it and the loop goes on with the rest.
          myResults.addError(_bbObj, new PersistenceException(exc));
        }
      }
    } catch (SQLException sql) {
      // Only an SQLException from preparing the statement aborts the whole batch.
      throw new PersistenceException(sql);
    } finally {
      // Runs whether or not the batch failed, so the statement is closed and the connection
      // released in every case.
      close();
      getBbDatabase().getConnectionManager().releaseConnection(conn);
      conn = null;
    }

    return myResults;
  }
}
