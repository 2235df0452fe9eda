<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><%
  response.setStatus(500);
  String uri = (String) request.getAttribute("javax.servlet.error.request_uri");
%><!DOCTYPE html>
<html>
<head><title>500 Internal Server Error</title></head>
<body>
<h1>Internal Server Error</h1>
<p>The request for <code><%= uri == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(uri) %></code> could not be completed.</p>
</body>
</html>
