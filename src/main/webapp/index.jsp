<%@ page import="com.mitavo.portal.WebPortal" %>
<%
  WebPortal portal = (WebPortal) session.getAttribute("servlet");
  String ip = request.getRemoteAddr();
  String action = request.getParameter("action");
  if ("Connect".equals(action)) {
    portal.enableAccess(ip);
  } else if ("Disconnect".equals(action)) {
    portal.disableAccess(ip);
  }
  String mac = portal.getMACAddress(ip);
%>
<html>
<head><title>WebPortal</title></head>
<body>
<p>Address: <%= ip %></p>
<p>MAC: <%= mac != null ? mac : "unknown" %></p>
<p>Access: <%= portal.isEnabled(ip) ? "yes" : "no" %></p>
<form method="post">
<input type="submit" name="action" value="Connect">
<input type="submit" name="action" value="Disconnect">
</form>
</body>
</html>
