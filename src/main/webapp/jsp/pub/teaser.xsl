<?xml version="1.0" encoding="UTF-8"?>
<!-- One object placed on a page: its title linked to its published page, and its first paragraph.
     The page's own metadata comes merged in under dwpMetadata. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:param name="ext"/>
  <xsl:param name="objpath"/>
  <xsl:param name="part-page"/>
  <xsl:param name="obj-index"/>

  <xsl:template match="/">
    <div class="teaser" data-zone="{$part-page}" data-section="{//dwpMetadata//section}">
      <h2><a href="{java:resolve($ext, $objpath)}"><xsl:value-of select="//head/title"/></a></h2>
      <p><xsl:value-of select="//body/p[1]"/></p>
    </div>
  </xsl:template>
</xsl:stylesheet>
