package blackboard.platform.term;

import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * Wraps Term related operations into a single interface.
 */
public interface TermManager
{
  /**
   * Adds a course to an existing term.
   *
   * @param termId
   * id of the term to which to add
   * @param courseId
   * id of the course to add to the existing term
   * @return
   * Id of the new record added
   */
  @Transaction
  public Id addCourseToTerm(Id termId, Id courseId);

  /**
   * Removes a course from an existing term
   * @param idToRemove
   *
   */
  @Transaction
  public void removeCourseFromTerm(Id idToRemove);

  /**
   * Loads a term by Id.
   *
   * @param id
   *          The Term's Id.
   * @return The Term
   * @throws KeyNotFoundException
   *           If the id does not match an existing term
   */
  public Term loadTerm(Id id)
      throws KeyNotFoundException;

  /**
   * loadTermByCourseId
   * Fetches the Term object by course Id.
   *
   * @param courseId
   */
  public Term loadTermByCourseId(Id courseId);

  /**
   * Saves a term
   *
   * @param term
   *          The term to save
   */
  @Transaction
  public void saveTerm(Term term);

  /**
   * Removes a Term by id
   *
   * @param id
   *          The term's id to remove
   */
  @Transaction
  public void removeTerm(Id id);

  /**
   * Loads all of the terms
   *
   * @param readAvailableOnly
   *          if true it will only load available terms, false will load all
   *          terms
   * @return A List of Terms
   */
  public List<Term> loadTerms(boolean readAvailableOnly);

  /**
   * Load Course Term object by user Id.
   *
   * @param userId
   * @return list of Course Term objects
   */
  public List<CourseTerm> getCourseTermsForUser(Id userId);

  /**
   * Load all the terms with the given name.  Name is short for title here.
   *
   * @param name
   * @return list of Terms
   */
  public List<Term> loadTermsByName(String name);

  /**
   * Load a term by its external term id.
   *
   * @param sourcedidId external id of the term
   * @return a term object
   */
  public Term loadBySourcedidId(String sourcedidId);

  /**
   * Load terms for the given ids.
   *
   * @param termIds list of term ids for which to load terms
   * @return map of id to corresponding term object
   */
  public Map<Id, Term> loadTerms(final List<Id> termIds);

  /**
   * Load courses in this term.
   *
   * @param termId
   * @return list of courses
   */
  public List<Course> loadCoursesInTerm(Id termId);

}
