<%-- SimpleListTag: the collection as a plain list, with its description. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.Collection" %>
<div class="simpleList">
<p>${requestScope.description}</p>
<ul>
<% Collection<?> items = (Collection<?>) request.getAttribute("collection");
   if (items != null) for (Object item : items) { %><li><%= item %></li><% } %>
</ul>
</div>
