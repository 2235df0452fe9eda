package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkAddressParameter extends ParameterImpl
{

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/admin/NetworkAddressParameter.java#1 $");
		}

	public NetworkAddressParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
		{
		super(p_index, p_name, p_defaultValue, p_isGlobal);
		}

	/**
	 * Returns null for an empty or unresolvable value. A host name may cause a DNS lookup on every
	 * call.
	 */
	public InetAddress getNetworkAddressValue()
		{
		String l_value = getValue();
		if(l_value != null && !l_value.equals(""))
			{
			try
				{
				return InetAddress.getByName(l_value);
				}
			catch(UnknownHostException l_uhe)
				{
				}
			}
		return null;
		}

	/**
	 * Any value is accepted for this parameter, so this always returns null.
	 * @see IntegerParameter#checkValid
	 */
	protected String checkValid(final String p_value)
		{
		// Nothing is rejected, so a bad host shows up only as null from getNetworkAddressValue.
		return /*any value is accepted*/null;
		}

	}  /* class */
