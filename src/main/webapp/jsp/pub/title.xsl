<?xml version="1.0" encoding="UTF-8"?>
<!-- The title of an object placed on a page, as a list item. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <li><xsl:value-of select="//head/title"/></li>
  </xsl:template>
</xsl:stylesheet>
