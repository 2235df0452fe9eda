/*
 * Declares a Report subtype that carries the settings for a record folder report: six boolean
 * flags, a long vital review interval, and before/after Timestamp pairs for the cutoff and dispose
 * dates.
 */
package com.bridelin.storageServer.api.recordsManagement.reports;

import com.bridelin.storageServer.api.reports.Report;

import java.sql.Timestamp;

public interface RecordFolderReport extends Report
{
	/**
	 * Each flag is a primitive boolean, so it has no unset state and reads false until it is set.
	 */
	public void setVital(boolean vital);
	public boolean getVital();
	public void setFrozen(boolean frozen);
	public boolean getFrozen();
	public void setCutoff(boolean cutoff);
	public boolean getCutoff();
	public void setDestroyed(boolean destroyed);
	public boolean getDestroyed();
	public void setTransfered(boolean transfered);
	public boolean getTransfered();
	public void setAcceded(boolean acceded);
	public boolean getAcceded();
	/**
	 * A primitive long, so it cannot be left unset, and the interface gives it no unit.
	 */
	public long getVitalReviewInterval();
	public void setVitalReviewInterval(long interval);
	
	/**
	 * The cutoff and dispose dates each have a before and an after Timestamp, and no ordering
	 * between the two is enforced here.
	 */
	public Timestamp getCutoffDateBefore();
	public void setCutoffDateBefore(Timestamp cutoffDateBefore);
	public Timestamp getCutoffDateAfter();
	public void setCutoffDateAfter(Timestamp cutoffDateAfter);
	
	public Timestamp getDisposeDateBefore();
	public void setDisposeDateBefore(Timestamp disposeDateBefore);
	public Timestamp getDisposeDateAfter();
	public void setDisposeDateAfter(Timestamp disposeDateAfter);	
	
}
