/*
 * Wraps a Course as a display bean for course search results, giving its id, title, creation date
 * and instructors as strings ready for HTML. The static getDisplayBeans turns form values into a
 * service level, search criterion and filter, runs the loader search and wraps each course found.
 * Instructors are read from the course's "Instructors" attribute, and both instructor getters
 * encode each name and join them with line breaks.
 */
package blackboard.servlet.data;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.impl.CourseDbLoaderImpl;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CourseInformation
{
    private final Course _course;

    public CourseInformation(Course course)
    {
        _course = course;
    }

    public String getCourseId()
    {
        return _course.getCourseId();
    }

    public String getCourseTitle()
    {
        return _course.getTitle();
    }

    /**
     * Formats with the JVM default locale's default date style; the course must have a created
     * date set.
     */
    public String getDateCreated()
    {
        DateFormat df = DateFormat.getDateInstance();
        return df.format(_course.getCreatedDate().getTime());
    }

    public List<User> getInstructors()
    {
        // The attribute value is cast without checking, so it is taken to hold a list of users.
        return (List<User>) _course.getBbAttributes().getBbAttribute("Instructors").getValue();
    }

    public String getInstructorIds()
    {
        // An empty or null list gives a non-breaking space, which keeps an HTML table cell from
        // collapsing.
        List<User> users = getInstructors();
        if (users == null || users.size() == 0)
            return "&nbsp;";

        StringBuilder sb = new StringBuilder();
        int iMax = users.size();
        for (int i = 0; i < iMax; i++)
        {
            sb.append(JsResource.encodeHTML(users.get(i).getUserName()));
            // The break goes only between entries, so three users give "a<br>b<br>c" with no
            // trailing break.
            if (i + 1 < iMax)
            {
                sb.append("<br>");
            }
        }

        return sb.toString();
    }

    public String getInstructorNames()
    {
        List<User> users = getInstructors();
        if (users == null || users.size() == 0)
            return "&nbsp;";

        // Names follow the current locale's short-surname pattern, and each is encoded after
        // formatting.
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        StringBuilder sb = new StringBuilder();
        int iMax = users.size();
        for (int i = 0; i < iMax; i++)
        {
            sb.append(JsResource.encodeHTML(locale.formatName(users.get(i), BbLocale.Name.SHORT_SURNAME)));
            if (i + 1 < iMax)
            {
                sb.append("<br>");
            }
        }

        return sb.toString();
    }

    /**
     * Returns null instead of an empty collection when searchBy or createdInLast is null or when
     * the loader returns null.
     */
    public static final Collection<CourseInformation> getDisplayBeans(
            String courseType, 
            String searchBy, 
            String createdInLast, 
            String searchInput, 
            Id userId) throws PersistenceException, KeyNotFoundException
    {
        CourseDbLoaderImpl.SearchCriteria searchCrit = null;
        CourseDbLoaderImpl.FilterCriteria filterCrit = null;
        Course.ServiceLevel serviceLevel = null;

        // Only the exact value "org" selects community (organization) courses; null or any other
        // value selects full courses.
        if (courseType != null && courseType.equals("org"))
        {
            serviceLevel = Course.ServiceLevel.COMMUNITY;
        } else
        {
            serviceLevel = Course.ServiceLevel.FULL;
        }

        if (searchBy != null && createdInLast != null)
        {
            // An unrecognized searchBy leaves the search criterion null, and an unrecognized
            // createdInLast leaves the filter null; the nulls are passed to the loader unchanged.
            if (searchBy.equals("course_id"))
            {
                searchCrit = CourseDbLoaderImpl.SearchCriteria.COURSE_ID;
            } else if (searchBy.equals("instructor"))
            {
                searchCrit = CourseDbLoaderImpl.SearchCriteria.INSTRUCTOR;
            } else if (searchBy.equals("title_desc"))
            {
                searchCrit = CourseDbLoaderImpl.SearchCriteria.TITLE;
            }

            if (createdInLast.equals("month"))
            {
                filterCrit = CourseDbLoaderImpl.FilterCriteria.CREATED_IN_LAST_MONTH;
            } else if (createdInLast.equals("day"))
            {
                filterCrit = CourseDbLoaderImpl.FilterCriteria.CREATED_IN_LAST_DAY;
            }

            CourseDbLoaderEx courseLoader = CourseDbLoaderEx.Default.getInstance();
            List<Course> courses = courseLoader
                    .loadBySearchAndFilterCriteria(serviceLevel, searchCrit, filterCrit,
                            searchInput.trim(), userId);

            if (courses != null)
            {
                // Beans keep the loader's order, one per course.
                List<CourseInformation> displayBeans = new ArrayList<CourseInformation>();
                int iMax = courses.size();
                for (int i = 0; i < iMax; i++)
                {
                    displayBeans.add(new CourseInformation(courses.get(i)));
                }
                return displayBeans;
            }
        }

        return null;
    }
}
