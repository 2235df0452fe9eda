/*
 * Represents one stored version of a file and reads or changes the database rows behind it through
 * the RevisionSql helper found by m_className. An instance is often made with only its file and
 * version number. The other fields stay at their "not loaded" markers until a getter finds one
 * unset and calls populateFromDB, which fills every cached field and builds the BinaryObject that
 * holds size, digest, storage location and the bytes themselves. The static and protected methods
 * create, copy, overlay, overwrite, renumber and delete revisions. Each locks the owning file's
 * row with lockDBRow before it issues SQL, and the owning File's latest version, size and quota
 * are kept in step with those writes.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl;
import com.bridelin.fileSystem.sql.RevisionSql;
import com.bridelin.fileSystem.virusScan.VirusScanInternal;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RevisionIllegalOperationException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

/**
 * Concrete implementation of File Revisions
 */
public class Revision
{

	//PUBLIC INTERFACE

		/**
		 * Return the principal ID of the user that created this Revision
		 *
		 * @return the principal ID of the user that created this Revision
		 * @throws StorageServerException if bridelin exception occurs
		 * @throws InvalidRequestException if the revision could not be loaded
		 */
		public String getCreatedBy() throws StorageServerException, InvalidRequestException
		{
			// DEFAULT_INT means the creator was never loaded. The stored value is an internal
			// numeric principal, which PrincipalIDCache turns into the external principal ID
			// string for this file's docstore.
			if(m_createdBy==DEFAULT_INT) populateFromDB();
			try{
				return PrincipalIDCache.getPrincipalID(m_file.getDocstoreName(), m_createdBy, m_file.getContext()).getPrincipalID();
			}catch(InternalException l_ie){
				// A failed principal lookup is reported as a StorageServerException tied to the
				// file's context, so callers only handle the API exception type.
				throw new StorageServerException("Revision:81",  m_file.getContext());
			}

		}

		/**
		 *  Get the version number of this Revision.
		 *
		 * @return the version number of this Revision.
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public int getVersion() throws StorageServerException
		{
			// Only -1, which the one-argument constructor sets, triggers a load here.
			// populateFromDB queries by m_version itself, so the lookup runs with that value.
			if(m_version==-1) populateFromDB();
			return m_version;
		}

		/**
		 *  Get the date and time this Revision was created.
		 *
		 * @return the date and time this Revision was created.
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public Date getCreationDate() throws StorageServerException
		{
			if(m_creationDate==null) populateFromDB();
			return m_creationDate;
		}
                
                /**
                 *  Get the creation date timestamp of this Revision.
                 *
                 * @return the creation date timestamp of this Revision.
                 * @throws StorageServerException if bridelin exception occurs
                 */
                        public Timestamp getCreationTimestamp() throws StorageServerException
                        {
                                // This getter shares the m_creationDate cache with getCreationDate
                                // and loads it on the same condition.
                                if(m_creationDate==null) populateFromDB();
                                return m_creationDate;
                        }
		
		/**
		 *  Get the unique version ID of this Revision
		 *
		 * @return the unique versioning identifier for this Revision
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public int getFileVersionID() throws StorageServerException
		{
			// Once populateFromDB has run, this field holds the row's primary identifier. equals,
			// hashCode, the ETag and every per-version SQL update key on it.
			if((m_fileVersionID==DEFAULT_INT))
			{
				populateFromDB();
			}
			return m_fileVersionID;
		}

		/**
		 * Every Revision contains binary data, the revision size is the same as the size of that binary data.
		 *
		 * @return the size of the contents of this Revision, in bytes.  
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public long getSize() throws StorageServerException
		{
			if(m_binaryObject==null) populateFromDB();
			// In the shown code populateFromDB either builds m_binaryObject or throws, so the
			// normal result is the binary object's byte count.
			if(m_binaryObject==null) return 0;
			return m_binaryObject.getSize();
		}

		/**
		 *  Get the digest of the binary data associated with this Revision
		 *
		 * @return the digest of the contents of this Revision
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public String getDigest() throws StorageServerException
		{
			// These binary-object accessors depend on populateFromDB having set m_binaryObject.
			// They do not guard against null after the load.
			if(m_binaryObject==null) populateFromDB();
			return m_binaryObject.getDigest();
		}

		/**
		 * Returns where this Revision is stored.
		 *
		 * @return StorageLocation the location where this Revision is stored
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public StorageLocation getStorageLocation() throws StorageServerException
		{
			if(m_binaryObject==null) populateFromDB();
			return m_binaryObject.getStorageLocation();
		}

		/**
		 * Returns the file name of this Revision on the local file system (if stored there).
		 *
		 * @return the file name of this Revision on the local file system
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public String getStorageName() throws StorageServerException
		{
			if(m_binaryObject==null) populateFromDB();
			return m_binaryObject.getStorageName();
		}
                
                /**
                 * Returns the temporary location of this Revision.
                 *
                 * @return StorageLocation the temporary location where this Revision is stored
                 * @throws StorageServerException if bridelin exception occurs
                 */
                public StorageLocation getTemporaryStorageLocation() throws StorageServerException
                {
                        if(m_binaryObject==null) populateFromDB();
                        return m_binaryObject.getTemporaryStorageLocation();
                }
                
                    
               /**
                * Returns the file name of this Revision on the local file system (if stored there in a temporary location).
                *
                * @return the file name of this Revision on the local file system
                * @throws StorageServerException if bridelin exception occurs
                */
               public String getTemporaryStorageName() throws StorageServerException
               {
                       if(m_binaryObject==null) populateFromDB();
                       return m_binaryObject.getTemporaryStorageName();
               }

                       public String getRevisionID() throws StorageServerException, InvalidRequestException
		{
			// The ID is built once and cached. For file version ID 1234 in docstore "main" it is
			// "1234.main". overwriteRevision clears the cache when the version ID changes.
			if(m_revisionID == null)
			{
				m_revisionID = getFileVersionID() + "." + m_file.getDocstoreName();
			}
			
			return m_revisionID;
		}


		
		/**
		 * Get the actual binary data associated with this Revision without closing the stream. The caller must close the stream when finished.
		 * 
		 * @param p_out the OutputStream to which the contents should be written
		 * @param p_commit whether or not to commit the transaction inside this call.
		 * @param p_bandwidthUsed whether subtract bandwidth from threshold
		 * @param p_loadInToCache whether to load the item into the local cache
		 */
		public void getBytesWithoutClosing(OutputStream p_out, long p_startPosition, long p_length, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_log)	throws StorageServerException
		{
			// When this call commits, the file's read-transaction-ended check is switched off
			// first. The private getBytes is then called with closeStream false, so the caller
			// must finish with closeAfterRepeatedReads.
			if (p_commit) m_file.disableReadTransactionEndedCheck();
			getBytes(p_out, p_startPosition, p_length, p_commit, p_bandwidthUsed, p_loadInToCache, p_log, false);
		}                

		/**
		 * Closes the stream to the underlying storage that was kept open for repeated reads.
		 *  
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public void closeAfterRepeatedReads() throws StorageServerException
		{
			// If the binary object was never loaded, nothing was opened and there is nothing to
			// close.
			if (m_binaryObject != null) 
			{
				ContextImpl l_context = ((ContextImpl)m_file.getContext());			
				m_binaryObject.closeAfterRead(l_context);
			}
		}
		
		/**
		 * Get the actual binary data associated with this Revision.
		 *
		 * @param p_out the OutputStream to which the contents should be written
		 * @param p_commit whether or not to commit the transaction inside this call.
		 * @param p_bandwidthUsed whether subtract bandwidth from threshold
		 * @param p_loadInToCache whether to load the item into the local cache
		 */
		public void getBytes(OutputStream p_out, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache)	throws StorageServerException
		{
			// This overload logs the read by default.
			getBytes(p_out, p_commit, p_bandwidthUsed, p_loadInToCache, true);
		}

		public void getBytes(OutputStream p_out, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache, boolean p_bLog)	throws StorageServerException
		{
			// It reads the whole content, from offset 0 for getSize() bytes, and closes the
			// storage stream afterwards. getSize may trigger the lazy database load.
			getBytes(p_out, 0, getSize(), p_commit, p_bandwidthUsed, p_loadInToCache, p_bLog, true);
		}

		public int hashCode()
		{
			try
			{
				// The hash comes from the file version ID, so it matches equals. It may cause a
				// database load the first time.
				return getFileVersionID();
			}
			catch(Exception l_ide)
			{
				// If loading the ID fails, a ContextException is popped from the context and the
				// hash falls back to 0, because hashCode cannot throw checked exceptions.
				if (l_ide instanceof ContextException)
				{
					((ContextImpl)m_file.getContext()).popException();
				}
			}
			return 0;
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof Revision)
			{
				try
				{
					// Two revisions are equal when their file version IDs match, whatever File
					// object they hold. Each side may run its own lazy load.
					return ((Revision)obj).getFileVersionID()==getFileVersionID();
				}
				catch(Exception l_ide)
				{
					// If either ID cannot be loaded, the objects are treated as unequal, after the
					// same ContextException popping as in hashCode.
					if (l_ide instanceof ContextException)
					{
						((ContextImpl)m_file.getContext()).popException();
					}
				}
			}
			return false;
		}

		public File getFile()
			{
				return m_file;
			}
                
                /**
                 * Get the entity tag for the deltaV version resource
                 * 
                 * @return the deltaV version entity tag
                 * @throws StorageServerException
                 */
                public String getETag() throws StorageServerException
                {
                        // The entity tag is the ETag value wrapped in double quotes. For version
                        // ID 1234 and digest "abc" it is "1234-abc" in quotes.
                        StringBuffer l_return = new StringBuffer("\"");
                        l_return.append(getETagValue());
                        l_return.append("\"");                        
                        return l_return.toString();
                }
                
                /**
                 * Get the entity tag value for the deltaV version resource (without quotes)
                 * 
                 * @return the deltaV version entity tag value
                 * @throws StorageServerException
                 */
                public String getETagValue() throws StorageServerException
                {
                        StringBuffer l_return = new StringBuffer("");
                        // Combining the version ID with the digest means that overlaying new
                        // content, which changes the digest, also changes the tag.
                        l_return.append(getFileVersionID());
                        l_return.append("-");
                        l_return.append(getDigest());
                        return l_return.toString();
                
                }
                
		public String getDeltaVComment() throws StorageServerException
		{
			// This uses the m_populated flag rather than a null check, because a null comment is a
			// legitimate loaded value.
			if (!m_populated) populateFromDB();
			return m_strComments;
		}

		 /**
		 * Get the index to the database row holding the actual binary data of this Revision.
		 * 
		 * @return the ID of the DBBLOB containing the contents of this File
		 * @throws StorageServerException if bridelin exception occurs
		 */
		public int getBlobID() throws StorageServerException 
		{
			if(m_binaryObject==null) populateFromDB();
			return m_binaryObject.getBlobID();
		}

		public BinaryObject copyBinaryObject(boolean p_sameDocStore, JDBCConnection p_toDBCon, JDBCConnection p_fromDBCon, Context p_context) throws StorageServerException
		{
			if(m_binaryObject==null) populateFromDB();
			// This loads the binary object first if needed. The copy itself, and whether it stays
			// in the same docstore, is left to BinaryObject.copyBinaryObject with the given source
			// and target connections.
			return (BinaryObject.copyBinaryObject(p_sameDocStore, p_toDBCon, p_fromDBCon, m_binaryObject, p_context));
		}


		/**
		 * Returns every revision, in any file of the docstore, whose row points at the given blob
		 * ID. Each result row supplies a file ID in column 1 and a version number in column 2, and
		 * the file's Revision object is fetched through getRevision. No matching rows gives an
		 * empty array.
		 */
		public static Revision[] findAssociatedRevisions(int p_blobID, Context p_context, String p_docstoreName) throws InternalException
		{
			JDBCConnection l_dbcon = null;
			try
			{
				l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);

			}
			catch(StorageServerException p_xe)
			{
				// The connection failure is rewrapped as InternalException, the only checked type
				// this method declares.
				throw new InternalException("Revision:281", p_xe);
			}
			RevisionSql l_revisionSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			Vector<Revision> l_revisionVector = new Vector<Revision>();
			try
			{
				l_rset = l_revisionSql.getAssociatedFileVersions(p_blobID, l_dbcon);
				while(l_rset.next())
				{
					try
					{
						File l_file = (File)DirectoryEntry.find(p_docstoreName, l_rset.getInt(1), (ContextImpl)p_context);
						Revision l_revision = l_file.getRevision(l_rset.getInt(2));
						l_revisionVector.addElement(l_revision);
					}
					catch(StorageServerException p_sse)
					{
						// A failed file or revision lookup for one row aborts the whole search
						// rather than skipping that row.
						throw new InternalException("Revision:297", p_sse);
					}
				}
				Revision[] l_revisions = new Revision[l_revisionVector.size()];

				l_revisionVector.copyInto(l_revisions);
				return l_revisions;
			}
			catch(BridelinException p_xe)
			{
				// InternalExceptions raised above keep their original message. Other library
				// exceptions are wrapped.
				if (p_xe instanceof InternalException){
					throw (InternalException)p_xe;
				}else{
					throw new InternalException("Revision:308", p_xe);
				}
			}
			finally
			{
				// The result set is closed on both success and failure paths.
				if (l_rset != null) l_rset.close();
			}
		}


		/**
		*  Change the deltaV comment for this version.
		*
		 * @param p_comment 
		* @throws StorageServerException if bridelin exception occurs
		*/
		public void changeComment(String p_comment) throws StorageServerException
		{
			JDBCConnection l_dbcon = m_file.getConnection();
			// The file row is locked before the update. The cached comment changes only after the
			// SQL call returns, so a failure leaves the old value in place.
			m_file.lockDBRow(1);
			try
			{
				RevisionSql l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				l_revSql.setComment( l_dbcon, getFileVersionID(), p_comment );
				m_strComments = p_comment;
			}
			catch(InternalException l_ie)
			{
				throw new StorageServerException("Revision:310", l_ie,  m_file.getContext());
			}
		}

                public void setBlobID(int p_blobID, JDBCConnection p_dbcon) throws InternalException, StorageServerException
		{
                        // This writes through the connection the caller supplies, not the file's
                        // own connection, so it can take part in the caller's transaction.
                        RevisionSql l_revSql = (RevisionSql) p_dbcon.sqlClassLookup(m_className);
                        l_revSql.setBlobID(p_dbcon,getFileVersionID(), p_blobID);
		}

                public FileSystemFile.VirusScanningStatus getVirusScanStatus() throws StorageServerException
		{
			// Both virus-scan getters test m_virusScanStatus, because populate sets the status and
			// the date together.
			if(m_virusScanStatus==null) populateFromDB();
			return m_virusScanStatus;
                }
                
                public Timestamp getVirusScanDate() throws StorageServerException
		{
			if(m_virusScanStatus==null) populateFromDB();
			return m_virusScanDate;
                }



		/**
		 * Filled by the full constructor or by populate. changeComment updates it after a
		 * successful database write.
		 */
		String m_strComments = null;

		//END PUBLIC INTERFACE

		//PROTECTED INTERFACE
		protected Revision(File p_file)
		{
			// -1 marks the version as unknown, which makes getVersion trigger a database load.
			m_file = p_file;
			m_version = -1;
		}

		protected Revision(File p_file, int p_version)
		{
			m_file = p_file;
			m_version = p_version;
		}

		/**
		 * Used when every value is already known, such as right after creating a row, so no lazy
		 * load is needed for these fields. m_populated stays false, so the comment getters and the
		 * change methods still load from the database.
		 */
		protected Revision(File p_file, int p_version, int p_versionID, int p_createdBy,
				   Timestamp m_lastUpdatedDate, String p_strComments, BinaryObject p_binObj)
		{
			m_strComments = p_strComments;
			m_file = p_file;
			m_version = p_version;
			m_fileVersionID = p_versionID;
			m_createdBy = p_createdBy;
			m_creationDate = m_lastUpdatedDate;
			m_binaryObject = p_binObj;
		}

		protected static Revision createInitialRevision(File p_file,
								BinaryObject p_binaryObj)
			throws StorageServerException, QuotaExceededException,
			       EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
		{
			// FIRST_VERSION is passed through unchanged, and internalCreateRevision then makes it
			// the file's latest version and sets the file size.
			return internalCreateRevision(p_file, p_binaryObj, FIRST_VERSION);
		}


		protected static Revision createRevision(File p_file,
							 BinaryObject p_binaryObj)
			throws StorageServerException, QuotaExceededException,
			       EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
		{

			// -1 asks internalCreateRevision for the next number above the file's highest version,
			// when the file is revisionable.
			return internalCreateRevision(p_file, p_binaryObj, -1);

		}


		/**
		 * Make a copy of this revision.
		 * @param p_isInPlace whether the copy gets the next highest version number
		 * @return the new revision
		 * @throws com.bridelin.storageServer.api.StorageServerException
		 */
		protected Revision copyRevision(boolean p_isInPlace)
					throws StorageServerException, InvalidRequestException
		{
			JDBCConnection l_dbcon =  m_file.getConnection();
			try{
				if(XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "Revision:599", "copy revision fileID = "+ Integer.toString(m_file.m_ID));
				// The full row is loaded first so that m_binaryObject is set before it is copied
				// within the same connection.
				if(!m_populated) populateFromDB();
				BinaryObject l_newBinaryObject = BinaryObject.copyBinaryObject(true, l_dbcon, l_dbcon, m_binaryObject, m_file.getContext());
				// In place, -1 gives the copy the next highest version and makes it the file's
				// latest. Otherwise -10 is stored as the version number as it is. Because it is
				// neither 1 nor -1, the file's size and latest-version fields are left alone.
				Revision l_newRev = internalCreateRevision( m_file, l_newBinaryObject, (p_isInPlace? -1 : -10)); //-1 means the next highest version
				((ContextImpl)m_file.getContext()).recordBlobLocked(l_dbcon.getPoolID(), l_newBinaryObject.getBlobID());
                                // The new blob is recorded as locked in the context before it is
                                // marked as written.
                                l_newBinaryObject.markWriteDone(l_dbcon);
				return l_newRev;

			}catch(BridelinException l_xe){
				// StorageServerExceptions pass through unchanged. Any other library exception is
				// wrapped under this revision's file context.
				if (l_xe instanceof StorageServerException){
					throw (StorageServerException)l_xe;
				}else{
					throw new StorageServerException("Revision:587", l_xe,  m_file.getContext());
				}
			}


		}


		protected static boolean isRevisionValid(File p_file, int p_version)
		throws StorageServerException
		{
			JDBCConnection l_dbcon =  p_file.getConnection();
			try{
				RevisionSql l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				// Answers whether a row exists for this file ID and version number, as decided by
				// RevisionSql.
				return(l_revSql.isRevisionValid( l_dbcon, p_file.m_ID, p_version));
			}catch(InternalException l_ie){
				throw new StorageServerException("Revision:592", l_ie,  p_file.getContext());
			}
		}

		private static int[] processVersionIDResults(JDBCResultSetWrapper p_rset) throws InternalException
		{
			Vector<Integer> l_versions = new Vector<Integer>(5);
			// A null result set yields an empty array rather than an exception.
			if (p_rset == null)return new int[0];
			while(p_rset.next())
			{
				// Only positive values are kept. For rows 3, 0, -10 and 5 the result is [3, 5].
				// This filters out zero and negative numbers such as the -10 used by non-in-place
				// copies.
				if(p_rset.getInt(1) > 0)
				{
					l_versions.add(p_rset.getInt(1));
				}
			}
			int[] l_VersionIDs = new int[l_versions.size()];
			for(int i=0;i<l_versions.size();i++)
			{
				l_VersionIDs[i] = l_versions.get(i);
			}
			return l_VersionIDs;
		}

		public static int[] getVersionIDs(File p_file) throws StorageServerException
		{
			JDBCResultSetWrapper l_rset = null;
			JDBCConnection l_dbcon =  p_file.getConnection();

			try
			{
				try
				{
					RevisionSql l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
					l_rset = l_revSql.getVersionIDs( l_dbcon, p_file.getID() );
					return(processVersionIDResults(l_rset));
				}
				catch(Exception l_e2)
				{
					// Any failure, including a close failure in the finally block, is wrapped
					// again by the outer catch. Callers therefore always see the outer error code.
					throw new StorageServerException("Revision:624", l_e2, p_file.getContext());
				}
				finally
				{
					try{if (l_rset != null) l_rset.close();}catch(Exception l_e){throw new StorageServerException("Revision:624", l_e, p_file.getContext());}
				}
			}
			catch(Exception l_ie)
			{
				throw new StorageServerException("Revision:594", l_ie, p_file.getContext());
			}
		}

		protected static boolean deleteRevision(File p_file, int p_version)
			throws StorageServerException, RevisionIllegalOperationException, InvalidRequestException
		{
			boolean l_bSuccess = false;
			int l_iNewRevision = -1;

			// The revision is fetched through the file, and its version must match the request. A
			// mismatch means the requested version does not exist.
			Revision l_revision = p_file.getRevision(p_version);
			if (l_revision.getVersion() != p_version) throw new StorageServerException("Revision:474 - Attempt to delete non-existent version.", p_file.getContext());
			// The size is read before the row is deleted, because the quota is decremented by this
			// amount afterwards.
			long l_revisionSize = l_revision.getSize();

			// Extra checks apply only when the latest version is being deleted or the file is
			// checked out in place.
			if(p_file.getLatestFileVersion() == p_version || p_file.isCheckedOutInPlace())
			{
				int l_prevVersion = getPrevVersion(p_file, p_file.getLatestFileVersion());
				if(p_file.getLatestFileVersion() == p_version)
				{
					// Deleting the latest version moves the file's latest pointer to the previous
					// version and resets the file size to that revision's size. With versions 3, 4
					// and 5, deleting 5 makes 4 the latest. With no earlier version, the result is
					// below 1 and the delete is refused.
					if( l_prevVersion<1 ) throw new RevisionIllegalOperationException("Revision:695 can't delete last Revision on a file.", p_file.getContext());					l_iNewRevision = l_prevVersion;
					p_file.changeLatestVersion(l_iNewRevision);
					long l_fileSize = p_file.getLatestRevision().getSize();
					p_file.changeFileSize( l_fileSize );
				}else{
					if(p_file.isCheckedOutInPlace())
					{
						// When checked out in place and the target is not the latest, the version
						// just before the latest cannot be removed. With latest 5 and previous 4,
						// deleting 4 is refused.
						if (l_prevVersion == p_version) throw new RevisionIllegalOperationException("Revision:702: can't delete checked-out-in-place version " +
												   p_version, p_file.getContext());

					}
				}

			}
			JDBCConnection l_dbcon = p_file.getConnection();
			// The row is locked only after the latest-version changes above, and before the delete
			// SQL.
			p_file.lockDBRow(1);

			try
			{
				RevisionSql l_revSql;
				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				((ContextImpl)p_file.getContext()).recordBlobLocked(l_dbcon.getPoolID(), l_revision.getBlobID());
				// The delete records the GMT time, the internal principal of the accessing user,
				// and the file's ID, name and virtual server ID together with the version.
				l_bSuccess = l_revSql.deleteRevision(l_dbcon,
								     ServletUtil.getGMT(),
								     PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_file.getAccessingUser(), p_file.getContext()),
						  p_file.m_ID, p_version, p_file.getName(), ((VirtualServerImpl)p_file.m_virtualServer).getID());
			}
			catch(BridelinException l_xe){
				if (l_xe instanceof StorageServerException){
					throw (StorageServerException)l_xe;
				}else{
					throw new StorageServerException("Revision:684", l_xe,  p_file.getContext());
				}
			}

			try{
				// A negative allocation returns the deleted revision's bytes to the quota. A
				// QuotaExceededException here is unexpected and is rewrapped.
				p_file.allocateQuota(-l_revisionSize, null);
			}catch(QuotaExceededException l_qee){
				throw new StorageServerException("Revision.java:537 - quota exception when decrementing size", l_qee, p_file.getContext());
			}
			// The file's property store is reset after the delete.
			p_file.resetPropertyStore();


			if(XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "Revision:765", "Deleted revisions "+ p_file.m_ID);

			return(l_bSuccess);
		}

		protected static void deleteRevisions(File p_file) throws StorageServerException, InvalidRequestException
		{
			JDBCConnection l_dbcon = p_file.getConnection();

			p_file.lockDBRow(1);

			try
			{

				RevisionSql l_revSql;
				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				String l_name;
				// After a move, the name the file had before the move is passed to the delete. An
				// empty or null pre-move name falls back to the current name.
				if(p_file.m_preMoveName==null||p_file.m_preMoveName.equals(""))
					l_name = p_file.getName();
				else
					l_name = p_file.m_preMoveName;
				try{
					int[] l_fileVersions = p_file.getFileVersionIDs();
					// Each revision's blob is recorded as locked in the context before the single
					// bulk delete of all revisions runs.
					for(int l_fileVersion : l_fileVersions){
						Revision l_revision = p_file.getRevision(l_fileVersion);
						((ContextImpl)p_file.getContext()).recordBlobLocked(l_dbcon.getPoolID(), l_revision.getBlobID());
					}
					l_revSql.deleteRevisions(l_dbcon, ServletUtil.getGMT(),
								 PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_file.getAccessingUser(), p_file.getContext()),
								 p_file.m_ID, l_name, ((VirtualServerImpl)p_file.m_virtualServer).getID());
				}catch(BridelinException l_xe){
					if (l_xe instanceof StorageServerException){
						throw (StorageServerException)l_xe;
					}else if (l_xe instanceof InternalException){
						throw (InternalException)l_xe;
					}else{
						throw new StorageServerException("Revision:722", l_xe,  p_file.getContext());
					}
				}
			}
			catch(InternalException l_ie){
				throw new StorageServerException("Revision:160", l_ie,  p_file.getContext());
			}

			if(XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "Revision:807", "Deleted revisions "+ p_file.m_ID);
		}

		protected void changeCreationDate(Timestamp p_creationDate ) throws StorageServerException, InvalidRequestException
		{
			// Loading first sets m_populated, so a later lazy load cannot overwrite the new value.
			// It also guarantees the file version ID used by the update is known.
			if(!m_populated) populateFromDB();
			m_creationDate = p_creationDate;
			internalSetCreationDate(p_creationDate);
		}

		protected void changeCreatedBy(int p_createdBy) throws StorageServerException
		{
			// This follows the same order as changeCreationDate: load, update the cache, then
			// write the row.
			if(!m_populated) populateFromDB();
			m_createdBy = p_createdBy;
			internalSetCreatedBy(p_createdBy);
		}

                /**
                 * This takes one loaded revision row in the column order used by populateFromDB
                 * and fills every cached field, including the BinaryObject built from the blob
                 * columns.
                 */
                protected void populate(int p_fileVersionID, Timestamp p_creationDate, int p_createdBy,
                                        int p_version, int p_blobID, long p_size, DBBinaryObjectStorage p_blob,
                                        int p_storageState, Timestamp p_storageDate,
                                        int p_storageLocation, String p_storageName,
                                        int p_temporaryStorageLocation, String p_temporaryStorageName,
                                        String p_digest, String p_strComments,
                                        int p_refCount, String p_state, Timestamp p_recoverDate,
                                        String p_lifecycleState, Timestamp p_virusScanDate, String p_docstoreName,
                                        StorageFilter p_filter)
                        throws InternalException
                {
                        m_fileVersionID = p_fileVersionID;
                        m_creationDate = p_creationDate;
                        m_createdBy = p_createdBy;
                        m_version = p_version;
                        // Marking the revision populated here stops the m_populated-based getters
                        // from querying again.
                        m_populated = true;
                        m_strComments = p_strComments;
                        m_virusScanDate = p_virusScanDate;
                        m_binaryObject = new BinaryObject(p_blobID, p_refCount, p_size, p_state, p_storageState,
                                                        p_storageDate, p_digest, p_storageLocation, p_storageName,
                                                        p_temporaryStorageLocation, p_temporaryStorageName, p_blob, p_recoverDate, p_filter);
                        // When the binary object has no file for virus scanning in this docstore,
                        // its content counts as database storage, and the status is set to
                        // UNSCANNED.
                        setVirusScanStatus(p_storageState, p_virusScanDate, m_binaryObject.getFileForVirusScan(p_docstoreName)==null);
                }

		protected void overlayRevision(File p_file, BinaryObject p_binaryObject)
			throws StorageServerException, QuotaExceededException,
				EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
		{
			JDBCConnection l_dbcon = p_file.getConnection();
			// Overlay keeps the same file version ID and only swaps the blob the row points at, so
			// no new version is created.
			p_file.lockDBRow(1);
			try
			{
				int l_principalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_file.getAccessingUser(), p_file.getContext());

				if(XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "Revision:862", "overlay revision fileID = "+ Integer.toString(p_file.m_ID));
				RevisionSql l_revSql;

				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);

				//check the entity state
				p_file.checkAllForWrite();
				((ContextImpl)p_file.getContext()).recordBlobLocked(l_dbcon.getPoolID(), getBlobID());
				l_revSql.overlayRevision(l_dbcon, getFileVersionID(), l_principalID, p_binaryObject.getStorageDate(),
														p_binaryObject.getBlobID(), getBlobID());

				// The cache switches to the new content only after the SQL call succeeds.
				m_binaryObject = p_binaryObject;
			}
			catch(BridelinException l_xe){
				// The declared API exceptions keep their type. Everything else becomes
				// StorageServerException with code Revision:889.
				if (l_xe instanceof StorageServerException){
					throw (StorageServerException)l_xe;
				}else if (l_xe instanceof EntryLockedException){
					throw (EntryLockedException)l_xe;
				}else if (l_xe instanceof EntryConditionsException){
					throw (EntryConditionsException)l_xe;
				}else if (l_xe instanceof QuotaExceededException){
					throw(QuotaExceededException)l_xe;
				}else{
					throw new StorageServerException("Revision:889", l_xe, p_file.getContext());
				}
			}

		}

		protected void overwriteRevision(File p_file, BinaryObject p_binaryObject)
			throws StorageServerException, QuotaExceededException,
				EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
		{
			JDBCConnection l_dbcon = p_file.getConnection();
			p_file.lockDBRow(1);
			try
			{
				int l_principalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_file.getAccessingUser(), p_file.getContext());

				if(XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "Revision:674", "overwrite revision fileID = "+ Integer.toString(p_file.m_ID));
				RevisionSql l_revSql;

				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);

				// Unlike overlay, overwrite gives the row a new file version ID from the sequence
				// generator. The file's latest version number is passed to the SQL call as well.
				int l_newfileVersionID = SequenceGenerator.getNextval("xyf_file_versions")	;
				//check the entity state
				p_file.checkAllForWrite();
				((ContextImpl)p_file.getContext()).recordBlobLocked(l_dbcon.getPoolID(), getBlobID());
				l_revSql.overwriteRevision(l_dbcon, l_principalID, p_binaryObject.getStorageDate(),
														p_file.m_ID, p_file.getName(), l_newfileVersionID,
														p_file.getLatestFileVersion(), ((VirtualServerImpl)p_file.m_virtualServer).getID(),
														p_binaryObject.getBlobID(), getBlobID());

				m_binaryObject = p_binaryObject;
				// Cached fields change only after the statement succeeded; m_revisionID is
				// reset so it is rebuilt from the new ID.
				m_fileVersionID = l_newfileVersionID;
				m_revisionID = null;
			}
			catch(BridelinException l_xe){
				if (l_xe instanceof StorageServerException){
					throw (StorageServerException)l_xe;
				}else if (l_xe instanceof EntryLockedException){
					throw (EntryLockedException)l_xe;
				}else if (l_xe instanceof EntryConditionsException){
					throw (EntryConditionsException)l_xe;
				}else if (l_xe instanceof QuotaExceededException){
					throw(QuotaExceededException)l_xe;
				}else{
					throw new StorageServerException("Revision:694", l_xe,  p_file.getContext());
				}
			}
		}


		/**
		 * Updates the version number of a given revision.
		 * @param p_file
		 * @param p_oldVer
		 * @param p_newVer
		 * @throws StorageServerException
		 * @throws QuotaExceededException
		 * @throws EntryLockedException
		 * @throws EntryConditionsException
		 * @throws EntryWriteException
		 * @throws InvalidRequestException
		 */
		protected void update(File p_file, int p_oldVer, int p_newVer)
				throws StorageServerException, QuotaExceededException,
				EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
		{
			JDBCConnection l_dbcon = p_file.getConnection();
			// This changes only the version number stored in the database row, from p_oldVer to
			// p_newVer. m_version in this object is not touched here.
			p_file.lockDBRow(1);
			try
			{
				if (XSSLog.m_bFileSysEntryTrace)
				{
					XSSLog.log(17, "Revision:862", "update revision fileID = " + Integer.toString(p_file.m_ID));
				}
				RevisionSql l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);

				//check the entity state
				p_file.checkAllForWrite();

				l_revSql.update(l_dbcon, p_file.getID(), p_oldVer, p_newVer);
			}
			catch (InternalException l_ie)
			{
				throw new StorageServerException("Revision:889", l_ie, p_file.getContext());
			}
		}

   		static protected Revision duplicateInNewDocstore(File p_toFile, Revision p_fromRevision)
			throws StorageServerException, InvalidRequestException
		{
			Revision l_toRevision = null;
			p_toFile.lockDBRow(1);
			Timestamp l_rightNow = ServletUtil.getGMT();
			// The source revision is fully loaded first, because its binary object and comments
			// are copied.
			p_fromRevision.populateFromDB();
			try{

				JDBCConnection l_toStore = p_toFile.getConnection();
				// The creator is resolved in the target docstore from the source's external
				// principal ID, using the lookup variant named NoPrincipal.
				int l_creator = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_toFile.getDocstoreName(), p_fromRevision.getCreatedBy(), p_fromRevision.m_file.m_context);
				RevisionSql l_revSqlTo = (RevisionSql) l_toStore.sqlClassLookup(m_className);
				// Passing false marks the copy as crossing docstores. It reads through the source
				// file's connection and writes through the target's.
				BinaryObject l_newBinaryObject = BinaryObject.copyBinaryObject(false, l_toStore, p_fromRevision.getFile().getConnection(), p_fromRevision.m_binaryObject, p_toFile.getContext());
				int l_fileVersionID = SequenceGenerator.getNextval("xyf_file_versions")	;
				// The copy keeps the source's version number and comments but gets a new file
				// version ID. Its creation time is the moment of the copy, not the original date.
				l_revSqlTo.createRevision( l_toStore, p_toFile.getID(), p_fromRevision.getVersion(), l_fileVersionID, l_creator, l_newBinaryObject.getBlobID(), l_rightNow);
				l_toRevision = new Revision(p_toFile, p_fromRevision.getVersion(), l_fileVersionID,l_creator, l_rightNow, p_fromRevision.m_strComments, l_newBinaryObject);
				JDBCConnection l_dbcon = p_toFile.getConnection();
				((ContextImpl)p_toFile.getContext()).recordBlobLocked(l_dbcon.getPoolID(), l_newBinaryObject.getBlobID());
                                // As in copyRevision, the new blob is recorded as locked before it
                                // is marked written.
                                l_newBinaryObject.markWriteDone(l_dbcon);

			}catch(InternalException l_ie){
				throw new StorageServerException("Revision:1040", l_ie,  p_fromRevision.getFile().getContext());
			}
			return l_toRevision;
		}

		//END PROTECTED INTERFACE

		//PRIVATE INTERFACE

		private static Revision internalCreateRevision(File p_file, BinaryObject p_binaryObject, int p_version)
			throws StorageServerException, QuotaExceededException,
			       EntryLockedException, EntryConditionsException, EntryWriteException, InvalidRequestException
		{
			JDBCConnection l_dbcon = p_file.getConnection();
			p_file.lockDBRow(1);

			try
			{
				int l_principalID = PrincipalIDCache.getInternalPrincipalID(l_dbcon.getPoolID(), p_file.getAccessingUser(), p_file.getContext());

				RevisionSql l_revSql;
				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				int l_version = p_version;
				// Only -1 on a revisionable file is resolved to highest+1. On a non-revisionable
				// file -1 is stored as given, and any other value is used unchanged.
				if(p_file.isRevisionable() && p_version == -1)
				{
					l_version = p_file.getHighestVersion() + 1;
				}

				// The new row's primary key comes from the "xyf_file_versions" sequence.
				int l_fileVersionID = SequenceGenerator.getNextval("xyf_file_versions");

				if(XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, "Revision:388", "add revision fileID = "+ p_file.m_ID +
						"  version=" + l_version + "  versionID="+l_fileVersionID);

				//set blobID, creator, creationdate
				Timestamp l_rightNow = ServletUtil.getGMT();
				l_revSql.createRevision( l_dbcon, p_file.m_ID, l_version, l_fileVersionID, l_principalID, p_binaryObject.getBlobID(), l_rightNow);

				// Only first-version and next-version creations update the file's size, latest
				// version and version target. The -10 case from copyRevision is skipped.
				if(p_version==FIRST_VERSION || p_version == -1)
				{
					p_file.changeFileSize(p_binaryObject.getSize());
					p_file.changeLatestVersion(l_version);
					p_file.setFileVersionTarget(l_version);
				}
				// The new object starts with an empty comment and the current GMT creation time,
				// matching the inserted row.
				return new Revision(p_file, l_version, l_fileVersionID, l_principalID, l_rightNow, "", p_binaryObject);
			}
			catch(BridelinException l_xe){
				if (l_xe instanceof StorageServerException){
					throw (StorageServerException)l_xe;
				}else if (l_xe instanceof EntryLockedException){
					throw (EntryLockedException)l_xe;
				}else if (l_xe instanceof EntryConditionsException){
					throw (EntryConditionsException)l_xe;
				}else if (l_xe instanceof QuotaExceededException){
					throw(QuotaExceededException)l_xe;
				}else{
					throw new StorageServerException("Revision:976", l_xe,  p_file.getContext());
				}
			}
		}

		private void populateFromDB() throws StorageServerException
		{
		   	try
                        {
				JDBCConnection l_dbcon = m_file.getConnection();
				// The full query joins the blob data. If it returns no row, the version is checked
				// for existence, and a second query without the blob is tried.
				RevisionSql l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
                                JDBCResultSetWrapper l_rset=null;
                                try
                                {
                                        l_rset = l_revSql.populateFromDB(l_dbcon, m_file.getID(), m_version);
                                        StorageFilter l_filter = JDBCConnectionPool.getJDBCConnectionPool(m_file.getDocstoreName()).getPoolParameters().getStorageFilter();

                                        if(l_rset.next())
                                        {
                                                // Column order is fixed: ID, created date, creator,
                                                // version, blob ID, size, blob storage, storage
                                                // state and date, location and name, temporary
                                                // location and name, digest, comments, reference
                                                // count, state, recover date, lifecycle state and
                                                // scan date.
                                                populate(l_rset.getInt(1), l_rset.getTimestamp(2),l_rset.getInt(3), l_rset.getInt(4),l_rset.getInt(5),l_rset.getLong(6), l_rset.getDBBinaryObjectStorage(7),l_rset.getInt(8),
                                                        l_rset.getTimestamp(9),l_rset.getInt(10), l_rset.getString(11), l_rset.getInt(12), l_rset.getString(13), l_rset.getString(14),
                                                        l_rset.getString(15), l_rset.getInt(16), l_rset.getString(17), l_rset.getTimestamp(18), l_rset.getString(19), l_rset.getTimestamp(20),  m_file.getDocstoreName(), l_filter);
                                        }else{
                                                if (isRevisionValid(m_file, m_version))
                                                {
                                                        l_rset = l_revSql.populateFromDBWithoutBlob(l_dbcon, m_file.getID(), m_version);
                                                        if(l_rset.next())
																												{
                                                                populate(l_rset.getInt(1), l_rset.getTimestamp(2),l_rset.getInt(3), l_rset.getInt(4),l_rset.getInt(5),l_rset.getLong(6), l_rset.getDBBinaryObjectStorage(7),l_rset.getInt(8),
                                                                l_rset.getTimestamp(9),l_rset.getInt(10), l_rset.getString(11), l_rset.getInt(12), l_rset.getString(13), l_rset.getString(14),
                                                                l_rset.getString(15), l_rset.getInt(16), l_rset.getString(17), l_rset.getTimestamp(18), l_rset.getString(19),l_rset.getTimestamp(18),  m_file.getDocstoreName(), l_filter);
                                                        }else{
                                                                throw new StorageServerException("Revision:896 - Empty rset - could not find version " + m_version + " for file " + m_file.getName()+ " with id "+ m_file.getID(),
																m_file.getContext());
                                                        }
                                                }else{
                                                        // A version that the validity check says does not
                                                        // exist fails with a message naming the version,
                                                        // file name and file ID.
                                                        throw new StorageServerException("Revision:1172 - Empty rset - could not find version " + m_version + " for file " + m_file.getName()+ " with id "+ m_file.getID(),
																m_file.getContext());
                                                }
                                        }
                                }
                                finally
				{
                                        // Only the result set last assigned is closed. The second
                                        // query reassigns l_rset.
                                        if (l_rset != null) l_rset.close();
				}
		 	}
                	catch(InternalException l_ie)
			{
                        	// Library errors from lookups or reads are rethrown as
                        	// StorageServerException tied to the file's context.
                        	throw new StorageServerException("Revision:230", l_ie,  m_file.getContext());
			}
		}


		private void internalSetCreationDate(Timestamp p_creationDate)
			throws StorageServerException, InvalidRequestException
		{
		   	JDBCConnection l_dbcon = m_file.getConnection();
			// The file row is locked before the creation-date update. getFileVersionID may load
			// the row if the ID is not yet cached.
			m_file.lockDBRow(1);
		   	try
			{
				RevisionSql l_revSql;
				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				l_revSql.setCreationDate( l_dbcon, getFileVersionID(), p_creationDate );
			}
		   	catch(InternalException l_ie)
			{
				throw new StorageServerException("Revision:1170", l_ie,  m_file.getContext());
			}
		}

		private void internalSetCreatedBy(int p_createdBy)
			throws StorageServerException
		{
		   	JDBCConnection l_dbcon = m_file.getConnection();
			m_file.lockDBRow(1);
		   	try{
				RevisionSql l_revSql;
				l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
				l_revSql.setCreatedBy( l_dbcon, getFileVersionID(), p_createdBy );
			}
		   	catch(Exception l_ie){
				// Unlike the creation-date setter, this catches every Exception type and wraps it.
				throw new StorageServerException("Revision:1202", l_ie,  m_file.getContext());
			}
		}

		private static int getPrevVersion(File p_file, int p_curVersion)
		throws StorageServerException
		{
			JDBCResultSetWrapper l_rset=null;
			JDBCConnection l_dbcon =  p_file.getConnection();

			try
			{
				try
				{
					RevisionSql l_revSql = (RevisionSql) l_dbcon.sqlClassLookup(m_className);
					l_rset = l_revSql.getPrevVersion( l_dbcon, p_file.getID(), p_curVersion );
					// Returns the version just before p_curVersion as reported by RevisionSql, or
					// -1 when there is none. deleteRevision treats any result below 1 as "no
					// earlier version".
					return(l_rset.next() ? l_rset.getInt(1) : -1);
				}
				finally
				{
					if (l_rset != null) l_rset.close();
				}
			}
			catch(Exception l_ie){
				throw new StorageServerException("Revision:940", l_ie,  p_file.getContext());
			}
		}

        /**
         * Writes the requested range of this revision's bytes to the stream, optionally logging a read event.
         */
        private void getBytes(OutputStream p_out, long p_startPosition, long p_length, boolean p_commit, boolean p_bandwidthUsed, boolean p_loadInToCache,
                             boolean p_bLog, boolean p_closeStream)
                    throws StorageServerException
		{
			if (m_binaryObject == null) populateFromDB();
			ContextImpl l_context = ((ContextImpl)m_file.getContext());
			if (p_bLog)
			{
				// Only reads starting at offset 0 raise a read event, unless
				// ENTRY_READ_EVENT_ON_ALL_POSITIONS is on. A download fetched in chunks at offsets
				// 0 and 65536 therefore logs one event.
				if (p_startPosition == 0 || ParameterMaster.ENTRY_READ_EVENT_ON_ALL_POSITIONS.getBooleanValue())
				{
					l_context.addEvent(new FileSystemEntryReadEventImpl(m_file, getVersion()),true);
				}
			}
                        // The actual transfer, bandwidth accounting, caching and stream closing
                        // are done by BinaryObject, using the file's context, virtual server and
                        // name.
                        m_binaryObject.getBytes(p_out, p_startPosition, p_length, p_commit, p_bandwidthUsed, p_loadInToCache, p_bLog, l_context, m_file.getVirtualServer(), m_file.getName(), p_closeStream);
		}

	private void setVirusScanStatus(int p_storageState, Timestamp p_virusScanDate, boolean p_databaseStorage) throws InternalException
	{
		// Content counted as database storage is never scheduled and is always reported as
		// UNSCANNED.
		if(p_databaseStorage)
		{
			m_virusScanStatus = FileSystemFile.VirusScanningStatus.UNSCANNED;
		}
		else if(p_storageState < 48)
		{
			boolean l_virusScanDisabled = false;
			try{
				// A failure while checking whether scanning is disabled becomes InternalException,
				// which populate declares.
				l_virusScanDisabled = VirusScanInternal.noServerShouldVirusScan();
			}catch(BridelinException l_e){
				throw new InternalException(l_e);
			}
			// A storage state below 48 gives SCHEDULED when scanning is enabled and UNSCANNED when
			// no server scans. For example, state 10 with scanning enabled becomes SCHEDULED.
			if(l_virusScanDisabled)
			{
				m_virusScanStatus = FileSystemFile.VirusScanningStatus.UNSCANNED;
			}
			else
			{
				m_virusScanStatus = FileSystemFile.VirusScanningStatus.SCHEDULED;
			}
		}
		else if(p_virusScanDate != null)
		{
			 // At 48 or above, a recorded scan date means CLEAN, and a null date means UNSCANNED.
			 m_virusScanStatus = FileSystemFile.VirusScanningStatus.CLEAN;
		}
		else
		{
			 m_virusScanStatus = FileSystemFile.VirusScanningStatus.UNSCANNED;
		}
	}

		//END PRIVATE INTERFACE

		//INSTANCE VARIABLES
		private File m_file;

		/**
		 * DEFAULT_INT (-99) marks this field and m_createdBy as not yet loaded from the database.
		 */
		private int m_fileVersionID = DEFAULT_INT;
		private java.sql.Timestamp m_creationDate;
		private int m_createdBy = DEFAULT_INT;
		/**
		 * The constructors always overwrite -99, so m_version holds either -1 or a real version
		 * number.
		 */
		private int m_version = -99;
		private BinaryObject m_binaryObject = null;
		/**
		 * True only after populate has run. The comment getter and the change methods use it to
		 * decide whether to load.
		 */
		private boolean m_populated = false;
		/**
		 * A cached result of getRevisionID, cleared when the version ID changes.
		 */
		private String m_revisionID = null;
	private Timestamp m_virusScanDate = null;
	/**
	 * Null means not loaded. populate always sets it to one of UNSCANNED, SCHEDULED or CLEAN.
	 */
	private FileSystemFile.VirusScanningStatus m_virusScanStatus = null;

		//CONSTANTS
		private static final int FIRST_VERSION  = 1;

		private static final int DEFAULT_INT = -99;


		/**
		 * This name is the key passed to sqlClassLookup to get the RevisionSql implementation for
		 * each connection.
		 */
		public static final String m_className = "com.bridelin.fileSystem.Revision";
		static
	{
		// Registers this class's version identifier string with ClassVersionCache when the class
		// is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/Revision.java#96 $");
	}

}
