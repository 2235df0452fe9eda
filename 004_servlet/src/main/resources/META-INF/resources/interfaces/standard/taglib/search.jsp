<%-- SearchTag: the search form; the tag is in request scope as "blackboard.servlet.tags.SearchTag". --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<form class="search" method="get" action="${requestScope['blackboard.servlet.tags.SearchTag'].searchUrl}">
<input type="hidden" name="mode" value="${requestScope['blackboard.servlet.tags.SearchTag'].mode}">
<input type="hidden" name="showAdvanced" value="${requestScope['blackboard.servlet.tags.SearchTag'].isShowAdvanced}">
${requestScope['blackboard.servlet.tags.SearchTag'].body}
</form>
