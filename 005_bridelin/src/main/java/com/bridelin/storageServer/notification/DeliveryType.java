package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**	supported delivery types for notifications: API and DB values are enumerated
 */
public abstract class DeliveryType
	{
	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/DeliveryType.java,v 51.1 2005/11/15 02:31:59 devel Exp $");
	}

	/** Method to convert from API to the string used in the database	*/
	protected static String dbFromEnum(int deliveryType)
		{
		return DeliveryMethod.getDBDeliveryType(deliveryType);
		}

	/** Method to convert from the string used in the database to API enumeration */
	protected static int enumFromDB(String deliveryType)
		{
		return DeliveryMethod.getDeliveryType(deliveryType);
		}

	/** Returns a string representation of a DeliveryType (for debugging only)	*/
	public static String toString(int p_deliveryType)
		{
		try
		{
		// Any exception from the conversion becomes a fixed marker string, so this never throws
		// and is fit only for logs and debugging.
		return dbFromEnum(p_deliveryType);
		} catch (Exception l_e) {
			return "UNKNOWN-DELIVERY-TYPE";
		}
		}

	// Class can't be instantiated; specifies delivery types
	private DeliveryType()
		{
		}

	/**
	 * The API value for email delivery; the database string comes from DeliveryMethod, not from
	 * this class.
	 */
	public static final int EMAIL_DELIVERY = 0;
	}
