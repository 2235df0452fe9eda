<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><!DOCTYPE html>
<%-- MultipleUploadAction.doUpload: the files stored (with their size) and those that failed (with their error) --%>
<html>
<head><title>Upload</title></head>
<body>
<s:if test="errorMessage != null"><p class="error"><s:property value="errorMessage"/></p></s:if>
<table>
<s:iterator value="files">
  <tr><td class="entryName"><s:property value="entryName"/></td><td class="size"><s:property value="size"/></td><td class="error"><s:property value="error"/></td></tr>
</s:iterator>
</table>
</body>
</html>
