<?xml version="1.0" encoding="UTF-8"?>
<!-- XMP for a published image, made from its repository metadata: title and byline. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:x="adobe:ns:meta/" xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
    xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:photoshop="http://ns.adobe.com/photoshop/1.0/">
  <xsl:template match="/">
    <x:xmpmeta>
      <rdf:RDF>
        <rdf:Description rdf:about="">
          <dc:title><rdf:Alt><rdf:li xml:lang="x-default"><xsl:value-of select="dbMetadata/attributes/metadata/title"/></rdf:li></rdf:Alt></dc:title>
          <photoshop:Credit><xsl:value-of select="dbMetadata/attributes/metadata/byline"/></photoshop:Credit>
        </rdf:Description>
      </rdf:RDF>
    </x:xmpmeta>
  </xsl:template>
</xsl:stylesheet>
