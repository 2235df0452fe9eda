<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><!DOCTYPE html>
<%-- the "error" result of the web view's actions --%>
<html>
<head><title>Error</title></head>
<body>
<p class="error"><s:property value="errorMessage"/></p>
</body>
</html>
