/*
 * Produces a comma-separated report, written row by row to a Writer, of each rule that
 * DispositionManager.getAllDispositionRules returns for the context user's home virtual server.
 * run loads the user's message bundle into m_msgBun and writes a localized header. It then hands
 * each rule to reportDispRule, which writes a cutoff summary row and passes each cutoff criterion
 * and retention phase to reportCutoffCriteria and reportRetentionPhase. It ends by listing the
 * record categories found by a DASL search. Every row goes through writeRow with the same five
 * fields, in the order getColumns returns. The helpers and getColumnMessages read m_msgBun rather
 * than taking it as a parameter, so they depend on run having set it first.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.AccedeRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.Cutoff;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DateCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DestroyRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.EndOfFiscalPeriodCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.MonthDayTimeIntervalCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TimeIntervalCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.TimerRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TransferRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.YearsMonthsDaysTimeSpanCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.reports.DispositionRulesReport;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.properties.DispositionRuleProperty;
import com.bridelin.webdav.properties.DocumentClassProperty;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * DispositionRulesReportImpl writes the disposition rules as comma-separated rows:
 * their cutoff criteria, retention phases and the record categories using them.
 * @see com.bridelin.storageServer.api.recordsManagement.reports.DispositionRulesReport
 */
public class DispositionRulesReportImpl implements InternalReport, DispositionRulesReport {
	
	/**
	 * Report name; the constructor requires it to be non-null, but setName replaces it without any
	 * check.
	 */
	private String m_name = null;
	/**
	 * Cache for getColumns, built on the first call. The same array is returned every time after
	 * that, so a caller that changes its elements changes later results.
	 */
	private String[] m_cols = null; 
	/**
	 * Virtual server given at construction and returned by getVirtualServer; run reads rules from
	 * the context user's home virtual server instead.
	 */
	private VirtualServer m_vServer = null;
	/**
	 * Localized bundle loaded at the start of each run for the context user's language. The row
	 * helpers, getNotApplicable, getPrintableDisplay and getColumnMessages all read it, so it
	 * stays null until run has reached that point.
	 */
	private MessageBundle m_msgBun = null;

	/**
	 * Field separator placed between the five escaped values of each row.
	 */
	private static final String DELIMETER = ",";
	/**
	 * Each row ends with a bare line feed and no carriage return.
	 */
	private static final String NEWLINE = "\n";
	/**
	 * These column keys serve twice: getColumns returns them unchanged, while run and
	 * getColumnMessages look them up in the bundle for display text.
	 */
	private static final String COL_DISPOSITION_RULE = "COL_DISPOSITION_RULE";
	private static final String COL_TYPE = "COL_TYPE";
	private static final String COL_STEP_NUMBER = "COL_STEP_NUMBER";
	private static final String COL_PHASE_NAME = "COL_PHASE_NAME";
	private static final String COL_DETAILS = "COL_DETAILS";	
	/**
	 * Bundle base name, passed together with the user's language code to MessageBundleFactory.
	 */
	private static final String MESSAGE_BUNDLE = "com.bridelin.storageServer.messages.Common";

	static {
		// Registers this class's identifier string with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/DispositionRulesReportImpl.java#16 $");
	}

	public DispositionRulesReportImpl(String p_name, VirtualServer p_vServer) throws BridelinException {
		// Both arguments are required; if either is null, the constructor fails with
		// InternalException before any field is set.
		if (p_name==null || p_vServer==null) {
			throw new InternalException("DispositionRulesReportImpl:76  null name or virtual server");
		}
		m_name=p_name;
		m_vServer=p_vServer;
	}

    /**
     * get the report name
     * 
     * @return the report name
     */
    public String getName(){
        return m_name;
    }
    
    /**
     * set the report name
     * 
     * @param p_name the name of this report
     */
    public void setName(String p_name){
        m_name = p_name;
    }
    
    /**
     * get the virtual server associated with this report
     * 
     * @return virtual server associated with this report
     */
    public VirtualServer getVirtualServer(){
        return m_vServer;
    }

    /**
     * get the report xml associated with this report
     * 
     * @param p_context The execution context, used to get current user information
     * @return an empty string
     */
    public String getReportXML(Context p_context) throws BridelinException {
        return "";
    }
       
    /**
     * runs and generates report
     * 
     * @param p_writer writer receiving the report rows
     * @param p_logger report logger
     * @param p_context The execution context, used to get current user information
     */
    public void run(Writer p_writer, ReportLogger p_logger, Context p_context) throws BridelinException {
    	try {
    		// Initialize variables
    		String l_langCode = p_context.getContextUser().getLanguageCode();
       		m_msgBun = MessageBundleFactory.getMessageBundle(MESSAGE_BUNDLE, l_langCode);
    		// A missing bundle is fatal, since every label, the header included, comes from it.
    		// The exception is thrown inside the try, so the catch logs it and then rethrows it
    		// unchanged.
    		if(m_msgBun==null) { throw new StorageServerException("DispositionRulesReportImpl:300 - Unable to get message bundle: " + MESSAGE_BUNDLE, p_context); }
    		
    		// Create header row
    		writeRow(p_writer, m_msgBun.getString(COL_DISPOSITION_RULE), m_msgBun.getString(COL_TYPE), m_msgBun.getString(COL_PHASE_NAME), m_msgBun.getString(COL_STEP_NUMBER), m_msgBun.getString(COL_DETAILS));
    		
    		// Iterate through all the disposition rules
    		VirtualServer l_vServer = p_context.getContextUser().getHomeDirectoryVirtualServer();
    		DispositionRule[] l_dispRules = DispositionManager.getAllDispositionRules(l_vServer, p_context);
    		// Rules are written one after another, so all rows of a rule stay together in the
    		// output.
    		for(int i=0; i<l_dispRules.length; i++) {
    			reportDispRule(p_writer, l_dispRules[i], p_context);
    		}
    	} catch (Exception l_ex) {
    		// Every failure is logged before leaving. StorageServerException passes through as it
    		// is; anything else, including an IOException from the writer, is wrapped together
    		// with the context.
    		XSSLog.logException(0, "DispositionRulesReportImpl:161", l_ex);
    		if (l_ex instanceof StorageServerException) { throw (StorageServerException) l_ex; }
    		throw new StorageServerException("DispositionRulesReportImpl:131", l_ex, p_context);
    	}
    }

    /**
     * return an array of columns associated with this report
     * @param p_context The execution context, used to get current user information
     * @return String array of column names for use by core user interface results display
     */
    public String[] getColumns(Context p_context) throws BridelinException {
        if(m_cols==null){
            ArrayList l_list = new ArrayList();
            l_list.add(COL_DISPOSITION_RULE);
            l_list.add(COL_TYPE);
            l_list.add(COL_PHASE_NAME);
            l_list.add(COL_STEP_NUMBER);
            l_list.add(COL_DETAILS);
            
            // Copies the list into a String array. This order must match both the header written
            // by run and the argument order of writeRow.
            m_cols = new String[l_list.size()];
            for(int i=0; i<m_cols.length; i++){
                m_cols[i] = (String)l_list.get(i);
            }    
        }
        return m_cols;
    }
    
    /**
     * Writes all rows for one rule in a fixed order: one cutoff summary row, one row per cutoff
     * criterion, then each retention phase's step rows and result row, and last one row per record
     * category using the rule.
     */
    protected void reportDispRule(Writer p_writer, DispositionRule p_dispRule, Context p_context) throws Exception {
    	// Initialize variables
    	Cutoff l_cutoff = p_dispRule.getCutoff(p_context);
    	String l_name = p_dispRule.getName(p_context);
    	String l_type = m_msgBun.getString("CUTOFF_CRITERIA");
    	String l_phaseName = getNotApplicable();
    	String l_stepNumber = getNotApplicable();
    	String l_details = "";

		// Write cutoff row (mode 1: all criteria required, mode 0: any criterion)
    	int l_cutMode = l_cutoff.getCutoffCriteriaMode(p_context);
    	// Mode 1 means all criteria are required and mode 0 means any one suffices. Any other
    	// value leaves details empty, but the summary row is still written.
    	if(l_cutMode==1) {
    		l_details=m_msgBun.getString("ALL_CUTOFF_CRITERIA_REQUIRED");
    	} else if(l_cutMode==0) {
    		l_details=m_msgBun.getString("ANY_CUTOFF_CRITERIA_REQUIRED");
    	}
    	// The summary row shares the CUTOFF_CRITERIA type and the not-applicable phase and step
    	// with the criterion rows; only its details tell it apart.
    	writeRow(p_writer, l_name, l_type, l_phaseName, l_stepNumber, l_details);
    	
		// Write each cutoff criteria in a row 
    	CutoffCriteria[] l_criteria = l_cutoff.getCutoffCriteria(p_context);
    	// A null criteria array is treated as empty, so only the summary row appears.
    	if(l_criteria==null) { l_criteria = new CutoffCriteria[0]; }
		for(int i=0; i<l_criteria.length; i++) {
			reportCutoffCriteria(p_writer, p_dispRule, l_criteria[i], p_context);			
		}
    	
    	// Write each retention phase in a row
    	RetentionPhase[] l_retPhases = p_dispRule.getRetentionPhases(p_context);
    	for(int i=0; i<l_retPhases.length; i++) {
    		reportRetentionPhase(p_writer, p_dispRule, l_retPhases[i], p_context);
    	}
    	
    	// Write the Record Categories using this Disposition Rule
		FileSystemEntry[] l_recCats = getRecordCategoriesUsingDispositionRule(p_dispRule, p_context);
		// A null result is treated as empty. Each category row shows the category's name followed
		// by its entry URL in parentheses; for example, a category named Finance gives "Finance ("
		// plus the URL plus ")".
		if(l_recCats==null) { l_recCats = new FileSystemEntry[0]; }
		
		for(int i=0; i<l_recCats.length; i++) {
			String l_rcrtype = m_msgBun.getString("RECORD_CATEGORY");
			String l_rcphaseName = getNotApplicable();
			String l_rcstepNumber = getNotApplicable();
			String l_rcdetails = l_recCats[i].getName() + " (" + RecordsManagementUtil.getEntryUrl(l_recCats[i], p_context) + ")";
			writeRow(p_writer, l_name, l_rcrtype, l_rcphaseName, l_rcstepNumber, l_rcdetails);
		}
    }
    
    /**
     * Builds a single row for one cutoff criterion. The details text is chosen by testing the
     * criterion's type in order: task, date, time interval, then years-months-days span. A type
     * that matches none of these still gets a row, with empty details.
     */
    protected void reportCutoffCriteria(Writer p_writer, DispositionRule p_dispRule, CutoffCriteria p_criteria, Context p_context) throws Exception {
    	// Initialize variables
    	String l_name = p_dispRule.getName(p_context);
    	String l_type = m_msgBun.getString("CUTOFF_CRITERIA");
    	String l_phaseName = getNotApplicable();
    	String l_stepNumber = getNotApplicable();
    	String l_details = "";

		if(p_criteria instanceof TaskCutoffCriteria) {		
			l_details = m_msgBun.getString("TASK") + " " + ((TaskCutoffCriteria) p_criteria).getTaskName();
			
		} else if(p_criteria instanceof DateCutoffCriteria) {
			DateCutoffCriteria l_dateCriteria = ((DateCutoffCriteria) p_criteria);
			
			// Only the language code builds the locale, with no country.
			Locale l_userLocal = new Locale(p_context.getContextUser().getLanguageCode());
			Calendar l_calendar = Calendar.getInstance(l_userLocal);
			// Calendar.set takes a zero-based month, so the criterion's month is passed in that
			// form, and getCalendarString adds one back when printing. The time fields keep their
			// current values but are never read.
			l_calendar.set(l_dateCriteria.getYear(), l_dateCriteria.getMonth(), l_dateCriteria.getDay());
			String l_dateString = getCalendarString(l_calendar, p_context.getContextUser().getDateFormat());
			 
			l_details = m_msgBun.getString("CUTOFF_DATE") + " " + l_dateString;

		} else if(p_criteria instanceof TimeIntervalCutoffCriteria) {
			// Initialize time interval variables (interval 0: yearly, 1: quarterly, 2: monthly)
			int l_timeInterval = ((TimeIntervalCutoffCriteria) p_criteria).getTimeInterval();			
			// Both fiscal year-end values are raised by one before display, whereas the month-day
			// criterion below raises only its month.
			int l_eofyd = RecordsManager5015.getEndOfFiscalYearDay(p_dispRule.getVirtualServer(p_context)) + 1;
			int l_eofym = RecordsManager5015.getEndOfFiscalYearMonth(p_dispRule.getVirtualServer(p_context)) + 1;
			// The interval wording is appended straight after this label, with no separator
			// between them.
			l_details = m_msgBun.getString("TIME_INTERVAL_CUTOFF"); 
			if(p_criteria instanceof EndOfFiscalPeriodCutoffCriteria) {
				// Interval 0 prints yearly, 1 quarterly and 2 monthly. Any other value leaves just
				// the label, as does a time-interval criterion that belongs to neither subclass.
				if(l_timeInterval==0) {
					l_details += m_msgBun.getString("ANNUALLY") + " " + m_msgBun.getString("ON_END_OF_FISCAL_YEAR_DATE") + ": " + l_eofym + "/" + l_eofyd; 
				} else if(l_timeInterval==1) {
					l_details += m_msgBun.getString("QUARTERLY") + " " + m_msgBun.getString("ON_END_OF_FISCAL_YEAR_DATE") + ": " + l_eofym + "/" + l_eofyd;
				} else if(l_timeInterval==2) {
					l_details += m_msgBun.getString("MONTHLY") + " " + m_msgBun.getString("ON_END_OF_FISCAL_YEAR_DATE") + ": " + l_eofym + "/" + l_eofyd;
				} 
			} else if(p_criteria instanceof MonthDayTimeIntervalCutoffCriteria) {
				// A month value of 2 from the criterion prints as 3, followed by the day
				// unchanged, for example "3/15".
				int l_month = ((MonthDayTimeIntervalCutoffCriteria) p_criteria).getMonth() + 1;
				int l_day = ((MonthDayTimeIntervalCutoffCriteria) p_criteria).getDay();
				if(l_timeInterval==0) {
					l_details += m_msgBun.getString("ANNUALLY") + " " + m_msgBun.getString("ON_THIS_DATE") + ": " + l_month + "/" + l_day;
				} else if(l_timeInterval==1) {
					l_details += m_msgBun.getString("QUARTERLY") + " " + m_msgBun.getString("ON_THIS_DATE") + ": " + l_month + "/" + l_day;
				} else if(l_timeInterval==2) {
					l_details += m_msgBun.getString("MONTHLY") + " " + m_msgBun.getString("ON_THIS_DATE") + ": " + l_month + "/" + l_day;
				}
			}
		
		} else if(p_criteria instanceof YearsMonthsDaysTimeSpanCutoffCriteria) {
			
			int l_years = ((YearsMonthsDaysTimeSpanCutoffCriteria) p_criteria).getYears();
			int l_months = ((YearsMonthsDaysTimeSpanCutoffCriteria) p_criteria).getMonths();
			int l_days = ((YearsMonthsDaysTimeSpanCutoffCriteria) p_criteria).getDays();
			// The formatted YEARS_MONTHS_DAYS message receives the counts as strings in years,
			// months, days order; a span of 1 year, 6 months and 0 days passes {"1","6","0"}.
			String[] l_args = {String.valueOf(l_years), String.valueOf(l_months), String.valueOf(l_days)};

			l_details += m_msgBun.getString("TIME_SPAN") + " " + m_msgBun.getFormattedString("YEARS_MONTHS_DAYS", l_args);
		}
		
		// Write the row
		writeRow(p_writer, l_name, l_type, l_phaseName, l_stepNumber, l_details);
	}
    
    /**
     * Writes one row per step of the phase, numbered from one, followed by one retention result
     * row whose step number is not applicable.
     */
    protected void reportRetentionPhase(Writer p_writer, DispositionRule p_dispRule, RetentionPhase p_retPhase, Context p_context) throws Exception {
    	// Initialize variables
    	String l_name = p_dispRule.getName(p_context);
    	String l_type = m_msgBun.getString("RETENTION_STEP");
    	String l_phaseName = p_retPhase.getName(p_context);
    	String l_stepNumString = "";
    	String l_details ="";
    	
    	// Write Retention Steps
    	RetentionStep[] l_steps = p_retPhase.getSteps(p_context);
    	// Null steps are treated as none, which leaves just the result row.
    	if(l_steps==null) { l_steps = new RetentionStep[0]; }
		for(int i=0; i<l_steps.length; i++) {
			// Superseded, task and timer steps each get their own details text.
			if(l_steps[i] instanceof SupersededRetentionStep) {
				l_details = m_msgBun.getString("RECORD_SUPERSEDED");
				
			} else if(l_steps[i] instanceof TaskRetentionStep) {
				TaskRetentionStep l_taskStep = (TaskRetentionStep) l_steps[i];
				l_details = m_msgBun.getString("TASK") + " " + l_taskStep.getTaskName();
				
			} else if(l_steps[i] instanceof TimerRetentionStep) {
				TimerRetentionStep l_timerStep = (TimerRetentionStep) l_steps[i];
				l_details = getPrintableDisplay(l_timerStep);
			}
			// Step numbers shown to users start at 1, so array index 0 prints as "1".
			int l_displayStepNum = i+1;
			l_stepNumString = Integer.valueOf(l_displayStepNum).toString();
			writeRow(p_writer, l_name, l_type, l_phaseName, l_stepNumString, l_details);			
		}

		// Write retention result
		RetentionResult l_result = p_retPhase.getRetentionResult(p_context);
		// The result row keeps the phase name but switches the type label and replaces the step
		// number with the not-applicable text.
		l_type = m_msgBun.getString("RETENTION_RESULT");
		l_stepNumString = getNotApplicable();
		if(l_result instanceof AccedeRetentionResult) {
			String l_accedeLoc = ((AccedeRetentionResult) l_result).getAccedeLocation();
			// The formatted message is given a single empty argument, and the accede location is
			// appended after it; transfer results are built the same way.
			l_details = m_msgBun.getFormattedString("FINAL_DISPOSITION_ACCESS_TO", new String[] { "" }) + l_accedeLoc;			
		} else if (l_result instanceof DestroyRetentionResult) {
			l_details = m_msgBun.getString("DELETE");
		} else if (l_result instanceof TransferRetentionResult) {
			String l_transferLoc = ((TransferRetentionResult) l_result).getTransferLocation();
			l_details = m_msgBun.getFormattedString("FINAL_DISPOSITION_TRANSFER_TO", new String[] {""}) + l_transferLoc;			
		} 
		writeRow(p_writer, l_name, l_type, l_phaseName, l_stepNumString, l_details);
    }
    
	/**
     * return the localized column names of this report
     * @return String array of column names for use by core user interface results display
     */
    protected String[] getColumnMessages(Context p_context) throws BridelinException{
        // Translates the column keys from getColumns into display names through m_msgBun, keeping
        // their order. This needs run to have loaded the bundle first.
        ArrayList l_cols_list = new ArrayList();
        String[] l_cols = getColumns(p_context);
        for(int i=0; i<l_cols.length; i++){
            l_cols_list.add(m_msgBun.getString(l_cols[i]));            
        }
        return (String[])l_cols_list.toArray(new String[0]);
    }
    
    /**
     * Prints the calendar's year, month and day in the order given by the first three characters
     * of ServletUtil.getDateOrder, separated by "/". An order starting "DMY" with day 7 and month
     * index 2 prints "7/3/" followed by the year. The order string must have at least three
     * characters. A character other than Y, M or D leaves that field empty but keeps its
     * separator.
     */
    private String getCalendarString(Calendar p_calendar, DateFormat p_dateFormat) {
        String l_dateOrder=ServletUtil.getDateOrder(p_dateFormat);
        StringBuffer l_return=new StringBuffer();
        for(int l_index=0; l_index<3; l_index++) {
            if(l_dateOrder.charAt(l_index)=='Y') {
                l_return.append(p_calendar.get(Calendar.YEAR));
            } else if(l_dateOrder.charAt(l_index)=='M') {
                // Calendar months start at 0, so one is added for display.
                l_return.append(p_calendar.get(Calendar.MONTH)+1);
            } else if(l_dateOrder.charAt(l_index)=='D') {
                l_return.append(p_calendar.get(Calendar.DAY_OF_MONTH));
            }
            // Separators follow only the first two fields, giving two slashes in total.
            if(l_index<2) {
                l_return.append("/");
            }
        }
        return l_return.toString();
    }

    /**
     * Values containing a comma, quote or line break are quoted, with inner quotes doubled. The
     * argument order (rule, type, phase, step, details) must match the header and getColumns.
     */
    private static void writeRow(Writer p_writer, String p_dispRule, String p_type, String p_phaseName, String p_stepNum, String p_details) throws IOException {  
    	StringBuffer l_row = new StringBuffer();
    	l_row.append(StringEscapeUtils.escapeCsv(p_dispRule));
    	l_row.append(DELIMETER);
    	l_row.append(StringEscapeUtils.escapeCsv(p_type));
    	l_row.append(DELIMETER);
    	l_row.append(StringEscapeUtils.escapeCsv(p_phaseName));
    	l_row.append(DELIMETER);
    	l_row.append(StringEscapeUtils.escapeCsv(p_stepNum));
    	l_row.append(DELIMETER);
    	l_row.append(StringEscapeUtils.escapeCsv(p_details));
    	l_row.append(NEWLINE);
    	p_writer.write(l_row.toString());
    }
    
    /**
     * Localized filler for the phase and step columns on rows where those columns have no meaning.
     */
    private String getNotApplicable() {
    	return m_msgBun.getString("NOT_APPLICABLE");
    }
    
	/**
	 * Builds the "wait" text from the timer's years, months and days, in that order. A count of 1
	 * uses the singular key, a count above 1 uses the plural key formatted with the count, and 0
	 * or less adds nothing. For example, years 2, months 0, days 1 gives WAIT, then YEARS_DURATION
	 * with 2, then DAY_DURATION, separated by spaces. It needs m_msgBun from run.
	 */
	public String getPrintableDisplay(TimerRetentionStep p_timerStep){
		StringBuffer l_ret = new StringBuffer(m_msgBun.getString("WAIT"));
		if(p_timerStep.getYears()==1){
			l_ret.append(" " + m_msgBun.getString("YEAR_DURATION"));
		} else if(p_timerStep.getYears() > 1) {
			l_ret.append(" " + m_msgBun.getFormattedString("YEARS_DURATION", Integer.valueOf(p_timerStep.getYears())) );
		}
		
		if(p_timerStep.getMonths()==1){
			l_ret.append(" " + m_msgBun.getString("MONTH_DURATION"));
		} else if(p_timerStep.getMonths() > 1) {
			l_ret.append(" " + m_msgBun.getFormattedString("MONTHS_DURATION", Integer.valueOf(p_timerStep.getMonths())));
		}
		
		if(p_timerStep.getDays()==1){
			l_ret.append(" " + m_msgBun.getString("DAY_DURATION"));
		} else if(p_timerStep.getDays() > 1) {
			l_ret.append(" " + m_msgBun.getFormattedString("DAYS_DURATION", Integer.valueOf(p_timerStep.getDays())));
		}
		return l_ret.toString();
	}
	
	/* 
	 * Runs a DASL search below the records management root for record categories using the given rule.
	 */
	public static FileSystemEntry[] getRecordCategoriesUsingDispositionRule(DispositionRule p_rule, Context p_context) throws BridelinException{
		StringBuffer l_query = new StringBuffer();

		//Header xml
		l_query.append("<?xml version=\"1.0\"?>\n");

		//basic search
		l_query.append("<D:searchrequest xmlns:D=\"DAV:\" ");
		// Prefix B carries the document class property namespace and C the classification
		// namespace of the rule's virtual server. X is the storage server namespace, used for the
		// disposition rule property and for the vserver and localpath elements.
		l_query.append(" xmlns:B=\"" + DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getNamespaceName() + "\"\n");
		l_query.append(" xmlns:C=\"" + ClassificationManager.getDocumentClassPropertyNamespace(p_rule.getVirtualServer(p_context)) +"\"\n");
		l_query.append(" xmlns:X=\"" + "http://www.bridelin.com/namespaces/StorageServer" + "\">\n");

		l_query.append("<D:basicsearch>\n");

		//select
		l_query.append("  <D:select>\n");
		// Only content length is selected; this method uses the returned entries themselves, not
		// any property values.
		l_query.append("    <D:prop><D:getcontentlength/></D:prop>\n");
		l_query.append("  </D:select>\n");

		//from
		l_query.append("  <D:from>\n");
		l_query.append("    <D:scope>\n");
		l_query.append("      <D:href>");
		l_query.append("</D:href>\n");
		// Infinite depth makes the search cover every level below the scope.
		l_query.append("      <D:depth>infinity</D:depth>\n");
		l_query.append("    </D:scope>\n");
		l_query.append("  </D:from>\n");

		//where clause
		l_query.append("  <D:where>\n");
		// Both conditions must hold: the entry's document class equals XY_RECORD_CATEGORY, and its
		// disposition rule property equals this rule's name.
		l_query.append("  <D:and>\n");
		l_query.append("<D:eq>\n");
		l_query.append("  <D:prop>\n");
		l_query.append("    <B:"+DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()+"/>\n");
		l_query.append("  </D:prop>\n");
		l_query.append("  <D:literal><![CDATA[");
		l_query.append("XY_RECORD_CATEGORY");
		l_query.append("]]></D:literal>\n");
		l_query.append("</D:eq>\n");
		l_query.append("<D:eq>\n");
		l_query.append("  <D:prop>\n");
		l_query.append("    <X:"+DispositionRuleProperty.DISPOSITIONRULE_PROPERTY_ID.getPropertyName()+"/>\n");
		l_query.append("  </D:prop>\n");
		l_query.append("  <D:literal><![CDATA[");
		// keep a "]]>" inside the rule name from closing the CDATA section
		String l_ruleName = p_rule.getName(p_context);
		// Splitting each "]]>" across two CDATA sections keeps the literal intact. A name "a]]>b"
		// is written as "a]]]]><![CDATA[>b", which an XML parser reads back as "a]]>b".
		l_query.append(l_ruleName == null ? l_ruleName : l_ruleName.replace("]]>", "]]]]><![CDATA[>"));
		l_query.append("]]></D:literal>\n");
		l_query.append("</D:eq>\n");
		l_query.append("</D:and>");
		l_query.append("</D:where>\n");

		//end basic search
		l_query.append("</D:basicsearch>\n");

		//virtual server
		l_query.append("<X:vserver>");
		// The virtual server name passes through makeHtmlSafe so that markup characters in it
		// cannot break the element.
		l_query.append(ServletUtil.makeHtmlSafe(p_rule.getVirtualServer(p_context).getName()));
		l_query.append("</X:vserver>\n");

		//full system path
		l_query.append("<X:localpath>");
		// The search runs under the records management root directory of the rule's virtual
		// server, encoded with string2HttpSafe.
		l_query.append(ServletUtil.string2HttpSafe(RecordsManager5015.getRMRootDirectory(p_rule.getVirtualServer(p_context))));
		l_query.append("</X:localpath>\n");

		l_query.append("</D:searchrequest>\n");
		String l_queryString = l_query.toString();

		DaslStatement l_daslStatement = new DaslStatement(l_queryString, p_context, false, true);
		DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(false);
		ArrayList l_results = new ArrayList();
		// Entries are collected in the order the result set yields them.
		while(l_daslResult.nextEntry()){
			l_results.add(l_daslResult.getCurrentEntry());
		}

		// Each collected entry must be a FileSystemEntry, or toArray throws ArrayStoreException.
		// When nothing matches, the result is an empty array.
		return (FileSystemEntry[])l_results.toArray(new FileSystemEntry[0]);
	}
}
