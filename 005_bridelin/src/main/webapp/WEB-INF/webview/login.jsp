<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><!DOCTYPE html>
<%-- LoginAction: the login page (result "login" and the pages of firstlogin, publiclogin, sharelogin) --%>
<html>
<head><title>Login</title></head>
<body>
<s:if test="errorMessage != null"><p class="error"><s:property value="errorMessage"/></p></s:if>
<form method="post" action="<%= com.bridelin.webview.actions.LoginAction.ACTION_PATH %>.action">
  <input type="hidden" name="nextAction" value="<s:property value="getParam('nextAction')"/>">
  <s:if test="shareLogin">
    <input type="hidden" name="sharedFileID" value="<s:property value="sharedFileID"/>">
    <input type="hidden" name="ticketID" value="<s:property value="ticketID"/>">
  </s:if>
  <label>User name <input type="text" name="XY_username"></label>
  <label>Password <input type="password" name="XY_password"></label>
  <label>Location
    <select name="XY_location">
      <s:set var="locations" value="loginLocations"/>
      <s:iterator value="#locations.keys" var="location">
        <option value="<s:property value="#location"/>"<s:if test="#location == defaultSelectedLocationKey"> selected</s:if>><s:property value="#locations[#location]"/></option>
      </s:iterator>
    </select>
  </label>
  <input type="submit" value="Login">
</form>
<s:if test="shareLogin && ticketLinkURL != null"><p><a href="<s:property value="ticketLinkURL"/>"><s:property value="ticketLinkURL"/></a></p></s:if>
</body>
</html>
