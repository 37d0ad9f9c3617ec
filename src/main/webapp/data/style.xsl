<?xml version="1.0" encoding="UTF-8"?>
<!--
  Browser view of an XML document of the repository (GET ?ag=br). The document arrives with the
  object's data merged in as a last child of its root (dbMetadata) and, with hl=, the matched words
  wrapped in <span class="hl_">. Parameters: path, ot (object type), loid, vn, f, skey.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="path"/>
  <xsl:param name="ot"/>
  <xsl:param name="loid"/>
  <xsl:param name="vn"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="$path"/></title>
        <style type="text/css">.hl_ { background: yellow } .meta { color: gray; font-size: small }</style>
      </head>
      <body>
        <div class="meta">
          <xsl:value-of select="$path"/> (<xsl:value-of select="$ot"/>, <xsl:value-of select="$loid"/>
          <xsl:if test="$vn != ''">, version <xsl:value-of select="$vn"/></xsl:if>)
        </div>
        <xsl:apply-templates select="/*/node()[not(self::dbMetadata)]"/>
        <xsl:apply-templates select="/*/dbMetadata"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="title">
    <h1><xsl:apply-templates/></h1>
  </xsl:template>

  <!-- HTML elements of the document are kept as they are -->
  <xsl:template match="p | span | a | img | b | i | u | em | strong | br | ul | ol | li | table | tr | td | th | h1 | h2 | h3 | h4">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:copy>
  </xsl:template>

  <!-- any other element becomes a block named after it -->
  <xsl:template match="*">
    <div class="{local-name()}"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="dbMetadata">
    <table class="meta">
      <xsl:for-each select="name | type | status | creator | locker | description">
        <xsl:if test="string(.) != ''">
          <tr><td><xsl:value-of select="local-name()"/></td><td><xsl:value-of select="."/></td></tr>
        </xsl:if>
      </xsl:for-each>
      <xsl:for-each select="attributes/*/*">
        <tr><td><xsl:value-of select="local-name()"/></td><td><xsl:value-of select="."/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
