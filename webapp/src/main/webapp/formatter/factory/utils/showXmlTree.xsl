<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- View (in the browser) of an XML file sent by verb attach with toDo=getXmlConversionResult, the
     content.xml of an OpenDocument file: its elements as an indented tree with their attributes
     and text; the page title from the processing instruction page-title. Referenced as
     ../../../formatter/factory/utils/showXmlTree.xsl from application/generic/engine/generic. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="ISO-8859-1" indent="no"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="substring-before(substring-after(//processing-instruction('page-title'), 'value=&quot;'), '&quot;')"/></title>
				<style type="text/css">
					body { font-family: sans-serif; font-size: 10pt; margin: 1em 2em; }
					.element { margin-left: 1.5em; }
					.name { font-weight: bold; color: #236; }
					.attr { color: #555; }
				</style>
			</head>
			<body class="quarozo-xml-tree">
				<xsl:apply-templates select="*"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*">
		<div class="element">
			<span class="name"><xsl:value-of select="name()"/></span>
			<xsl:for-each select="@*">
				<xsl:text> </xsl:text><span class="attr"><xsl:value-of select="name()"/>="<xsl:value-of select="."/>"</span>
			</xsl:for-each>
			<xsl:for-each select="text()[normalize-space()]">
				<xsl:text> </xsl:text><xsl:value-of select="."/>
			</xsl:for-each>
			<xsl:apply-templates select="*"/>
		</div>
	</xsl:template>
</xsl:stylesheet>
