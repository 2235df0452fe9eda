/*
 * Performs the table writes for index slice administration: inserting and deleting XY_INDEX_SLICE
 * rows, pointing XY_ROOT_DIRECTORIES rows (matched by path and virtual server ID) at a production
 * or preparation slice or clearing that pointer, marking a slice prepared, and clearing the
 * default flag for every slice of one status. Status enums become column codes through
 * IndexManagerSql. The two IN-list methods build their placeholder list with buildPositionSql from
 * the set size, then bind ids in the set's iteration order. Every method runs on the caller's
 * connection and wraps SQLException in InternalException with its own code.
 */
package com.bridelin.storageServer.search.content.index.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.storageServer.api.search.IndexSlice.PreparationStatus;
import com.bridelin.storageServer.api.search.IndexSlice.SliceStatus;
import com.bridelin.storageServer.api.search.content.IndexingPath;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Set;

/** IndexOperationBaseSql contains methods used by multiple subclasses. 
 *
 */
public class IndexOperationBaseSql
{						

   static
   {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/sql/IndexOperationBaseSql.java#2 $");
   }

	/**
	 * Inserts a full slice row; LAST_UNORPHANED_DOC always starts at 0. p_status and
	 * p_preparationStatus are stored as IndexManagerSql codes, so a null status makes the switch
	 * there throw NullPointerException.
	 */
	public void addNewSlice(int p_sliceId, String p_name, String p_location, boolean p_default, SliceStatus p_status, PreparationStatus p_preparationStatus, int p_mergeFactor, int p_termInfoDivisor, JDBCConnection p_dbcon) throws InternalException
   {   
      try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(INSERT_GLOBAL_INDEX_SQL); ) {
         // Parameter indexes are 1-based ...
         l_stmt.setInt(1, p_sliceId);
         l_stmt.setString(2, p_name);
         ((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_location);
         l_stmt.setBoolean(4, p_default);
         l_stmt.setInt(5, IndexManagerSql.getSliceStatusCode(p_status));
         l_stmt.setInt(6, IndexManagerSql.getPreparationStatusCode(p_preparationStatus));
         l_stmt.setInt(7, p_mergeFactor);
         l_stmt.setInt(8, p_termInfoDivisor);
         l_stmt.setInt(9, 0);

         // If this index is added to production, we set the production timestamp to the current datetime; otherwise, set it to null
         if(SliceStatus.PRODUCTION == p_status)
         {
            l_stmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
         }
         else
         {
            l_stmt.setNull(10, Types.TIMESTAMP);
         }

         l_stmt.execute();

      } catch (SQLException l_sqe) {
         throw new InternalException("IndexOperationBaseSql:74", l_sqe);
      }
   }

   public void removeSlices(Set<Integer> p_sliceIds, JDBCConnection p_dbcon) throws InternalException
   {
      // For a set of three ids this yields DELETE ... WHERE SLICE_ID IN (?, ?, ?), bound in the
      // set's iteration order from position 1.
      String l_sql = DELETE_SLICES + buildPositionSql(p_sliceIds.size());

      try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql.toString()); ) {
         int l_position = 1;
         for(Integer l_sliceId : p_sliceIds)
         {
            l_stmt.setInt(l_position++, l_sliceId);
         }

         l_stmt.executeUpdate();

      } catch (SQLException l_sqe) {
         throw new InternalException("IndexOperationBaseSql:89", l_sqe);
      }
   }

   /**
    * Sets PROD_INDEX_ID to p_sliceId for each root directory matching a path's full name and
    * virtual server ID, overwriting whatever slice it pointed at before. Each path runs its own
    * statement, so a failure on one path throws after the earlier paths' updates have already
    * executed.
    */
   public void addProductionSliceReferences(Set<IndexingPath> p_paths, int p_sliceId, JDBCConnection p_pdbcon) throws InternalException
   {
      for(IndexingPath l_path : p_paths)
      {
         try ( PreparedStatement l_stmt = p_pdbcon.prepareStatement(CHANGE_TLDS_FOR_PRODUCTION); ) {
            l_stmt.setInt(1, p_sliceId);
            ((JDBCPreparedStatement) l_stmt).setUTF8String(2, l_path.getFullPath());
            l_stmt.setInt(3, l_path.getVirtualServer().getID());

            l_stmt.executeUpdate();

         } catch (SQLException l_sqe) {
            throw new InternalException("IndexOperationBaseSql:154", l_sqe);
         }
      }
   }

   /**
    * Clears PROD_INDEX_ID to NULL only where it still equals p_sliceId, so a root directory
    * already moved to another production slice is left untouched. Paths are processed one
    * statement each, as in addProductionSliceReferences.
    */
   public void removeProductionSliceReferences(Set<IndexingPath> p_paths, int p_sliceId, JDBCConnection p_dbcon) throws InternalException
   {
      for(IndexingPath l_path : p_paths)
      {
         try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_TLDS_FOR_PRODUCTION); ) {
            l_stmt.setNull(1, Types.INTEGER);
            ((JDBCPreparedStatement) l_stmt).setUTF8String(2, l_path.getFullPath());
            l_stmt.setInt(3, l_path.getVirtualServer().getID());
            l_stmt.setInt(4, p_sliceId);

            l_stmt.executeUpdate();

         } catch (SQLException l_sqe) {
            throw new InternalException("IndexOperationBaseSql:168", l_sqe);
         }
      }
   }

   /**
    * Points PREP_INDEX_ID of each matching root directory at p_sliceId regardless of its current
    * value; clearing these references goes by slice id instead, through
    * removePreparationSliceReferences.
    */
   public void addPreparationSliceReferences(Set<IndexingPath> p_paths, int p_sliceId, JDBCConnection p_dbcon) throws InternalException
   {
      for(IndexingPath l_path : p_paths)
      {
         try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(UPDATE_TLDS_FOR_PREPARATION); ) {
            l_stmt.setInt(1, p_sliceId);
            ((JDBCPreparedStatement) l_stmt).setUTF8String(2, l_path.getFullPath());
            l_stmt.setInt(3, l_path.getVirtualServer().getID());

            l_stmt.executeUpdate();

         } catch (SQLException l_sqe) {
            throw new InternalException("IndexOperationBaseSql:173", l_sqe);
         }
      }
   }

   /**
    * Parameter 1 is the NULL written to PREP_INDEX_ID, so slice ids are bound from position 2.
    * Example: a set iterating 4 then 7 gives SET PREP_INDEX_ID = ? WHERE PREP_INDEX_ID IN (?, ?)
    * with 1 = NULL, 2 = 4, 3 = 7.
    */
   public void removePreparationSliceReferences(Set<Integer> p_sliceIds, JDBCConnection p_dbcon) throws InternalException
   {
      String l_sql = REMOVE_PREP_IDX_REFERENCE + buildPositionSql(p_sliceIds.size());

      try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql); ) {
         l_stmt.setNull(1, Types.INTEGER);

         int l_position = 2;
         for(Integer l_sliceId : p_sliceIds)
         {
            l_stmt.setInt(l_position++, l_sliceId);
         }

         l_stmt.executeUpdate();

      } catch (SQLException l_sqe) {
         throw new InternalException("IndexOperationBaseSql:141", l_sqe);
      }
   }

   /**
    * Sets PREPARATION_STATUS to the PREPARED code (0) and leaves STATUS alone, so the slice keeps
    * whatever status it had.
    */
   public void markPreparationSliceReadyForProduction(int p_sliceId, JDBCConnection p_dbcon) throws InternalException
   {
      try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(MARK_SLICE_PRODUCTION_READY); ) {
         l_stmt.setInt(1, IndexManagerSql.getPreparationStatusCode(PreparationStatus.PREPARED));
         l_stmt.setInt(2, p_sliceId);

         l_stmt.executeUpdate();

      } catch (SQLException l_sqe) {
         throw new InternalException("IndexOperationBaseSql:247", l_sqe);
      }
   }

   /**
    * Clears IS_DEFAULT on every slice whose STATUS equals the code of p_forStatus; slices of other
    * statuses keep their flag.
    */
   public void turnAllDefaultIndexesOff(SliceStatus p_forStatus, JDBCConnection p_dbcon) throws InternalException
   {
      try ( PreparedStatement l_stmt = p_dbcon.prepareStatement(TURN_DEFAULT_OFF); ) {
         l_stmt.setBoolean(1, false);
         l_stmt.setInt(2, IndexManagerSql.getSliceStatusCode(p_forStatus));

         l_stmt.executeUpdate();

      } catch (SQLException l_sqe) {
         throw new InternalException("IndexOperationBaseSql:163", l_sqe);
      }
   }

   /**
    * Returns a parenthesized list of p_collectionSize placeholders joined by commas, for example 3
    * gives (?, ?, ?): the loop adds size minus one "?, " items and the closing "?)" adds the last.
    */
   private String buildPositionSql(int p_collectionSize)
   {  
      StringBuilder l_sql = new StringBuilder();
      l_sql.append("(");
      for(int i = 0; i < p_collectionSize - 1; ++i)
      {
         l_sql.append("?, ");
      }
      l_sql.append("?)");

      return l_sql.toString();
   }
   
   /**
    * The column order here fixes the parameter positions 1 to 10 that addNewSlice binds.
    */
   private static final String INSERT_GLOBAL_INDEX_SQL = " INSERT INTO XY_INDEX_SLICE"
                                                        + " (SLICE_ID, NAME, LOCATION, "
                                                        + " IS_DEFAULT,"
                                                        + " STATUS, PREPARATION_STATUS, MERGE_FACTOR, TERM_INFO_DIVISOR,"
                                                        + " LAST_UNORPHANED_DOC, IN_PRODUCTION_SINCE)"
                                                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

   private static final String DELETE_SLICES = " DELETE FROM XY_INDEX_SLICE"
                                               + " WHERE SLICE_ID IN ";
   // Remove preparation index slice reference from any TLDs referencing the slices to be deleted
   private static final String REMOVE_PREP_IDX_REFERENCE = " UPDATE XY_ROOT_DIRECTORIES"
                                                      + " SET PREP_INDEX_ID = ? WHERE PREP_INDEX_ID IN ";

   /**
    * Matches by directory only, not by current slice, so addProductionSliceReferences overwrites
    * the production pointer.
    */
   private static final String CHANGE_TLDS_FOR_PRODUCTION = " UPDATE XY_ROOT_DIRECTORIES"
                                                           + " SET PROD_INDEX_ID = ? "
                                                           + " WHERE ROOT_DIRECTORY_NAME = ?"
                                                           +    " AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?";

   /**
    * The extra PROD_INDEX_ID condition makes removal touch only rows still pointing at the slice
    * being removed.
    */
   private static final String UPDATE_TLDS_FOR_PRODUCTION = " UPDATE XY_ROOT_DIRECTORIES"
                                                            + " SET PROD_INDEX_ID = ? "
                                                            + " WHERE ROOT_DIRECTORY_NAME = ?"
                                                            +    " AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?"
                                                            +    " AND PROD_INDEX_ID = ? ";

   private static final String UPDATE_TLDS_FOR_PREPARATION = " UPDATE XY_ROOT_DIRECTORIES"
                                                            + " SET PREP_INDEX_ID = ? "
                                                            + " WHERE ROOT_DIRECTORY_NAME = ?"
                                                            +    " AND ROOT_DIRECTORY_VIRTUAL_SERVER = ? ";


   private static final String MARK_SLICE_PRODUCTION_READY = " UPDATE XY_INDEX_SLICE"
                                                     + " SET PREPARATION_STATUS = ?"
                                                     + " WHERE SLICE_ID = ? ";

   private static final String TURN_DEFAULT_OFF = " UPDATE XY_INDEX_SLICE"
                                                  + " SET IS_DEFAULT = ?"
                                                  + " WHERE STATUS = ? ";
}
