/*
 * Declares a Report subtype that adds no members of its own.
 */
package com.bridelin.storageServer.api.recordsManagement.reports;

import com.bridelin.storageServer.api.reports.Report;

public interface RecordCategoryReport extends Report
{
}
