<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SSO Logon Error</title></head>
<body>
<p>Logon failed: <%= String.valueOf(request.getAttribute("javax.servlet.error.exception")).replace("&", "&amp;").replace("<", "&lt;") %></p>
<p><a href="logon">Try again</a></p>
</body>
</html>
