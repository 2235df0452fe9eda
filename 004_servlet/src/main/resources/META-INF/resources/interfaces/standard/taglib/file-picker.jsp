<%-- FilePickerRenderer: the file picker; every value is a request attribute set by the renderer. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<div class="filePicker" data-form="${requestScope.formName}" data-callback="${requestScope.javascriptCallback}"
     data-validate="${requestScope.validate}" data-both-error="${requestScope.bothNonemptyError}" data-invalid-error="${requestScope.inValidFileError}">
<% if ("true".equals(request.getAttribute("pickLocal"))) { %>
<label for="${requestScope.pickerName}_local">${requestScope.localFileLabel}</label>
<input type="file" id="${requestScope.pickerName}_local" name="${requestScope.pickerName}_local" <% if (Boolean.TRUE.equals(request.getAttribute("localReadOnly"))) { %>disabled<% } %>>
<% } %>
<% if ("true".equals(request.getAttribute("pickCS"))) { %>
<label for="${requestScope.pickerName}_cs">${requestScope.csFileLabel}</label>
<input type="text" id="${requestScope.pickerName}_cs" name="${requestScope.pickerName}_cs" value="${requestScope.csTarget}">
${requestScope.csRenderer}
<% } %>
</div>
