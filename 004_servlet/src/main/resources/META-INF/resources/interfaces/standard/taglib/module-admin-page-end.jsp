<%-- ModuleAdminPageTag: closes the page. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
</body></html>
