package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.IndexedDeadProperty;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public abstract class DirectoryEntry implements FileSystemEntry,InternalPropertyOwner
{

	protected String m_type;
	// List of AccessControlEntries that are valid but are for users otherwise not allowed to access entries in this store
	protected List<AccessControlEntry> m_invalidACL ;
	protected String m_concatinatedAccessControlEntryString=null ;
	protected PropertyStore m_propertyStore;
	private static Hashtable m_dirEntSqlCache = new Hashtable(30);

	private static String m_className = "com.bridelin.fileSystem.DirectoryEntry";
	
	/**
	 * Supplies the sql and binds for a (possibly paged) directory entry query.
	 */
	private interface DirEntryQueryGenerator
	{
		/**
		 * get the sql string
		 * @param rowrange the row range for the query
		 * @return sql
		 * @throws StorageServerException
		 */
		String getSql(final QueryRange rowrange) throws StorageServerException;
		
		/**
		 * get the bind parameters
		 * @param rowrange the row range for the query
		 * @return bind parameter vector
		 * @throws StorageServerException
		 * @throws InternalException
		 */
		Vector<Object> getBinds(final QueryRange rowrange) throws StorageServerException, InternalException;
	}
	



	
	private static Object[] getCachedSql( String p_docStore,
										  DirectoryEntrySql p_direntSql,
										  String p_from,
										  String p_where,
										  Vector p_binds,
										  Context p_context,
										  JDBCConnection p_dbcon
										 )
	{
		
		String sql = null;
		int sqlId; 
		
		//if the caller just passed in all empty for the query pieces, cache it!
		if( (p_from == null || p_from.equals("")) && (p_where == null || p_where.equals("")) && p_binds == null )
		{
			sqlId = 4; 	
			String lookMeUp = p_docStore + sqlId; 
			sql = (String)m_dirEntSqlCache.get( lookMeUp );
			if( sql == null )
			{
				String where = p_direntSql.getVersioningPathWhere();
				sql = p_direntSql.createSearchQueryCorePart(null, "", where, "", false, QueryRange.NO_RANGE, false );				
				m_dirEntSqlCache.put( lookMeUp, sql ); 
			}
		}
		else
		{
			String where = p_direntSql.getVersioningPathWhere();
			where += p_where; 
			sql = p_direntSql.createSearchQueryCorePart(null, p_from, where, "", false, QueryRange.NO_RANGE, false ); //is uncached
			sqlId = -1; 
		}
		Object[] l_return = new Object[2]; 
		l_return[0] = sqlId;
		l_return[1] = sql;
		
		return l_return;
	}
	
	/** runs a prebuilt query without paging
	 * @throws StorageServerException 
	 */
	private static boolean bindDirectoryEntryQueryAndRun(final JDBCConnection p_dbcon,
														   final DirectoryEntrySql p_direntSql,
														   final String p_sql,
														   final Vector<Object> p_binds,
														   final UserBase p_accessingUser,
														   final ContextImpl p_context,
														   final boolean p_checkReadable,
														   final int p_lockDBRow,
														   final Vector<DirectoryEntry> p_result
														  )
	throws StorageServerException
	{
		return bindDirectoryEntryQueryAndRun(p_dbcon, p_direntSql, new DirEntryQueryGenerator()
		{
			public String getSql(
					final QueryRange p_range) throws StorageServerException
			{
				// This generator serves only the single unpaged run; a paged range would run the
				// same unlimited sql again.
				if (!QueryRange.NO_RANGE.equals(p_range))
				{
					throw new StorageServerException("DirectoryEntry:4735 - Attempting to iterate over a no-limit query",
							p_context);
				}
				return p_sql;
			}

			public Vector<Object> getBinds(
					final QueryRange p_range) throws StorageServerException
			{
				if (!QueryRange.NO_RANGE.equals(p_range))
				{
					throw new StorageServerException("DirectoryEntry:4742 - Attempting to iterate over a no-limit query",
							p_context);
				}
				return p_binds;
			}
		} , p_accessingUser, p_context, p_checkReadable, QueryRange.NO_RANGE, p_lockDBRow, p_result);
	}
	
	
	/**
	 * determine the maximum limit for a row range limit multiplied by a given value
	 * @param p_currentMaxValue current value of the limit
	 * @param p_multiplicator multiplicator
	 * @return -1 (no limit) if the current value has no limit or the multiplied value would exceed Long.MAX_VALUE
	 */
	private static long getMaxRangeLimitMultiplied(final long p_currentMaxValue, final long p_multiplicator)
	{
		if( p_currentMaxValue == -1L)
			return -1L;
		
		// Dividing instead of multiplying avoids overflow; any product that would reach
		// Long.MAX_VALUE yields -1, meaning no limit. A maximum of 0 would divide by zero here.
		if( Long.MAX_VALUE / p_currentMaxValue > p_multiplicator )
			return p_currentMaxValue * p_multiplicator;
		else
			return -1L; 
	}
	/**
	 * creates the sql and runs the query
	 * @returns  true if the limit for the query was reached and there are possibly more entries available
	 * @throws StorageServerException 
	 */
	private static boolean bindDirectoryEntryQueryAndRun(final JDBCConnection p_dbcon,
														   final DirectoryEntrySql p_direntSql,
														   final DirEntryQueryGenerator p_queryGenerator,
														   final UserBase p_accessingUser,
														   final ContextImpl p_context,
														   final boolean p_checkReadable,
														   final QueryRange p_range,
														   final int p_lockDBRow,
														   final Vector<DirectoryEntry> p_result
														  )
	throws StorageServerException
	{


		// A query timeout of zero or less disables the deadline; -2 keeps timeToDie out of the
		// timeToDie > 0 check in the loop. A timeout of 30 gives a deadline 30000 ms from now.
		long timeToDie = (p_context.getQueryTimeout() > 0 ?  System.currentTimeMillis() + p_context.getQueryTimeout() * 1000 : -2);

		p_dbcon.setNeedToCommit(true);
		boolean queryStopped = false;
		JDBCResultSetWrapper l_rset = null;
		// When readability is checked, rows are fetched from row 1 with twice the requested
		// maximum, since unreadable rows are dropped after loading. A range maximum of 50 fetches
		// up to 100 rows; a maximum of -1 stays unlimited.
		QueryRange l_workingrange =  p_checkReadable? new QueryRange(1, getMaxRangeLimitMultiplied(p_range.getMax(),2), true) : p_range;
		// Without the readability check the database range already skips to the minimum, so only
		// the expected row count is counted. With it, counting starts at row 1, so the count must
		// reach the range maximum.
		final long limit = !p_checkReadable ? p_range.getNumberOfRowsExpected() : p_range.getMax();
		// Capping the page size at Long.MAX_VALUE / 100 keeps the next-page bounds (max + pageSize
		// + 1) from overflowing.
		long pageSize = Math.min( l_workingrange.getNumberOfRowsExpected(), Long.MAX_VALUE / 100 );
		int numberReturned = 0;
		
		try
		{	
			//get and validate the docstore user from cache
			GlobalUserCacheManager.validateGroupMembershipDigest(p_accessingUser.getPrincipalID(), p_dbcon.getPoolID(), p_context );

			
			// Run the query assuming the user's group membership is cached. If the group digest stored with the ACE
			// differs, the cached principals are updated and the query is run a second time.
			boolean morePossible = true;
			while (morePossible)
			{
				
				if( timeToDie > 0 && System.currentTimeMillis() > timeToDie )
					throw new InternalException( new SQLTimeoutException()); 
			
				try
				{
					int iterationRead = 0;
					morePossible = false;
					final String p_sql = p_queryGenerator.getSql(l_workingrange);

					final Vector<Object> p_binds = p_queryGenerator.getBinds(l_workingrange);
					
					
					// The cached user returned is from the same pool as the current connection
					l_rset = p_direntSql.bindDirectoryEntryQueryAndRun( p_dbcon, p_sql, p_binds);
					boolean l_hasEntry = l_rset.next();
	
					// The ACE string holds eight Y/N permission flags followed by the group digest.
					// Without a row, the docstore user digest is used for the comparison below.
					String l_accessControlEntry = null;
					if (l_hasEntry)
						l_accessControlEntry = l_rset.getString(25);
					else
					{
						// With no row, this string has no permission flags, only the docstore user
						// digest after the eight N characters, so the digest check still compares
						// against something.
						l_accessControlEntry = "NNNNNNNN" + getDocstoreUserDigest(p_accessingUser, p_dbcon.getPoolID()) ;
					}
					
					// Now that we have the entry ACE information for any entries we are about to load (if any...) validate the user's docstore group membership digest
					// If not the same then the query is rerun.
					String l_groupDigest = getGroupDigest(p_accessingUser, p_context);
					String l_aceGroupDigest = getAceGroupDigest(l_accessControlEntry, p_accessingUser, p_dbcon.getPoolID());
					// A mismatch means the cached group membership is stale. The principals are
					// refreshed to the ACE digest, and the same sql and binds are run once more,
					// since the rows visible to the user may have changed.
					if( checkDigestFor(p_accessingUser) && !l_groupDigest.equals(l_aceGroupDigest))
					{
						updateCachedPrincipals(p_dbcon.getPoolID(), p_accessingUser, l_aceGroupDigest);							
						l_rset.close();
 
						l_rset = p_direntSql.bindDirectoryEntryQueryAndRun( p_dbcon, p_sql, p_binds);
						// If the rerun returns no rows, the method returns false at once;
						// queryStopped is not reported in this case.
						if( l_rset.next() == false )
							return false;
						else
						{
							l_accessControlEntry = l_rset.getString(25); 
							l_hasEntry = true; 
						}
					}
					
					if (l_hasEntry)
					{
						do
						{
							l_accessControlEntry = l_rset.getString(25);
							VirtualServer l_virtualServer = VirtualServerImpl.find(l_rset.getInt(24));

							if( l_virtualServer == null ) {
								throw new StorageServerException("DirectoryEntry:450", p_context);
							}

							// Each Y/N column becomes true only for an exact "Y". A null in any of
							// these columns throws NullPointerException, except columns 22 and 28,
							// which are coalesced to empty.
							DirectoryEntry l_dirent = populateDirectoryEntry(l_virtualServer,
									l_rset.getString(2),
									l_rset.getInt(6),
									p_context,
									l_rset.getString(1),
									l_rset.getInt(3),
									l_rset.getInt(4),
									l_rset.getString(5),
									coalesceToEmpty( l_rset.getString(28)),
									l_rset.getString(7).equals("Y"),
									l_rset.getString(8).equals("Y"),
									l_rset.getString(9).equals("Y"),
									l_rset.getString(29).equals("Y"),
									l_rset.getString(30).equals("Y"),
									l_rset.getTimestamp(10),
									l_rset.getInt(11),
									l_rset.getTimestamp(12),
									l_rset.getInt(13),
									l_accessControlEntry.charAt(0) == 'Y' ,
									l_accessControlEntry.charAt(1) == 'Y' ,
									l_accessControlEntry.charAt(2) == 'Y' ,
									l_accessControlEntry.charAt(3) == 'Y' ,
									l_accessControlEntry.charAt(4) == 'Y' ,
									l_accessControlEntry.charAt(5) == 'Y' ,
									l_accessControlEntry.charAt(6) == 'Y' ,
									l_accessControlEntry.charAt(7) == 'Y' ,
									l_rset.getLong(14)+l_rset.getLong(15),
									l_rset.getLong(16),
									l_rset.getString(21).equals("Y"),
									l_rset.getString(17).equals("Y"),
									l_rset.getString(18).equals("Y"),
									l_rset.getString(19).equals("Y"),
									l_rset.getInt(20),
									coalesceToEmpty( l_rset.getString(22)),
									l_rset.getString(23),
									l_rset.getInt(26),
									l_rset.getString(31).equals("Y"),
									p_lockDBRow,
									p_dbcon.getPoolID(), 
									l_rset.getInt(27),
									l_rset.getInt(32),
									l_rset.getString(33),
									l_rset.getInt(34));

							if( loadEntry( l_dirent, l_accessControlEntry, l_rset , p_checkReadable, p_context ) )
							{
								numberReturned ++;
								
								if( p_checkReadable )
								{
									// Readable entries below the range minimum are skipped so that
									// paging counts only readable rows. They are removed from the
									// context cache, which populateDirectoryEntry may have filled.
									if( numberReturned >= p_range.getMin() )
										p_result.addElement( l_dirent );
									else
										p_context.removeDirectoryEntryFromCache( l_dirent );
								}
								else
									p_result.addElement( l_dirent );
								
							}
							else if( l_dirent != null ){
								p_context.removeDirectoryEntryFromCache( l_dirent ); 
							}
							iterationRead++;
						} while( (limit == -1L || numberReturned < limit)&& l_rset.next() );
					}
					// Reading exactly one row more than the page expects means the page was full
					// and more rows may follow, so another page is fetched. The extra row is read
					// and loaded, but it is not counted toward the next range.
					if( iterationRead == l_workingrange.getNumberOfRowsExpected() + 1 )
					{
						morePossible = true;
						
						//at most ten percent of the rows read were readable
						if( p_checkReadable && iterationRead  / 10 >= numberReturned )
						{
							String currentLoadedInfo = ". Currently loaded " + numberReturned +" entries from " + numberReturned + " found.";
							
							//this query already had a page that was not sufficient, this is an increase
							final long pagePrimaryIncrease = RuntimeProperties.getInstance().getLongValue("DirectoryEntry.customSecMgrPagePrimaryIncrease", 1000L); 
							
							if( pageSize < pagePrimaryIncrease )
							{
								pageSize = pagePrimaryIncrease;
								if (XSSLog.m_bFileSysEntryTrace) {
									XSSLog.log(17, "DirectoryEntry:6409", "Increasing page size for paged search to " + pagePrimaryIncrease + currentLoadedInfo );
								}
							}	
							else
							{
								final long pageSecondaryIncrease = RuntimeProperties.getInstance().getLongValue("DirectoryEntry.customSecMgrPageSecondaryIncrease", 10000L );
								if (pageSize < pageSecondaryIncrease)
								{
									pageSize = pageSecondaryIncrease;  
									if (XSSLog.m_bFileSysEntryTrace) {
										XSSLog.log(17,"DirectoryEntry:6417", "Secondary increase of page size for paged search to " + pageSecondaryIncrease + currentLoadedInfo );
									}
								}
								else
								{
									if (XSSLog.m_bFileSysEntryTrace) {
										XSSLog.log(17,"DirectoryEntry:6421", "Page size already at maximum value "+ pageSecondaryIncrease + currentLoadedInfo );
									}
								} 
							}
						}
						// The next page starts two past the previous maximum to skip the extra
						// look-ahead row already read, and it spans pageSize rows plus one more
						// look-ahead row.
						l_workingrange =  new QueryRange( l_workingrange.getMax() + 2, 
																						 l_workingrange.getMax() + pageSize + 1, true);
					}
					
					// Finding a further row after the limit is reached means the result was cut
					// short, and the caller is told so through the return value.
					if( numberReturned == limit )
					{
						if( l_rset.next() )
							//found more entries than the limit allows
							queryStopped = true;
					}
					
					if (XSSLog.m_bFileSysEntryTrace) {
						XSSLog.log(17,"DirectoryEntry:3193", " bindDirectoryEntryQueryAndRun returning " +
																				 p_result.size() + " entries for binds vector " + StringUtil.vectorToString(p_binds));
					}
				}
				finally
				{
					if( l_rset != null )
						l_rset.close();
				}
			}
			return queryStopped;
		} catch(InternalException l_ie )
        {
			throw new com.bridelin.storageServer.api.StorageServerException("DirectoryEntry:460",l_ie, p_context);
        }
        catch(VersionException l_ie )
        {
			throw new com.bridelin.storageServer.api.StorageServerException("DirectoryEntry:2453",l_ie,p_context);
        }
        catch( EntryConditionsException l_ie )
        {
            throw new com.bridelin.storageServer.api.StorageServerException("DirectoryEntry:2455",l_ie,p_context);
        }
		catch (StorageServerException l_se)
		{
			// just throw this again
			throw l_se;
		}
        catch (BridelinException l_xe)
        {
            throw new StorageServerException("DirectoryEntry:6283",l_xe, p_context);
        }
		
	}
	////end create foad query////////////////

	////begin digest methods
	private static String getDocstoreUserDigest(UserBase p_user, String p_dbName) throws InternalException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			try
			{
				l_dbcon = JDBCConnectionPool.borrowConnection(p_dbName);
				DirectoryEntrySql l_direntSql = (DirectoryEntrySql) l_dbcon.sqlClassLookup(m_className);

				// Get internal Principal ID

				int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_dbName, p_user, l_dbcon);
				String l_digest = l_direntSql.getDocstoreUserDigest(l_dbcon, l_internalPrincipalID);
				// "00" stands in when no digest is stored, so callers always get a non-null
				// string.
				return (l_digest != null) ? l_digest : "00";
			}
			finally
			{
				if (l_dbcon != null)
				{
					// The borrowed connection only reads, so it is rolled back before it goes back
					// to the pool, and no open transaction is handed on.
					l_dbcon.rollback();
					JDBCConnectionPool.returnConnection(l_dbcon);
				}
			}
		}
		catch (BridelinException l_xe)
		{
			if (l_xe instanceof PlugInException)
			{
				throw new InternalException("DirectoryEntry:5251", l_xe);
			}
			else if (l_xe instanceof InternalException)
			{
				throw (InternalException) l_xe;
			}
			else
				throw new InternalException("DirectoryEntry:5253", l_xe);
		}
		catch (SQLException l_se)
		{
			throw new InternalException("DirectoryEntry:5255", l_se);
		}
	}
	
	
	private static boolean loadEntry( DirectoryEntry l_dirent, String l_accessControlEntry, JDBCResultSetWrapper l_rset,
										boolean p_checkReadable, ContextImpl p_context ) throws StorageServerException, InternalException
	{
		if( l_dirent != null )
		{
			// Properties are loaded only for entries that will be returned; the index properties
			// start at result column 34.
			if (!p_checkReadable || p_context.isEntryReadable(l_dirent))
			{
				l_dirent.m_concatinatedAccessControlEntryString = l_accessControlEntry;
				IndexedDeadProperty.initPropertiesFromResultSet(l_rset, l_dirent,
						l_dirent.m_propertyStore.getVersionedProperties(l_dirent.getContext()), 34, p_context);

				l_dirent.m_propertyStore.getVersionedProperties(l_dirent.getContext()).setIndexLoaded(true);
				return true; 
			}
			else
				return false;
		}
		else 
			return false; 
		
	}
	private static String coalesceToEmpty(final String p_string) {
		
		return (p_string == null ? "" : p_string );

	}
	/**
	 * extracts the group digest that follows the eight permission flags of an ACE string
	 */
	private static String getAceGroupDigest(String l_accessControlEntry, UserBase p_accessingUser, String p_poolId) throws InternalException
	{
		// The digest sits between the eight flags and the first '#', or runs to the end when no
		// ACL follows. The string must be at least eight characters long, or substring throws.
		int l_index = l_accessControlEntry.indexOf('#');
		String l_aceGroupDigest = null;
		if( l_index != -1 )
			l_aceGroupDigest = l_accessControlEntry.substring( 8 , l_index);
		else
			l_aceGroupDigest = l_accessControlEntry.substring( 8 );

		// No usable digest in the ACE, fall back to the docstore user digest
		if( StringUtils.isEmpty(l_aceGroupDigest) || l_aceGroupDigest.length() < 4 ) 
		{
			l_aceGroupDigest = getDocstoreUserDigest(p_accessingUser, p_poolId);
		}
		return l_aceGroupDigest;
	}
	private static void parseACLString(String p_parseString, DirectoryEntry p_entry) throws StorageServerException, InvalidRequestException
	{
		// Parsing happens only when the string ends with '>', has at least one '#', and was not
		// cut off as overflowing. Any other string leaves the ACEs marked as not loaded.
		if( p_parseString.endsWith(">") /*has stuff to parse*/ && p_parseString.contains("#") /*has an ACL*/
				&& !p_parseString.contains("overflow")/*acl was not overflowing*/ )
		{

			p_parseString = p_parseString.substring(0, p_parseString.length()-1); // we dont' need the trailing indicator, this case tests it already
			
			int l_aclEnd = 0;
			int l_aclStart = 0;
			String l_nextACL = null;
			int l_break = 0;
			String l_permissions = null;
			String l_principalIDString = null;
			AccessControlEntry l_aclEntry = null;


			// Create the owner entry without loading the db.
			int l_ownerPrincipalID = 4;

			if( p_entry.m_type.equals( "D" ))
				p_entry.addAccessControlEntryToMember(l_ownerPrincipalID, new DirectoryAccessControlEntryImpl(p_entry, l_ownerPrincipalID, true,
						p_entry.isOwnerWriteable(),
						p_entry.isOwnerDeleteable(), true,
						true, p_entry.isOwnerChildInheritWriteable(),
						p_entry.isOwnerChildInheritDeleteable(),
						true));
			else
				p_entry.addAccessControlEntryToMember(l_ownerPrincipalID, new AccessControlEntryImpl(p_entry,l_ownerPrincipalID, true,
						p_entry.isOwnerWriteable(),
						p_entry.isOwnerDeleteable(), true));

			while( l_aclEnd < p_parseString.length() )
			{
				//get the string
				l_aclStart = p_parseString.indexOf('#',l_aclEnd);
				l_aclEnd = p_parseString.indexOf('#',l_aclStart+1);
				if( l_aclEnd == -1 )
					l_aclEnd = p_parseString.length();

				l_nextACL = p_parseString.substring( l_aclStart+1, l_aclEnd );
								
				// A segment needs more than eight characters: a numeric principal id followed by
				// exactly eight flags. For example, "12YNNYNNNN" gives principal 12 and flags
				// YNNYNNNN. A non-numeric id throws NumberFormatException.
				if( l_nextACL.length() > 8 )
                {
					//parse it! principal id followed by eight permission flags
					l_break = l_nextACL.length()-8;
					l_principalIDString = l_nextACL.substring(0,l_break); 
					l_permissions = l_nextACL.substring(l_break);

					int l_principalID = Integer.parseInt( l_principalIDString ); 

					boolean l_readable = l_permissions.substring(0,1).equals("Y");
					boolean l_writeable = l_permissions.substring(1,2).equals("Y");
					boolean l_deleteable = l_permissions.substring(2,3).equals("Y");
					boolean l_permissionable = l_permissions.substring(3,4).equals("Y");
					boolean l_childInheritReadable = l_permissions.substring(4,5).equals("Y");
					boolean l_childInheritWriteable = l_permissions.substring(5,6).equals("Y");
					boolean l_childInheritDeleteable = l_permissions.substring(6,7).equals("Y");
					boolean l_childInheritPermissionable = l_permissions.substring(7,8).equals("Y");

					if( p_entry.m_type.equals( "D" ))
						l_aclEntry = new DirectoryAccessControlEntryImpl(p_entry, l_principalID, l_readable, l_writeable, l_deleteable, l_permissionable,
								l_childInheritReadable,l_childInheritWriteable,l_childInheritDeleteable,l_childInheritPermissionable);
					else
						l_aclEntry = new AccessControlEntryImpl(p_entry,l_principalID,l_readable,l_writeable,l_deleteable,l_permissionable);

					//ACEs of principals that are not valid here are kept apart in m_invalidACL
					if (p_entry.aceUserIsValid(l_principalID))
						p_entry.addAccessControlEntryToMember(l_principalID, l_aclEntry);
					else
					{
						if (p_entry.m_invalidACL == null)
							p_entry.m_invalidACL = new ArrayList<AccessControlEntry>(1);
						p_entry.m_invalidACL .add( l_aclEntry );
					}
                }  
				else
				{
					//malformed ACL segment
					XSSLog.log(19, "parseACLString:3310", "Error parsing acls for " + p_entry.getName() + " Acl to parse is " + l_nextACL + " whole acl string is " + p_parseString );
				}
    		} 
		}
		else
		{
			if( p_parseString.endsWith(">") ) 
			{
				XSSLog.log(19,  "DirectoryEntry:4154", "Acl String empty for entry " + p_entry.getName() + " file_id=" + p_entry.getID() + " whole acl string is " + p_parseString);  
			}
			else if( p_parseString.endsWith("overflow"))
			{
				XSSLog.log(17,  "DirectoryEntry:5130", "Acl String is too long to be processed by the permission database stored function. Entry = " + p_entry.getName() + " file_id = " + p_entry.getID() + " whole acl string = " + p_parseString);
			}
			p_entry.markAccessControlEntriesAsNotLoaded();

		}
	}	

	////end query and utitlites

	/**
	 * returns binds for query executions : first cte binds then user binds
	 * @param p_dbcon	connection
	 * @param p_accessingUser	user
	 * @param p_cteBinds	cte binds, may be null
	 * @param p_context	context
	 * @return binds vector
	 * @throws StorageServerException
	 */
	private static Vector createDirEntQuerySqlBindVector(final JDBCConnection p_dbcon, 
										  final UserBase p_accessingUser,
										  final List<Object> p_cteBinds,
										  final ContextImpl p_context)
	throws StorageServerException
	{
		Vector l_return = new Vector();
		// The order matters: CTE binds must come before the user bind so they line up with the
		// placeholders in the sql.
		if (p_cteBinds != null)
			l_return.addAll(p_cteBinds);

		if( p_accessingUser == null)
			throw new StorageServerException("DirectoryEntry:3608  User p_accessingUser must not be null",p_context);


		int l_user;
		try {
			l_user = PrincipalIDCache.getInternalPrincipalID(p_dbcon.getPoolID(),p_accessingUser,p_context);
		} catch (BridelinException l_xe) {
			throw new StorageServerException("DirectoryEntry:2187",l_xe,p_context);
		}
		l_return.addElement(l_user);
		return l_return;
	}

}
