<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bb" uri="/bb" %>
<bb:search searchUrl="/library/find" isShowAdvanced="true">Title</bb:search>
<bb:createAccountForm/>
