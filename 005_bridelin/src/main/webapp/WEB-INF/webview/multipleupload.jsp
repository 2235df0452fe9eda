<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><!DOCTYPE html>
<%-- MultipleUploadAction.execute: the upload form of the folder entryName --%>
<html>
<head><title>Upload</title></head>
<body>
<form method="post" enctype="multipart/form-data"
      action="multipleUpload!doUpload.action?entryName=<s:property value="string2HttpSafe(entryName)"/>&amp;stk=<s:property value="securityToken"/>">
  <input type="file" name="file1">
  <input type="file" name="file2">
  <input type="file" name="file3">
  <input type="submit" value="Upload">
</form>
</body>
</html>
