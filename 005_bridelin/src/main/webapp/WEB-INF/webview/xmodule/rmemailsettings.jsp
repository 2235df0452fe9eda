<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><%--
  RMEmailSettingsAction: the user's email settings, posted to rmEmailSettings!apply
--%><form method="post" action="rmEmailSettings!apply.action?stk=<s:property value="securityToken"/>">
  <label>Email address <input type="text" name="emailAddress" value="<s:property value="emailAddress"/>"<s:if test="!canChangeEmailAddress()"> disabled</s:if>></label>
  <s:if test="showEmailMethod()">
  <label>Email method <input type="text" name="emailMethod" value="<s:property value="emailMethod"/>"></label>
  </s:if>
  <label>Email client
    <select name="emailClient">
      <s:iterator value="emailClients.keys" var="client">
        <option value="<s:property value="#client"/>"<s:if test="#client == emailClient"> selected</s:if>><s:property value="emailClients[#client]"/></option>
      </s:iterator>
    </select>
  </label>
  <s:if test="RMSectionEnabled">
  <label>Server <input type="text" name="recordEmailServer" value="<s:property value="recordEmailServer"/>"></label>
  <label>User name <input type="text" name="recordEmailUsername" value="<s:property value="recordEmailUsername"/>"></label>
  <label>Password <input type="password" name="recordEmailPassword" value=""></label>
  <label>Folder <input type="text" name="recordEmailFolder" value="<s:property value="recordEmailFolder"/>"></label>
  <label>Always delete messages <input type="checkbox" name="recordEmailDelete" value="true"<s:if test="recordEmailDelete"> checked</s:if>></label>
  </s:if>
  <s:if test="canChangeAnything()"><input type="submit" value="<s:property value="getText('APPLY')"/>"></s:if>
</form>
