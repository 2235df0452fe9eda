/*
 * Implements term operations by delegating to CourseTermDAO for course-to-term links and to
 * TermDAO for terms, taking a fresh DAO from get() on each call. Most checked persistence failures
 * are rethrown as PersistenceRuntimeException, while lookups by course or sourcedid turn a missing
 * record into null. Deleting links or terms flushes the whole course-term cache afterwards, so
 * loadByCourse does not serve a cached link for a deleted row. Terms with a nonzero row status are
 * hidden from loadTerm and from the course-to-term map.
 */
package blackboard.platform.term.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.term.CourseTerm;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the {@link TermManager} interface.
 */
public class TermManagerImpl implements TermManager
{

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.term.TermManager#addCourseToTerm(blackboard.persist.Id,
   * blackboard.persist.Id)
   */
  public Id addCourseToTerm(Id courseId, Id termId)
  {
    // An existing link for the course is retargeted in place instead of a second one being added;
    // if it already names termId, its id is returned without writing anything.
    CourseTerm courseTerm = null;
    try
    {
      // A KeyNotFoundException here means the course has no term yet, and the catch builds a new
      // link.
      courseTerm = CourseTermDAO.get().loadByCourse(courseId);
      if (courseTerm.getTermId().equals(termId))
        return courseTerm.getId();
      else
        courseTerm.setTermId(termId);
    }
    catch (KeyNotFoundException e)
    {
      // no term
      courseTerm = new CourseTerm(termId, courseId);
    }

    // Reached only when the link is new or its term has changed.
    CourseTermDAO.get().persist(courseTerm);
    return courseTerm.getId();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadCoursesInTerm(blackboard.persist.Id)
   */
  public List<Course> loadCoursesInTerm(Id termId)
  {
    try
    {
      return CourseDbLoader.Default.getInstance().loadByTermId(termId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadTerm(blackboard.persist.Id)
   */
  public Term loadTerm(Id termId) throws KeyNotFoundException
  {
    try
    {
      Term term = TermDAO.get().loadById(termId);
      // Only a row status of 0 is returned; for example, a term with status 2 raises
      // KeyNotFoundException naming its id, name and status.
      if (term.getRowStatus() != 0)
      {
        throw new KeyNotFoundException("Term " + termId.toExternalString() + "(" + term.getName()
            + ") has a rowstatus of " + term.getRowStatus());
      }
      else
      {
        return term;
      }
    }
    catch (KeyNotFoundException knfe)
    {
      // Rethrown unchanged so the not-found case, including the row-status one above, is not
      // wrapped by the generic catch below.
      throw knfe;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadTerms(boolean)
   */
  public List<Term> loadTerms(boolean onlyAvailable)
  {
    try
    {
      // TermDAO.loadTerms reports SQL and query failures as RuntimeException, which this catch
      // wraps again.
      return TermDAO.get().loadTerms(onlyAvailable);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#removeCourseFromTerm(blackboard.persist.Id)
   */
  public void removeCourseFromTerm(Id courseId)
  {
    CourseTermDAO.get().deleteByCourse(courseId);
    // The delete query goes straight to the database, so the cache is flushed to drop any link
    // loadByCourse cached for this course.
    CourseTermCache.getInstance().flushAll();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#saveTerm(blackboard.platform.term.Term)
   */
  public void saveTerm(Term term)
  {
    try
    {
      // The modified date is set to the current time on every save, replacing any value the caller
      // set.
      term.setModifiedDate(Calendar.getInstance());
      TermDAO.get().persist(term);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#removeTerm(blackboard.persist.Id)
   */
  public void removeTerm(Id termId)
  {
    try
    {
      TermDAO.get().deleteById(termId);
      // Links that pointed to the removed term may still be in the course-term cache, so it is
      // emptied entirely.
      CourseTermCache.getInstance().flushAll();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadTermByCourseId(blackboard.persist.Id)
   */
  public Term loadTermByCourseId(Id courseId)
  {

    try{
      // Both a missing link and a missing term become null; unlike loadTerm, the term's row status
      // is not checked here.
      CourseTerm courseTerm = CourseTermDAO.get().loadByCourse(courseId);

      Term term = TermDAO.get().loadById(courseTerm.getTermId());

      return term;
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }

  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#getCourseTermsForUser(blackboard.persist.Id)
   */
  public List<CourseTerm> getCourseTermsForUser(Id userId)
  {
    try
    {
      List<CourseTerm> usersTerms = CourseTermDAO.get().loadByUserId(userId);
      return usersTerms;
    }
    catch(PersistenceException e)
    {
      // A failure is logged and yields an empty list, so callers see the same result as for a user
      // with no course terms.
      LogServiceFactory.getInstance().logError("failure loading terms", e);
    }
    return new ArrayList<CourseTerm>();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadTermsByName(java.lang.String)
   */
  public List<Term> loadTermsByName(String name)
  {
    try
    {
      return TermDAO.get().loadByName(name);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadBySourcedidId(java.lang.String)
   */
  public Term loadBySourcedidId (String sourcedidId)
  {
    try
    {
      return TermDAO.get().loadBySourcedidId(sourcedidId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.term.TermManager#loadTerms(java.util.List)
   */
  public Map<Id, Term> loadTerms(List<Id> courseIds)
  {
    // Maps each course id to its term in three passes: load the links for all courses, load the
    // referenced terms in one batch, then join them. Courses with no link are absent from the
    // result; a course whose term has a nonzero row status maps to null, e.g. course A linked to
    // term T with status 1 gives A -> null.
    List<CourseTerm> courseTerms = CourseTermDAO.get().loadByCourseIds(courseIds);
    List<Id> termIds = new ArrayList<Id>();
    for (CourseTerm courseTerm : courseTerms)
    {
      termIds.add(courseTerm.getTermId());
    }
    List<Term> terms = TermDAO.get().loadByIds(termIds);
    Map<Id, Term> termMap = new HashMap<Id, Term>();
    for (Term term : terms)
    {
      // Inactive terms are left out here, so the join below finds no entry for them and stores
      // null.
      if (term.getRowStatus() == 0)
        termMap.put(term.getId(), term);
    }
    Map<Id, Term> courseTermMap = new HashMap<Id, Term>();
    for (CourseTerm courseTerm : courseTerms)
    {
      courseTermMap.put(courseTerm.getCourseId(), termMap.get(courseTerm.getTermId()));
    }
    return courseTermMap;
  }
}
