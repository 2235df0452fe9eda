/*
 * Loads a course's memberships, with a reduced set of user columns when a user is wanted, in one
 * joined query. The constructor initializes the parent and builds the SQL once into _sql.
 * loadByCourseId with withUser true runs LoadByCourseIdLightQuery, which binds the course id into
 * that SQL and unmarshals each row into a CourseMembership holding a nested User read from the
 * u-aliased columns; otherwise the parent's loading is used.
 */
package blackboard.persist.gradebook.ext;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseMembershipDbLoaderImpl;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.user.impl.UserDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class GradebookCourseMembershipDbLoader extends CourseMembershipDbLoaderImpl
{

  /**
   * Table aliases used both in the generated column lists and in the hand-written WHERE clause, so
   * they must match the literal cm and u there.
   */
  private static final String USER_TABLE = "u";
  private static final String COURSE_MEMBERSHIP_TABLE = "cm";

  protected String _sql;

  /**
   * {@link blackboard.persist.impl.mapping.DbBbObjectMap} for {@link blackboard.data.user.User}.
   */
  protected static final DbBbObjectMap _userMap;

  /**
   * Copies only these user mappings from the full user map, so the joined query selects just these
   * user columns.
   */
  static
  {
    _userMap = new DbBbObjectMap(User.class, UserDbMap.MAP.getTableName());
    _userMap.addMapping(UserDbMap.MAP.getMapping("id"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("UserName"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("GivenName"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("MiddleName"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("FamilyName"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("Title"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("OtherName"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("Suffix"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("StudentId"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("createdDate"));
    _userMap.addMapping(UserDbMap.MAP.getMapping("modifiedDate"));
  }

  void initSql()
  {
    StringBuilder buf = new StringBuilder();

    buf.append("SELECT ");
    buf.append(CourseMembershipDbMap.MAP.getSelectColumnListSql(COURSE_MEMBERSHIP_TABLE));
    buf.append(", ");
    buf.append(MappingUtils.getSelectColumnListSql(_userMap.getMappingList(), USER_TABLE, _bbDatabase));
    buf.append(" FROM ");
    buf.append(CourseMembershipDbMap.MAP.getTableName());
    buf.append(" ");
    buf.append(COURSE_MEMBERSHIP_TABLE);
    buf.append(", ");
    buf.append(UserDbMap.MAP.getTableName());
    buf.append(" ");
    buf.append(USER_TABLE);
    // Only active rows of both tables are returned (row_status 0), ordered by enrollment date; the
    // single placeholder is the course id.
    buf.append(" WHERE cm.crsmain_pk1 = ? AND cm.row_status = 0 AND u.row_status = 0 AND cm.users_pk1 = u.pk1  ORDER BY cm.enrollment_date");

    _sql = buf.toString();
  }

  public GradebookCourseMembershipDbLoader(BbPersistenceManager pm)
  {
    super();
    // initSql is called after init; it reads the inherited _bbDatabase when building the user
    // column list.
    super.init(pm, pm.getContainer().getAppVersion());
    initSql();
  }

  /**
   * @see blackboard.persist.course.CourseMembershipDbLoader#loadByCourseId(Id, Connection, boolean)
   */
  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con, boolean withUser)
      throws KeyNotFoundException, PersistenceException
  {
    // Only the withUser case uses the joined query; the parent's overload handles the plain case.
    if(withUser)
    {
      LoadByCourseIdLightQuery query = new LoadByCourseIdLightQuery(courseId);
      return super.loadList(query, con);
    }
    else
    {
      //use the parent implementation
      return super.loadByCourseId(courseId, con, false);
    }
  }

  private class LoadByCourseIdLightQuery extends UnmarshallSelectQuery
  {
    Id _courseId = Id.UNSET_ID;

    public LoadByCourseIdLightQuery(Id courseId)
    {
      _courseId = courseId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_TABLE);
      // The user columns are read under the u alias and set as the membership's User property.
      um.addNestedMapping("User", _userMap, USER_TABLE);

      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // Throws before any statement is prepared when the query was built with an unset course id.
      _courseId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(_sql);
      //#1 set course ID
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }
  }
}
