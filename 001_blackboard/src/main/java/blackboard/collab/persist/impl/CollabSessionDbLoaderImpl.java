/*
 * Loads collaboration sessions from the collab_session table by primary key, by course or group,
 * and by optional title or date search and filter criteria. Each public load comes in a pair: the
 * form without a Connection passes null to the form that takes one. That form builds a
 * SimpleSelectQuery or a LoadByQuery and hands it to the inherited loadObject or loadList. Every
 * load except loadAvailableByCourseId without heavy then marks each returned session with whether
 * any archive descriptor exists for it, using one archive lookup per session through the
 * persistence manager's CollabArchiveDescriptorDbLoader. The HAS_ARCHIVES filter is applied in
 * memory after that marking, because LoadByQuery adds no SQL for it.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabArchiveDescriptorDbLoader;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Database implementation of CollabSessionDbLoader.
 *
 */
public class CollabSessionDbLoaderImpl extends NewBaseDbLoader<CollabSession> implements CollabSessionDbLoader
{
	public CollabSession loadById(Id sessionId) throws KeyNotFoundException, PersistenceException
	{
		return loadById(sessionId, null);
	}

	public CollabSession loadById(Id sessionId, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(CollabSessionDbMap.MAP);
		query.addWhere("id", sessionId);
		CollabSession collabSession = super.loadObject(query, con);
		// The archive check is passed only the id, not con, so it makes its own loader call rather
		// than using the caller's connection.
		collabSession.setHasArchives(hasArchives(sessionId));
		return collabSession;
	}

	public List<CollabSession> loadByCourseIdAndToolTypeId(Id courseId, Id collabToolId, boolean getAvailableOnly) throws KeyNotFoundException,
	PersistenceException
	{
		return loadByCourseIdAndToolTypeId(courseId, collabToolId, getAvailableOnly, null);
	}

	public List<CollabSession> loadByCourseIdAndToolTypeId(Id courseId, Id collabToolId, boolean getAvailableOnly, Connection con)
	throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(CollabSessionDbMap.MAP);
		query.addWhere("CourseId", courseId);
		query.addWhere("ToolTypeId", collabToolId);
		if (getAvailableOnly)
		{
			query.addWhere("IsAvailable", Boolean.TRUE);
		}
		query.addNullWhere("GroupId"); // exclude collab sessions that belong to groups.
		List<CollabSession> sessions = super.loadList(query, con);

		return setHasArchives(sessions);
	}

	public List<CollabSession> loadByCourseId(Id courseId, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException
	{
		return loadByCourseId(courseId, getAvailableOnly, null);
	}

	public List<CollabSession> loadByCourseId(Id courseId, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(CollabSessionDbMap.MAP);
		query.addWhere("CourseId", courseId);
		if (getAvailableOnly)
		{
			query.addWhere("IsAvailable", Boolean.TRUE);
		}
		query.addNullWhere("GroupId"); // exclude collab sessions that belong to groups.
		List<CollabSession> sessions = super.loadList(query, con);

		return setHasArchives(sessions);
	}

	public List<CollabSession> loadAvailableByCourseId(Id courseId, boolean heavy) throws KeyNotFoundException, PersistenceException
	{
		return loadAvailableByCourseId(courseId, heavy, null);
	}

	public List<CollabSession> loadAvailableByCourseId(Id courseId, boolean heavy, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(CollabSessionDbMap.MAP);
		query.addWhere("CourseId", courseId);
		query.addWhere("IsAvailable", Boolean.TRUE);
		// DateCheck is the is_date_in_range function mapping, called with the start date, end date
		// and current time, so this keeps only the sessions that function judges to be in range
		// now.
		query.addWhere("DateCheck", Boolean.TRUE);
		query.addNullWhere("GroupId"); // exclude collab sessions that belong to groups.

		List<CollabSession> sessions = super.loadList(query, con);
		// Without heavy, setHasArchives is skipped, so this method does not set the hasArchives
		// flag and runs no per-session archive queries.
		if (heavy)
		{
			setHasArchives(sessions);
		}

		return sessions;
	}

	public List<CollabSession> loadAllByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
	{
		return loadAllByCourseId(courseId, null);
	}

	public List<CollabSession> loadAllByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
	{
		// Unlike loadByCourseId, no availability or GroupId condition is added, so the course's
		// group sessions are included too.
		SimpleSelectQuery query = new SimpleSelectQuery(CollabSessionDbMap.MAP);
		query.addWhere("CourseId", courseId);
		List<CollabSession> sessions = super.loadList(query, con);

		return setHasArchives(sessions);
	}

	public List<CollabSession> loadByCourseIdAndSearchCriteria(Id courseId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly)
			throws KeyNotFoundException, PersistenceException
	{
		return loadByCourseIdAndSearchCriteria(courseId, searchBy, searchPhrase, getAvailableOnly, null);
	}

	public List<CollabSession> loadByCourseIdAndSearchCriteria(Id courseId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly,
	Connection con) throws KeyNotFoundException, PersistenceException
	{
		// A null filter means LoadByQuery adds neither date filter clause; "CourseId" makes it
		// match on crsmain_pk1 and add the groups_pk1 IS NULL condition.
		LoadByQuery query = new LoadByQuery(courseId, null, searchBy, searchPhrase, "CourseId", getAvailableOnly);

		List<CollabSession> sessions = super.loadList(query, con);

		return setHasArchives(sessions);
	}

	public List<CollabSession> loadByCourseIdAndSearchCriteriaAndFilterCriteria(Id courseId, FilterCriteria filterBy, SearchCriteria searchBy,
	String searchPhrase, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException
	{
		return loadByCourseIdAndSearchCriteriaAndFilterCriteria(courseId, filterBy, searchBy, searchPhrase, getAvailableOnly, null);
	}

	public List<CollabSession> loadByCourseIdAndSearchCriteriaAndFilterCriteria(Id courseId, FilterCriteria filterBy, SearchCriteria searchBy,
	String searchPhrase, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException
	{
		LoadByQuery query = new LoadByQuery(courseId, filterBy, searchBy, searchPhrase, "CourseId", getAvailableOnly);

		List<CollabSession> sessions = super.loadList(query, con);
		sessions = setHasArchives(sessions);
		List<CollabSession> newSessions = new ArrayList<CollabSession>();

		// HAS_ARCHIVES has no SQL clause, so it is applied here: only sessions whose flag was just
		// set true are copied to a new list. Any other filter, or none, returns the loaded list
		// itself.
		if (filterBy != null && filterBy.compareTo(FilterCriteria.HAS_ARCHIVES) == 0)
		{	
			for (int i = 0; i < sessions.size(); i++)
			{
				CollabSession session = sessions.get(i);
				if (session.getHasArchives())
				{
					newSessions.add(session);
				}
			}
		}
		else
		{
			newSessions = sessions;
		}

		return newSessions;
	}

	/*
	 * GROUP SESSION FIND/LOAD
	 */

	public List<CollabSession> loadByGroupId(Id groupId, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException
	{
		return loadByGroupId(groupId, getAvailableOnly, null);
	}

	public List<CollabSession> loadByGroupId(Id groupId, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException
	{
		SimpleSelectQuery query = new SimpleSelectQuery(CollabSessionDbMap.MAP);
		query.addWhere("GroupId", groupId);
		if (getAvailableOnly)
		{
			query.addWhere("IsAvailable", Boolean.TRUE);
		}

		List<CollabSession> sessions = super.loadList(query, con);

		return setHasArchives(sessions);
	}

	public List<CollabSession> loadByGroupIdAndSearchCriteria(Id groupId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly)
			throws KeyNotFoundException, PersistenceException
	{
		return loadByGroupIdAndSearchCriteria(groupId, searchBy, searchPhrase, getAvailableOnly, null);
	}

	public List<CollabSession> loadByGroupIdAndSearchCriteria(Id groupId, SearchCriteria searchBy, String searchPhrase, boolean getAvailableOnly,
	Connection con) throws KeyNotFoundException, PersistenceException
	{
		// "GroupId" makes LoadByQuery match on groups_pk1 and skip the clause that excludes group
		// sessions.
		LoadByQuery query = new LoadByQuery(groupId, null, searchBy, searchPhrase, "GroupId", getAvailableOnly);

		List<CollabSession> sessions = super.loadList(query, con);

		return setHasArchives(sessions);
	}

	public List<CollabSession> loadByGroupIdAndSearchCriteriaAndFilterCriteria(Id groupId, FilterCriteria filterBy, SearchCriteria searchBy,
	String searchPhrase, boolean getAvailableOnly) throws KeyNotFoundException, PersistenceException
	{
		return loadByGroupIdAndSearchCriteriaAndFilterCriteria(groupId, filterBy, searchBy, searchPhrase, getAvailableOnly, null);
	}

	public List<CollabSession> loadByGroupIdAndSearchCriteriaAndFilterCriteria(Id groupId, FilterCriteria filterBy, SearchCriteria searchBy,
	String searchPhrase, boolean getAvailableOnly, Connection con) throws KeyNotFoundException, PersistenceException
	{
		LoadByQuery query = new LoadByQuery(groupId, filterBy, searchBy, searchPhrase, "GroupId", getAvailableOnly);

		List<CollabSession> sessions = super.loadList(query, con);
		sessions = setHasArchives(sessions);

		if (filterBy != null && filterBy.compareTo(FilterCriteria.HAS_ARCHIVES) == 0)
		{
			for (int i = 0; i < sessions.size(); i++)
			{
				CollabSession session = sessions.get(i);
				if (!session.getHasArchives())
				{
					// Sessions without archives are removed from the loaded list in place, and
					// decrementing i makes the next pass read the element that shifted into slot
					// i. With flags true, false, false, true: i=1 removes, i goes to 0 then back
					// to 1 and removes again, leaving the first and last.
					sessions.remove(i);
					i--;
				}
			}
		}

		return sessions;
	} 

	/**
	 * Asks the archive descriptor loader for the session's archives and returns true only for a
	 * non-null, non-empty list. A PersistenceException is printed and not rethrown, so that
	 * session then counts as having no archives.
	 */
	private boolean hasArchives(Id sessionId)
	{
		boolean hasArchives = false;
		try 
		{
			CollabArchiveDescriptorDbLoader archiveLoader = (CollabArchiveDescriptorDbLoader)_pm.getLoader("CollabArchiveDescriptorDbLoader");
			List<CollabArchiveDescriptor> archives = archiveLoader.loadBySessionId(sessionId);

			if (archives != null && !archives.isEmpty())
			{
				hasArchives = true;
			}
		} 
		catch (PersistenceException e) 
		{
			e.printStackTrace();
		}
		return hasArchives;
	}

	/**
	 * Sets the flag on each session in place and returns the same list, at the cost of one archive
	 * query per session.
	 */
	private List<CollabSession> setHasArchives(List<CollabSession> sessions)
	{
		for (int i = 0; i < sessions.size(); i++)
		{
			CollabSession session = sessions.get(i);
			session.setHasArchives(hasArchives(session.getId()));
		}
		return sessions;
	}

	/**
	 * Builds the search-and-filter SELECT by hand, binding the owner id as parameter 1 and, when a
	 * search criterion is given, the search phrase as parameter 2.
	 */
	private static class LoadByQuery extends UnmarshallSelectQuery
	{
		private Id _id = Id.UNSET_ID;
		private final FilterCriteria _filterBy;
		private final SearchCriteria _searchBy;
		private String _searchPhrase;
		private final String _queryType;
		private final boolean _getAvailableOnly;

		/**
		 * Set by getSql for a title search; prepareStatement reads it to bind the phrase with
		 * setNString instead of as a date or plain string.
		 */
		private boolean bMultibyte = false;

		/* 
		 * Query Fragments, joins, constants, etc.
		 */
		private static final String SQL = "SELECT " + CollabSessionDbMap.MAP.getSelectColumnListSql("") + " FROM " + CollabSessionDbMap.MAP.getTableName(); 

		// Search by session title
		private static final String SEARCH_BY_TITLE = " AND title LIKE ?";

		// Search by session start date
		private static final String SEARCH_BY_START_DATE = " AND scheduled_start_date >= ?";

		// Search by session end date
		private static final String SEARCH_BY_END_DATE = " AND scheduled_end_date >= ?";

		// Filter by sessions which currently available	
		private static final String AVAILABLE_FILTER = " AND (scheduled_start_date < %s OR scheduled_start_date IS NULL)  AND (scheduled_end_date > %s OR scheduled_end_date IS NULL)";

		// Filter by sessions which will be available in the future
		private static final String FUTURE_AVAILABLE_FILTER = " AND scheduled_start_date > %s";

		// Orderby section
		private static final String ORDER_BY_TITLE = " ORDER BY title";

		// Orderby section
		private static final String ORDER_BY_START_DATE = " ORDER BY scheduled_start_date";

		// Orderby section
		private static final String ORDER_BY_END_DATE = " ORDER BY scheduled_end_date";

		/**
		 * queryType must be a logical mapping name in CollabSessionDbMap, because getSql looks up
		 * its first column; the callers here pass "CourseId" or "GroupId".
		 */
		public LoadByQuery(Id id, FilterCriteria filterBy, SearchCriteria searchBy, String searchPhrase, String queryType, boolean getAvailableOnly)
		{
			_id = id;
			_filterBy = filterBy;
			_searchBy = searchBy;
			_searchPhrase = searchPhrase;
			_queryType = queryType;
			_getAvailableOnly = getAvailableOnly;
		}

		private String getSql()
		{
			// now is the database type's current-time function text, written straight into the
			// date filters so the comparison runs in SQL.
			String now = _bbDatabase.getType().getFunctions().now();
			// Ordering starts on start date; a title search switches it to title, and either date
			// filter sets it back. For example, a TITLE search with the AVAILABLE filter ends with
			// ORDER BY scheduled_start_date.
			String orderBy = ORDER_BY_START_DATE;
			StringBuilder sql = new StringBuilder();
			sql.append(CollabSessionDbLoaderImpl.LoadByQuery.SQL);
			String col = CollabSessionDbMap.MAP.getMapping(_queryType).getColumns()[0];
			// For a course title search with available-only set, this grows to WHERE crsmain_pk1=?
			// AND groups_pk1 IS NULL AND is_available = 'Y' AND title LIKE ? ORDER BY title.
			sql.append(" WHERE " + col + "=?");

			if (_queryType.equals("CourseId")) // if it's course based, exclude group sessions
			{
				String groupIdCol = CollabSessionDbMap.MAP.getMapping("GroupId").getColumns()[0];
				sql.append (" AND " + groupIdCol + " IS NULL");
			}

			if (_getAvailableOnly)
			{
				String isAvailCol = CollabSessionDbMap.MAP.getMapping("IsAvailable").getColumns()[0];
				// Availability is compared against the literal 'Y' in the SQL text rather than
				// bound as a parameter.
				sql.append (" AND " + isAvailCol + " = 'Y'");
			}

			if (_searchBy != null) {
				if (_searchBy.compareTo(SearchCriteria.TITLE) == 0) 
				{
					bMultibyte = true;
					sql.append(SEARCH_BY_TITLE);
					// The phrase is wrapped in % wildcards for LIKE, so "math" becomes "%math%"
					// and matches any title containing it; the field itself is changed, and
					// prepareStatement binds that value.
					_searchPhrase = "%" + _searchPhrase + "%";
					orderBy = ORDER_BY_TITLE;
				}
				else if (_searchBy.compareTo(SearchCriteria.START_DATE) == 0) 
				{
					sql.append(SEARCH_BY_START_DATE);
					orderBy = ORDER_BY_START_DATE;
				}
				else if (_searchBy.compareTo(SearchCriteria.END_DATE) == 0) 
				{
					sql.append(SEARCH_BY_END_DATE);
					orderBy = ORDER_BY_END_DATE;
				}
			}

			if (_filterBy != null) 
			{
				if (_filterBy.compareTo(FilterCriteria.AVAILABLE) == 0) 
				{
					// now fills both %s slots: the start date must be before now or unset, and the
					// end date after now or unset.
					sql.append(String.format(AVAILABLE_FILTER, now, now));
					orderBy = ORDER_BY_START_DATE;
				}
				else if (_filterBy.compareTo(FilterCriteria.FUTURE_AVAILABLE) == 0) 
				{
					sql.append(String.format(FUTURE_AVAILABLE_FILTER, now));
					orderBy = ORDER_BY_START_DATE;
				}
			}

			sql.append(orderBy);

			return sql.toString();
		}

		@Override
		protected DbUnmarshaller createUnmarshaller() 
		{
			// The empty prefix matches the one used for the select column list in SQL, so the
			// unmarshaller reads the same column names the query returns.
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CollabSessionDbMap.MAP, "");
			return um;
		}

		protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException 
		{
			// The id is checked before anything is prepared, since it is always bound as parameter
			// 1.
			_id.assertIsSet();
			// getSql must run before the binds below, because it sets bMultibyte and adds the
			// wildcards to the phrase.
			PreparedStatement stmt = con.prepareStatement(getSql());

			Bb5Util.setId(stmt, 1, _id);
			if (_searchBy != null)
			{
				if (bMultibyte)
				{
					DbUtil.setNString(_bbDatabase, stmt, 2, _searchPhrase);
				}
				else
				{
					if (_searchBy.compareTo(SearchCriteria.START_DATE) == 0 || _searchBy.compareTo(SearchCriteria.END_DATE) == 0) 
					{
						// For date searches the phrase text is turned into a Calendar by
						// DbUtil.stringToCalendar and bound against the >= comparison.
						DbUtil.setCalendar(stmt, 2, DbUtil.stringToCalendar(_searchPhrase));
					} 
					else
					{
						DbUtil.setString(stmt, 2, _searchPhrase);
					}
				}
			}
			return stmt;
		}
	}


}
