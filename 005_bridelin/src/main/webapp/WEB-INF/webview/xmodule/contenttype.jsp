<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %><%--
  ContentTypeDetailsAction: the content type of the entry, posted to its formAction
--%><form method="post" action="<s:property value="formAction"/>.action?entryName=<s:property value="string2HttpSafe(entryName)"/>&amp;stk=<s:property value="securityToken"/>">
  <input type="hidden" name="postback" value="true">
  <img src="<s:property value="imageURL"/>" alt="">
  <select name="newContentType">
    <s:iterator value="knownMimeTypes" status="st">
      <option<s:if test="isThisType(#st.index)"> selected</s:if>><s:property/></option>
    </s:iterator>
    <option<s:if test="otherType"> selected</s:if>><s:property value="getText('OTHER')"/></option>
  </select>
  <input type="text" name="otherContentType" value="<s:if test="otherType"><s:property value="contentType"/></s:if>">
  <button type="submit" name="requestedAction" value="applyContentType"><s:property value="getText('XM_BUTTON_APPLY')"/></button>
  <button type="submit" name="requestedAction" value="finish">OK</button>
</form>
<script type="text/javascript">var contentTypeConfig = <s:property value="config" escapeHtml="false"/>;</script>
