<%-- InlineScriptTag: closes the inline script block. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
</script>
