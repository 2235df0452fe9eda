/*
 * Loads ContentStatus records. Each pairs a content item with a user's review date and, in some
 * queries, whether the content passes its availability rule and its group restriction for that
 * user. Each loader has a form without a connection that passes null. Every query cuts
 * ContentStatusDbMap.MAP down with FilteredDbObjectMap so it unmarshals only the properties it
 * selects. Two of the paths first ask AvailabilityRuleCalculatedGradeHelper to refresh calculated
 * grades before they query.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ContentStatus;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Queries;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ContentStatusDbLoaderImpl extends NewBaseDbLoader<ContentStatus>
		implements ContentStatusDbLoader {

	@Override
	public List<ContentStatus> loadByContentId(Id contentId)
			throws PersistenceException {
		return this.loadByContentId(contentId, null);
	}

	@Override
	public List<ContentStatus> loadByContentId(Id contentId, Connection con)
			throws PersistenceException {
		// Picks the user name parts, the membership role and the status values. The three filtered
		// maps are final so the anonymous row handler below can use them.
		String[] _userFields = new String[] { "UserName", "Title",
				"FamilyName", "GivenName", "MiddleName", "OtherName", "Suffix" };

		String[] _memberFields = new String[] { "Role" };

		String[] _statusFields = new String[] { "ReviewedDate", "PassesRule",
				"AvailGroup" };

		final DbObjectMap _userMap = new FilteredDbObjectMap(UserDbMap.MAP,
				_userFields);
		final DbObjectMap _memberMap = new FilteredDbObjectMap(
				CourseMembershipDbMap.MAP, _memberFields);
		final DbObjectMap _statusMap = new FilteredDbObjectMap(
				ContentStatusDbMap.MAP, _statusFields);

		// Refreshes grades for all members of this content before the query runs.
		AvailabilityRuleCalculatedGradeHelper.get()
				.refreshGradesForAllMembersByContentId(contentId);

		// The SQL is an external named query. The only value bound here is content_id.
		final TypedExternalSelectQuery<ContentStatus> query = Queries
				.createSelect("content/content_db_specific/content.status_by_contentid");
		query.setValue("content_id", contentId);

		// A DbBbObjectMapUnmarshaller is obtained from the query on every row. The
		// _hasUnmarshaller flag limits the addNestedMapping calls for User and Membership to the
		// first row this handler sees.
		query.setRowHandler(new RowHandler() {
			boolean _hasUnmarshaller = false;

			@Override
			public Object processRow(SelectQuery selectQuery, ResultSet rst)
					throws SQLException, PersistenceException {
				ExternalSelectQuery externalQuery = (ExternalSelectQuery) selectQuery;
				DbBbObjectMapUnmarshaller um = (DbBbObjectMapUnmarshaller) externalQuery
						.buildDbBbObjectMapUnmarshaller(_statusMap);
				if (!_hasUnmarshaller) {
					um.addNestedMapping("User", _userMap, "");
					um.addNestedMapping("Membership", _memberMap, "");
					_hasUnmarshaller = true;
				}
				return um.unmarshall();
			}

		});
		// The handler fills the query's results during run. QueryLoader then reads them back as a
		// typed list.
		query.run(con);

		return new QueryLoader<ContentStatus>().getResults(query);
	}

	@Override
	public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId)
			throws PersistenceException {
		return this.loadByContentIdAndUserId(contentId, userId, null);
	}

	/**
	 * Returns null rather than throwing when the user has no review record for the content,
	 * because KeyNotFoundException from loadObject is caught. The filter keeps id, UserId,
	 * ContentId and ReviewedDate, and the query matches on both ContentId and UserId.
	 */
	@Override
	public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId,
			Connection con) throws PersistenceException {
		try {
			String[] _statusFields = new String[] { "id", "UserId",
					"ContentId", "ReviewedDate" };
			FilteredDbObjectMap _statusMap = new FilteredDbObjectMap(
					ContentStatusDbMap.MAP, _statusFields);

			SimpleSelectQuery query = new SimpleSelectQuery(_statusMap);
			query.addWhere("ContentId", contentId);
			query.addWhere("UserId", userId);

			return this.loadObject(query, con);
		} catch (KeyNotFoundException knfe) {
			return null;
		}
	}

	@Override
	public List<ContentStatus> loadByCourseId(Id courseId)
			throws PersistenceException {
		return this.loadByCourseId(courseId, null);
	}

	@Override
	public List<ContentStatus> loadByCourseId(Id courseId, Connection con)
			throws PersistenceException {
		// Unlike the user form, this path refreshes no grades before loading.
		LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);

		return super.loadList(query, con);
	}

	@Override
	public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId)
			throws PersistenceException {
		return this.loadByCourseIdAndUserId(courseId, userId, null);
	}

	@Override
	public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId,
			Connection con) throws PersistenceException {
		// Building the query also refreshes grades for this user and course, inside its
		// constructor.
		LoadByCourseIdAndUserIdQuery query = new LoadByCourseIdAndUserIdQuery(
				courseId, userId);
		return super.loadList(query, con);
	}

	/**
	 * This private inner class implements the database query for the
	 * {@link ContentStatusDbLoaderImpl#loadByCourseIdAndUserId(Id, Id)}
	 * methods.
	 * 
	 * Although this query joins the <code>course_users</code> table, the
	 * Membership nested map is not included here.
	 */
	private static class LoadByCourseIdAndUserIdQuery extends
			UnmarshallSelectQuery {
		private final Id _courseId;
		private final Id _userId;

		private static DbObjectMap _statusMap;

		/**
		 * Neither id nor UserId is mapped, so statuses from this query do not take a record id or
		 * user id from the result.
		 */
		private static final String[] _statusFields = { "ContentId",
				"ReviewedDate", "PassesRule", "AvailGroup" };

		static {
			_statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP,
					_statusFields);
		}

		/**
		 * The grade refresh runs when the query is created, before loadList executes it.
		 */
		public LoadByCourseIdAndUserIdQuery(Id courseId, Id userId)
				throws PersistenceException {
			AvailabilityRuleCalculatedGradeHelper.get()
					.refreshGradesIfNeededByUserId(userId, courseId);

			_courseId = courseId;
			_userId = userId;
		}

		protected DbUnmarshaller createUnmarshaller() {
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(
					_statusMap);
 			return um;
		}

		/**
		 * Builds a SQL statement using outer joins so that every content item
		 * of the course is returned, together with the user's review record
		 * if one exists, whether the content passes its availability rules
		 * for the user, and whether the user's groups make it available.
		 */
		protected Statement prepareStatement(Connection con)
				throws SQLException {
			PreparedStatement stmt = null;
			// cc.pk1 is selected a second time as course_contents_pk1, so ContentId comes from the
			// content row. It is filled even when the outer join finds no review row.
			StringBuilder sql = new StringBuilder(
					"SELECT cc.pk1, cc.pk1 AS course_contents_pk1, ccr.review_date, ");
			// The function fragment contains one ? for the user id. That is the first parameter
			// bound below.
			sql.append(ContentStatusDbLoaderImpl
					.getContentAvailableFunction(_bbDatabase));

			sql.append(" AS PassesRule, ");
			// AvailGroup is 'Y' when no group rows exist for the content, or when the user's
			// course membership belongs to an available group that is assigned to it; otherwise
			// 'N'. For example, content assigned only to an unavailable group gives 'N'.
			sql
					.append(" CASE ")
					.append("   WHEN ( NOT EXISTS ( ")
					.append("            SELECT 1 ")
					.append("            FROM course_content_group ")
					.append("            WHERE course_content_group.course_contents_pk1 = cc.pk1) ")
					.append("          OR ")
					.append("          EXISTS ( ")
					.append("            SELECT 1 ")
					.append("            FROM course_content_group, ")
					.append("                  groups, ")
					.append("                  group_users ")
					.append("            WHERE course_content_group.course_contents_pk1 = cc.pk1 AND ")
					.append("                 groups.pk1 = course_content_group.groups_pk1 AND ")
					.append("                  course_content_group.assigned_ind='Y' AND ")
					.append("                  groups.available_ind='Y' AND ")
					.append("                  group_users.groups_pk1 = groups.pk1 AND ")
					.append("                  group_users.course_users_pk1 = cu.pk1 ) ) THEN 'Y' ")
					.append("    ELSE 'N' " + "   END AvailGroup ");

			// The course and user conditions sit in the join, not the WHERE, so each content item
			// of the course returns one row even when the user is not enrolled. In that case cu is
			// null, the group EXISTS fails, and review_date is null because the review join needs
			// cu.users_pk1.
			sql.append(" FROM course_contents cc ")
					.append("   LEFT JOIN course_users cu ON ( cu.crsmain_pk1 = cc.crsmain_pk1 and cu.users_pk1 = ? and cu.row_status = 0 and cc.crsmain_pk1 = ? ) ")
					.append("   LEFT JOIN course_contents_reviewed ccr ON ( cu.users_pk1 = ccr.users_pk1 and cc.pk1 = ccr.course_contents_pk1 and ccr.users_pk1 = ? ) ")
					.append("   WHERE cc.crsmain_pk1 = ?");

			stmt = con.prepareStatement(sql.toString());

			// Five parameters bound in textual order: the function's user, cu.users_pk1,
			// cc.crsmain_pk1 in the cu join, ccr.users_pk1, and the WHERE course. Adding a ?
			// anywhere shifts every later index.
			int index = 1;
			Bb5Util.setId(stmt, index++, _userId);
			Bb5Util.setId(stmt, index++, _userId);
			Bb5Util.setId(stmt, index++, _courseId);
			Bb5Util.setId(stmt, index++, _userId);
			Bb5Util.setId(stmt, index++, _courseId);

			return stmt;
		}
	}

	private static class LoadByCourseIdQuery extends UnmarshallSelectQuery {
		Id _courseId;

		static DbObjectMap _statusMap;
		/**
		 * These properties map to pk1, users_pk1, course_contents_pk1 and review_date, the four
		 * columns selected below.
		 */
		static String[] _statusFields = { "ReviewedDate", "ContentId", "UserId",
				"id" };

		static {
			_statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP,
					_statusFields);
		}

		private LoadByCourseIdQuery(Id courseId) {
			_courseId = courseId;
		}

		protected DbUnmarshaller createUnmarshaller() {
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(
					_statusMap);
			return um;
		}

		protected Statement prepareStatement(Connection con)
				throws SQLException {
			StringBuilder sql = new StringBuilder();
			// An inner join, so only reviewed content appears, one row for each user's review of
			// each content item in the course.
			sql.append(
					"select ccr.pk1, ccr.course_contents_pk1, ccr.users_pk1, ccr.review_date \n")
					.append("from course_contents_reviewed ccr, course_contents cc \n")
					.append("where cc.pk1=ccr.course_contents_pk1 \n")
					.append("and cc.crsmain_pk1 = ?");
            PreparedStatement stmt = con.prepareStatement(sql.toString());
			Bb5Util.setId(stmt, 1, _courseId);
			return stmt;
		}
	}

	/**
	 * Get the SQL for the function
	 * <code>content_is_available( contentId, userId, available_ind, start_date, end_date, now )</code>
	 * to be used in queries, prefixed with the schema name where the database
	 * requires it. The user id is left as a bound parameter.
	 * 
	 * @param bbDatabase
	 *            The database object
	 * @return the SQL fragment
	 */
	private static StringBuilder getContentAvailableFunction(
			final BbDatabase bbDatabase) {
		StringBuilder sql = new StringBuilder();

		DbTypeFunctions functions = bbDatabase.getType().getFunctions();
		// Some databases need the schema name before user functions; it is prefixed with a dot
		// only when the database type requires it.
		if (functions.requiresSchemaNameForUserFunctions()) {
			sql.append(functions.getSchemaNameForUserFunctions()).append(".");
		}
		// The current time comes from the database type's now() expression rather than from a
		// bound value.
		sql.append(
				"content_is_available( cc.pk1, ?, cc.available_ind, cc.start_date, cc.end_date, ")
				.append(functions.now()).append(" )");

		return sql;
	}

}
