<%@ page contentType="text/html; charset=ISO-8859-1" import="it.quarozo.broker.Broker,it.quarozo.broker.ServerObserver,it.quarozo.util.Text"
%><%--
	Progress of a background job of the it.quarozo.apps framework (Export, BatchCheck): the
	observer of parameter id, reloaded every 2 seconds until the job ends.
--%><%
	ServerObserver o = null;
	try {
		int id = Integer.parseInt(request.getParameter("id"));
		Broker broker = new Broker();
		if (id >= 1 && id <= broker.getObserverCount())
			o = broker.getObserver(id);
	} catch (NumberFormatException e) {
	}
%><!DOCTYPE html>
<html><head><meta charset="ISO-8859-1"/>
<% if (o != null && o.stop == null) { %><meta http-equiv="refresh" content="2"/>
<% } %><title>Avanzamento</title></head><body>
<% if (o == null) { %>
<p>Lavoro sconosciuto: <%= Text.tohtml(request.getParameter("id"), true) %></p>
<% } else { %>
<h1><%= Text.tohtml(o.title, true) %></h1>
<table>
<tr><th>Inizio</th><td><%= o.start %></td></tr>
<tr><th>Fine</th><td><%= o.stop != null ? o.stop.toString() : "in corso..." %></td></tr>
<tr><th>Avanzamento</th><td><%= Text.tohtml(o.getProgressString(), true) %></td></tr>
<% if (o.getInfo() != null) { %><tr><th>Informazioni</th><td><%= Text.tohtml(o.getInfo(), true) %></td></tr><% } %>
</table>
<% if (o.jobStatus != null && o.jobStatus.length() > 0) { %><h2>Stato</h2><pre><%= o.jobStatus %></pre><% } %>
<% if (o.warnings != null) { %><h2>Avvisi</h2><pre><%= Text.tohtml(o.warnings.toString(), true) %></pre><% } %>
<% if (o.exceptions != null) { %><h2>Errori</h2><pre><%= Text.tohtml(o.exceptions.toString(), true) %></pre><% } %>
<% } %>
</body></html>
