<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><%--
  A details module (DetailsModuleBase): shown, its fragment (jspPath) with title and help file; posted back, the
  message or error and the callback the client runs.
--%><s:if test="jspPath != null"><div class="module" data-help="<s:property value="helpFile"/>">
<h2><s:property value="title" escapeHtml="false"/></h2>
<s:set var="fragment" value="jspPath"/><jsp:include page="${fragment}"/>
</div></s:if><s:else><div class="postback">
<s:if test="message != null"><p class="message"><s:property value="message"/></p></s:if>
<s:if test="errorMessage != null"><p class="error"><s:property value="errorMessage"/></p></s:if>
<s:if test="callback != null"><script type="text/javascript">(<s:property value="callback" escapeHtml="false"/>)</script></s:if>
</div></s:else>
