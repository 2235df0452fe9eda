<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<%@ taglib prefix="bb" uri="/bb" %>
<bbNG:adminConsolePage title="Grading" authentication="N">
<bbNG:actionControlBar><bb:attemptStatusPanelButton gradingAnonymousItem="${param.anonymous == 'true'}"/></bbNG:actionControlBar>
<bb:bottomNavBar/>
</bbNG:adminConsolePage>
