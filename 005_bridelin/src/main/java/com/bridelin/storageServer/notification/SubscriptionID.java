/*
 * Wraps the integer sequence number that identifies a subscription. The no-argument constructor
 * draws a fresh number from SequenceGenerator, the int constructor rebuilds an existing ID, and
 * toString renders the bare number.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;

/**
 * Class <DFN>SubscriptionID</DFN>
 * Subscription identifier; new IDs are taken from the xyf_subscriptions sequence.
 */


public class SubscriptionID
{
	public String toString()
	{
		return Integer.toString(getSequenceNumber());
	}

  protected SubscriptionID() throws InternalException
  {
		// Each call consumes a new sequence value; a generator failure propagates as
		// InternalException.
		m_sequenceNumber = SequenceGenerator.getNextval("xyf_subscriptions");
  }

	protected SubscriptionID(int p_sequenceNumber)
	{
		m_sequenceNumber = p_sequenceNumber;
	}
	
	protected int getSequenceNumber()
	{
		return m_sequenceNumber;
	}
 	
	private int m_sequenceNumber;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionID.java#17 $");
	}
}
