<%@ page contentType="text/html; charset=UTF-8" session="false" %><%--
  Form login: opens a repository session for the user (web.ProcessLogin) and binds it to a new
  HTTP session and its cookie; then redirects to the local URL in "redirect".
--%><%
  String name = request.getParameter("name");
  String message = null;
  if ("POST".equals(request.getMethod())) {
    if (new web.ProcessLogin().login(this, request, response, name, request.getParameter("password"), null)) {
      if (response.getHeader("Location") != null)
        return;
      message = "Logged in as " + name + ".";
    } else {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      message = "Wrong user name or password.";
    }
  }
  String redirect = request.getParameter("redirect");
  if (redirect == null)
    redirect = "/?ag=br";
%><!DOCTYPE html>
<html>
<head><title>Log in</title></head>
<body>
<h3>Log in</h3>
<% if (message != null) { %><p class="message"><%= message.replace("<", "&lt;") %></p><% } %>
<form method="post" action="login.jsp">
<input type="hidden" name="redirect" value="<%= redirect.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>">
<p>User <input type="text" name="name"></p>
<p>Password <input type="password" name="password"></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
