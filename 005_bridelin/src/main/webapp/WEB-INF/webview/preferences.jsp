<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><!DOCTYPE html>
<%-- PreferencesAction: the preferences page; the client draws its sections (tabs) from the configuration --%>
<html>
<head><title><s:property value="pageTitle"/></title></head>
<body>
<h1><s:property value="title" escapeHtml="false"/></h1>
<div id="right_page_content"></div>
<script type="text/javascript">var preferencesConfig = <s:property value="configJSON" escapeHtml="false"/>;</script>
</body>
</html>
