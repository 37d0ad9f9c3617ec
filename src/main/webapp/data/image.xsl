<?xml version="1.0" encoding="UTF-8"?>
<!--
  Browser view of an object of a special media type (specialMediaTypes in WEB-INF/dav.xml): a page
  that shows its low-res format and its data. The input is the object's data (dbMetadata), or its
  text wrapped for text/plain content. Parameters: path, pathescaped, ctxpath, skey, mt, ot.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="path"/>
  <xsl:param name="pathescaped"/>
  <xsl:param name="ctxpath"/>
  <xsl:param name="skey"/>
  <xsl:param name="mt"/>
  <xsl:param name="ot"/>

  <xsl:template match="/">
    <xsl:variable name="src">
      <xsl:value-of select="concat($ctxpath, $pathescaped, '?fa=lowres')"/>
      <xsl:if test="$skey != ''">&amp;<xsl:value-of select="$skey"/></xsl:if>
    </xsl:variable>
    <html>
      <head><title><xsl:value-of select="$path"/></title></head>
      <body>
        <h3><xsl:value-of select="$path"/></h3>
        <div class="meta"><xsl:value-of select="$ot"/>, <xsl:value-of select="$mt"/></div>
        <img src="{$src}" alt="{//dbMetadata/name}"/>
        <table class="meta">
          <xsl:for-each select="//dbMetadata/attributes/*/*">
            <tr><td><xsl:value-of select="local-name()"/></td><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
