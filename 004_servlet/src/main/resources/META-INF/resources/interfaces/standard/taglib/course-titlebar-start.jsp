<%-- CourseTitlebarTag: opens the course title bar. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<div class="courseTitlebar" style="background-color:${requestScope.bgcolor};color:${requestScope.textColor}">
<h1>${requestScope.title}</h1>
