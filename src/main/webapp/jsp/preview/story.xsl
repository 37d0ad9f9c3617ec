<?xml version="1.0" encoding="UTF-8"?>
<!-- Story to HTML for the preview pages: the title and the paragraphs of the body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="baseuri"/>
  <xsl:template match="/">
    <div class="story">
      <h1><xsl:value-of select="*/head/title"/></h1>
      <xsl:apply-templates select="*/body/*"/>
    </div>
  </xsl:template>
  <xsl:template match="p">
    <p><xsl:copy-of select="@class"/><xsl:apply-templates/></p>
  </xsl:template>
  <xsl:template match="*">
    <xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
