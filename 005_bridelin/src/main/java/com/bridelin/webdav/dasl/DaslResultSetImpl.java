/*
 * Holds the entries found by a DASL search, plus optional per-entry scores, and lets callers walk
 * them one at a time through nextEntry, getCurrentEntry and getCurrentScore. The entry list and
 * the score list are read in step by two iterators. Any method that replaces or grows the list
 * (dropUnreadableEntries, dropEntriesOverMaxRowsExpected, add, addDistinctly) takes a fresh entry
 * iterator, so a walk in progress starts again at the first entry. Result sets from several
 * searches can be merged with add or addDistinctly, and the query-stopped flag stays true once any
 * merged part reports it.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.Directory;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.api.DaslResultSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Title: DaslResultSetImpl<br>
 * Description: Results for a DASL search.
 * @see com.bridelin.webdav.dasl.api.DaslResultSet
 */
public class DaslResultSetImpl implements DaslResultSet
{
	/**
	 * Operator codes 0 to 23 that DaslUtil.mapOperator returns for comparison and search elements;
	 * they do not overlap the 1001 to 1003 codes DaslUtil uses for and, or and not.
	 */
	public static final int EQUAL = 0;
	public static final int LESS_THAN = 1;
	public static final int LESS_THAN_OR_EQUAL = 2;
	public static final int GREATER_THAN = 3;
	public static final int GREATER_THAN_OR_EQUAL = 4;
	public static final int LIKE = 5;
	public static final int CONTAINS = 6;
	public static final int SOME_EQUAL = 7;
    public static final int SOME_LESS_THAN = 8;
    public static final int SOME_LESS_THAN_OR_EQUAL = 9;
    public static final int SOME_GREATER_THAN = 10;
    public static final int SOME_GREATER_THAN_OR_EQUAL = 11;
    public static final int SOME_LIKE = 12;
	public static final int SOME_NOT_EQUAL = 13;
    public static final int IS_DEFINED = 14;
	public static final int IS_COLLECTION = 15;
    public static final int COMMENT_CONTAINS = 16;
    public static final int XCONTAINS = 17;
    public static final int TAGS_CONTAINS = 18;
    public static final int FILENAME_CONTAINS = 19;
    public static final int PROPERTY_VALUE_CONTAINS = 20;
    public static final int SOME_IN_RANGE = 21;
    public static final int RELATIVE_DATE = 22;
    public static final int SOME_RELATIVE_DATE = 23;

    public void dropUnreadableEntries() throws StorageServerException
    {
        // Replaces the list with what Directory.getFindableEntriesOnly returns for the query root,
        // so the old iterator no longer matches the list and is renewed on the next line.
        m_dirEntries = Directory.getFindableEntriesOnly(m_rootOfQuery, true, m_dirEntries);
        m_enum = m_dirEntries.iterator();
    }

    public void dropEntriesOverMaxRowsExpected(long p_maxRowsExpected)
	{
		if (m_dirEntries.size() > p_maxRowsExpected)
		{
		    // subList is only a view of the old list, so it is copied into a new ArrayList that
		    // add and addDistinctly can grow later; for example, 10 entries with a maximum of 3
		    // keep entries 0, 1 and 2.
		    m_dirEntries = new ArrayList<FileSystemEntry>(m_dirEntries.subList(0, (int) p_maxRowsExpected));
		}

		// Reset even when nothing was trimmed, so iteration always restarts at the first entry
		// after this call.
		m_enum = m_dirEntries.iterator();
	}

    public int getNumEntries()
    {
        // Lets callers ask for a count even when the set was built or filtered with a null list.
        if (m_dirEntries == null)
        {
            return 0;
        }
        return m_dirEntries.size();
    }

    public boolean nextEntry() throws BridelinException
    {
        if (m_enum.hasNext())
        {
            m_currentEntry = m_enum.next();
            // A score is taken only when scores were supplied, keeping the score iterator at the
            // same position as the entry iterator.
            if (m_scores.size() > 0)
            {
                m_currentScore = m_enumScores.next();
            }
            return true;
        }

        // Clearing the current entry makes getCurrentEntry return null once the walk has ended.
        m_currentEntry=null;
        return false;
    }
    
    public FileSystemEntry getCurrentEntry() throws BridelinException
    {
        return m_currentEntry;
    }

    public FileSystemEntry getFirstFileSystemEntry() throws BridelinException
    {
        // Reads the list directly, so it does not depend on or move the iterator.
        return m_dirEntries.get(0);
    }

    public int getCurrentScore()
    {
        return m_currentScore;
    }

    public boolean wasQueryStopped()
    {
        return m_queryStopped;
    }

    public boolean doMoreRowsExist()
    {
        return m_moreRowsExist;
    }

    public List<PropertyID> getSelectProperties()
    {
        return m_selectProperties;
    }

    public String getSelectMode() { return m_mode; }

    public int getQueryResultSize()
    {
        return m_dirEntries.size();
    }

    public DaslResultSetImpl(List<FileSystemEntry> p_dirEntries, String p_rootOfQuery, String p_mode, List<PropertyID> p_selectProperties, List<Integer> p_scores, Context p_context, boolean p_queryStopped) 
    {
        m_rootOfQuery = p_rootOfQuery;

        //An empty root is treated as the root directory
        if (m_rootOfQuery.equals(""))
        {
            m_rootOfQuery = "/";
        }

        m_dirEntries = p_dirEntries;
        m_selectProperties = p_selectProperties;
        m_mode=p_mode;
        m_scores = p_scores;
        m_enum = m_dirEntries.iterator();
        
        // With no scores the score iterator stays null, and nextEntry never touches it because it
        // checks the size of the score list first.
        if (p_scores.size() > 0)
        {
            m_enumScores = m_scores.iterator();
        }

        m_queryStopped = p_queryStopped;
        // A stopped query is reported as having more rows; this value is taken only here, so later
        // calls to setWasQueryStopped, add or addDistinctly do not change doMoreRowsExist.
        m_moreRowsExist = p_queryStopped;
    }

	public void add(DaslResultSet p_more)
	{
		// The argument must be a DaslResultSetImpl, or the cast throws ClassCastException.
		DaslResultSetImpl l_more = (DaslResultSetImpl) p_more;

		m_dirEntries.addAll(l_more.m_dirEntries);
		// Scores are appended in the same order as the entries, so the two lists stay aligned when
		// both sets carry scores.
		m_scores.addAll(l_more.m_scores);

		//An enumeration can't be dynamically refreshed, so update it here
		m_enum = m_dirEntries.iterator();
        if (m_scores.size() > 0)
        {
            m_enumScores = m_scores.iterator();
        }

		// Once true the flag is kept; for example, merging a stopped set into a running one makes
		// this set stopped, but merging a running set into a stopped one does not clear it.
		if (!m_queryStopped)
		{
			m_queryStopped = l_more.m_queryStopped;
		}
	}

	// Adds only those entries of p_more whose entry IDs are not already
	// present in this result set's entries.
	public void addDistinctly(DaslResultSet p_more)
	{
		DaslResultSetImpl l_more = (DaslResultSetImpl) p_more;

		// IDs come only from this set's entries and are not updated inside the loop below, so two
		// entries of p_more with the same ID are both added.
		Set<String> l_foundEntryIDs = new HashSet<String>();

		for (FileSystemEntry l_previouslyFoundEntry : m_dirEntries)
		{
			l_foundEntryIDs.add(l_previouslyFoundEntry.getEntryID());
		}

		for (FileSystemEntry l_newlyFoundEntry : l_more.m_dirEntries)
		{
			if (!l_foundEntryIDs.contains(l_newlyFoundEntry.getEntryID()))
			{
				m_dirEntries.add(l_newlyFoundEntry);
			}
		}

		//An enumeration can't be dynamically refreshed, so update it here
		m_enum = m_dirEntries.iterator();
		// Same one-way rule for the stopped flag as in add.
		if (!m_queryStopped)
		{
			m_queryStopped = l_more.m_queryStopped;
		}
	}

	/*
	 * This is used to change the root of the query
	 */
	public void setRootOfQuery(String p_rootOfQuery)
	{
		m_rootOfQuery = p_rootOfQuery;

		// An empty root is treated as the root directory
		if (m_rootOfQuery.equals(""))
		{
			m_rootOfQuery = "/";
		}
	}

    public void setWasQueryStopped(boolean p_stopped) 
    {
        m_queryStopped = p_stopped;
    }

	/*
	 * Set whether the max permitted iterations to limit the number of full
	 * text indexing resultset page pulls was reached.
	 */
	public void setContentSearchMaxPageIterationsReached(boolean p_flag)
	{
		m_contentSearchMaxIterationsReached = p_flag;
	}

	/*
	 * Return whether the max permitted iterations to limit the number of full
	 * text indexing resultset page pulls was reached.
	 */
	public boolean wasContentSearchMaxPageIterationsReached()
	{
		return m_contentSearchMaxIterationsReached;
	}

	/**
	 * m_enum and m_enumScores walk m_dirEntries and m_scores together; m_currentEntry and
	 * m_currentScore hold the values nextEntry last read from them.
	 */
	private String m_rootOfQuery;
    private List<FileSystemEntry> m_dirEntries;
    private List<PropertyID> m_selectProperties;
    private List<Integer> m_scores;
    private Iterator<FileSystemEntry> m_enum;
    private Iterator<Integer> m_enumScores;
    private FileSystemEntry m_currentEntry;
    private Integer m_currentScore;
    private boolean m_queryStopped;
    private boolean m_moreRowsExist;
    private boolean m_contentSearchMaxIterationsReached;
    private String m_mode;

    /**
     * Registers the class with ClassVersionCache once, when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/DaslResultSetImpl.java#35 $");
    }
}
