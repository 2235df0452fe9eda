<%@ page contentType="text/html; charset=UTF-8"
    import="blackboard.platform.security.authentication.HttpAuthManager,
            blackboard.platform.session.BbSessionManagerServiceFactory, java.nio.charset.StandardCharsets, java.util.Base64" %><%@
    taglib prefix="bb" uri="/bb" %><%--
  The login page, where bb:loginForm posts user_id, password and the action: HttpAuthManager.validateSession hands the
  post to the authentication module; a good login goes on to new_loc, a bad one shows the form with the message.
  action=logout ends the session and comes back here.
--%><%
  // the session the login recreates for the user (and the login form's challenge is kept for)
  BbSessionManagerServiceFactory.getInstance().safeGetSession(request, response);
  HttpAuthManager authManager = new HttpAuthManager(new HttpServletRequestWrapper(request)
  {
    // the module reads the password Base64-encoded as encoded_pw (and as UTF-16 as encoded_pw_unicode), which the
    // form's scripts send in place of password
    public String getParameter(String name)
    {
      String password = super.getParameter("password");
      if (name.startsWith("encoded_pw") && super.getParameter(name) == null && password != null)
      {
        return Base64.getEncoder().encodeToString(password.getBytes(
            name.equals("encoded_pw") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE));
      }
      return super.getParameter(name);
    }
  }, response);
  if ("logout".equals(request.getParameter("action")))
  {
    authManager.invalidateSession();
    authManager.logoutRedirect();
    return;
  }
  if (authManager.validateSession())
  {
    HttpAuthManager.sendLoginRedirect(request, response);
    return;
  }
  request.setAttribute("msg", authManager.getErrorMessage());
%><!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<bb:loginErrorMessage/>
<bb:loginForm/>
</body>
</html>
