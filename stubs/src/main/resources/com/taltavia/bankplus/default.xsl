<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the bank's default document stylesheet: shows any document as a plain HTML table
     of its elements (indented by depth), their attributes and their text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/">
        <html>
            <body>
                <table border="1" cellspacing="0" cellpadding="3">
                    <tr><th>Element</th><th>Attributes</th><th>Text</th></tr>
                    <xsl:for-each select="//*">
                        <tr>
                            <td><xsl:for-each select="ancestor::*">&#160;&#160;&#160;&#160;</xsl:for-each><xsl:value-of select="name()"/></td>
                            <td><xsl:for-each select="@*"><xsl:value-of select="name()"/>=<xsl:value-of select="."/><br/></xsl:for-each></td>
                            <td><xsl:for-each select="text()[normalize-space()]"><xsl:value-of select="normalize-space(.)"/><xsl:text> </xsl:text></xsl:for-each></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
