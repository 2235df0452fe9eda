<%-- CoursePageTag: the start of the course page; the course and its id are request attributes. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<a id="coursePageStart" data-course-id="${requestScope.courseId}"></a>
