/*
 * Serves Grade Center student-row and column settings. It reads student info, shows or hides
 * students, sets a column's student visibility, and loads or seeds a course's layout of student
 * info columns. Each public method first calls GradebookSecurityUtil.checkFullGradebookAccess with
 * the _securityCheck flag, then delegates to one of three DAOs held in fields. Numeric keys from
 * callers become Id objects through Id.generateId. Checked PersistenceExceptions are rethrown
 * unchecked as PersistenceRuntimeException.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GCStudentInfoManagerImpl
{
  private CourseUserInformationDAO _memberDAO = CourseUserInformationDAO.get();
  private GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  private GradebookStudentInfoLayoutDAO _gradebookStudentInfoLayoutDAO = new GradebookStudentInfoLayoutDAO();
  /**
   * Set once by the package-private constructor and passed to the access check at the start of
   * each public method.
   */
  protected boolean _securityCheck;

  GCStudentInfoManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  public CourseUserInformation getCourseUserInfo(Id courseUserId)
    throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _memberDAO.getStudent(courseUserId);
  }

  /**
   * Make visible all hidden students, excluding the ones in the specified list
   *
   * @param studentsToHide the ids of hidden students that should not be made visible
   * @throws BbSecurityException
   */
  public void showAllStudentsExcluding(Id courseId, Collection<Id> studentsToHide)
    throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Every student in the course is shown first, then each listed id is hidden again. Only
    // students outside studentsToHide end up visible, and an empty collection leaves all of them
    // shown.
    _memberDAO.showAllStudents(courseId);
    //mark hidden students back to hidden
    for(Id stId:studentsToHide)
    {
      _memberDAO.hideStudent(stId);
    }
  }


  // Gradebook User Column Visibility

  /**
   * Update user visibility
   *
   * @param studentId course membership pk1
   * @param visible visibility state to set
   * @returns the number of rows updated
   * @throws BbSecurityException
   */
  public int updateUserVisibility(long studentId, boolean visible)
    throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    Id sId;
    try
    {
      // The long key is passed as its decimal string, so 42 becomes "42" under the
      // CourseMembership type. The DAO's updated-row count is returned unchanged.
      sId = Id.generateId(CourseMembership.DATA_TYPE, studentId+"");
      if(visible)
      {
        return _memberDAO.showStudent(sId);
      }
      return _memberDAO.hideStudent(sId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Sets the student visibility of a column.
   *
   *  @returns the column id and visibility state in a map
   * @throws BbSecurityException
   */
  public Map<String,Object> setColumnStudentVisibility(long colId, boolean visible)
    throws BbSecurityException
  {
    Map<String,Object> columnVisibility=new HashMap<String,Object>();
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    Id colID;
    try
    {
      colID = Id.generateId(GradableItem.DATA_TYPE,colId+"");
      _gradableItemDAO.setColumnStudentVisibility(colID, visible);

      // The map echoes the raw long column id and the flag, not the generated Id.
      columnVisibility.put("columnId", colId);
      columnVisibility.put("vis", visible);
      return columnVisibility;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

  }

  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean loadFromSettingsIfNotExist, boolean persistIfNotExist)
    throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    CourseCourseManager courseCourseMgr = CourseCourseManagerFactory.getInstance();

    List<GradebookStudentInfoLayout> layouts =
      _gradebookStudentInfoLayoutDAO.getGradingSchemeForCourse(courseId);
    // A null result from the DAO becomes an empty list, so the defaults branch below can still
    // run.
    if (null == layouts)
    {
      layouts = new ArrayList<GradebookStudentInfoLayout>();
    }

    // Without loadFromSettingsIfNotExist, the stored list is returned untouched. This holds even
    // for a non-parent course whose list has a childCourse entry.
    if (loadFromSettingsIfNotExist)
    {
      //if there is no entry in table for this list
      //load defaults
      if (layouts.isEmpty())
      {
        // Six defaults take positions -6 through -1 in display order, starting with last name. A
        // parent course gets a seventh entry, childCourse, at 0. The defaults are saved only when
        // persistIfNotExist is set; otherwise they are returned unsaved with fresh ids.
        layouts.add(
          makeStudentInfoLayout(
            courseId, "instructor.spreadsheetAction.LastName", -6, true));
        layouts.add(
          makeStudentInfoLayout(
            courseId, "instructor.spreadsheetAction.firstName", -5, true));
        layouts.add(
          makeStudentInfoLayout(
            courseId, "instructor.spreadsheetAction.userName", -4, true));
        layouts.add(
          makeStudentInfoLayout(
            courseId, "instructor.spreadsheetAction.studentId", -3, true));
        layouts.add(
          makeStudentInfoLayout(
            courseId, "instructor.spreadsheetAction.lastAccessDate", -2, true));
        layouts.add(
          makeStudentInfoLayout(
            courseId, "instructor.spreadsheetAction.availability", -1, true));

        //check if course is parent or not and add child courses
        // only if has child courses
        if (courseCourseMgr.isParentCourse(courseId))
        {
          layouts.add(
            makeStudentInfoLayout(
              courseId, "instructor.spreadsheetAction.childCourse", 0, true));
        }

        //if persist flag is true, persist
        if (persistIfNotExist)
        {
          for (GradebookStudentInfoLayout lo : layouts)
          {
            _gradebookStudentInfoLayoutDAO.persist(lo);
          }
        }
      }
      else
      {
        if(courseCourseMgr.isParentCourse(courseId))
        {
          // Both positions start at 0, so a list with only negative positions yields
          // largestPosition 0. For example, entries at -6 through -1 plus childCourse at 0 give
          // largestPosition 0 and childPosition 0.
          int largestPosition = 0;
          int childPosition = 0;
          GradebookStudentInfoLayout childLayout = null;
          for (GradebookStudentInfoLayout lo : layouts)
          {
              int pos = lo.getPosition();
              if(pos > largestPosition)
              {
              	largestPosition = pos;
              }
              if(lo.getAttributeName().equals("instructor.spreadsheetAction.childCourse"))
              {
              	childPosition = lo.getPosition();
              	childLayout = lo;
              }
          }
          if(childLayout == null)
          {
        	  // A missing childCourse entry is persisted one past the highest position. It is not
        	  // added to the returned list, so it first appears on a later load.
        	  _gradebookStudentInfoLayoutDAO.persist(makeStudentInfoLayout(courseId, "instructor.spreadsheetAction.childCourse", largestPosition+1, true));
          }
          else
          {  
              //if there are other columns with this position
        	  for (GradebookStudentInfoLayout lo : layouts)
              {
                 // When another layout shares the childCourse position, the childCourse entry
                 // moves one past the highest position and is saved. The object in the returned
                 // list changes too. For example, childCourse at 3, another entry at 3 and a
                 // maximum of 5 move childCourse to 6.
                 if(lo.getPosition() == childPosition && lo != childLayout)
                 {
                   childLayout.setPosition(largestPosition+1);
                   _gradebookStudentInfoLayoutDAO.persist(childLayout);
                 }
              }
          }
        }
        else //course not parent
        {
          //iterate all layouts, if childCourse attribute exist
          // remove it from list to display
          Iterator<GradebookStudentInfoLayout> i =
            layouts.iterator();
          // For a non-parent course, childCourse entries are dropped only from the returned list.
          // Nothing here deletes the stored rows.
          while (i.hasNext())
          {
            GradebookStudentInfoLayout lo = i.next();
            if(lo.getAttributeName().equals("instructor.spreadsheetAction.childCourse"))
            {
              i.remove();
            }
          }
        }
      }
    }

    return layouts;
  }



  public void createStudentInfoLayout(GradebookStudentInfoLayout l)
    throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookStudentInfoLayoutDAO.persist(l);
  }

  public void updateStudentInfoLayoutPosition(Id gradebookStudentInfoLayoutId, int position, boolean visible)
    throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookStudentInfoLayoutDAO.updateStudentInfoLayoutPosition(gradebookStudentInfoLayoutId, position, visible);
  }

  /**
   * Builds an unsaved layout with a freshly generated id and leaves persisting to the caller.
   */
  private GradebookStudentInfoLayout makeStudentInfoLayout(Id courseId, String attributeName, int position, boolean visible)
  {
    GradebookStudentInfoLayout lo = new GradebookStudentInfoLayout();
    lo.setId(Id.newId(GradebookStudentInfoLayout.DATA_TYPE));
    lo.setCourseId(courseId);
    lo.setAttributeName(attributeName);
    lo.setPosition(position);
    lo.setVisible(visible);
    return lo;
  }
}
