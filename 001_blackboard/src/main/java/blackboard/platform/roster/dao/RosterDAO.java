/*
 * Loads a course roster by running a named external select query with the course id bound. A
 * custom result handler maps each row by column position into a RosterUser. loadRoster installs
 * that handler before running the query, so getResults returns the objects the handler built.
 */
package blackboard.platform.roster.dao;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * DAO class used for querying course roster
 */
public class RosterDAO {

	
	public List<RosterUser> loadRoster(Id courseId) throws PersistenceException {

		// The columns this query returns must come in the order the handler reads them, from 1 to
		// 11.
		String queryName = "roster/roster/roster.load.all";
		ExternalSelectQuery query = ExternalQueryFactory
				.getInstance().loadSelect(queryName);

		// set course pk as a bind parameter
		query.setValue("course_id", courseId);
		setResultHandler(query);
		query.run();
		// This unchecked cast holds because the handler adds only RosterUser objects.
		List<RosterUser> results = (List<RosterUser>) query.getResults();
		return results;

	}
	
	private void setResultHandler( ExternalSelectQuery query) {

		query.setResultHandler(new ResultHandler() {
			
			@Override
			public List<Object> processResults(SelectQuery query, ResultSet rst)
					throws SQLException, PersistenceException {
				List<Object> results = new ArrayList<Object>();
				while (rst.next()) {
					RosterUser ru = new RosterUser();
					ru.setUserLastName(rst.getString(1));
					ru.setUserFirstName(rst.getString(2));
					ru.setUserId(rst.getString(3));
					ru.setUserEmail(rst.getString(4));
					ru.setUserRole(rst.getString(5));
					// Column 6 is a flag; only the exact string Y shows the email, and any other
					// value, such as y, hides it.
					if (rst.getString(6).equals("Y")) {
						ru.setShowEmail(true);
					} else {
						ru.setShowEmail(false);
					}
					// Column 7 holds the user key as text; it is turned into an Id so that its
					// external string form is what gets stored.
					Id userId = Id.generateId(User.DATA_TYPE, rst.getString(7));
					ru.setUserPk1(userId.getExternalString());
					ru.setUserMiddleName(rst.getString(8));
					ru.setUserTitle(rst.getString(9));
					ru.setUserOtherName(rst.getString(10));
					ru.setUserSuffix(rst.getString(11));

					results.add(ru);
				}
				return results;
			}
		});
	}
}
