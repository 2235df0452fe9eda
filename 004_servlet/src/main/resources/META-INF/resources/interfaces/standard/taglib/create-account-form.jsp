<%-- CreateAccountFormTag: a link to the create-account form. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<div class="createAccountForm"><a href="${requestScope['createAccountForm.createAccountLink']}">Create Account</a></div>
