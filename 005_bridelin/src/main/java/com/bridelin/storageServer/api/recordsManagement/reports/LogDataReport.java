/*
 * Declares a Report subtype that carries the filter settings for a log data report: audited action
 * types, principal IDs, a start and end Timestamp, and a directory, each as a setter/getter pair.
 */
package com.bridelin.storageServer.api.recordsManagement.reports;

import com.bridelin.storageServer.api.actionLog.ActionType;
import com.bridelin.storageServer.api.reports.Report;

import java.sql.Timestamp;

public interface LogDataReport extends Report
{
	/**
	 * Arrays are passed whole, and the interface leaves copying and null handling to the
	 * implementer.
	 */
	public void setAuditedActions(ActionType[] actionTypes);
	public ActionType[] getAuditedActions();
    public void setAuditedPrincipalIDs(String[] userIDs);
	public String[] getAuditedPrincipalIDs();
	/**
	 * The start and end are separate Timestamps, and the interface does not check their order.
	 */
	public void setStartDate(Timestamp startDate);
	public Timestamp getStartDate();
	public void setEndDate(Timestamp endDate);
	public Timestamp getEndDate();
	public void setFromDirectory(String fromDir);
	public String getFromDirectory();
	
}
