<%-- SequenceMapFooterTag: the footer buttons of a sequence map. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bbUI" uri="/bbUI" %>
<div class="sequenceMapFooter" data-numbered="${requestScope.useNumberedStep}">
<% if (request.getAttribute("extraButtonName") != null) { %><input type="button" value="${requestScope.extraButtonName}" onclick="${requestScope.extraButtonOnClickJs}"><% } %>
<input type="submit" name="saveAndExit" value="${empty requestScope.saveAndExitButtonName ? bbUI:getMessage('tags', 'button.label.submit') : requestScope.saveAndExitButtonName}">
</div>
