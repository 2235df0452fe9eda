<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays,blackboard.servlet.renderer.ngui.ImageLinkRenderer,blackboard.servlet.renderer.ngui.MiniFlyoutRenderer,blackboard.servlet.renderer.ngui.list.ListOptionsRenderer" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<%@ taglib prefix="bb" uri="/bb" %>
<% request.setAttribute("books", Arrays.asList("Moby Dick", "Ulysses")); %>
<bbNG:adminConsolePage title="Links" authentication="N">
<bb:gatewayButtons/>
<form name="shelfForm" action="/links.jsp" method="post">
<bb:selectCourseId tfName="course_id" formName="shelfForm" userId="reader" label="Course"/>
<bbNG:inventoryList collection="${books}" objectVar="book" className="String" description="Books" listId="shelfList">
  <bbNG:listCheckboxElement name="book" value="${book}"/>
  <bbNG:listElement name="title" label="Title" isRowHeader="true">${book}</bbNG:listElement>
</bbNG:inventoryList>
<% ListOptionsRenderer options = new ListOptionsRenderer("shelfList", false, true, true, false, null, null, null, null, null, null,
       null, null, 0, 1, 2, 1, false, "/links.jsp?showAll=false", null, false); %>
<%= options.renderShowAll() %>
</form>
<%= new ImageLinkRenderer("/images/shelf.gif", "/library/shelf", "shelfImage", "Shelf").render() %>
<%= new MiniFlyoutRenderer(null, "Change the shelf", "Shelf", "B4", "align:right", "editShelf", "flyout_1", "return false;").render() %>
</bbNG:adminConsolePage>
