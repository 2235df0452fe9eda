<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><%
  response.setStatus(404);
  String uri = (String) request.getAttribute("javax.servlet.error.request_uri");
%><!DOCTYPE html>
<html>
<head><title>404 Not Found</title></head>
<body>
<h1>Not Found</h1>
<p>There is no page at <code><%= uri == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(uri) %></code>.</p>
</body>
</html>
