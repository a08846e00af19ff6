<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a dialog's output as HTML; each form posts back with the signed cntxt. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="cntxt"/>

  <xsl:template match="/page">
    <html><head><title><xsl:value-of select="@title"/></title></head>
      <body><h1><xsl:value-of select="@title"/></h1><xsl:apply-templates/></body></html>
  </xsl:template>

  <xsl:template match="form">
    <form method="post" action="cheyenne">
      <xsl:if test="field[@type='file']"><xsl:attribute name="enctype">multipart/form-data</xsl:attribute></xsl:if>
      <input type="hidden" name="cntxt" value="{$cntxt}"/>
      <input type="hidden" name="cddid" value="{@cddid}"/>
      <xsl:for-each select="field"><input type="{@type}" name="{@name}"/></xsl:for-each>
      <input type="submit" value="{@submit}"/>
    </form>
  </xsl:template>

  <xsl:template match="list">
    <ul><xsl:for-each select="customer"><li id="c{@id}"><xsl:value-of select="."/></li></xsl:for-each></ul>
  </xsl:template>

  <xsl:template match="*">
    <div class="{local-name()}">
      <xsl:for-each select="@*"><span class="{local-name()}"><xsl:value-of select="."/></span></xsl:for-each>
      <xsl:apply-templates/>
    </div>
  </xsl:template>
</xsl:stylesheet>
