/* Stand-in for the licence manager. No licence key can be had, so every check refuses,
 * whatever the licence file path holds. */
package com.talrabex.insight.core.license;

public class InsightLicenseManager
{
	public InsightLicenseManager(String licenseFilePath)
	{
	}

	public boolean checkXMLGatewayLicense()
	{
		return false;
	}
}
