<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="yql" uri="http://cj.com/yql" %>
<html>
<head><title>yql tag example</title></head>
<body>
<form method="get">
	<textarea name="q" rows="3" cols="80"><%= request.getParameter("q") == null ? "" : request.getParameter("q").replace("&", "&amp;").replace("<", "&lt;") %></textarea><br>
	<select name="format"><option>xml</option><option>json</option></select>
	<input type="submit" value="Query">
</form>
<% if (request.getParameter("q") != null) { %>
<yql:yql id="result" ttl="60" format="${param.format}">${param.q}</yql:yql>
<pre><%= result.replace("&", "&amp;").replace("<", "&lt;") %></pre>
<% } %>
</body>
</html>
