<?xml version="1.0" encoding="UTF-8"?>
<!-- An object's content (with its metadata merged in) to HTML. Links to repository objects are
     resolved to their published URLs through the ext object (elnetor.XslExt), which also queues
     the linked object for publication. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:param name="ext"/>
  <xsl:param name="objpath"/>

  <xsl:template match="/">
    <!-- the page's id rules (CSS), read back by id -->
    <xsl:value-of select="java:load($ext, '#byline { font-style: italic }')"/>
    <div class="article" data-path="{$objpath}">
      <h1><xsl:value-of select="//head/title"/></h1>
      <p class="byline" style="{java:getRuleset($ext, 'byline')}"><xsl:value-of select="//metadata/author"/></p>
      <xsl:apply-templates select="//body/*"/>
    </div>
  </xsl:template>

  <xsl:template match="p">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="a">
    <a href="{java:resolve($ext, string(@href), '', false(), true())}"><xsl:apply-templates/></a>
  </xsl:template>

  <xsl:template match="img">
    <img src="{java:resolvePath($ext, string(@src))}"/>
  </xsl:template>
</xsl:stylesheet>
