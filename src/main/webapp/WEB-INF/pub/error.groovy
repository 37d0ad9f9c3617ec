<% subject = "Publication error" %>Publication failed<% if (object != null) { %> for ${object.getPath()}<% } %>: ${exception != null ? exception.message : ''}<% if (errorMessages) { %>
${errorMessages.join('\n')}<% } %>
