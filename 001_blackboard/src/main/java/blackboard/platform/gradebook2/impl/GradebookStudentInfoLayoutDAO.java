package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;

import java.util.List;

/**
 * DAO for the layout of the student information columns of the grade center.
 */
public class GradebookStudentInfoLayoutDAO extends SimpleDAO<GradebookStudentInfoLayout>
{
  public GradebookStudentInfoLayoutDAO()
  {
    super(GradebookStudentInfoLayout.class, "GradebookStudentInfoLayout");
  }

  /**
   * @return the student information column layouts of the course, by position
   */
  public List<GradebookStudentInfoLayout> getGradingSchemeForCourse(Id courseId)
  {
    // Sorted ascending by position, so the list comes back in column display order.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("position", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * Sets position and visibility of one layout row by its primary key. Visibility is stored as 'Y'
   * or 'N'.
   */
  public void updateStudentInfoLayoutPosition(Id layoutId, int position, boolean visible)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_student_info_layout set position = ?, visible_ind = ? where pk1 = ?");
    query.setInt(1, position);
    query.setString(2, visible ? "Y" : "N");
    query.setId(3, layoutId);
    query.executeUpdate();
  }

  /**
   * Shows or hides the student information column with the grid column id in the course.
   */
  public void updateVisible(Id courseId, boolean visible, String columnId)
  {
    // Matched by course and attribute name, not by row id, so every row of the course with that
    // attribute changes. The grid column id is first turned into the attribute name the table
    // stores.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_student_info_layout set visible_ind = ? where crsmain_pk1 = ? and attribute_name = ?");
    query.setString(1, visible ? "Y" : "N");
    query.setId(2, courseId);
    query.setString(3, GradebookStudentInfoLayout.columnIdToAttributeName(columnId));
    query.executeUpdate();
  }
}
