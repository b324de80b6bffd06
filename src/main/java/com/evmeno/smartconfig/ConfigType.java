package com.evmeno.smartconfig;

/**
 * The provisioning protocols SmartConfig.createProtocol can make.
 */
public enum ConfigType
{
	/**
	 * This is the only protocol, so createProtocol can make nothing else.
	 */
	UDP
}
