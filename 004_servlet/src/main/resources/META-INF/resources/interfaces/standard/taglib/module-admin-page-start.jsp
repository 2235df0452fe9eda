<%-- ModuleAdminPageTag: opens the page; the tag is in request scope as "blackboard.servlet.tags.ModuleAdminPageTag". --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${requestScope['blackboard.servlet.tags.ModuleAdminPageTag'].title}</title></head>
<body class="moduleAdminPage">
<h1><% if (request.getAttribute("blackboard.servlet.tags.ModuleAdminPageTag") != null) { %><img src="${requestScope['blackboard.servlet.tags.ModuleAdminPageTag'].iconUrl}" alt=""><% } %>${requestScope['blackboard.servlet.tags.ModuleAdminPageTag'].title}</h1>
