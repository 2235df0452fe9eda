<%-- SequenceMapTag: the tabs of a sequence map, from the request attributes the tag sets. --%>
<%@ page contentType="text/html; charset=UTF-8" import="blackboard.servlet.data.SequenceMapTab,java.util.List" %>
<div class="sequenceMap" data-current="${requestScope.currentTabIndex}" data-next="${requestScope.nextTabUrl}" data-cancel="${requestScope.cancelUrl}">
<h2>${requestScope.accessibilityHeader}</h2>
<ol>
<% List<?> tabs = (List<?>) request.getAttribute("sequenceMapTabs");
   if (tabs != null) for (Object o : tabs) { SequenceMapTab tab = (SequenceMapTab) o; %>
<li id="<%= tab.getLinkId() %>" class="<%= tab.getStatus() %><%= tab.isCurrentTab() ? " current" : "" %>"><a href="<%= tab.getHref() %>" title="<%= tab.getAltTitle() %>"><%= tab.getTitle() %></a></li>
<% } %>
</ol>
</div>
