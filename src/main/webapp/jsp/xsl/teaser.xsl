<?xml version="1.0" encoding="UTF-8"?>
<!-- A story's teaser: its title and first paragraph. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:template match="/">
    <h3><xsl:value-of select="doc/head/title"/></h3>
    <p><xsl:value-of select="doc/body/p[1]"/></p>
  </xsl:template>
</xsl:stylesheet>
