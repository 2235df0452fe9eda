package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;

public class DispositionUtil {

	/** The root retention step activity type. */
	public static final String RETENTION_ACTION = "RETENTION_ACTION";
	/** The ability for a task role */
	public static final String ABILITY = "ABILITY";
	/** This retention step activity is marked as TASK so simple tasks could be recognized. */
	public static final String TASK = "TASK";
	/** This retention step activity is marked as TASK_RETENTION_STEP */
	public static final String TASK_RETENTION_STEP = "TASK_RETENTION_STEP";
	/** This retention step activity is marked as TIMER_RETENTION_STEP*/
	public static final String TIMER_RETENTION_STEP = "TIMER_RETENTION_STEP";
	/** This retention step is marked as SUPERSEDED_RETENTION_STEP */
	public static final String SUPERSEDED_RETENTION_STEP = "SUPERSEDED_RETENTION_STEP";
	/** This retention step activity is marked as SUPERSEDED so simple tasks could be recognized. */
	public static final String SUPERSEDED = "SUPERSEDED";
	/** This retention step activity is marked as TIMER for TimePeriod criteria. */
	public static final String TIMER = "TIMER";
	/**The location where the entry is accessed*/
	public static final String ACCEDE_LOCATION = "ACCEDE_LOCATION";
	/** The attribute representing the date/time activity was actually completed. */
	public static final String DATE_COMPLETED = "DATE_COMPLETED";
	/** The attribute representing the date/time activity was expected to be completed. */
	public static final String EXPECTED_DATE_COMPLETED = "EXPECTED_DATE_COMPLETED";
	/** The operand holding the type of an activity.*/
	public static final String TYPE = "TYPE";
	/** The <type> specifying that the file is to be Transferred.*/
	public static final String TRANSFER = "TRANSFER";
	/** The <type> specifying that the file is to be Acceded.*/
	public static final String ACCEDE = "ACCEDE";
	/** The <type> specifying that the FileSystemEntry should be Destroyed. */
	public static final String DESTROY = "DESTROY";
	/** The off-hold status. */
	public static final String OFF_HOLD = "OFF_HOLD";
	/**The Ability needed to take the TASK activities*/
	public static final String TASK_ROLE = "TASK_ROLE";
	/**The Ability needed to take the SUPERSEDED activities*/
	public static final String SUPERSEDED_ROLE = "SUPERSEDED_ROLE";
	/** The default timestamp value. */
	public static final String DEFAULT_TIMESTAMP = "";
	/** The destination for where the file will be transferred. */
	public static final String TRANSFER_LOCATION = "TRANSFER_LOCATION";
	/** defines the virtual server for which a repeat interval is set. */
	public static final String VIRTUAL_SERVER = "VIRTUAL_SERVER";
	/** The key for the disposition schedule's ID that is used to mark the tasks. */
	public static final String DISPOSITION_SCHEDULE = "DISPOSITION_SCHEDULE";
	/** The cutoff activity type */
	public static final String CUTOFF = "CUTOFF";
	/** A text denoting a day */
	public static final String DAY = "DAY";
	/** A text denoting a month */
	public static final String MONTH = "MONTH";
	/** A text denoting a year */
	public static final String YEAR = "YEAR";
	/** A date */
	public static final String DATE = "DATE";
	/** A date cutoff criteria */
	public static final String DATE_CUTOFF_CRITERIA = "DATE_CUTOFF_CRITERIA";
	/** A Task cutoff criteria */
	public static final String TASK_CUTOFF_CRITERIA = "TASK_CUTOFF_CRITERIA";
	/** A month/day/time interval cutoff criteria */
	public static final String MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA = "MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA";
	/** An end-of-fiscal-period cutoff criteria */
	public static final String END_OF_FISCAL_PERIOD_CUTOFF_CRITERIA = "END_OF_FISCAL_PERIOD_CUTOFF_CRITERIA";
	/** A superseded cutoff criteria */
	public static final String SUPERSEDED_CUTOFF_CRITERIA = "SUPERSEDED_CUTOFF_CRITERIA";
	/** A years/months/days/time span cutoff criteria */
	public static final String YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA = "YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA";
	/** A text denoting days */
	public static final String DAYS = "DAYS";
	/** A text denoting months */
	public static final String MONTHS = "MONTHS";
	/** A text denoting years */
	public static final String YEARS = "YEARS";
	/** A text denoting a time interval */
	public static final String TIME_INTERVAL = "TIME_INTERVAL";

	/* ------------------------------------------------------------
	 * 
	 * Public methods
	 * 
	 * ------------------------------------------------------------ */

	public static int[][] getAllQuarterlyDates(int p_firstMonth, int p_firstDay) {

		int[][] l_dates = new int[4][2];
		int l_nextMonth = p_firstMonth;
		
		// start from the first quarter's month
		while( l_nextMonth > 2 ) {
			l_nextMonth -= 3;
		}

		for (int i = 0; i < 4; i++) {

			int l_nextDay = p_firstDay;

			// step back to the last valid day of the month
			while ( !DispositionRuleUtil.isValid(l_nextMonth, l_nextDay) ) {
				l_nextDay--;
			}

			l_dates[i][0] = l_nextMonth;
			l_dates[i][1] = l_nextDay;

			// Wraps past the last quarter back to the start, e.g. month 10 becomes 1.
			if (l_nextMonth > 8) {
				l_nextMonth -= 9;
			} else {
				l_nextMonth += 3;
			}
		}

		return l_dates;
	}

	/**
	 * Returns twelve {month, day} pairs, one per month starting at month 0; p_firstMonth is not
	 * used.
	 */
	public static int[][] getAllMonthlyDates(int p_firstMonth, int p_firstDay) {

		int[][] l_dates = new int[12][2];
		int l_nextMonth = 0;

		for (int i = 0; i < 12; i++) {

			int l_nextDay = p_firstDay;

			// step back to the last valid day of the month
			while ( !DispositionRuleUtil.isValid( l_nextMonth, l_nextDay)) {
				l_nextDay--;
			}

			l_dates[i][0] = l_nextMonth;
			l_dates[i][1] = l_nextDay;

			// Month 11 wraps to 0; the wrap is only reached after the last entry is filled.
			if (l_nextMonth > 10) {
				l_nextMonth -= 11;
			} else {
				l_nextMonth += 1;
			}
		}

		return l_dates;
	}

	/* Adds the disposition end-transaction listener as a sync listener. */
	public static void registerEndTransactionListener() throws InternalException {
		
		// Registered as a sync listener, so it runs within the event's own processing; calling
		// this twice may add it twice.
		StorageServerEventBrokerImpl.addSyncListener(DispositionEndTransactionListener.getInstance() );

    }

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionUtil.java#17 $");
	}

}
