<%@ page contentType="text/html; charset=UTF-8" import="blackboard.persist.Id,blackboard.platform.reporting.ReportBundle,blackboard.platform.reporting.service.ReportTypeManagerFactory" %>
<%@ taglib prefix="bb" uri="/bb" %>
<%
  ReportBundle bundle = new ReportBundle();
  bundle.setId(Id.generateId(ReportBundle.DATA_TYPE, request.getParameter("bundle")));
  bundle.setType(ReportTypeManagerFactory.getInstance().getReportType(request.getParameter("type")));
  request.setAttribute("bundle", bundle);
%>
<form action="/reports/bundle/save" method="post"><bb:reportBundleReports reportBundle="${bundle}"/></form>
