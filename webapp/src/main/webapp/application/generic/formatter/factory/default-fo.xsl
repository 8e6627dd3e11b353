<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Twin of default.xsl for outContent=pdf: any response as XSL-FO for FOP 0.20.5, A4 pages with
     the verb, an error (errore) if any, the content (titles, any other element with its
     attributes and text) and the user. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="ISO-8859-1"/>

	<xsl:template match="/">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin-top="1.5cm" margin-bottom="1.5cm" margin-left="2cm" margin-right="2cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="10pt">
					<fo:block font-size="14pt" font-weight="bold" space-after="6pt">
						<xsl:value-of select="*/@verbo"/><xsl:value-of select="*/@verb"/>
						<xsl:if test="string(*/@db)"> - <xsl:value-of select="*/@db"/></xsl:if>
					</fo:block>
					<xsl:if test="string(*/@userInfo)">
						<fo:block font-size="8pt" space-after="6pt"><xsl:value-of select="*/@userInfo"/></fo:block>
					</xsl:if>
					<xsl:apply-templates select="*/*"/>
					<fo:block/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="errore">
		<fo:block color="#cc0000" font-weight="bold" space-after="6pt"><xsl:value-of select="errtype"/></fo:block>
	</xsl:template>

	<xsl:template match="titolo">
		<fo:block space-after="3pt"><xsl:value-of select="@indice"/>. <xsl:value-of select="substring-before(concat(@testo, '|U!'), '|U!')"/></fo:block>
	</xsl:template>

	<xsl:template match="*">
		<fo:block start-indent="{count(ancestor::*) * 12 - 12}pt">
			<fo:inline font-weight="bold"><xsl:value-of select="name()"/></fo:inline>
			<xsl:for-each select="@*">
				<xsl:text> </xsl:text><xsl:value-of select="name()"/>="<xsl:value-of select="."/>"</xsl:for-each>
			<xsl:if test="normalize-space(text())">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
		</fo:block>
		<xsl:apply-templates select="*"/>
	</xsl:template>
</xsl:stylesheet>
