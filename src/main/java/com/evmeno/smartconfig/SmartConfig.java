/*
 * Factory that returns a UdpSmartConfig for ConfigType.UDP and null for any other type, including
 * null.
 */
package com.evmeno.smartconfig;

public class SmartConfig
{
	private final String version = "1.0.10";
	
	public SmartConfig()
	{
	}

	public SmartConfigListener createProtocol(ConfigType type)
	{
		SmartConfigListener protocol = null;
		
		if (type == ConfigType.UDP)
		{
			protocol = new UdpSmartConfig();
		}
		
		return protocol;
	}
}
