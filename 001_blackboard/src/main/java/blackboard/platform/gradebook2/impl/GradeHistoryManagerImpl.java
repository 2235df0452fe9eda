package blackboard.platform.gradebook2.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryManager;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Gradebook 2 Grade History manager
 *
 */
public class GradeHistoryManagerImpl implements GradeHistoryManager
{
    /**
     * Passed to every GradebookSecurityUtil.checkFullGradebookAccess call in this class. The
     * constructor always overwrites this default.
     */
    private boolean _securityCheck = true;

    public GradeHistoryManagerImpl(boolean securityCheck)
    {
        _securityCheck = securityCheck;
    }

    //Is Grade History logging enabled for the course? Falls back to the system setting.
    public boolean isLoggingEnabledForCourse( Id courseId, Course.ServiceLevel sl ) throws BbSecurityException
    {
        // The access check runs before the arguments are validated.
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

        // An Id that is not set is rejected the same way as a null one.
        if (courseId == null || !courseId.isSet() || sl == null)
        {
            throw new IllegalArgumentException();
        }

        // A per-course value is read only when the system allows course-level control. Otherwise
        // the system setting decides, even if a course value is stored.
        if ( isLoggingControlAvailable( sl ) )
        {
            // The COMMUNITY service level uses the org_ key and every other level uses the course_
            // key. setGradebookCourseAvailability writes the course entry under the same key.
            final String settingKey = sl == Course.ServiceLevel.COMMUNITY ? "org_gb_history_setting"
                    : "course_gb_history_setting";
            try
            {
                // The stored course value is a Y/N string.
                return DbUtil.ynToBoolean(CourseRegistryEntryDbLoader.Default.getInstance().loadByKeyAndCourseId(settingKey, courseId).getValue());
            }
            catch(KeyNotFoundException e)
            {
                //value not yet set for the Course. fetch the sys reg value instead.
                return isLoggingEnabledForSystem( sl );
            }
            catch (PersistenceException e)
            {
                // Any other persistence failure is rethrown unchecked instead of falling back to
                // the system setting.
                throw new PersistenceRuntimeException(e);
            }
        }
        else
        {
            return isLoggingEnabledForSystem( sl );
        }

    }

    public boolean isLoggingEnabledForSystem( Course.ServiceLevel sl ) throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

        if (sl == null)
        {
            throw new IllegalArgumentException();
        }

        final String settingKey = sl == Course.ServiceLevel.COMMUNITY ? "org_gb_history_setting"
                : "course_gb_history_setting";
        // With no system registry value, logging counts as enabled.
        return SystemRegistryUtil.getBoolean(settingKey, true);
    }

    public boolean isLoggingControlAvailable( Course.ServiceLevel sl ) throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

        if (sl == null)
        {
            throw new IllegalArgumentException();
        }

        final String overrideKey = sl == Course.ServiceLevel.COMMUNITY ? "org_gb_history_setting_override"
                : "course_gb_history_setting_override";
        // With no override value, course-level control counts as available.
        return SystemRegistryUtil.getBoolean(overrideKey, true);
    }

    public boolean isLoggingDeletionAllowed( Course.ServiceLevel sl ) throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

        if (sl == null)
        {
            throw new IllegalArgumentException();
        }

        final String deletionKey = sl == Course.ServiceLevel.COMMUNITY ? "org_gb_history_setting_deletion"
                : "course_gb_history_setting_deletion";
        // With no deletion value, clearing history counts as allowed.
        return SystemRegistryUtil.getBoolean(deletionKey, true);
    }

    /**
     * Writes the course entry that isLoggingEnabledForCourse reads. It does not consult
     * isLoggingControlAvailable, so the value is stored even while the system setting decides.
     */
    public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability) throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

        if (courseId == null || !courseId.isSet() || sl == null)
        {
            throw new IllegalArgumentException();
        }

        final String settingKey = sl == Course.ServiceLevel.COMMUNITY ? "org_gb_history_setting"
                : "course_gb_history_setting";
        try
        {
            CourseRegistryEntry cre;
            try
            {
                // An existing entry is updated. A new entry is built only when none exists for
                // this key and course.
                cre = CourseRegistryEntryDbLoader.Default.getInstance().loadByKeyAndCourseId(settingKey, courseId);
            }
            catch(KeyNotFoundException knfe)
            {
                // Does not exist; create and save
                cre = new CourseRegistryEntry();
                cre.setCourseId(courseId);
                cre.setKey(settingKey);
            }

            cre.setValue(DbUtil.booleanToYN(availability));
            try
            {
                CourseRegistryEntryDbPersister.Default.getInstance().persist(cre);
            }
            catch (ValidationException ve)
            {
                // Validation failures become unchecked, so the only checked exception declared
                // here is BbSecurityException.
                throw new RuntimeException(ve);
            }
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }


    /**
     * The access check happens inside isLoggingDeletionAllowed. An unknown course Id ends quietly
     * without clearing anything.
     */
    public void clearHistory(Id courseId) throws BbSecurityException
    {
        try
        {
            Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
            Course.ServiceLevel sl = course.getServiceLevelType();

            //need to check whether or not the clearing of histories from a course is allowed.
            if (isLoggingDeletionAllowed(sl))
            {
                 // The acting user and IP address come from the current context and go on the
                 // "cleared" events. Without a context, nothing is deleted.
                 Context ctx = ContextManagerFactory.getInstance().getContext();
                 if (null == ctx)
                 {
                     throw new BbSecurityException("no context found");
                 }

                 Id modifierId = ctx.getUserId();
                 String ipAddress = ctx.getIPAddress();

                 GradeHistoryDAO dao = GradeHistoryDAO.get();
                 // The users and items with history must be read before clearHistory, because
                 // afterwards there is nothing left to read them from.
                 List<GradeHistoryDAO.UserAndGradableItemId> userWithLogs = dao.getStudentAndItemWithHistory(courseId);

                 dao.clearHistory( courseId );

                 // A course with no history gets no "all_log_cleared" events.
                 if(!userWithLogs.isEmpty())
                 {
                     //there were users with logs. we now want to add logs for those user, saying that they have been cleared.
                     dao.logEventForAll(courseId, modifierId, ipAddress, "all_log_cleared", userWithLogs);
                 }
            }

        }
        catch(KeyNotFoundException e)
        {
                //course not found; nothing to clear.
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Get a list of grade history entries for specified course and current user since specified date
     * if item Id null, gets grade history for all items
     * if date null, gets for all time
     * @param courseId - Id of course whose chart is to be retreived
     * @param gradableItemId - Id of specific item to retreive. null to retreive all items in course
     * @param since - date of earliest event to retreive. null for all time.
     * @return List of GradeHistoryEntry objects
     * @throws BbSecurityException
     */
    public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId,
                                                                              Id gradableItemId,
                                                                              Calendar since)
        throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        return GradeHistoryDAO.get().getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since);
    }

    /**
     * Get a list of grade history entries for specified course and current user since specified date
     * if item Id null, gets grade history for all items
     * if date null, gets for all time
     * @param courseId - Id of course whose chart is to be retreived
     * @param gradableItemId - Id of specific item to retreive. null to retreive all items in course
     * @param since - date of earliest event to retreive. null for all time.
     * @param ascending - true if sorted by event time ascending rather than descending
     * @param currentPage - page to return
     * @param resultsPerPage - number to return
     * @return List of GradeHistoryEntry objects
     * @throws BbSecurityException
     */
    public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId,
                                                                              Id gradableItemId,
                                                                              Calendar since,
                                                                              boolean ascending,
                                                                              int currentPage,
                                                                              int resultsPerPage)
        throws BbSecurityException
    {
        GradeHistorySearch historySearch = new GradeHistorySearch(courseId, gradableItemId, since, ascending,
                currentPage, resultsPerPage);
        return GradeHistoryDAO.get().getCourseGradeHistoryViewableByCurrentUserSinceBySearch(historySearch);
    }

    /**
     * Built with the same course, item and since filters as the paged query, but without ordering
     * or paging arguments.
     */
    public int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since)
            throws BbSecurityException
    {
        GradeHistorySearch historySearch = new GradeHistorySearch(courseId, gradableItemId, since);
        return historySearch.getTotalCount();
    }

    /**
     * Get the number of entries in the gradebook 2 grade change history for specified course
     *
     * @param courseId - Id of course whose count is to be retreived
     * @return int number of entries
     * @throws BbSecurityException
     */
    public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException
    {
        GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
        return GradeHistoryDAO.get().getNumCourseGradeHistoryViewableByCurrentUser(courseId);
    }
}
