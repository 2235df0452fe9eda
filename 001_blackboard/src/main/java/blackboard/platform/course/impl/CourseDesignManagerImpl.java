/*
 * Works out a course's menu and entry point from the course map, and reads or stores the course's
 * default content view. The menu items for the context's course, user and membership are filtered
 * into entry-point candidates. From those, the item flagged as entry point is chosen, or else the
 * first one. Updates go through the course TOC manager or the course loader and persister.
 */
package blackboard.platform.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.data.coursemap.MapItem;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.course.CourseDesignManager;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.coursemenu.CourseTocManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the course design manager.
 */
public class CourseDesignManagerImpl implements CourseDesignManager {

  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#loadCourseToc(blackboard.platform.context.Context)
   */
  public List<CourseTocItem> loadCourseToc(Context ctx) throws PersistenceException {
    // Each map item is cast, so every item that getItems returns must be a CourseTocItem or the
    // cast throws ClassCastException.
    List<CourseTocItem> result = new ArrayList<CourseTocItem>();
    CourseMapManager cmm = CourseMapManagerFactory.getInstance();
    List<MapItem> mapItems = cmm.getItems(null, ctx.getCourse(), ctx.getUser(), ctx.getCourseMembership(), false);
    for (MapItem m: mapItems) {
      result.add((CourseTocItem) m);
    }
    return result;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#loadCourseEntryPoints(blackboard.platform.context.Context)
   */
  public List<CourseTocItem> loadCourseEntryPoints(Context ctx) throws PersistenceException {
    List<CourseTocItem> tocList = loadCourseToc(ctx);
    List<CourseTocItem> courseEntryPoints = new ArrayList<CourseTocItem>();
    // Keeps menu order, so the first candidate here is the fallback used by getCourseEntryPoint.
    for (CourseTocItem toc : tocList) {
      if (isPotentialEntryPoint(toc))
      {
        courseEntryPoints.add(toc);
      }
    }
    return courseEntryPoints;
  }
 
  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#isPotentialEntryPoint(blackboard.data.coursemap.CourseTocItem)
   */
  public boolean isPotentialEntryPoint(CourseTocItem toc) {
    // A null item is never a candidate, so callers can pass unchecked items.
    if (toc == null) {
      return false;
    }
    // A candidate must be available and must not be a subheader, divider, help item or empty
    // container; failing any one test excludes it.
    return !toc.getIsSubheader()
      && !toc.getIsDivider()
      && !toc.getIsHelp()
      && toc.isAvailable()
      && !toc.getIsEmptyContainer();
  }
 
  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#getCourseEntryPoint(java.util.List)
   */
  public CourseTocItem getCourseEntryPoint(List<CourseTocItem> courseEntryPoints) {
    // The first flagged item wins. For candidates [A, B flagged, C] this returns B; with none
    // flagged it returns A; an empty list gives null. Each item's getCourseToc() must not be null.
    for (CourseTocItem toc : courseEntryPoints) {
      if (toc.getCourseToc().getIsEntryPoint()) {
        return toc;
      }
    }
    // no item is marked as entry point, fall back to the first one
    return courseEntryPoints.isEmpty() ? null : courseEntryPoints.get(0);
  }
 
  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#loadCourseContentView(blackboard.data.course.Course)
   */
  public String loadCourseContentView(Course crs) {
    // Returns the field name of the enum value, not a display label.
    return crs.getDefaultViewContent().toFieldName();
  }


  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#updateCourseEntryPoint(blackboard.data.course.Course, blackboard.persist.Id)
   */
  public void updateCourseEntryPoint(Course crs, Id entryPointCourseTocId) throws ValidationException, PersistenceException {
    CourseTocManagerFactory.getInstance().updateCourseEntryPoint(crs.getId(), entryPointCourseTocId);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.course.CourseDesignManager#updateCourseContentView(blackboard.data.course.Course, blackboard.data.course.Course.ContentView)
   */
  public void updateCourseContentView(Course crs, Course.ContentView selectedContentView) throws ValidationException, PersistenceException {
    // The course is reloaded by id and only its view is changed. Any unsaved edits on the passed
    // object are not written.
    Course loadedCourse = CourseDbLoader.Default.getInstance().loadById(crs.getId());
    loadedCourse.setDefaultViewContent(selectedContentView);
    CourseDbPersister.Default.getInstance().persist(loadedCourse);
  }

}
