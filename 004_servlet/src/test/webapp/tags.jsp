<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays,java.util.Calendar,java.util.GregorianCalendar,blackboard.servlet.data.Breadcrumb" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<%@ taglib prefix="bbUI" uri="/bbUI" %>
<%@ taglib prefix="bb" uri="/bb" %>
<%
  request.setAttribute("crumbs", Arrays.asList(new Breadcrumb("Library", "/library", null), new Breadcrumb("New Book", null, null)));
  request.setAttribute("books", Arrays.asList("Moby Dick", "Ulysses"));
  request.setAttribute("due", new GregorianCalendar(2026, Calendar.MARCH, 14));
%>
<bbNG:adminConsolePage title="Library" authentication="N">
<bbNG:breadcrumbBar breadcrumbs="${crumbs}" environment="portal" inFlow="true"/>
<bbNG:list collection="${books}" objectVar="book" className="String" description="Books" listId="books">
  <bbNG:listActionBar><bbNG:listActionItem title="Add Book" url="/library/add" minSelected="0"/></bbNG:listActionBar>
  <bbNG:listElement name="title" label="Title" isRowHeader="true">${book}</bbNG:listElement>
</bbNG:list>
<form action="/library/save" method="post">
<bbNG:dataCollection>
  <bbNG:step title="Details">
    <bbNG:dataElement label="Author" labelFor="author">
      <bbNG:textElement name="author" id="author" value="Herman Melville"/>
    </bbNG:dataElement>
    <bbNG:dataElement label="Due">
      <bbNG:datePicker baseFieldName="due" dateTimeValue="${due}" showTime="false" label="Due date"/>
    </bbNG:dataElement>
  </bbNG:step>
  <bbNG:stepSubmit/>
</bbNG:dataCollection>
</form>
<p id="message">${bbUI:getMessage('tags', 'receipt.title.success')}</p>
<bb:copyright/>
</bbNG:adminConsolePage>
