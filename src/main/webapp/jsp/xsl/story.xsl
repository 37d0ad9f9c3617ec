<?xml version="1.0" encoding="UTF-8"?>
<!-- A story as HTML: its title, its paragraphs (those of the chosen channels, also in the merged
     items of a compound story) and its status. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="heading" select="'Story'"/>
  <xsl:template match="/">
    <div class="story">
      <h2><xsl:value-of select="$heading"/>: <xsl:value-of select="*/head/title"/></h2>
      <xsl:for-each select="//body/p"><p><xsl:value-of select="."/></p></xsl:for-each>
      <p class="status"><xsl:value-of select="*/dbMetadata/status"/></p>
    </div>
  </xsl:template>
</xsl:stylesheet>
