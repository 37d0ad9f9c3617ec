<% subject = "End of embargo: " + dbMetadata.attributes.metadata.title.text() %><html><body>
<p>${dbMetadata.attributes.metadata.title.text()} comes out of embargo at ${endEmbargoTime} (in ${advanceInterval}).</p>
<p>Notified: ${user}<% if (defaultTeam) { %>, team ${defaultTeam}<% } %>.</p>
</body></html>
