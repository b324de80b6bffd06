package com.evmeno.smartconfig;

/**
 * Ends a provisioning run: the code is 101 (no Wi-Fi), 102 (no or a changed BSSID), 104 (timeout),
 * or the progress reached when the user cancelled. Unchecked, since sendPayload throws it without
 * declaring it.
 */
public class OneShotException extends RuntimeException
{
	/**
	 * The code is carried only in the message; the exception keeps no field for it.
	 */
	public OneShotException(int errorCode)
	{
		super("SmartConfig stopped: " + errorCode);
	}
}
