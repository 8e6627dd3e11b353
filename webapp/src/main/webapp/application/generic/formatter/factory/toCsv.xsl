<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- outContent=csv, first pass: run on an empty document with the parameter param-fieldList (the
     fieldList of the _cd parameter: XPath expressions separated by ',', evaluated on each row, e.g.
     "@indice,@testo"), it writes the stylesheet that turns the response into CSV: a line with the
     expressions, then a line per row, the values in double quotes separated by ';'. The rows are
     the titles (titolo) of the response, or the child elements of its root when it has none. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:out="urn:quarozo:csv" xmlns:xw="http://www.3di.it/ns/xw-200303121136">
	<xsl:namespace-alias stylesheet-prefix="out" result-prefix="xsl"/>
	<xsl:output method="xml" encoding="UTF-8"/>
	<xsl:param name="param-fieldList"/>

	<xsl:template match="/">
		<out:stylesheet version="1.0">
			<out:output method="text" encoding="ISO-8859-1"/>
			<out:template match="/">
				<out:text><xsl:call-template name="header"><xsl:with-param name="list" select="$param-fieldList"/></xsl:call-template><xsl:text>&#10;</xsl:text></out:text>
				<out:for-each select="//titolo | /*/*[not(//titolo)]">
					<xsl:call-template name="fields"><xsl:with-param name="list" select="$param-fieldList"/></xsl:call-template>
					<out:text><xsl:text>&#10;</xsl:text></out:text>
				</out:for-each>
			</out:template>
			<out:template name="quote">
				<out:param name="s"/>
				<out:text>"</out:text>
				<out:call-template name="doubleQuotes"><out:with-param name="s" select="$s"/></out:call-template>
				<out:text>"</out:text>
			</out:template>
			<out:template name="doubleQuotes">
				<out:param name="s"/>
				<out:choose>
					<out:when test="contains($s, '&quot;')">
						<out:value-of select="substring-before($s, '&quot;')"/>
						<out:text>""</out:text>
						<out:call-template name="doubleQuotes"><out:with-param name="s" select="substring-after($s, '&quot;')"/></out:call-template>
					</out:when>
					<out:otherwise><out:value-of select="$s"/></out:otherwise>
				</out:choose>
			</out:template>
		</out:stylesheet>
	</xsl:template>

	<!-- "field1";"field2";... -->
	<xsl:template name="header">
		<xsl:param name="list"/>
		<xsl:variable name="field" select="normalize-space(substring-before(concat($list, ','), ','))"/>
		<xsl:value-of select="concat('&quot;', $field, '&quot;')"/>
		<xsl:if test="contains($list, ',')">
			<xsl:text>;</xsl:text>
			<xsl:call-template name="header"><xsl:with-param name="list" select="substring-after($list, ',')"/></xsl:call-template>
		</xsl:if>
	</xsl:template>

	<!-- for each field, a call of quote on its value, separated by ';' -->
	<xsl:template name="fields">
		<xsl:param name="list"/>
		<xsl:variable name="field" select="normalize-space(substring-before(concat($list, ','), ','))"/>
		<out:call-template name="quote"><out:with-param name="s" select="string({$field})"/></out:call-template>
		<xsl:if test="contains($list, ',')">
			<out:text>;</out:text>
			<xsl:call-template name="fields"><xsl:with-param name="list" select="substring-after($list, ',')"/></xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
