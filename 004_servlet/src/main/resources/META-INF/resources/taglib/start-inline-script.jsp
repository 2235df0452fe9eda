<%-- InlineScriptTag: opens the inline script block with the language and script files the tag sets. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<% for (int i = 1; i <= 4; i++) { Object ref = request.getAttribute("inlineScript.scriptRef" + i);
     if (ref != null && ref.toString().length() > 0) { %><script type="text/javascript" src="<%= ref %>"></script>
<% } } %><script type="text/javascript" data-language="${requestScope['inlineScript.scriptLanguage']}">
