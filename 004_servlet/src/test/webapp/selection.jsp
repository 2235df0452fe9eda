<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<% request.setAttribute("books", Arrays.asList("Moby Dick", "Ulysses")); %>
<bbNG:adminConsolePage title="Shelf" authentication="N">
<form action="/selection.jsp" method="post">
<bbNG:inventoryList collection="${books}" objectVar="book" className="String" description="Books" listId="shelf">
  <bbNG:listCheckboxElement name="book" value="${book}"/>
  <bbNG:listElement name="title" label="Title" isRowHeader="true">${book}</bbNG:listElement>
</bbNG:inventoryList>
<bbNG:dataCollection>
  <bbNG:stepGroup title="Extras"/>
  <bbNG:stepGroup title="Shelving" active="true">
    <bbNG:step title="Place"><bbNG:dataElement label="Shelf"><bbNG:textElement name="shelf" value="B4"/></bbNG:dataElement></bbNG:step>
    <bbNG:step title="Label"><bbNG:dataElement label="Label"><bbNG:textElement name="label" value="Fiction"/></bbNG:dataElement></bbNG:step>
  </bbNG:stepGroup>
  <bbNG:stepSubmit/>
</bbNG:dataCollection>
</form>
</bbNG:adminConsolePage>
