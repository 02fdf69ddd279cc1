<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List" %>
<html>
<head><title>Zastępstwa</title></head>
<body>
<% if (request.getAttribute("message") != null) { %>
<p class="<%= request.getAttribute("messageType") %>"><%= request.getAttribute("message") %></p>
<% } %>
<table>
<% List<?> rows = (List<?>) request.getAttribute("alDelegations");
   if (rows != null) for (Object row : rows) { %>
<tr><td><%= row %></td></tr>
<% } %>
</table>
</body>
</html>
