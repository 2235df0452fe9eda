<%-- CreateAccountFormTag: a link to the create-account form. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bbUI" uri="/bbUI" %>
<div class="createAccountForm"><a href="${requestScope['createAccountForm.createAccountLink']}">${bbUI:getMessage('tags', 'gatewayButtons.create.new.account')}</a></div>
