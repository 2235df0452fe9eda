<%-- CourseTitlebarTag: closes the course title bar. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
</div>
