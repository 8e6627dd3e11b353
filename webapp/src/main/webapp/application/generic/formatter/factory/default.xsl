<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Default view of both frameworks (defaultReferencedStylesheet of it.quarozo.apps.generic.properties
     and it.quarozo.apps.properties): any response as an HTML page for a browser. The user and the
     verb on top, an error (errore) if any, the content (titles as a list, any other element with
     its attributes and text), then the attributes of the response. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="ISO-8859-1" indent="no"/>

	<xsl:template match="/">
		<html>
			<head>
				<title>quarozo - <xsl:value-of select="*/@verbo"/><xsl:value-of select="*/@verb"/></title>
				<style type="text/css">
					body { font-family: sans-serif; font-size: 10pt; margin: 1em 2em; }
					.user { float: right; color: #555; }
					.errore { border: 1px solid #c00; background: #fee; padding: 0.5em 1em; }
					.element { margin-left: 1.5em; }
					.name { font-weight: bold; color: #236; }
					.attr { color: #555; }
					table.attributes { border-collapse: collapse; margin-top: 1em; }
					table.attributes td, table.attributes th { border: 1px solid #ccc; padding: 2px 6px; text-align: left; vertical-align: top; }
				</style>
			</head>
			<body class="quarozo-response">
				<div class="user"><xsl:value-of select="*/@userInfo"/></div>
				<h1>
					<xsl:value-of select="*/@verbo"/><xsl:value-of select="*/@verb"/>
					<xsl:if test="string(*/@xverb)"> [<xsl:value-of select="*/@xverb"/>]</xsl:if>
					<xsl:if test="string(*/@db)"> - <xsl:value-of select="*/@db"/></xsl:if>
				</h1>
				<xsl:apply-templates select="*/*"/>
				<table class="attributes">
					<xsl:for-each select="*/@*[string(.)]">
						<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="errore">
		<div class="errore">
			<p><b><xsl:value-of select="errtype"/></b></p>
			<xsl:if test="string(extra)">
				<pre><xsl:call-template name="lines"><xsl:with-param name="s" select="string(extra)"/></xsl:call-template></pre>
			</xsl:if>
		</div>
	</xsl:template>

	<xsl:template match="titolo">
		<div class="titolo"><xsl:value-of select="@indice"/>. <xsl:value-of select="substring-before(concat(@testo, '|U!'), '|U!')"/></div>
	</xsl:template>

	<xsl:template match="*">
		<div class="element">
			<span class="name"><xsl:value-of select="name()"/></span>
			<xsl:for-each select="@*">
				<xsl:text> </xsl:text><span class="attr"><xsl:value-of select="name()"/>="<xsl:value-of select="."/>"</span>
			</xsl:for-each>
			<xsl:if test="normalize-space(text())">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
			<xsl:apply-templates select="*"/>
		</div>
	</xsl:template>

	<!-- the details of errormsg separate their lines with |^| -->
	<xsl:template name="lines">
		<xsl:param name="s"/>
		<xsl:choose>
			<xsl:when test="contains($s, '|^|')">
				<xsl:value-of select="substring-before($s, '|^|')"/><xsl:text>&#10;</xsl:text>
				<xsl:call-template name="lines"><xsl:with-param name="s" select="substring-after($s, '|^|')"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
