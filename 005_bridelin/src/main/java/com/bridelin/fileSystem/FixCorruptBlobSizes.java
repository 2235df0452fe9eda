package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.StorageLocationUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.sql.FixCorruptBlobSizesSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * Finds all corrupt docstore blobs, analyzes them and prints out a detailed report or corrects them in the database.
 */

public class FixCorruptBlobSizes {


	/**
	 * Represents supported operation types that this script can perform.
	 */
	public enum Operation {
		OP_FIX("fix","fix the sizes of corrupted blobs across all document stores."),
		OP_LIST("list", "identify, but not fix, the corrupted blobs and will list out the file versions associated with each corrupted blob.");

		private String m_actionName = null;
		private String m_description = null;

		Operation(String p_actionName, String p_description)
		{
			this.m_actionName = p_actionName;
			this.m_description = p_description;
		}

		String getActionName()
		{
			return m_actionName;
		}

		String getDescription()
		{
			return m_description;
		}

		/**
		 * Returns any {@link Operation} associated with the given name.
		 *
		 * @param p_actionName The name of the {@link Operation} to look up.
		 * @return The operation whose name is the given name. Returns null if no {@link Operation} is found with the given name.
		 */
		public static Operation getOperationFromName( String p_actionName ) {
			// Iterate over each known operation to see if it matches the given name.
			for ( Operation l_operation : Operation.values() ) {
				// Exact and case-sensitive match; a null name matches nothing and returns null.
				if ( l_operation.getActionName().equals( p_actionName ) ) {
					return l_operation;
				}
			}
			return null;
		}
	}

	public static void main(String[] args)
	{
		ApirunUtility l_script=new ApirunUtility("fixBlobSizes", 0, getUtilityUsage());

		ApirunUtility.ScriptResult scriptResult=ApirunUtility.ScriptResult.SUCCESS;
		try
		{
			addOptions(l_script);

			l_script.parseCommandLine(args);

			// Preprocess the options and store which operation was chosen.
			Operation l_operation = null;
			boolean l_isURLEncodePath = false;

			if(l_script.areArgsOk())
			{
				// Can be null for an unknown action, and the switch below would then throw
				// NullPointerException. That falls through to the generic exception handler, not
				// to the argument error path.
				l_operation = Operation.getOperationFromName( l_script.getActionOptionStringValue() );
				l_isURLEncodePath = l_script.hasOption(OPTION_URL_ENCODED_FILE_PATH);
			}


			// Make sure the options parsed are mutually compatible.
			if(l_script.areArgsOk())
			{
				switch(l_operation)
				{
					case OP_FIX:
					{
						// The URL-encoding flag only affects the listing, so combining it with fix
						// is treated as an argument error.
						if ( l_isURLEncodePath )
						{
							l_script.invalidArgumentFound(  "\"" + Operation.OP_FIX.getActionName() + "\" does not need any other options" );
						}
						break;
					}
					case OP_LIST:
					{
						break;
					}
					default:
					{
						throw new InternalException( "Unrecognized Operation: \"" + l_operation + "\"");
					}
				}
			}

			if(l_script.areArgsOk())
			{
				FixCorruptBlobSizes l_instance;
				// Choosing the constructor by operation keeps the URL-encoding flag out of OP_FIX,
				// which the private constructor would also reject.
				if (Operation.OP_FIX == l_operation){
					l_instance = new FixCorruptBlobSizes(l_script);
				}
				else {
					l_instance = new FixCorruptBlobSizes(l_script, l_isURLEncodePath);
				}

				l_instance.proceed();
			}

			if(!l_script.areArgsOk())
			{
				l_script.printHelpAndError();
				scriptResult = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
			}
		}
		catch(Exception e)
		{
			l_script.log(e);
			scriptResult = ApirunUtility.ScriptResult.EXCEPTION;

		}
		finally
		{
			// Always exits the JVM with the script's result code, including after an exception.
			System.exit(l_script.finishScript(scriptResult));
		}
	}

	/**
	 * Creates a new instance set to perform the operation {@link Operation#OP_FIX}.
	 *
	 * @param p_script The instance of the script utility to use for this instance to output content.
	 * @throws InternalException
	 */
	public FixCorruptBlobSizes( ApirunUtility p_script ) throws InternalException {
		this( p_script, Operation.OP_FIX, false);
	}

	/**
	 * Creates a new instance set to perform the operation {@link Operation#OP_LIST}.
	 *
	 * @param p_script The instance of the script utility to use for this instance to output content.
	 * @param p_isURLEncodePath Shall the listed file paths be URL encoded or not?
	 * @throws InternalException
	 */
	public FixCorruptBlobSizes( ApirunUtility p_script, boolean p_isURLEncodePath ) throws InternalException {
		this ( p_script, Operation.OP_LIST, p_isURLEncodePath);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param p_script The instance of the script utility to use for this instance to output content.
	 * @param p_operation The operation of this instance.
	 * @param p_isURLEncodePath Shall the listed file paths be URL encoded or not?
	 * @throws InternalException
	 */
	private FixCorruptBlobSizes( ApirunUtility p_script, Operation p_operation, boolean p_isURLEncodePath ) throws InternalException {

		if ( p_script == null ) {
			throw new InternalException("Script utility can not be null.");
		}

		// Checked again here so that callers other than main cannot build an OP_FIX instance with
		// URL encoding.
		switch(p_operation)
		{
			case OP_FIX:
			{
				if ( p_isURLEncodePath ) {
					throw new InternalException("Url encoded file path parameter is not supported when " + Operation.OP_FIX + " is chosen.");
				}
				break;
			}

			case OP_LIST:
			{
				break;
			}

			default: throw new InternalException("Unrecognized operation type.");
		}

		this.m_operation = p_operation;

		this.m_isURLEncodePath = p_isURLEncodePath;

		this.m_script = p_script;
	}

	/**
	 * Width of each blob-id window queried per batch, and so the number of rows handled per
	 * commit.
	 */
	private static final int BLOB_BATCH_SIZE = 5000;
	private boolean m_isURLEncodePath = false;
	private ApirunUtility m_script;
	private Operation m_operation;

	/**
	 * @return The usage message for this script.
	 */
	private static String getUtilityUsage() {
		return "This command will fix the sizes of corrupted blobs across all document stores.";
	}


	private static final String OPTION_URL_ENCODED_FILE_PATH = "u";

	/**
	 * Adds option parsing options to the given script utility.
	 *
	 * @param p_script The script utility to modify.
	 * @throws BridelinException
	 */
	private static void addOptions(ApirunUtility p_script ) throws BridelinException{

		//adding the options specific to this script
		LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>( Operation.values().length  );
		for ( Operation l_operation : Operation.values() )
		{
			l_actions.put( l_operation.getActionName(), l_operation.getDescription() );
		}

		p_script.addActionOption(l_actions);

		//adding other options
		p_script.addNoValueOption(OPTION_URL_ENCODED_FILE_PATH, "urlencodedfilepath", ApirunUtility.Optionality.OPTIONAL,
								"Listed file paths will be URL-encoded. Option is supported when action \"" +
								Operation.OP_LIST.getActionName() + "\" is chosen. (default is off)");

		p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
	}

	/**
	 * Returns number of total and fixed docstore blobs of a document store.
	 * NOTE: Passed in DocStore instance must be operational to work.
	 *
	 * @param p_docStore The document store that needs to be checked for
	 * corrupted blobs.
	 * @param p_isPreviewMode Display report or fix corrupted blobs?
	 * @param p_isURLEncodePath Report the file path in URL encoded format or not?
	 * @return Number of processed docstore blobs (total) and number of fixed blobs
	 * found in the document store that was processed
	 * @throws InternalException
	 */
	private ProcessedBlobsData processDocstore(DocumentStore p_docStore,
			boolean p_isPreviewMode, boolean p_isURLEncodePath ) throws InternalException {
		int l_numProcessedBlobs = 0;
		int l_numFixedBlobs = 0;
		JDBCConnection l_dbCon = null;
		JDBCResultSetWrapper l_blobsToProcess = null;
		JDBCResultSetWrapper l_relatedVersions = null;

		if (p_docStore != null)
		{
			m_script.logToConsole("Processing document store: "	+ p_docStore.getDisplayName() + "\n");

			try
			{
				try {
					l_dbCon = JDBCConnectionPool.borrowConnection(p_docStore.getName());
					FixCorruptBlobSizesSql l_sql = (FixCorruptBlobSizesSql) l_dbCon
							.sqlClassLookup(FixCorruptBlobSizes.class.getName());

		
					BatchRange l_range = getBatchRange(l_sql, l_dbCon);
					
					if (l_range != null) {
						// Starting one below the minimum suggests the query's lower bound is
						// exclusive. With a minimum of 1, for example, the first window is low 0,
						// high 5000.
						int l_low = l_range.getMin() - 1; // shift left so that the range minimum is included
						int l_high = l_low + BLOB_BATCH_SIZE;
						// Loops until the lower bound passes the maximum id. A range with no row
						// skips the loop, and the store is then reported with neither a finish
						// message nor a summary.
						while (l_low <= l_range.getMax()) {
							l_blobsToProcess = l_sql.getBatchedBlobsToProcess(l_dbCon, l_low, l_high);

							// Display a header for the report
							if (p_isPreviewMode)
							{
								m_script.logToConsole("Report format: ");
								m_script.logToConsole("Full Path, Version, BlobID");
							}

							while (l_blobsToProcess.next())
							{
								++l_numProcessedBlobs;
								int l_blobID = l_blobsToProcess.getInt(1);
								int l_strgLocationID = l_blobsToProcess.getInt(2);
								String l_strgFileName = l_blobsToProcess.getString(3);
								long l_blobSize = l_blobsToProcess.getLong(4);

								StorageLocation l_strgLocation = StorageLocationUtil
										.find(l_strgLocationID);

								if (l_strgLocation instanceof ExternalStorageLocation)
								{
									String l_locationPrefix = ((ExternalStorageLocation) l_strgLocation)
											.getCurrentStorageLocation();
									String l_fullPath = l_locationPrefix + l_strgFileName;
									File l_file = new File(l_fullPath);
									if (l_file.exists() && l_file.isFile())
									{ 
										long l_actualFileSize = l_file.length();
										if (l_actualFileSize != l_blobSize)
										{ // blob's size in the DB is corrupted
											if (p_isPreviewMode)
											{
												l_relatedVersions = l_sql
														.getAssociatedFileVersionsWithFullPath(
																l_blobID, l_dbCon);
												while (l_relatedVersions.next())
												{
													String l_fullURI = l_relatedVersions.getString(2);
													if ( p_isURLEncodePath )
													{
														l_fullURI = ServletUtil.string2HttpSafe(l_fullURI);
													}
													int l_version = l_relatedVersions.getInt(3);
													int l_vblobID = l_relatedVersions.getInt(4);
													m_script.logToConsole(l_fullURI + ", " + l_version
															+ ", " + l_vblobID);
												}
												l_relatedVersions.close();
												l_relatedVersions = null;
											}
											else
											{
												// fix blob's size in the DB
												l_sql.updateBlobSize(l_blobID, l_actualFileSize,
														l_dbCon);
												++l_numFixedBlobs;
											}
										}
									}
								}
							}
							// Commits each batch separately, so a later failure keeps the fixes
							// already made.
							l_dbCon.commit();
							l_blobsToProcess.close();
							l_blobsToProcess = null;
							
							m_script.logToConsole("\nProcessed: " + l_numProcessedBlobs + " of: "
									+ l_range.getTotal() + " docstore blobs.\n");
							
							// Blobs are processed in batches of BLOB_BATCH_SIZE. Gather next range
							l_low = l_high - 1;
							l_high = l_low + BLOB_BATCH_SIZE;
						}
						m_script.logToConsole("Finished processing document store: "
								+ p_docStore.getDisplayName());
						m_script.logToConsole("Processed: " + l_numProcessedBlobs
								+ " blobs; fixed: " + l_numFixedBlobs + " blobs.\n");
					}
				} finally {
					if (l_relatedVersions != null) {
						l_relatedVersions.close();
					}
					if (l_blobsToProcess != null)
					{
						l_blobsToProcess.close();
					}
					if (l_dbCon != null)
					{
						JDBCConnectionPool.returnConnection(l_dbCon);
					}
				}
			} catch ( SQLException l_sqe )
			{
				throw new InternalException("FixCorruptBlobSizes:236", l_sqe );
			}

		}

		return new ProcessedBlobsData(l_numProcessedBlobs, l_numFixedBlobs);
	}
	
	/**
	 * Returns a batch range that represents min, max and total count of the blobs,
	 * or null if the query returned no row.
	 * @throws InternalException if an internal error occurred
	 */
	public static BatchRange getBatchRange(FixCorruptBlobSizesSql p_sql, JDBCConnection p_con) throws InternalException {
		JDBCResultSetWrapper l_rset = null;
		try {
			l_rset = p_sql.getBlobsBatchRange(p_con);
			if (l_rset.next()) {
				BatchRange l_ret = new BatchRange(
						l_rset.getInt(1), 
						l_rset.getInt(2), 
						l_rset.getInt(3));
				return l_ret;
			}
		} finally {
			if (l_rset != null) {
				l_rset.close();
			}
		}
		return null;
	}
	
	/**
	 * Represents a batch range  
	 */
	private static class BatchRange {
		private int m_min;
		private int m_max;
		private int m_total;
		
		public BatchRange(int p_min, int p_max, int p_total) {
			m_min = p_min;
			m_max = p_max;
			m_total = p_total;
		}

		public int getMin() {
			return m_min;
		}

		public int getMax() {
			return m_max;
		}

		public int getTotal() {
			return m_total;
		}
	}
	
	/**
	 * Holds number of processed blobs and blobs fixed per document store  
	 */
	private static class ProcessedBlobsData {

		public ProcessedBlobsData(int p_processedBlobs, int p_fixedBlobs) {
			super();
			m_processedBlobs = p_processedBlobs;
			m_fixedBlobs = p_fixedBlobs;
		}

		public int getNumProcessedBlobs() {
			return m_processedBlobs;
		}

		public int getNumFixedBlobs() {
			return m_fixedBlobs;
		}

		private int m_processedBlobs;
		private int m_fixedBlobs;

	}

	/**
	 * Generates the report or fixes the corrupt blob sizes in the database, depending on {@link #m_operation},
	 * for each configured document store.
	 *
	 * @throws BridelinException
	 */
	public void proceed() throws BridelinException
	{

		m_script.runServer();

		Context l_context = null;

		try
		{
			// The admin context is only read from and is always rolled back, never committed.
			l_context = AdminUtil.getContextForAdmin("127.0.0.1");

			DocumentStore l_docStore = null;

			// Gather information for each document store attached to this server.
			int l_totalNumProcessedBlobs = 0;
			int l_totalNumFixedBlobs = 0;
			boolean l_isPreviewMode = m_operation != Operation.OP_FIX;
			String[] ids = DocumentStore.getAllDocumentStoreNames( l_context );

			for(int i = 0; i < ids.length; i++)
			{
				l_docStore = DocumentStore.findDocumentStore(ids[i], l_context);
				//we should process only those document stores that have no storage filter configured
				if(l_docStore.getStorageFilter() != null) {
					m_script.log("Document store with Storage filter can not be fixed by this script. Skipped Document store: " +ids[i]);
					continue;
				}
				
				ProcessedBlobsData l_data  = processDocstore(l_docStore, l_isPreviewMode, m_isURLEncodePath);
				l_totalNumProcessedBlobs += l_data.getNumProcessedBlobs();
				l_totalNumFixedBlobs += l_data.getNumFixedBlobs();
			}
			// Rolled back and nulled on success so the finally block does not roll it back a
			// second time.
			l_context.rollbackContext();
			l_context = null; // so that it's not rolled back again in finally block

			m_script.logToConsole("Finished processing all document stores.");
			m_script.logToConsole("Total processed: " + l_totalNumProcessedBlobs + " blobs; total fixed: " 
								+ l_totalNumFixedBlobs + " blobs.\n");
			m_script.logToConsole("Process complete.");

		}
		finally
		{
			if ( l_context != null )
			{
				l_context.rollbackContext();
			}
		}
	}
	
	static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/FixCorruptBlobSizes.java#10 $");}
}
