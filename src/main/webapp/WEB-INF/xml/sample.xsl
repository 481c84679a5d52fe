<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/library">
		<html><body><h1>Library</h1><ul>
			<xsl:for-each select="book">
				<li><xsl:value-of select="title"/> (<xsl:value-of select="@isbn"/>)</li>
			</xsl:for-each>
		</ul></body></html>
	</xsl:template>
</xsl:stylesheet>
