<% subject = "Published: " + (object != null ? object.getPath() : "") %>Published ${dbMetadata?.attributes?.metadata?.title?.text() ?: ''} to ${publishedDestinations.join(', ')}<% if (infoMessages) { %>
${infoMessages.join('\n')}<% } %>
