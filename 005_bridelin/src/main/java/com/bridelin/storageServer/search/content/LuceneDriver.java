/*
 * Maintains one Lucene index slice per LuceneDriver instance, and offers static helpers that work
 * across slices: creating, merging and checking index directories, turning a file-system entry
 * into a DocumentToIndex, and building and running permission-filtered searches. Writing follows a
 * fixed order: openForWrite takes an exclusive lock from MultipleAppServerProgram named after the
 * slice and publishes m_writer; addOrUpdateDocument, removeDocument, optimize and dumpIndex then
 * need that writer; closeForWrite commits or rolls back and finishes the lock context. Reads go
 * through the slice's IndexSearcherPool, or through a temporary pool over several locations when a
 * search spans slices. m_writer, m_writerInfoStream and m_currentIndexHolder are guarded by the
 * instance monitor, while writer I/O runs outside it. Indexing status checks compare a stored
 * document's content status, date, digest and access entries against the live entry.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.InternalException;
import com.bridelin.common.MultipleAppServerProgram;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.ArrayDeadProperty;
import com.bridelin.common.properties.DeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearchResult;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.search.content.document.DocumentToIndex;
import com.bridelin.storageServer.search.content.document.IndexedDocumentBatch;
import com.bridelin.storageServer.search.content.operations.CountDocumentsOperation;
import com.bridelin.storageServer.search.content.operations.DocumentsInRangeOperation;
import com.bridelin.storageServer.search.content.operations.DumpIndexOperation;
import com.bridelin.storageServer.search.content.operations.GetDocumentOperation;
import com.bridelin.storageServer.search.content.operations.InspectDocumentOperation;
import com.bridelin.storageServer.search.content.operations.SearchOperation;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.util.ApirunTableLogger;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Lucene based implementation of content indexing and content searching.
 */
@SuppressWarnings("deprecation")
public class LuceneDriver
{

	/**
	 * The list of the reserved characters which have to be preceded by backslash (\) for searching.
	 */
	private static final String ESCAPE_CHARS[] =
	{ "\\", "?", "!", ":", "~", "^", "&&", "||", "(", ")", "[", "]",
			"{", "}" };

	/**
	 * Date indexed value of entries whose content has not been indexed.
	 */
	private static final String DATE_INDEXED_VERIFY = "00000000";

	/**
	 * Date indexed values below this one mean the content parsing failed.
	 */
	private static final String DATE_INDEXED_FULLVERIFY = "11111111";

	/**
	 * Filename of the documents that deleteObsoleteReindexInfo removes on the first write opening;
	 * they are matched together with NO_VIRTUAL_SERVER_ID.
	 */
	private static final String INDEX_INFO_FILE =
			"xythosindexinfo";

	/**
	 * Value stored in the vs field of those documents; deleteObsoleteReindexInfo matches it as an
	 * exact term, so changing it would stop the deletion from finding documents written with it.
	 */
	private static final String NO_VIRTUAL_SERVER_ID =
			"NO_VS12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890X12";

	/**
	 * System property which controls the directory containing the lock files of {@link IndexWriter}.
	 */
	private static final String LOCK_DIR_PROPERTY = "org.apache.lucene.lockDir";

	/**
	 * Path of the placeholder document that optimize adds and removes; removeDocument on it also
	 * deletes anything whose directory field equals this path.
	 */
	private static final String FAKE_PATH = "/::::/:::";

	/**
	 * Digest given to that placeholder document.
	 */
	private static final String FAKE_MD5 = "####FAKE####";

	/**
	 * Fallback for the LuceneDriver.maximumCommitAge property, and the commit age mergeIndexes
	 * always uses; optimize treats the commit age as milliseconds, so 120000 makes it wait two
	 * minutes before shrinking.
	 */
	private static final long DEFAULT_COMMIT_AGE =
			120000L;

	/**
	 * Registers this class's identification string with ClassVersionCache once, when the class is
	 * loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/LuceneDriver.java#26 $");
	}

	/**
	 * Builds one index at p_targetIndexLocation from the indexes at p_mergedLocations. The
	 * analyzer is loaded by class name and replaced by a StandardAnalyzer when loading or
	 * instantiation fails, so a bad name is only logged. The writer is opened with the create flag
	 * and a deletion policy for id Integer.MIN_VALUE and DEFAULT_COMMIT_AGE, not the configured
	 * commit age. Any IOException becomes an InternalException.
	 */
	public static void mergeIndexes(List<String> p_mergedLocations, String p_targetIndexLocation, String p_analyzerClass)
			throws InternalException
	{
		Analyzer l_analyzerWrapper;
		l_analyzerWrapper = null;
		try
		{
			// newInstance needs a public no-argument constructor; any failure here, including a
			// class that is not an Analyzer, ends in the catch below.
			Class l_luceneAnalyzer = Class.forName(p_analyzerClass);
			l_analyzerWrapper = (Analyzer) l_luceneAnalyzer.newInstance();
		}
		catch (Exception l_e)
		{
			XSSLog.logException(50, "LuceneDriver:125", "Analyzer class " + p_analyzerClass + " has not been found.",
					l_e);
			if (l_analyzerWrapper == null)
			{
				l_analyzerWrapper = new StandardAnalyzer(Version.LUCENE_24, StandardAnalyzer.STOP_WORDS_SET);
			}
		}

		try
		{
			IndexWriter l_writer =
					getFactory().createNewWriter(
							p_targetIndexLocation,
							l_analyzerWrapper,
							getFactory().createNewDeletionPolicy(Integer.MIN_VALUE, DEFAULT_COMMIT_AGE),
							true);

			List<Directory> l_mergedDirectories = new ArrayList<Directory>();
			for (String l_location : p_mergedLocations)
			{
				l_mergedDirectories.add(getFactory().getIndexDirectory(l_location));
			}

			// addIndexesNoOptimize copies the segments of every source directory into the target
			// without merging them into one segment; close then commits the result.
			l_writer.addIndexesNoOptimize(l_mergedDirectories.toArray(new Directory[0]));
			l_writer.close();
		}
		catch (IOException l_e)
		{
			throw new InternalException("Merging indexes failed", l_e);
		}
	}

	/**
	 * Creates an empty index at p_location unless the factory reports one already exists; it
	 * returns true only when it created one. A null location throws before anything is touched,
	 * and a bad analyzer class falls back to StandardAnalyzer in the finally block.
	 */
	public static boolean initializeIndexDirectory(String p_location, String p_analyzerClass)
			throws BridelinException
	{
		if (p_location == null)
		{
			throw new InternalException("Location may not be null.");
		}

		Analyzer l_analyzerWrapper;
		l_analyzerWrapper = null;
		try
		{
			Class l_luceneAnalyzer = Class.forName(p_analyzerClass);
			l_analyzerWrapper = (Analyzer) l_luceneAnalyzer.newInstance();
		}
		catch (Exception l_e)
		{
			XSSLog.logException(50, "LuceneDriver:164", "Error instantiating Analyzer, using StandardAnalyzer instead",
					l_e);
		}
		finally
		{
			if (l_analyzerWrapper == null)
			{
				l_analyzerWrapper = new StandardAnalyzer(Version.LUCENE_24, StandardAnalyzer.STOP_WORDS_SET);
			}
		}

		try
		{
			if (getFactory().indexExists(p_location))
			{
				return false;
			}
			// Opening with the create flag and closing at once leaves an empty committed index; no
			// MultipleAppServerProgram lock is taken here.
			IndexWriter l_writer =
					getNewWriter(
							p_location,
							l_analyzerWrapper,
							Integer.MIN_VALUE,
							getMaximumCommitAge(),
							true);
			l_writer.close();
			l_writer = null;
			return true;
		}
		catch (IOException l_e)
		{
			throw new InternalException("Index initialization failed for " + p_location + " directory.", l_e);
		}
	}

	/**
	 * Wraps the factory check so its IOException surfaces as an InternalException naming the
	 * location.
	 */
	public static boolean doesIndexExistIn(String p_location)
			throws BridelinException
	{
		try
		{
			return getFactory().indexExists(p_location);
		}
		catch (IOException l_e)
		{
			throw new InternalException("Index existence check failed for " + p_location + " directory.", l_e);
		}
	}

	/**
	 * Sets a JVM-wide system property, so the lock directory applies to every index writer in the
	 * process, not only to one slice.
	 */
	public static void setIndexLockingDirectory(String p_location)
	{
		System.setProperty(LOCK_DIR_PROPERTY, p_location);
	}

	/**
	 * Collects everything addOrUpdateDocument needs for one entry: path, virtual server, file
	 * flag, tags, full-text property values, readable principals, digest, a reader on the parsed
	 * content, and the date stamp. A file's content reader is opened only when p_parsedFilePath
	 * names an existing file; otherwise the document is built with a null reader. The date stamp
	 * separates entries whose content was read from those whose content was not.
	 */
	public static DocumentToIndex getIndexingDataFromEntry(
			FileSystemEntry p_entry,
			String p_parsedFilePath,
			String p_md5Hash,
			Context p_context)
			throws BridelinException
	{
		// A null entry returns null rather than throwing, so callers must check the result.
		if (p_entry == null)
		{
			return null;
		}

		String l_fullPath = p_entry.getName();
		VirtualServer l_vs = p_entry.getVirtualServer();
		boolean l_isFile = p_entry instanceof FileSystemFile;
		String l_digest = null;

		Set<String> l_tags = new HashSet<String>();
		Set<String> l_propertyValues = new HashSet<String>();
		Set<String> l_aces = new HashSet<String>();

		l_tags.addAll(Arrays.asList(p_entry.getTags()));
		Property l_properties[] = p_entry.getProperties(true, p_context);
		for (int k = 0; k < l_properties.length; k++)
		{
			// Only full-text-indexed properties contribute; the Tags property in the
			// storage-server namespace is skipped because its values already arrive through
			// getTags above.
			if (l_properties[k].getPropertyDefinition().isFullTextIndexed())
			{
				if (l_properties[k].getNamespaceName().equals("http://www.bridelin.com/namespaces/StorageServer") &&
						l_properties[k].getName().equals("Tags"))
				{
					continue;
				}

				// Only dead properties are taken; an array property adds each value separately,
				// and the set drops duplicates.
				if (l_properties[k] instanceof DeadProperty)
				{
					if (l_properties[k] instanceof ArrayDeadProperty)
					{
						String[] l_values = ((ArrayDeadProperty) l_properties[k]).getValues();
						for (int j = 0; j < l_values.length; j++)
						{
							l_propertyValues.add(l_values[j]);
						}
					}
					else
					{
						l_propertyValues.add(l_properties[k].getValue());
					}
				}
			}
		}

		// Only readable entries count. doesACLMatch repeats these rules, and the two must stay
		// identical, or doesACLMatch reports METADATA_CHANGED for entries that were indexed
		// correctly.
		AccessControlEntry[] l_permissions = p_entry.getPrincipalAccessControlEntries();
		for (int i = 0; i < l_permissions.length; i++)
		{
			if (l_permissions[i].isReadable())
			{
				if ((l_permissions[i].getPrincipalID()).equals("OWNER@PUBLIC"))
				{
					//Put the owner of the file in as the ACE, since @PUBLIC is obviously synthetic
					l_aces.add(p_entry.getEntryOwnerPrincipalID());
					if (XSSLog.m_bSearchTrace)
					{
						XSSLog.log(48, "SearchIndexImpl:186", " ace =" + p_entry.getEntryOwnerPrincipalID());
					}
				}
				else
				{
					l_aces.add(l_permissions[i].getPrincipalID());
					if (XSSLog.m_bSearchTrace)
					{
						XSSLog.log(48, "SearchIndexImpl:190", " ace =" + l_permissions[i].getPrincipalID());
					}
				}
			}
		}

		// The default stamp marks content as not indexed; it is replaced with today's date for a
		// folder, or for a file whose parsed content file exists and opens.
		String l_currentDateIndexed = DATE_INDEXED_VERIFY;
		Reader l_reader = null;
		if (l_isFile)
		{
			//Open a reader on the parsed content if there is any; the indexer decides
			//later whether the content is actually indexed.
			if (StringUtils.isNotBlank(p_parsedFilePath))
			{
				// A blank or missing parsed path is not an error: the file goes on with a null
				// reader, which addOrUpdateDocument records as BODY_MISSING when content is
				// requested.
				File l_file = new File(p_parsedFilePath);
				if (l_file.exists())
				{
					try
					{
						// The reader stays open and is handed over inside the returned
						// DocumentToIndex.
						l_reader = new InputStreamUTF8Reader(l_file);
						l_currentDateIndexed = getDateIndexed();
					}
					catch (IOException l_ioe)
					{
						// Before failing, SearchConfiguration checks that the indexing location is
						// still mounted.
						checkIndexesMounted(SearchConfiguration.IndexCheckType.INDEXING);
						throw new StorageServerException("Error extracting data from " + p_entry.getName(), l_ioe,
								p_context);
					}
				}
			}
			// Files always carry a digest, empty when none was given; folders keep null and later
			// get no md5 field.
			l_digest = p_md5Hash;
			if (l_digest == null)
			{
				l_digest = "";
			}
		}
		else
		{
			l_currentDateIndexed = getDateIndexed();
		}

		return new DocumentToIndex(l_fullPath, l_vs, l_isFile, l_reader, l_digest, l_tags, l_aces, l_propertyValues,
				l_currentDateIndexed);
	}

	/**
	 * Searches the slices that cover p_pathToSearch, with every condition in p_searchConfig
	 * combined by AND, and returns the page of p_pageLen results starting at p_pageStart. The
	 * query is built once with the first slice driver's analyzer, so terms are analyzed the same
	 * way for every slice. A single slice uses its own searcher pool. Several slices get a
	 * temporary pool over all their locations, closed after the search. The result is empty when
	 * no slice covers the path, and null when the search itself fails.
	 */
	public static ContentSearchResult[] searchMultiAnd(IndexingPath p_pathToSearch, int p_depth,
			List<OneConditionSearchConfig> p_searchConfig, int p_pageStart, int p_pageLen, Context p_context)
			throws BridelinException
	{
		// An empty condition list is rejected as an invalid request.
		if (p_searchConfig.size() < 1)
		{
			throw new InvalidRequestException("LuceneDriver:95 - Empty search parameter", p_context);
		}

		IndexManager l_mgr = SearchConfiguration.getInstance().getIndexManager();
		SliceSet l_searchSet = l_mgr.getIndexesForSearch(p_pathToSearch);

		List<IndexSlice> l_slices = new ArrayList<IndexSlice>(l_searchSet.getAllIndexes());
		if (l_slices.isEmpty())
		{
			return new ContentSearchResult[0];
		}
		IndexSliceImpl l_searchSlice = (IndexSliceImpl) l_slices.get(0);
		LuceneDriver l_driver = l_searchSlice.getLuceneDriver();

		Query l_query =
				createQuery(p_context, p_pathToSearch.getVirtualServer(), p_pathToSearch.getFullPath(), p_depth,
						p_searchConfig, p_pageStart, p_pageLen, l_driver.m_analyzer);

		if (l_slices.size() == 1) // No multiple searcher is necessary
		{
			return searchMultiAnd(l_query, l_driver.m_pool, p_pageStart, p_pageLen, p_context);
		}
		else
		{
			List<String> l_locations = new ArrayList<String>();
			for (IndexSlice l_slice : l_slices)
			{
				LuceneDriver l_sliceDriver = ((IndexSliceImpl) l_slice).getLuceneDriver();
				l_locations.add(l_sliceDriver.getIndexLocation());
			}

			// Same property and 30000 default that the constructor uses for each slice's own pool.
			long l_maximumSearcherLifetime =
					RuntimeProperties.getInstance().getLongValue("LuceneDriver.maximumSearcherLifetime",
							30000L);

			// The first slice's term info divisor is applied to every location in the temporary
			// pool.
			IndexSearcherPool l_multiPool =
					new IndexSearcherPool(l_locations, l_maximumSearcherLifetime, l_driver.getTermInfoDivisor());
			try
			{
				return searchMultiAnd(l_query, l_multiPool, p_pageStart, p_pageLen, p_context);
			}
			finally
			{
				if (l_multiPool != null)
				{
					l_multiPool.closeSearcher();
				}
			}
		}
	}

	/**
	 * Deletes the entry at p_fullPath in p_vs. Because internalDelete runs without the update
	 * flag, it also deletes every document whose directory field equals the path, so removing a
	 * folder removes its whole indexed subtree. It needs a valid driver and an open writer, and
	 * the deletions become visible to searchers only after a commit and a searcher refresh.
	 */
	public void removeDocument(String p_fullPath, VirtualServer p_vs)
			throws InternalException
	{
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}

		checkWriterAvailable();

		IndexWriter l_writer;
		// Read under the monitor because openForWrite, closeForWrite and closeWriter replace
		// m_writer under the same monitor.
		synchronized (this)
		{
			l_writer = m_writer;
		}
		internalDelete(p_fullPath, p_vs, false, l_writer);
	}

	/**
	 * Replaces the index document for one entry: it first deletes any document with the same
	 * filename and virtual server, then builds and adds a new one. It needs a valid driver and a
	 * writer opened through openForWrite. Content goes into the body field only when the entry is
	 * a file, p_indexContent is true and a reader is present. Every other case is stored as
	 * BODY_MISSING. An IOException triggers a mount check and becomes an InternalException.
	 */
	public void addOrUpdateDocument(DocumentToIndex p_toBeIndexed, boolean p_indexContent)
			throws InternalException
	{
		// trackIndexAddDuration counts the preceding delete as well as the add.
		long l_started = System.currentTimeMillis();
		if (p_toBeIndexed == null)
		{
			throw new InternalException("Document may not be null");
		}
		IndexWriter l_writer = null;
		if (!isValid())
		{
			throw new InternalException("Indexing configuration changed, add to index failed.");
		}
		else
		{
			checkWriterAvailable();
			synchronized (this)
			{
				l_writer = m_writer;
			}

			// Checked again after copying the writer, since another thread may have closed or
			// invalidated the driver between checkWriterAvailable and the copy.
			if (!isIndexValidAndOpenedForWrite() || (l_writer == null))
			{
				throw new InternalException(
						"Indexing configuration problem, may be caused by race condition by configuration change. Writer is null :" +
								(l_writer == null) + ", writer valid   :" + isValid() + ", writer opened  :" +
								isOpenedForWrite());
			}
		}

		if (XSSLog.m_bSearchTrace)
		{
			XSSLog.log(48, "LuceneDriver:150", "Start adding " + p_toBeIndexed.getFullPath() + " to index");
		}

		//first delete this document by deleting anything that has this FS_path and virtual server
		//this means it could be both a folder/file
		internalDelete(p_toBeIndexed.getFullPath(), p_toBeIndexed.getVirtualServer(), true, l_writer);

		//now add the new documnet
		try
		{
			// NOT_ANALYZED fields keep the exact value, so the TermQuery clauses in
			// getQueryForItem, createQuery and internalDelete can match them. ANALYZED fields are
			// tokenized for the QueryParser searches. Store.YES values can be read back by
			// getIndexDocument and the status checks.
			Document l_doc = new Document();
			String l_dateIndexed = p_toBeIndexed.getDateIndexed();

			if (p_toBeIndexed.isFile())
			{
				if (p_indexContent)
				{
					// the content is indexed from this reader
					Reader l_reader = p_toBeIndexed.getContentReader();

					if (l_reader != null)
					{
						// Stores the enum name, which isBodyPresent reads back with
						// ContentStatus.valueOf, so renaming a ContentStatus constant would make
						// existing documents unreadable as a status.
						l_doc.add(new Field("contentstatus", ContentStatus.BODY_PRESENT.toString(),
								Field.Store.YES, Field.Index.NOT_ANALYZED));
						// A Field built from a Reader is tokenized and not stored, so the body is
						// searchable but cannot be read back from the index.
						l_doc.add(new Field("body", l_reader));
					}
					else
					{
						// we don't have a reader, we can't index the content
						l_doc.add(new Field("contentstatus", ContentStatus.BODY_MISSING.toString(),
								Field.Store.YES, Field.Index.NOT_ANALYZED));
						// Forcing the not-indexed stamp makes hasParsingFailed true for this
						// document, so a file that should have content later reports
						// CONTENT_FAILED.
						l_dateIndexed = DATE_INDEXED_VERIFY;
						if (XSSLog.m_bSearchTrace)
						{
							XSSLog.log(48, "LuceneDriver:266", "\tContent indexing failed, no reader available.");
						}
						IndexingStatisticsTracker.getInstance().trackNewContentIOError();
					}
				}
				else
				{
					//content indexing was not requested
					l_doc.add(new Field("contentstatus", ContentStatus.BODY_MISSING.toString(),
							Field.Store.YES, Field.Index.NOT_ANALYZED));
					if (XSSLog.m_bSearchTrace)
					{
						XSSLog.log(48, "LuceneDriver:271", "\tfile's content is not going to be indexed.");
					}
				}
			}
			else
			{
				l_doc.add(new Field("contentstatus", ContentStatus.BODY_MISSING.toString(),
						Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (XSSLog.m_bSearchTrace)
				{
					XSSLog.log(48, "LuceneDriver:276", "\tFolder - no content will be indexed.");
				}
			}

			l_doc.add(new Field("filename", p_toBeIndexed.getFullPath(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.log(48, "LuceneDriver:282", " path =" + p_toBeIndexed.getFullPath());
			}

			// The path parts also give each ancestor folder below.
			String[] l_parts = FileSystemUtil.parseName(p_toBeIndexed.getFullPath());

			//Have to add an entry for every directory in the path
			//range is 0 to length -1 since the last entry is the name of the item and not the directroy
			StringBuffer l_dir = new StringBuffer(p_toBeIndexed.getFullPath().length());
			// Example: if parseName splits /a/b/c.txt into a, b and c.txt, the loop adds directory
			// values /a and /a/b and leaves out the last part. That is what lets one TermQuery on
			// directory find every descendant of a folder.
			for (int i = 0; i < l_parts.length - 1; i++)
			{
				l_dir.append("/");
				l_dir.append(l_parts[i]);
				l_doc.add(new Field("directory", l_dir.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (XSSLog.m_bSearchTrace)
				{
					XSSLog.log(48, "LuceneDriver:192", " dir =" + l_dir.toString());
				}
			}

			// The virtual server is stored as its numeric id in string form, the same form every
			// query in this class uses.
			l_doc.add(new Field("vs", String.valueOf(p_toBeIndexed.getVirtualServer().getID()), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.log(48, "LuceneDriver:196", " vs =" + p_toBeIndexed.getVirtualServer().getName());
			}

			if (p_toBeIndexed.isFile())
			{
				String l_digest = p_toBeIndexed.getDigest();
				// Only files get an md5 field; doesMD5Match compares it with the file's version
				// digest.
				l_doc.add(new Field("md5", l_digest == null ? "" : l_digest, Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (XSSLog.m_bSearchTrace)
				{
					XSSLog.log(48, "LuceneDriver:198", " md5 =" + l_digest);
				}
			}

			// Tags and property values are indexed for searching but not stored.
			for (String l_tag : p_toBeIndexed.getTags())
			{
				l_doc.add(new Field("tags", l_tag, Field.Store.NO, Field.Index.ANALYZED));
			}

			for (String l_propertyValue : p_toBeIndexed.getProperties())
			{
				l_doc.add(new Field("propertyValues", l_propertyValue, Field.Store.NO, Field.Index.ANALYZED));
			}

			// Stored so hasParsingFailed can compare it later.
			l_doc.add(new Field("dateindexed", l_dateIndexed, Field.Store.YES, Field.Index.NOT_ANALYZED));
			// Example: the base name report.final.pdf is indexed as report final pdf, so each part
			// becomes its own term; createQuery makes the same replacement on search text.
			l_doc.add(new Field("entryname",
					FileSystemUtil.getBaseName(p_toBeIndexed.getFullPath()).replace('.', ' '),
					Field.Store.NO, Field.Index.ANALYZED));
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.log(48, "LuceneDriver:202", " dateindexed =" + l_dateIndexed);
			}
			for (String l_ace : p_toBeIndexed.getOwners())
			{ //Each directory inherits permissions from the parent; however, we store the permisions on all sub directories
				//to make our search queries faster since we don't have to deal with permission inheritence at query time
				l_doc.add(new Field("ace", l_ace, Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (XSSLog.m_bSearchTrace)
				{
					XSSLog.log(48, "LuceneDriver:186", " ace =" + l_ace);
				}
			}
			// addDocument buffers the document in the writer; it becomes searchable after a
			// commit, which closeForWrite or optimize performs.
			l_writer.addDocument(l_doc);
			IndexingStatisticsTracker.getInstance().trackIndexAddDuration(System.currentTimeMillis() - l_started);
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.log(48, "LuceneDriver:243", "end adding " + p_toBeIndexed.getFullPath() + " to index");
			}

		}
		catch (IOException l_ex)
		{
			// The location may have gone away, so the mount check runs before the error is
			// reported.
			checkIndexesMounted(SearchConfiguration.IndexCheckType.INDEXING);
			throw new InternalException("Error when adding to index: " + p_toBeIndexed.getFullPath(), l_ex);
		}

	}

	/**
	 * Merges this slice's index and, when p_shiftCommits is set, produces enough new commits for
	 * older commits to age out. It takes the write lock itself, waiting as described below, and
	 * only logs when the lock is not obtained. The writer it opens is closed with COMMIT in every
	 * outcome. While it holds the lock, no other openForWrite caller can index this slice.
	 */
	public void optimize(boolean p_shiftCommits, ReindexingLogger p_logger)
			throws BridelinException
	{
		boolean l_opened = false;
		try
		{
			//No other thread is allowed to index while we're optimizing
			p_logger.log("Waiting for obtaining the index write lock ...");
			// This waits up to 180 seconds for the exclusive slice lock. The finally block below
			// calls closeForWrite only if this call opened the writer.
			l_opened = openForWrite(null, 180000L);
			// False means the lock was not obtained in time; only a log line follows.
			if (l_opened)
			{
				IndexWriter l_writer = null;
				synchronized (this)
				{
					l_writer = m_writer;
				}
				if (l_writer == null)
				{
					p_logger.log("Opening was not successful from unknown reason.");
				}
				else
				{
					long l_startMillis = System.currentTimeMillis();
					try
					{
						if (XSSLog.m_bInfo)
						{
							XSSLog.log(49, "LuceneDriver:269", "Starting index optimizing.");
						}

						p_logger.log("Index optimization started.");
						// optimize merges the index segments and can take long on a large index,
						// all while holding the lock.
						l_writer.optimize();
						p_logger.log("Index optimization finished.");

						if (p_shiftCommits)
						{
							p_logger.log("Shrinking the physical size of the index started.");

							//Commit, then wait for the commit retain age to pass so that
							//older commits may be deleted by the following commits.
							l_writer.commit();
							// Example: with a commit age of 120000 the sleep step is 10000, so the
							// loop sleeps twelve times and logs 8%, 17%, and so on up to 100%. An
							// age of 5000 sleeps once, and an age of 0 skips the wait.
							long l_commitAge = getCommitRetainAge();
							long l_sleepTime = Math.min(10000L, l_commitAge);
							long l_counter = 0L;
							while (l_commitAge > l_counter)
							{
								try
								{
									Thread.sleep(l_sleepTime);
								}
								catch (InterruptedException l_ex)
								{
									// Returning here still runs the outer finally, which commits
									// and releases the lock, so the optimization is kept.
									p_logger.log("Index was optimized but its physical size may have not been shrunk since the shrinking process was interrupted.  " +
											l_ex.getMessage());
									return;
								}
								l_counter += l_sleepTime;
								int l_percentage = Math.min(Math.round((float) l_counter / (float) l_commitAge * 100), 100);
								p_logger.log("Waiting until we can shrink the physical size of the index, " + l_percentage +
										"% done.");
							}

							//Add and remove a fake document so that each commit contains changes
							for (int i = 0; i < 2; i++)
							{
								// addOrUpdateDocument and removeDocument work here because this
								// thread's writer is the one in m_writer; the placeholder is
								// removed before each of the two commits.
								DocumentToIndex l_toIndex =
										new DocumentToIndex(
												FAKE_PATH,
												VirtualServer.getDefaultVirtualServer(),
												false,
												null,
												FAKE_MD5,
												Collections.EMPTY_SET,
												Collections.EMPTY_SET,
												Collections.EMPTY_SET,
												DATE_INDEXED_VERIFY);
								addOrUpdateDocument(l_toIndex, false);
								removeDocument(FAKE_PATH, VirtualServer.getDefaultVirtualServer());
								l_writer.commit();
							}

							p_logger.log("Shrinking index physical size finished.");
						}
						if (XSSLog.m_bInfo)
						{
							XSSLog.log(49, "LuceneDriver:269", "Index optimizing end. The optimization process took " +
									(System.currentTimeMillis() - l_startMillis) / 1000 + " seconds.");
						}
					}
					catch (IOException l_ioe)
					{
						// Wrapped so callers see the slice's usual InternalException; the finally
						// block still closes the writer.
						throw new InternalException(l_ioe);
					}
				}
			}
			else
			{
				p_logger.log("Index optimization could not start because the lock could not be obtained.");
			}
		}
		finally
		{
			// Only a writer this call opened is closed; COMMIT persists the optimization.
			if (l_opened)
			{
				closeForWrite(CloseStrategy.COMMIT);
			}
		}
	}

	/**
	 * May be used to inspect the storage location of the search index.
	 */
	public void dumpIndex()
			throws InternalException
	{
		// Needs both a valid driver and an open writer, even though the dump reads through the
		// searcher pool.
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}

		checkWriterAvailable();
		try
		{
			new DumpIndexOperation().doOperation(m_pool);
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}

	}

	/**
	 * @return whether the driver is still valid (it has not been invalidated).
	 */
	public boolean isValid()
	{
		// m_valid is an AtomicBoolean, so this check needs no monitor.
		return m_valid.get();
	}

	/**
	 * Marks the driver unusable and closes its searchers; every operation that checks isValid then
	 * throws. An open writer is not closed here, so closeForWrite is still needed to release it
	 * and its lock context.
	 */
	public void invalidate()
	{
		m_valid.set(false);
		closeForRead();
	}

	/**
	 * Open for write means a lock context is held, even when closeWriter has already dropped the
	 * writer itself.
	 */
	public synchronized boolean isOpenedForWrite()
	{
		return m_currentIndexHolder != null;
	}

	public synchronized boolean isIndexValidAndOpenedForWrite()
	{
		return isValid() && isOpenedForWrite();
	}

	/**
	 * Takes the slice's exclusive lock, waiting up to p_timeout, opens a writer on the existing
	 * index, sets its merge factor and optional info stream, then publishes the lock context and
	 * writer under the monitor. It returns false only when the lock is not obtained. On the first
	 * successful opening of this instance it also deletes obsolete reindex documents and commits.
	 * Any failure after the lock is taken rolls back the writer, clears the published state, gives
	 * up the lock context and rethrows the original error.
	 */
	public boolean openForWrite(CleanlyStoppableThread p_stoppable, long p_timeout)
			throws BridelinException
	{
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}

		//Without obtaining the lock we won't create the writer at all no matter what happens
		Context l_context = MultipleAppServerProgram.getExclusiveLock(m_lockingName, p_stoppable, p_timeout);
		IndexWriter l_writer = null;
		PrintStream l_infoStream = null;
		try
		{
			// A null context means the lock was not obtained; nothing else has changed yet.
			if (l_context == null)
			{
				return false;
			}

			long l_openingStarted = System.currentTimeMillis();
			try
			{
				// Opened without the create flag on this slice's location, with a deletion policy
				// keyed by m_sliceId and the commit retain age.
				l_writer =
						getNewWriter(getIndexLocation(), m_analyzer, m_sliceId, getCommitRetainAge(), false);

				//Optional writer info logging into a file next to the queues log
				String l_outFile = RuntimeProperties.getInstance().getValue("LuceneDriver.indexLoggingFilename", "");
				// The info stream is written only when LuceneDriver.indexLoggingFilename is set
				// and the queues log file has an existing parent folder, where the file is placed.
				if (StringUtils.isNotBlank(l_outFile))
				{
					String l_logQueuesPath = LogFileManager.getInstance().getQueuesLogFilePath();
					if (StringUtils.isNotBlank(l_logQueuesPath))
					{
						Path l_path = Paths.get(l_logQueuesPath);
						if (l_path != null)
						{
							Path l_parent = l_path.getParent();
							if (l_parent != null && Files.exists(l_parent))
							{
								Path l_logFile = l_parent.resolve(l_outFile);
								if (l_logFile != null)
								{
									long l_maxFileSize =
											RuntimeProperties.getInstance().getLongValue("LuceneDriver.maxLogFileSize",
													1000000000L);
									long l_actualSize = Files.exists(l_logFile) ? Files.size(l_logFile) : 0;

									// Example with the default limit of 1000000000 bytes: a larger
									// file is reopened without APPEND, so writing starts at its
									// beginning, while a smaller file is appended to.
									OpenOption[] l_options =
											(l_actualSize > l_maxFileSize ? new OpenOption[]
											{ StandardOpenOption.CREATE, StandardOpenOption.WRITE } : new OpenOption[]
											{ StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND });

									l_infoStream =
											new PrintStream(Files.newOutputStream(
													l_logFile,
													l_options),
													true,
													StandardCharsets.UTF_8.name());
								}
							}
						}
					}
				}
				// The merge factor comes from the slice configuration given at construction.
				l_writer.setMergeFactor(getMergeFactor());
			}
			catch (IOException l_ex)
			{
				checkIndexesMounted(SearchConfiguration.IndexCheckType.INDEXING);
				throw new InternalException(l_ex);
			}
			IndexingStatisticsTracker.getInstance().trackIndexOpeningDuration(
					System.currentTimeMillis() - l_openingStarted);

			//Obsolete reindex info is deleted only at the first opening
			boolean l_deleteReindexInfo = false;
			synchronized (this)
			{
				//The lock obtaining should ensure this never occurs, but let's play it safe anyway
				if (m_currentIndexHolder != null)
				{
					throw new InternalException("Internal synchronization error opening index");
				}
				// The holder is published before the writer, so isOpenedForWrite is true whenever
				// m_writer is set.
				m_currentIndexHolder = l_context;

				// The flag is set before the deletion runs, so the deletion is attempted only once
				// per instance even when it fails.
				if (!m_deleteReindexInfoAttempted)
				{
					l_deleteReindexInfo = true;
					m_deleteReindexInfoAttempted = true;
				}

				m_writer = l_writer;
				if (l_infoStream != null)
				{
					m_writerInfoStream = l_infoStream;
					m_writer.setInfoStream(m_writerInfoStream);
				}
			}

			// Runs outside the monitor and commits on the new writer at once.
			if (l_deleteReindexInfo)
			{
				deleteObsoleteReindexInfo(l_writer);
			}

			return true;
		}
		catch (Throwable l_t)
		{
			// Undoes whatever this call published, including after a failure in
			// deleteObsoleteReindexInfo, which runs after the writer is already in m_writer.
			synchronized (this)
			{
				//An index holder other than ours means something is wrong
				if (m_currentIndexHolder != null && m_currentIndexHolder != l_context)
				{
					throw new InternalException("Internal synchronization error opening index");
				}
				m_currentIndexHolder = null;
				if (m_writer == l_writer)
				{
					m_writer = null;
					m_writerInfoStream = null;
				}
			}

			if (l_writer != null)
			{
				try
				{
					// rollback discards changes not yet committed and closes the writer.
					l_writer.rollback();
				}
				catch (IOException l_ex)
				{
					XSSLog.logException(37, "LuceneDriver:960", "Could not close the writer properly", l_ex);
				}
			}
			if (l_infoStream != null)
			{
				l_infoStream.close();
			}

			//Release the lock so nothing is left locked after a failure
			if (l_context != null)
			{
				// Done last, after the writer and stream are gone, so the next lock holder never
				// meets them.
				l_context.rollbackContext();
			}
			throw l_t;
		}
	}

	/**
	 * Ends a write session opened by openForWrite. It detaches writer, info stream and lock
	 * context under the monitor, then closes them outside it. COMMIT closes the writer, which
	 * commits pending changes. ROLLBACK discards them and counts the rollback. The lock context is
	 * committed even when closing the writer throws. Calling it when nothing is open does nothing.
	 */
	public void closeForWrite(CloseStrategy p_rollback)
			throws BridelinException
	{
		long l_closingStarted = System.currentTimeMillis();

		IndexWriter l_writer = null;
		PrintStream l_infoStream = null;
		Context l_currentHolder = null;
		synchronized (this)
		{
			// Returns before the closing duration is tracked.
			if (m_currentIndexHolder == null)
			{
				//Not opened for write
				return;
			}
			else
			{
				//Save references for closing outside the synchronization block
				l_writer = m_writer;
				// Clearing the fields first means any concurrent addOrUpdateDocument fails in
				// checkWriterAvailable instead of using a writer that is being closed.
				m_writer = null;
				l_infoStream = m_writerInfoStream;
				m_writerInfoStream = null;
				l_currentHolder = m_currentIndexHolder;
				m_currentIndexHolder = null;
			}
		}

		try
		{
			try
			{
				if (l_writer != null)
				{
					if (CloseStrategy.ROLLBACK == p_rollback)
					{
						IndexingStatisticsTracker.getInstance().trackIndexRollback();
						l_writer.rollback();
					}
					else
					{
						l_writer.close();
					}
					l_writer = null;
				}
			}
			finally
			{
				//Always close the log so we never leak the file handle
				if (l_infoStream != null)
				{
					l_infoStream.close();
				}
				// Runs even when close or rollback throws, so after it another openForWrite can
				// take the lock.
				l_currentHolder.commitContext();
				l_currentHolder = null;
			}
		}
		catch (IOException l_ex)
		{
			// The IOException is reported only after the stream and lock context have been
			// handled.
			checkIndexesMounted(SearchConfiguration.IndexCheckType.INDEXING);
			throw new InternalException(l_ex);
		}
		finally
		{
			// Closing time is tracked in both success and failure.
			IndexingStatisticsTracker.getInstance().trackIndexClosingDuration(
					System.currentTimeMillis() - l_closingStarted);
		}
	}

	/**
	 * Does nothing for an invalid driver; the searcher pool performs the actual refresh.
	 */
	public void refreshSearcherIfNeeded()
			throws InternalException
	{
		if (m_pool != null && isValid())
		{
			try
			{
				m_pool.refreshSearcher();
			}
			catch (IOException l_e)
			{
				throw new InternalException(l_e);
			}
		}
	}

	public IndexedDocumentBatch getDocumentsInRange(int p_from, int p_count)
			throws InternalException
	{
		// Defaults to skipping invalid documents.
		return getDocumentsInRange(p_from, p_count, true);
	}

	public IndexedDocumentBatch getDocumentsInRange(int p_from, int p_count, boolean p_skipInvalid)
			throws InternalException
	{
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}
		try
		{
			return new DocumentsInRangeOperation(p_from, p_count, p_skipInvalid).doOperation(m_pool);
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}
	}

	/**
	 * Returns the number of index entries below a directory.
	 */
	public int getNumberOfEntriesContained(IndexingPath p_path)
			throws InternalException
	{
		// Example: with documents /a, /a/b and /a/b/c in one virtual server, the directory term /a
		// matches /a/b and /a/b/c and gives 2; the folder's own document is not counted.
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}
		try
		{
			//the result set
			BooleanQuery l_query = new BooleanQuery();
			//directory matches the name
			l_query.add(
					new TermQuery(new Term("directory", p_path.getFullPath())),
					BooleanClause.Occur.MUST);
			//vs is the same
			l_query.add(
					new TermQuery(new Term("vs", String.valueOf(p_path.getVirtualServer().getID()))),
					BooleanClause.Occur.MUST);
			return new CountDocumentsOperation(l_query).doOperation(m_pool).intValue();
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}
	}

	public int getTotalNumberOfDocuments()
			throws InternalException
	{
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}
		try
		{
			// Counts every document in this slice, whatever its virtual server.
			return new CountDocumentsOperation(new MatchAllDocsQuery()).doOperation(m_pool).intValue();
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}
	}

	public int getNumberOfMatchingDocuments(IndexingPath p_path)
			throws InternalException
	{
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}
		try
		{
			// Counts exact filename and virtual server matches, without descendants, using the
			// same query as the item part of internalDelete.
			BooleanQuery l_query = getQueryForItem(p_path.getFullPath(), p_path.getVirtualServer());
			return new CountDocumentsOperation(l_query).doOperation(m_pool).intValue();
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}
	}

	public void inspectDocument(IndexingPath p_path, ApirunTableLogger p_logger)
			throws InternalException
	{
		if (!isValid())
		{
			throw new InternalException("Index not valid");
		}
		try
		{
			BooleanQuery l_query = getQueryForItem(p_path.getFullPath(), p_path.getVirtualServer());
			new InspectDocumentOperation(l_query, p_logger).doOperation(m_pool);
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}
	}

	public SearchIndex2.IndexingStatus getIndexingStatus(IndexingPath p_path, Context p_context)
			throws BridelinException
	{
		if (!isValid())
		{
			// An invalid driver throws StorageServerException here, not the InternalException used
			// by the other checks.
			throw new StorageServerException("Lucene driver not valid.", p_context);
		}
		return internalGetIndexingStatus(p_path.getFullPath(), p_path.getVirtualServer(), p_context);
	}

	/**
	 * Checks the index location and closes the writer or the searcher if the location is not usable.
	 *
	 * @return whether the location is usable for the given check type
	 */
	public boolean checkIndexLocation(SearchConfiguration.IndexCheckType p_type, long p_maxAge)
	{
		// On failure, INDEXING rolls back the writer and loses uncommitted changes, while
		// SEARCHING closes the searchers; any other check type only reports.
		boolean l_currentStatus = checkFeatureEnabled(p_type, p_maxAge);

		if (SearchConfiguration.IndexCheckType.INDEXING == p_type)
		{
			if (!l_currentStatus)
			{
				try
				{
					// Only the writer is dropped; the lock context in m_currentIndexHolder stays
					// until closeForWrite, and until then addOrUpdateDocument and removeDocument
					// fail in checkWriterAvailable.
					closeWriter(CloseStrategy.ROLLBACK);
				}
				catch (IOException l_ioe)
				{
					XSSLog.logException(37, "LuceneDriver:886", "Could not close the writer properly", l_ioe);
				}
			}
		}
		else if (SearchConfiguration.IndexCheckType.SEARCHING == p_type)
		{
			if (!l_currentStatus)
			{
				m_pool.closeSearcher();
			}
		}

		return l_currentStatus;
	}

	/**
	 * Runs the Lucene index check on the index location.
	 *
	 * @return the output of the index check
	 */
	public String getIndexStatistics()
			throws InternalException
	{
		// The CheckIndex report is written into memory and returned as a UTF-8 string.
		StringBuilder l_builder = new StringBuilder();

		try (ByteArrayOutputStream l_bos = new ByteArrayOutputStream();
				PrintStream l_os = new PrintStream(l_bos, false, StandardCharsets.UTF_8.name()))
		{
			Directory l_dir = getFactory().getIndexDirectory(getIndexLocation());
			CheckIndex l_checker = new CheckIndex(l_dir);
			l_checker.setInfoStream(l_os);
			// Null asks CheckIndex to check all segments; it reports problems without repairing
			// them.
			l_checker.checkIndex(null);
			l_builder.append(new String(l_bos.toByteArray(), StandardCharsets.UTF_8.name()));
		}
		catch (IOException ioe)
		{
			throw new InternalException(ioe);
		}

		return l_builder.toString();
	}

	///////////////////////////////////////////////// PRIVATE PACKAGE METHODS /////////////////////////////////////////////////

	static LuceneDriver getInstance(IndexSlice p_slice, String p_analyzerClass)
	{
		// A null slice gives null. A blank analyzer name selects StandardAnalyzer, and the commit
		// age is read from the property once, here.
		if (p_slice == null)
		{
			return null;
		}

		String l_analyzerClass = p_analyzerClass;
		if (StringUtils.isBlank(p_analyzerClass))
		{
			l_analyzerClass = StandardAnalyzer.class.getName();
		}

		LuceneDriver l_driver =
				new LuceneDriver(
						p_slice.getPhysicalLocation(),
						p_slice.getMergeFactor(),
						p_slice.getTermInfoDivisor(),
						p_slice.getId(),
						l_analyzerClass,
						getMaximumCommitAge());

		return l_driver;
	}

	/**
	 * Gets a QueryParser for the given field.
	 *
	 * @return QueryParser
	 */
	private static QueryParser getQueryParser(String p_key, Analyzer p_analyzer)
			throws BridelinException
	{
		// A new parser per call, bound to one default field, with Lucene 2.4 parsing behaviour.
		return new QueryParser(Version.LUCENE_24, p_key, p_analyzer);
	}

	/**
	 * Performs the search.
	 *
	 * @return search results
	 */
	private static ContentSearchResult[] searchMultiAnd(
			Query p_query,
			IndexSearcherPool p_pool,
			int p_pageStart,
			int p_pageLen,
			Context p_context)
			throws BridelinException
	{
		// Returns an empty array when the query expands to too many clauses, and null when
		// performSearch fails; the duration is tracked either way.
		long l_searchStartTime = System.currentTimeMillis();
		ContentSearchResult[] l_searchResults = null;
		try
		{
			// performSearch has its own try/catch
			l_searchResults = performSearch(p_query, p_pageStart, p_pageLen, p_pool);
		}
		catch (BooleanQuery.TooManyClauses l_tmce)
		{
			String l_message =
					"Too Many Clauses Encountered Running the Search. As this may happen with wildcard searches try to narrow the search phrase.";
			XSSLog.log(50, "LuceneDriver:276", l_message);
			
			l_searchResults = new ContentSearchResult[0];
		}

		IndexingStatisticsTracker.getInstance().trackIndexSearchDuration(
				System.currentTimeMillis() - l_searchStartTime);
		return l_searchResults;
	}

	/**
	 * Runs a query the caller built against all production index slices, giving at most
	 * p_maxResults results.
	 *
	 * @return the search results, or null if the search failed
	 */
	public static ContentSearchResult[] performSearch(Query p_query, int p_maxResults)
			throws BridelinException
	{
		LuceneDriver l_driver = null;
		List<String> l_locations = new ArrayList<String>();
		// l_driver ends as the last production slice's driver, whose pool or term info divisor is
		// then used.
		for (IndexSlice l_slice : SearchConfiguration.getInstance().getIndexManager().getIndexes().getProductionIndexes())
		{
			l_driver = ((IndexSliceImpl) l_slice).getLuceneDriver();
			l_locations.add(l_driver.getIndexLocation());
		}
		// No production slices gives an empty array.
		if (l_driver == null)
		{
			return new ContentSearchResult[0];
		}
		if (l_locations.size() == 1) // No multiple searcher is necessary
		{
			return performSearch(p_query, 0, p_maxResults, l_driver.m_pool);
		}
		// A temporary pool over every production location, always closed in the finally block.
		IndexSearcherPool l_multiPool = new IndexSearcherPool(l_locations,
				RuntimeProperties.getInstance().getLongValue("LuceneDriver.maximumSearcherLifetime", 30000L),
				l_driver.getTermInfoDivisor());
		try
		{
			return performSearch(p_query, 0, p_maxResults, l_multiPool);
		}
		finally
		{
			l_multiPool.closeSearcher();
		}
	}

	/**
	 * @param p_query query to perform the search on
	 * @return the search results, or null if the search failed
	 */
	private static ContentSearchResult[] performSearch(Query p_query, int p_pageStart, int p_maxResults,
			IndexSearcherPool p_pool)
	{
		// Failures return null rather than throwing: an IOException leads only to a mount check,
		// and a BridelinException is logged. BooleanQuery.TooManyClauses is unchecked and passes
		// up to searchMultiAnd.
		ContentSearchResult[] l_result = null;
		try
		{
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.log(48, "SearchUtil:166", p_query.toString());
			}

			// p_pageStart and p_maxResults select the page of hits that is converted to results.
			SearchOperation l_op = new SearchOperation(p_query, p_pageStart, p_maxResults);
			l_result = l_op.doOperation(p_pool).toArray(new ContentSearchResult[0]);
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
		}
		catch (BridelinException l_ioe)
		{
			XSSLog.logException(48, "LuceneDriver:293", "Failed to perform search", l_ioe);
		}
		return l_result;
	}

	/**
	 * Fetches the stored document for an exact path and virtual server; internalGetIndexingStatus
	 * treats a null result as not indexed.
	 */
	private Document getIndexDocument(String p_fullPath, VirtualServer p_vs)
			throws BridelinException
	{
		Document l_result;
		try
		{
			l_result = new GetDocumentOperation(p_fullPath, p_vs).doOperation(m_pool);
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.SEARCHING);
			throw new InternalException(l_ioe);
		}
		return l_result;
	}

	/**
	 * Decides a status in order. If SearchConfiguration says the entry belongs nowhere, presence
	 * alone gives EXCLUDED_PRESENT or EXCLUDED_MISSING. An absent document gives MISSING.
	 * Otherwise the live entry is looked up, and getEntryStatus compares it with the document.
	 * SR_WITH_CONTENT means a body is expected.
	 */
	private SearchIndex2.IndexingStatus internalGetIndexingStatus(String p_fullPath, VirtualServer p_virtualServer,
			Context p_context)
			throws BridelinException
	{
		Document l_indexDocument = getIndexDocument(p_fullPath, p_virtualServer);

		SearchConfiguration.IndexEntryTargetStatus l_status =
				SearchConfiguration.getInstance().shouldBeInIndex(p_fullPath, p_virtualServer, p_context);
		if (SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals(l_status))
		{
			if (l_indexDocument != null)
			{
				return SearchIndex2.IndexingStatus.EXCLUDED_PRESENT;
			}
			else
			{
				return SearchIndex2.IndexingStatus.EXCLUDED_MISSING;
			}
		}

		if (l_indexDocument == null)
		{
			return SearchIndex2.IndexingStatus.MISSING;
		}
		else
		{
			FileSystemEntry l_entry = FileSystem.findEntry(p_virtualServer, p_fullPath, false, p_context);
			return getEntryStatus(
					l_entry,
					l_indexDocument,
					SearchConfiguration.IndexEntryTargetStatus.SR_WITH_CONTENT.equals(l_status));
		}
	}

	/**
	 * Reads contentstatus back into a ContentStatus. An unknown value is logged only when tracing
	 * and counts as no body. A document without the field counts as having a body for a file and
	 * none for a folder.
	 */
	private static boolean isBodyPresent(boolean p_isDirectory, Document p_document)
	{
		Field l_statusField = p_document.getField("contentstatus");
		if (l_statusField != null)
		{
			String l_stringStatus = l_statusField.stringValue();
			if (StringUtils.isNotBlank(l_stringStatus))
			{
				ContentStatus l_contentStatus = null;
				try
				{
					l_contentStatus = ContentStatus.valueOf(l_stringStatus);
				}
				catch (IllegalArgumentException l_iae)
				{
					if (XSSLog.m_bSearchTrace)
					{
						XSSLog.logException(
								48,
								"LuceneDriver:1069",
								"Illegal status detected, status = " + l_stringStatus + " full path = " +
										p_document.get("filename") + " virtual server = " +
										p_document.get("vs"),
								l_iae);
					}
				}

				if (l_contentStatus != null)
				{
					return ContentStatus.BODY_PRESENT.equals(l_contentStatus);
				}
			}
		}
		else if (!p_isDirectory)
		{
			//Documents without a status field are treated as files
			//indexed with content. This is backwards compatibility
			//hack.
			return true;
		}
		return false;
	}

	/**
	 * String comparison against "11111111": the not-indexed stamp "00000000" sorts below it and
	 * counts as failed, while stamps from getDateIndexed for present-day years sort above it. A
	 * document without a dateindexed value makes compareTo throw NullPointerException.
	 */
	private static boolean hasParsingFailed(Document p_document)
	{
		if (DATE_INDEXED_FULLVERIFY.compareTo(p_document.get("dateindexed")) > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Non-files always match. For a file, the version digest must equal the stored md5 value, with
	 * StringUtils.equals treating two nulls as equal. Failing to read the digest counts as a
	 * mismatch.
	 */
	private static boolean doesMD5Match(FileSystemEntry p_entry, Document p_document)
	{
		try
		{
			if (!(p_entry instanceof FileSystemFile))
			{
				//Only files have a version digest to compare
				return true;
			}

			String l_fileMd5 = ((FileSystemFile) p_entry).getFileVersionDigest();
			String l_indexEntryMd5 = p_document.get("md5");
			if (StringUtils.equals(l_fileMd5, l_indexEntryMd5))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (BridelinException l_xe)
		{
			//Without the file version digest we can never report a match
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.logException(
						48,
						"LuceneDriver:1103", 
						"Failed to get file data " + p_entry.getName() + " probably means the file has been removed " +
							"before indexing could take place. Exception: ", l_xe);
			}
			return false;
		}
	}

	/**
	 * Rebuilds the readable-principal set with the same rules as getIndexingDataFromEntry and
	 * compares it with the stored ace values; failing to read the entry counts as a mismatch.
	 */
	private static boolean doesACLMatch(FileSystemEntry p_entry, Document p_document)
	{
		try
		{
			Set<String> l_aces = new HashSet<String>();
			AccessControlEntry[] l_permissions = p_entry.getPrincipalAccessControlEntries();

			for (int i = 0; i < l_permissions.length; i++)
			{
				if (l_permissions[i].isReadable())
				{
					if ((l_permissions[i].getPrincipalID()).equals("OWNER@PUBLIC"))
					{
						//Put the owner of the file in as the ACE, since @PUBLIC is obviously synthetic
						l_aces.add(p_entry.getEntryOwnerPrincipalID());
					}
					else
					{
						l_aces.add(l_permissions[i].getPrincipalID());
					}
				}
			}

			// Compared as sets, so order and repeated values do not matter.
			if (aclsEqual(new HashSet<>(Arrays.asList(p_document.getValues("ace"))), l_aces))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (BridelinException l_xe)
		{
			//The file no longer exists then we're done
			if (XSSLog.m_bSearchTrace)
			{
				XSSLog.logException(
						48,
						"LuceneDriver:1137", 
						"Failed to get file data " + p_entry.getName() + " probably means the file has been removed " +
							"before indexing could take place. Exception: ", l_xe);
			}
			return false;
		}
	}

	/**
	 * Folders and files whose stamp shows successful parsing go to the body check. A failed file
	 * is CONTENT_FAILED when a body is expected; otherwise only its access entries decide.
	 */
	private static SearchIndex2.IndexingStatus getEntryStatus(FileSystemEntry p_entry, Document p_document,
			boolean p_shouldHaveBody)
	{
		if (p_entry instanceof FileSystemDirectory || !hasParsingFailed(p_document))
		{
			return getBodyBasedStatus(p_entry, p_document, p_shouldHaveBody);
		}
		else
		{
			if (p_shouldHaveBody)
			{
				return SearchIndex2.IndexingStatus.CONTENT_FAILED;
			}
			else
			{
				return getAclBasedStatus(p_entry, p_document, p_shouldHaveBody);
			}
		}
	}

	/**
	 * Example: a file with BODY_PRESENT, a body expected and a changed digest gives
	 * CONTENT_CHANGED. A file stored as BODY_MISSING while a body is expected also gives
	 * CONTENT_CHANGED. A folder with a body gives METADATA_CHANGED. A body kept for a file that
	 * should not have one gives EXCLUDED_PRESENT. Every other case falls through to the
	 * access-entry check.
	 */
	private static SearchIndex2.IndexingStatus getBodyBasedStatus(FileSystemEntry p_entry, Document p_document,
			boolean p_shouldHaveBody)
	{
		boolean l_isDirectory = p_entry instanceof FileSystemDirectory;
		boolean l_bodyPresent = isBodyPresent(l_isDirectory, p_document);

		if (l_isDirectory)
		{
			if (l_bodyPresent)
			{
				// Directory is not allowed to have body
				return SearchIndex2.IndexingStatus.METADATA_CHANGED;
			}
			else
			{
				return getAclBasedStatus(p_entry, p_document, p_shouldHaveBody);
			}
		}
		else
		{
			if (l_bodyPresent)
			{
				if (p_shouldHaveBody)
				{
					if (doesMD5Match(p_entry, p_document))
					{
						return getAclBasedStatus(p_entry, p_document, p_shouldHaveBody);
					}
					else
					{
						return SearchIndex2.IndexingStatus.CONTENT_CHANGED;
					}
				}
				else
				{
					return SearchIndex2.IndexingStatus.EXCLUDED_PRESENT;
				}
			}
			else
			{
				if (p_shouldHaveBody)
				{
					return SearchIndex2.IndexingStatus.CONTENT_CHANGED;
				}
				else
				{
					return getAclBasedStatus(p_entry, p_document, p_shouldHaveBody);
				}
			}
		}
	}

	/**
	 * After the earlier checks pass, mismatched access entries give METADATA_CHANGED. A match
	 * gives INDEXED when a body is expected or the entry is a folder, and EXCLUDED_MISSING for a
	 * file indexed without content because none is wanted.
	 */
	private static SearchIndex2.IndexingStatus getAclBasedStatus(
			FileSystemEntry p_entry,
			Document p_document,
			boolean p_shouldHaveBody)
	{
		boolean l_aclMatches = doesACLMatch(p_entry, p_document);

		if (!l_aclMatches)
		{
			return SearchIndex2.IndexingStatus.METADATA_CHANGED;
		}
		else
		{
			if (p_shouldHaveBody || p_entry instanceof FileSystemDirectory)
			{
				return SearchIndex2.IndexingStatus.INDEXED;
			}
			else
			{
				return SearchIndex2.IndexingStatus.EXCLUDED_MISSING;
			}
		}
	}

	/**
	 * Both clauses are required, so the query hits only the exact path in that virtual server,
	 * never its descendants.
	 */
	private static BooleanQuery getQueryForItem(String p_fullPath, VirtualServer p_vs)
	{
		//the result set
		BooleanQuery l_query = new BooleanQuery();
		//filename matches the name
		l_query.add(
				new TermQuery(new Term("filename", p_fullPath)),
				BooleanClause.Occur.MUST);
		//vs is the same
		l_query.add(
				new TermQuery(new Term("vs", String.valueOf(p_vs.getID()))),
				BooleanClause.Occur.MUST);

		return l_query;
	}

	/**
	 * Detaches and closes only the writer and its info stream, leaving m_currentIndexHolder and
	 * the lock context untouched; closeForWrite is still needed to release them.
	 */
	private void closeWriter(CloseStrategy p_rollback)
			throws IOException
	{
		IndexWriter l_writer = null;
		PrintStream l_infoStream = null;
		synchronized (this)
		{
			//Save references for closing outside the synchronization block
			l_writer = m_writer;
			m_writer = null;
			l_infoStream = m_writerInfoStream;
			m_writerInfoStream = null;
		}

		try
		{
			if (l_writer != null)
			{
				if (CloseStrategy.ROLLBACK == p_rollback)
				{
					l_writer.rollback();
				}
				else
				{
					l_writer.close();
				}
				l_writer = null;
			}
		}
		finally
		{
			//Always close the log so we never leak the file handle
			if (l_infoStream != null)
			{
				l_infoStream.close();
			}
		}
	}

	private int getMergeFactor()
	{
		return m_mergeFactor;
	}

	/**
	 * Passed to every searcher pool built for this slice.
	 */
	private int getTermInfoDivisor()
	{
		return m_termInfoDivisor;
	}

	/**
	 * Fixed at construction from LuceneDriver.maximumCommitAge.
	 */
	private long getCommitRetainAge()
	{
		return m_commitRetainAge;
	}

	/**
	 * Synchronized to read m_writer consistently with the methods that set it.
	 */
	private synchronized void checkWriterAvailable()
			throws InternalException
	{
		if (m_writer == null)
		{
			//It is the executing thread's responsibility to open the index location
			//and obtain the index lock before starting updates.
			throw new InternalException("Index writer has been already closed.");
		}
	}

	/**
	 * Loads the analyzer by class name, falling back to StandardAnalyzer, and creates a searcher
	 * pool over this slice's single location. The lock name is built from the slice id: slice 3
	 * locks as XY_LUCENE_DRIVER{3}, so drivers for different slices never block each other.
	 * Drivers sharing a slice id share one lock.
	 */
	private LuceneDriver(String p_location, int p_mergeFactor, int p_termInfoDivisor, int p_sliceId,
			String p_analyzerClass, long p_commitRetainAge)
	{
		m_mergeFactor = p_mergeFactor;
		m_termInfoDivisor = p_termInfoDivisor;

		//we need the slice id
		m_sliceId = p_sliceId;

		Analyzer l_analyzerWrapper;
		l_analyzerWrapper = null;
		try
		{
			Class l_luceneAnalyzer = Class.forName(p_analyzerClass);
			l_analyzerWrapper = (Analyzer) l_luceneAnalyzer.newInstance();
		}
		catch (Exception l_e)
		{
			XSSLog.logException(50, "LuceneDriver:72", "Error instantiating Analyzer, using StandardAnalyzer instead",
					l_e);
		}
		finally
		{
			if (l_analyzerWrapper == null)
			{
				l_analyzerWrapper = new StandardAnalyzer(Version.LUCENE_24, StandardAnalyzer.STOP_WORDS_SET);
			}
		}
		m_analyzer = l_analyzerWrapper;

		long l_maximumSearcherLifetime =
				RuntimeProperties.getInstance().getLongValue("LuceneDriver.maximumSearcherLifetime",
						30000L);
		m_pool =
				new IndexSearcherPool(
						Arrays.asList(new String[]
						{ p_location }),
						l_maximumSearcherLifetime,
						p_termInfoDivisor);

		// The location is wrapped so checkFeatureEnabled can test readability, writability and
		// free space.
		m_location = CheckedLocation.getLocationInstance(p_location);

		//Obtain the lock using a name for this exact slice
		m_lockingName = "XY_LUCENE_DRIVER{" + p_sliceId + "}";

		m_commitRetainAge = p_commitRetainAge;
	}

	private String getIndexLocation()
	{
		return m_location.getLocation();
	}

	//Megabytes to bytes
	private long getIndexMinimumFreeSpace()
	{
		// The property is in megabytes, multiplied by 1000000: a value of 5 requires more than
		// 5000000 free bytes.
		return 1000000L * RuntimeProperties.getInstance().getLongValue("LuceneDriver.indexMinSpace", 0xC8);
	}

	/**
	 * INDEXING needs a writable location with free space strictly above the minimum, SEARCHING
	 * needs only a readable one, and any other type counts as enabled; p_maxAge is passed on to
	 * the location checks.
	 */
	private boolean checkFeatureEnabled(SearchConfiguration.IndexCheckType p_type, long p_maxAge)
	{
		if (SearchConfiguration.IndexCheckType.INDEXING == p_type)
		{
			//With no free space the index writer won't manage to write anything
			return m_location.isWritable(p_maxAge) && m_location.getFreeSpace(p_maxAge) > getIndexMinimumFreeSpace();
		}
		else if (SearchConfiguration.IndexCheckType.SEARCHING == p_type)
		{
			//We have a healthy location if it's readable (writability is not required)
			return m_location.isReadable(p_maxAge);
		}
		return true;
	}

	/**
	 * Only the searchers close; the writer side is left to closeForWrite.
	 */
	private void closeForRead()
	{
		if (m_pool != null)
		{
			m_pool.closeSearcher();
		}
	}

	/**
	 * All writers, deletion policies and index directories come from this factory.
	 */
	private static IndexComponentFactory getFactory()
	{
		return IndexComponentFactoryHolder.getInstance().getFactory();
	}

	/**
	 * Combines, all as required clauses, a path restriction depending on p_depth, the virtual
	 * server, a principal filter when the standard security manager is active, and one clause per
	 * search condition. Within one condition, the searched fields chosen by its scope are
	 * alternatives. Text starting with a wildcard is rejected before any query is built. A
	 * condition that fails to parse is logged and left out, so it does not restrict the results.
	 */
	private static Query createQuery(Context p_context,
			VirtualServer p_virtualServer, String p_entryName, int p_depth,
			List<OneConditionSearchConfig> p_searchConfig, int p_pageStart, int p_pageLen, Analyzer p_analyzer)
			throws BridelinException
	{
		for (OneConditionSearchConfig l_oneSearchConfig : p_searchConfig)
		{
			// A text starting with * or ? is rejected as an invalid request.
			if (l_oneSearchConfig.getText().startsWith("*")
					|| l_oneSearchConfig.getText().startsWith("?"))
			{
				throw new InvalidRequestException(
						"LuceneDriver:72 - "
								+ "The Search Implementation Does Not Support Content Searches Beginning With 'Wild Card' Characters: *, ?",
						p_context);
			}
		}

		BooleanQuery l_finalQuery = new BooleanQuery();

		//get locations we need to search and their depth
		if (p_depth != 2 || !(p_entryName.equals("/") || p_entryName.equals("")))
		{ //Unless the whole tree is searched from the root, restrict the search to the starting folder
			// Example: depth 0 on /docs matches only filename /docs, the folder itself. Depth 1 or
			// 2 also adds directory /docs, matching everything below it at any level. Depth 2 from
			// / or an empty path skips this clause and searches the whole virtual server.
			BooleanQuery l_pathQuery = new BooleanQuery();
			l_pathQuery.add(new TermQuery(new Term("filename", p_entryName)), BooleanClause.Occur.SHOULD);

			//if depth is medium or deep then add the entries below it too
			if (p_depth == 1 || p_depth == 2)
			{
				//add directory matching
				l_pathQuery.add(new TermQuery(new Term("directory", p_entryName)), BooleanClause.Occur.SHOULD);
			}

			l_finalQuery.add(l_pathQuery, BooleanClause.Occur.MUST);
		}

		//add virtual server match
		BooleanQuery l_virtualServerQuery = new BooleanQuery();
		// A single SHOULD clause inside a required group is itself required.
		l_virtualServerQuery.add(
				new TermQuery(new Term("vs", String.valueOf(p_virtualServer.getID()))),
				BooleanClause.Occur.SHOULD);
		l_finalQuery.add(l_virtualServerQuery, BooleanClause.Occur.MUST);//must because we have a vs id

		// Without the standard security manager no principal filter is added, so results are not
		// restricted by stored access entries.
		if (p_context.getContextFileSystemSecurityManager6() instanceof FileSystemStandardSecurityManager)
		{
			//Add ACE match, one of the clauses has to match
			BooleanQuery l_aclQuery = new BooleanQuery();
			UserBase l_user = p_context.getContextUser();
			l_aclQuery.add(new TermQuery(new Term("ace", l_user.getPrincipalID())), BooleanClause.Occur.SHOULD);

			// Any group the user belongs to matches as well as the user's own principal.
			String[] l_acl = PrincipalManager.getGroupMembership(l_user);
			for (int i = 0; i < l_acl.length; i++)
			{
				l_aclQuery.add(new TermQuery(new Term("ace", l_acl[i])), BooleanClause.Occur.SHOULD);
			}
			if (!l_user.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID))
			{
				//Should only add this, if I'm an authenticated user
				l_aclQuery.add(new TermQuery(new Term("ace", "AUTHENTICATED@PUBLIC")), BooleanClause.Occur.SHOULD);
			}

			// Entries readable by all principals match for every user, including unauthenticated
			// ones.
			l_aclQuery.add(new TermQuery(new Term("ace", "ALL_PRINCIPALS@PUBLIC")), BooleanClause.Occur.SHOULD);

			l_finalQuery.add(l_aclQuery, BooleanClause.Occur.MUST);//must because we need to find way to eliminate content that is not readable by use rs
		}

		for (OneConditionSearchConfig l_searchCriteria : p_searchConfig)
		{
			try
			{
				BooleanQuery l_textQuery = new BooleanQuery();

				// Escaping runs before parsing so reserved characters are searched literally; *
				// and the quote, plus and minus operators stay active.
				String l_escapedText = escapeSpecialCharacters(l_searchCriteria.getText());
				SearchScope l_scope = new SearchScope(l_searchCriteria.getScope());

				if (l_scope.isFileContent())
				{
					QueryParser l_parser = getQueryParser("body", p_analyzer);
					if (XSSLog.m_bSearchTrace)
					{
						XSSLog.log(48, "LuceneDriver:111", "Search Text (escaped): " + l_escapedText);
					}
					Query l_queryObj = l_parser.parse(l_escapedText);
					l_textQuery.add(l_queryObj, BooleanClause.Occur.SHOULD);
				}

				if (l_scope.isFileName())
				{
					QueryParser l_nameparser = getQueryParser("entryname", p_analyzer);
					// Dots become spaces, as they did when entryname was indexed.
					Query l_nameQueryObj = l_nameparser.parse(l_escapedText.replace('.', ' '));
					l_textQuery.add(l_nameQueryObj, BooleanClause.Occur.SHOULD);
				}

				if (l_scope.isTags())
				{
					QueryParser l_tagparser = getQueryParser("tags", p_analyzer);
					Query l_tagQueryObj = l_tagparser.parse(l_escapedText);
					l_textQuery.add(l_tagQueryObj, BooleanClause.Occur.SHOULD);
				}

				if (l_scope.isPropertyValues())
				{
					QueryParser l_propValuesParser = getQueryParser("propertyValues", p_analyzer);
					Query l_propValuesQueryObj = l_propValuesParser.parse(l_escapedText);
					l_textQuery.add(l_propValuesQueryObj, BooleanClause.Occur.SHOULD);
				}

				// Each condition is required, which makes the conditions an AND.
				l_finalQuery.add(l_textQuery, BooleanClause.Occur.MUST);//must for our text

			}
			catch (ParseException l_pe)
			{
				// The failing condition is dropped and the remaining ones still form the query.
				XSSLog.logException(50, "LuceneDriver:116", "Failed to parse the query", l_pe);
			}
		}

		return l_finalQuery;

	}

	/**
	 * With p_isUpdate true only the item itself is deleted, so a folder re-indexed by
	 * addOrUpdateDocument keeps its descendants. With false, documents whose directory field
	 * equals p_fullPath go too, which is the whole subtree. Deletions stay buffered in the writer
	 * until the next commit.
	 */
	private static void internalDelete(String p_fullPath, VirtualServer p_vs, boolean p_isUpdate, IndexWriter p_writer)
			throws InternalException
	{
		//new the query
		BooleanQuery l_query;
		//the item itself is matched by its filename and vs;
		//when not updating, the items below it are deleted too
		l_query = getQueryForItem(p_fullPath, p_vs);
		try
		{

			//delete it item
			p_writer.deleteDocuments(l_query);

			if (!p_isUpdate)
			{
				//directory matches the name
				l_query = new BooleanQuery();
				l_query.add(
						new TermQuery(new Term("directory", p_fullPath)),
						BooleanClause.Occur.MUST);

				//vs is the same
				l_query.add(
						new TermQuery(new Term("vs", String.valueOf(p_vs.getID()))),
						BooleanClause.Occur.MUST);

				//delete the items below it
				p_writer.deleteDocuments(l_query);
			}
		}
		catch (IOException l_ioe)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.INDEXING);
			throw new InternalException(l_ioe);
		}
	}

	/**
	 * Set equality ignores order; a stored list with repeats still matches.
	 */
	private static boolean aclsEqual(Set<String> p_set1, Set<String> p_set2)
	{
		return p_set1.equals(p_set2);
	}

	/**
	 * Escapes the following characters:
	 * \, ?, !, :, ~, ^, &amp;&amp;, ||, (, ), [, ], {, }
	 */
	private static String escapeSpecialCharacters(String p_query)
	{
		// Processes the tokens in ESCAPE_CHARS order. The backslash comes first, so backslashes
		// inserted for later tokens are not doubled. After each insertion the search resumes just
		// past the escaped token. A backslash followed by a quote, plus or minus is left alone,
		// and the search then steps one character on.
		for (int i = 0; i < ESCAPE_CHARS.length; i++)
		{
			int l_index = -1;
			int l_offset = 1;
			boolean l_escape = true;
			while ((l_index = p_query.indexOf(ESCAPE_CHARS[i], l_index
					+ l_offset)) != -1)
			{
				//might not have a second char to check ...
				int l_nextCharIndex = l_index + 1;

				l_escape = true;
				if (ESCAPE_CHARS[i].equals("\\") && l_nextCharIndex < p_query.length())
				{
					char l_nextChar = p_query.charAt(l_nextCharIndex);
					//don't escape if a doublequote, negation or plus follows the backslash
					//in this manner it's possible to have escape quotes inside the search
					// query quoted as "ala\b\"b\"ala" where \" is an escaped quote which is
					//part of the search - so supporting at least one level of nesting
					if (l_nextChar == '"' || l_nextChar == '+' || l_nextChar == '-')
					{
						l_escape = false;
						l_offset = 1;
					}
				}
				if (l_escape)
				{
					// Example: a:b becomes a\:b and offset becomes 2, so the next search starts
					// after the colon; for && the offset is 3.
					p_query = p_query.substring(0, l_index) + "\\"
							+ p_query.substring(l_index);
					l_offset = ESCAPE_CHARS[i].length() + 1;
				}
			}
		}
		//search term might still include escaped double quotes, escaping remaining lonely
		//ones
		return escapeLonelyQuotes(p_query);
	}

	/**
	 * Counts unescaped double quotes and, when their number is odd, puts a backslash before the
	 * last one counted. Example: say "hi has one quote and becomes say \"hi, while "a" b is left
	 * unchanged.
	 */
	private static String escapeLonelyQuotes(String p_query)
	{
		int l_index = -1;
		int l_lastFoundQuote = -1;
		boolean l_looking4First = true;
		// A quote counts as escaped when the character before it is a backslash not itself
		// preceded by a backslash; a quote at position 1 counts as escaped whenever a backslash
		// precedes it, and one at position 0 never does.
		while ((l_index = p_query.indexOf('"', l_index + 1)) > -1)
		{
			//skip quotes escaped by a backslash which is not escaped itself
			if (l_index != 0 && (l_index != 1 || p_query.charAt(l_index - 1) == '\\')
					&& (l_index <= 1 || p_query.charAt(l_index - 1) == '\\' && p_query.charAt(l_index - 2) != '\\'))
			{
				continue;
			}
			l_lastFoundQuote = l_index;
			l_looking4First = !l_looking4First;
		}
		//if we end up looking for a closing quote, then we need to escape it, as the search
		//term has an unbalanced number of doublequotes
		if (!l_looking4First)
		{
			p_query = p_query.substring(0, l_lastFoundQuote) + "\\" + p_query.substring(l_lastFoundQuote);
		}
		return p_query;
	}

	/**
	 * Builds a yyyyMMdd stamp from the JVM's default calendar. Example: month index 2 becomes 3
	 * and is padded to 03, and day 7 becomes 07, so the stamp always has eight digits for
	 * four-digit years and sorts correctly as a string.
	 */
	static String getDateIndexed()
	{
		Calendar l_cal = new GregorianCalendar();

		//calculate the year, month, and day
		int l_year = l_cal.get(Calendar.YEAR);
		// +1 because for us january is 1, not 0
		int l_month = (l_cal.get(Calendar.MONTH)) + 1;
		int l_day = l_cal.get(Calendar.DAY_OF_MONTH);

		//build the string for storage in the index
		StringBuffer l_return = new StringBuffer();
		l_return.append(String.valueOf(l_year));

		//fix month
		if (l_month < 10)
		{
			l_return.append('0');
		}
		l_return.append(String.valueOf(l_month));

		//fix day
		if (l_day < 10)
		{
			l_return.append('0');
		}
		l_return.append(String.valueOf(l_day));

		//return the string
		return l_return.toString();
	}

	/**
	 * Deletes the documents with filename INDEX_INFO_FILE and vs NO_VIRTUAL_SERVER_ID, then
	 * commits at once so the deletion persists even if the session later rolls back.
	 */
	private static void deleteObsoleteReindexInfo(IndexWriter p_writer)
			throws InternalException
	{
		BooleanQuery l_query = new BooleanQuery();
		l_query.add(
				new TermQuery(new Term("filename", INDEX_INFO_FILE)),
				BooleanClause.Occur.MUST);
		l_query.add(
				new TermQuery(new Term("vs", NO_VIRTUAL_SERVER_ID)),
				BooleanClause.Occur.MUST);
		try
		{
			p_writer.deleteDocuments(l_query);
			p_writer.commit();
		}
		catch (IOException l_ex)
		{
			checkIndexesMounted(SearchConfiguration.IndexCheckType.INDEXING);
			throw new InternalException(l_ex);
		}
	}

	/**
	 * Delegates to SearchConfiguration, which decides what to do when an index location is no
	 * longer mounted.
	 */
	private static void checkIndexesMounted(SearchConfiguration.IndexCheckType p_type)
	{
		SearchConfiguration.getInstance().checkIndexMounted(p_type);
	}

	/**
	 * Read at each call, so a changed property affects drivers created later and the empty indexes
	 * made by initializeIndexDirectory.
	 */
	private static long getMaximumCommitAge()
	{
		return RuntimeProperties.getInstance().getLongValue("LuceneDriver.maximumCommitAge", DEFAULT_COMMIT_AGE);
	}

	/**
	 * The deletion policy receives the index id and commit age; p_create decides whether a new
	 * index is created or an existing one is opened.
	 */
	private static IndexWriter getNewWriter(String p_indexLocation, Analyzer p_analyzer, int p_indexId,
			long p_maximumCommitAge, boolean p_create)
			throws IOException, InternalException
	{
		return getFactory().createNewWriter(
				p_indexLocation,
				p_analyzer,
				getFactory().createNewDeletionPolicy(p_indexId, p_maximumCommitAge),
				p_create);
	}

	/**
	 * Lucene search index.
	 */
	private IndexSearcherPool m_pool;

	/**
	 * Set only while a write session is open; guarded by the instance monitor and read by copying
	 * it under that monitor.
	 */
	private IndexWriter m_writer;

	/**
	 * Info stream attached to m_writer; it is closed whenever the writer is detached.
	 */
	private PrintStream m_writerInfoStream;

	/**
	 * Lock context from MultipleAppServerProgram; non-null means a write session is open, even if
	 * closeWriter has already dropped the writer.
	 */
	private Context m_currentIndexHolder;

	/**
	 * Set on the first openForWrite so obsolete reindex documents are deleted once per instance.
	 */
	private boolean m_deleteReindexInfoAttempted = false;

	/**
	 * Used both for the writer and for parsing search text in createQuery, so indexing and
	 * searching tokenize alike.
	 */
	private final Analyzer m_analyzer;

	private final int m_mergeFactor;

	private final int m_termInfoDivisor;

	/**
	 * The identifier of the index slice.
	 */
	private final int m_sliceId;

	/**
	 * The name of the index as used for obtaining locks.
	 */
	private final String m_lockingName;

	/**
	 * The location of the index.
	 */
	private final CheckedLocation m_location;

	/**
	 * Starts true; invalidate sets it false permanently.
	 */
	private AtomicBoolean m_valid = new AtomicBoolean(true); //Not invalid at the beginning

	/**
	 * Commit age passed to each writer's deletion policy and waited out by optimize.
	 */
	private final long m_commitRetainAge;

	private static final String PROGRAM_NAME = "XY_LUCENE_DRIVER";

	/**
	 * Chooses in closeForWrite and closeWriter whether pending changes are committed by close or
	 * discarded by rollback.
	 */
	public static enum CloseStrategy
	{
		COMMIT, ROLLBACK
	}

	/**
	 * Stored by name in the contentstatus field and parsed back with valueOf in isBodyPresent.
	 */
	private static enum ContentStatus
	{
		BODY_PRESENT, BODY_MISSING
	}

}
