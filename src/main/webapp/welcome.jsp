<%@ page contentType="text/html; charset=UTF-8" %>
<% String user = request.getRemoteUser() != null ? request.getRemoteUser() : (String) session.getAttribute("oprId"); %>
<html>
<head><title>Welcome</title></head>
<body>
<p>Welcome, <%= String.valueOf(user).replace("&", "&amp;").replace("<", "&lt;") %></p>
</body>
</html>
