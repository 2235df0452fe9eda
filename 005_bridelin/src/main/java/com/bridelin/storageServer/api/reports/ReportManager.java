package com.bridelin.storageServer.api.reports;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.reports.DispositionRulesReport;
import com.bridelin.storageServer.api.recordsManagement.reports.FilePlanReport;
import com.bridelin.storageServer.api.recordsManagement.reports.LogDataReport;
import com.bridelin.storageServer.api.recordsManagement.reports.RecordCategoryReport;
import com.bridelin.storageServer.api.recordsManagement.reports.RecordFolderReport;
import com.bridelin.storageServer.api.recordsManagement.reports.RecordReport;
import com.bridelin.storageServer.api.recordsManagement.reports.RolesReport;
import com.bridelin.storageServer.api.recordsManagement.reports.TotalNumberOfRecordsReport;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.recordsManagement.reports.DispositionRulesReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.FilePlanReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.InternalReport;
import com.bridelin.storageServer.recordsManagement.reports.LogDataReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.RecordCategoryReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.RecordFolderReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.RecordReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.ReportThread;
import com.bridelin.storageServer.recordsManagement.reports.RolesReportImpl;
import com.bridelin.storageServer.recordsManagement.reports.TotalNumberOfRecordsReportImpl;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager5;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;

import java.util.ArrayList;

/**
 * Provides storage and retrieval logic for Report Objects, as
 * well as the methods needed to run these reports. It includes 
 * defined constants for all the available report types.
 */
public class ReportManager
{
	private static final String 	_CVSHEADER = "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/reports/ReportManager.java,v 1.14 2007/01/30 22:22:19 rroe Exp $";
	
	static
	{
		ClassVersionCache.addClass(_CVSHEADER);
	}
	
	public static final String 	RECORD_REPORT					= "RECORD_REPORT";
	public static final String  RECORD_FOLDER_REPORT			= "RECORD_FOLDER_REPORT";
	public static final String  RECORD_CATEGORY_REPORT			= "RECORD_CATEGORY_REPORT";	
	public static final String  TOTAL_NUM_RECORDS_REPORT		= "TOTAL_NUM_RECORDS_REPORT";
	public static final String 	ROLES_AND_ABILTIES_REPORT		= "ROLES_AND_ABILITIES_REPORT";
	public static final String 	FILE_PLAN_REPORT				= "FILE_PLAN_REPORT";
	public static final String 	LOG_DATA_REPORT					= "LOG_DATA_REPORT";
	public static final String  DISPOSITION_RULES_REPORT		= "DISPOSITION_RULES_REPORT";
	
	public static final String XY_ABILITY_TO_RUN_REPORTS_ALL	= "XY_ABILITY_TO_RUN_REPORTS_ALL";
	public static final String XY_ABILITY_TO_RUN_REPORTS		= "XY_ABILITY_TO_RUN_REPORTS";
		
	public static final String REPORT_PROPERTY_NAME			= "ReportPropertyName";
	public static final String REPORT_PROPERTY_VALUE			= "ReportPropertyValue";
	public static final String REPORT_PROPERTY_TYPE			= "ReportPropertyType";


	/**
	 * Runs the report to produce a report output in the specified location
	 *
	 * @param p_report Provides the input to generate the report 
	 * @param p_file_name full name of the output file
	 * @param p_outVServer  The virtual server where the file is to be located
	 * @param p_context context of the transaction
	 * @throws BridelinException
	 */
	public static void run(     Report p_report,
									String p_file_name,
									VirtualServer p_outVServer,
									Context p_context )
	throws MaxReportThreadExceededException, BridelinException
	{
		
		// Permission is checked against the report's own virtual server, which may differ from the
		// output server.
		if(!hasReportAbility(p_report.getVirtualServer(), p_context))
		{
			throw new StorageServerException("ReportManager:266 user does not have the ability", p_context);
		}
		
		//check for existence of parent directory
		String l_parent_name = FileSystemUtil.getParentFullName(p_file_name);
		// The output's parent must already exist as a directory on the output server; a missing
		// entry or a plain file fails here.
		if ( !( FileSystem.getEntry(p_outVServer, l_parent_name, false, p_context) instanceof FileSystemDirectory) )
			throw new StorageServerException("Output directory does not exist", p_context);
			
		ReportThread l_thread = ReportThread.getInstance(p_report, 
								p_file_name, 
								p_outVServer, 
								p_context );
			
		// A null thread means the concurrent report-thread limit has been reached.
		if ( l_thread == null ) 
			throw new MaxReportThreadExceededException("ReportManager:56 ", p_context);
		
		// The report runs asynchronously; this method returns before the output file is written.
		l_thread.start();
	}
	
	/**
	 *  Stores the definition for the report as properties of the context user
	 *  
	 * @param p_report  the report object to be saved
	 * @param p_context context of the transaction
	 * @throws BridelinException
	 */
	public static void save(Report p_report, Context p_context)
	throws BridelinException 
	{		

		String l_reportName = p_report.getName();

		// Stored reports are keyed by name, so an unnamed report cannot be saved.
		if ( l_reportName == null )
		 throw new StorageServerException("ReportManager:72 null report name", p_context);

		VirtualServer l_vserver = p_report.getVirtualServer();

		if(!hasReportAbility(l_vserver, p_context))
		{
			throw new StorageServerException("ReportManager:266 user does not have the ability", p_context);
		}
		
		// Assumes every Report passed in is also an InternalReport; any other implementation fails
		// here with a ClassCastException.
		String l_reportXML = ((InternalReport)p_report).getReportXML( p_context );	
		String l_reportType =   getReportType(p_report); 
		// Only these five types can be stored. Roles, total-number-of-records and
		// disposition-rules reports are rejected here.
		if( (RECORD_REPORT.equals(l_reportType)|| 
				RECORD_FOLDER_REPORT.equals(l_reportType) ||
				RECORD_CATEGORY_REPORT.equals(l_reportType) ||					
				FILE_PLAN_REPORT.equals(l_reportType) ||
				LOG_DATA_REPORT.equals(l_reportType)  
			) == false )
		{
			throw new StorageServerException("ReportManager:184 Attempted to save a report type that cannot be saved", p_context);
		}
		
		// Saved reports are kept as three parallel string-array properties of the context user.
		// Entry i of names, types and values describes the same report, so the arrays must always
		// have equal length and be rewritten together.
		String l_reportNames[] = getPropertyValue( getNamePropDef(p_context), p_context );
		String l_reportTypes[] = getPropertyValue( getTypePropDef(p_context), p_context );
		String l_reportValues[] = getPropertyValue( getValuePropDef(p_context), p_context );
		//null values would appear for all property values or none
		if ( l_reportNames !=null )
		{	
			// Mismatched lengths mean the parallel arrays no longer line up, so no index can be
			// trusted for an update.
			if   (l_reportNames.length!=l_reportTypes.length || 
					l_reportNames.length!=l_reportValues.length )
			{
					throw new StorageServerException("ReportManager:108 report properies of unequal length", p_context);
			}
			
			int l_index = 0;
		
			// When the loop finds no match, l_index ends equal to the array length; the check
			// below relies on that to choose append instead of overwrite.
			for ( l_index=0; l_index < l_reportNames.length; l_index++ )
			{
			
				if ( l_reportName.equals(l_reportNames[l_index]) )
				{
					// Saving under an existing name replaces that entry's XML and type in place,
					// so names stay unique.
					l_reportValues[l_index] = l_reportXML;
					l_reportTypes[l_index] = l_reportType;
					break;
				}	
			}
			
			// New name: copy all entries and append the new report at the end of each array. For
			// example, names [A, B] plus C become [A, B, C], and the types and values gain their
			// third entry at the same position.
			if ( l_index == l_reportNames.length )
			{
				ArrayList l_listName = new java.util.ArrayList();
				ArrayList l_listType = new java.util.ArrayList();
				ArrayList l_listValue = new java.util.ArrayList();
			
				for ( int i=0; i < l_reportNames.length; i++ )
				{
					l_listName.add( l_reportNames[i] );	
					l_listType.add( l_reportTypes[i] );
					l_listValue.add( l_reportValues[i] );
				}
				
				l_listName.add( l_reportName );	
				// The list is one longer than the passed array, so toArray allocates a new
				// String[] of the list's size.
				l_reportNames = (String[]) 
					l_listName.toArray( l_reportNames); 
			
				l_listType.add(l_reportType );	
				l_reportTypes = (String[]) 
					l_listType.toArray(l_reportTypes);
			
				l_listValue.add( l_reportXML );	
				l_reportValues = (String[]) 
					l_listValue.toArray( l_reportValues );
			}
		} 	
		else
		{
			// Names absent while types or values exist means the stored state is inconsistent.
			if (l_reportTypes!=null || l_reportValues!=null)
			{
				throw new StorageServerException("ReportManager:94 report properies of unequal length", p_context);
			}	
		
			l_reportNames = new String[1];
			l_reportNames[0] = p_report.getName();
		
			l_reportTypes = new String[1];
			l_reportTypes[0] = l_reportType;
		
			l_reportValues = new String[1];
			l_reportValues[0] = l_reportXML;
		}

		// All three arrays are written back even when only one entry changed, keeping their
		// positions aligned.
		setPropertyValue( getNamePropDef(p_context), l_reportNames, p_context );
		setPropertyValue( getValuePropDef(p_context), l_reportValues, p_context );
		setPropertyValue( getTypePropDef(p_context), l_reportTypes, p_context );

	}
	
	/*
	 * Returns the saved report specified
	 * 
	 * @param p_reportName name of the report to be retrieved
	 * @param p_vServer  The virtual server of the report
	 * @param p_context  context of the transaction
	 * @return a Report object for a saved report
	 * Returns null if no report
	 * @throws BridelinException
	 */
	public static Report getSavedReport ( String p_reportName,
										  VirtualServer p_vServer,
									      Context p_context)
	throws BridelinException 
	{
	
		// A null name is rejected up front because the lookup calls p_reportName.equals on each
		// stored name.
		if ( p_reportName == null )
		throw new StorageServerException("ReportManager:142 null report name", p_context);

		String l_reportNames[] = getPropertyValue( getNamePropDef(p_context), p_context );
		String l_reportTypes[] = getPropertyValue( getTypePropDef(p_context), p_context );
		String l_reportValues[] = getPropertyValue( getValuePropDef(p_context), p_context );

		//null values would appear for all property values or none
		if ( l_reportNames == null ) 
		{
			// No stored properties at all simply means no saved reports, so null is returned
			// rather than an error.
			if (l_reportTypes==null && l_reportValues==null)
				return null;
			else
				throw new StorageServerException("ReportManager:175  unequal length for properties ", p_context);
		}
		else if ( l_reportNames.length!=l_reportTypes.length || 
				  l_reportNames.length!=l_reportValues.length )
		throw new StorageServerException("ReportManager:181  unequal length for properties ", p_context);
		
		int l_index = 0;

		// Linear search by exact, case-sensitive name; the first match wins.
		for ( l_index=0; l_index < l_reportNames.length; l_index++ )
		{
			if ( p_reportName.equals(l_reportNames[l_index]) )
			break;
		}	

		if ( l_index == l_reportNames.length ) return null;

		String l_reportType = l_reportTypes[l_index];			
		String l_reportXML = l_reportValues[l_index];	
		
		// Record, record folder and log data reports are rebuilt from the stored XML. Record
		// category and file plan reports are rebuilt from the virtual server only, so their saved
		// XML is not read here.
		if ( RECORD_REPORT.equals(l_reportType) )
		return( new RecordReportImpl(p_reportName, l_reportXML) );

		else if ( RECORD_FOLDER_REPORT.equals(l_reportType) )
		return( new RecordFolderReportImpl(p_reportName, l_reportXML) );

		else if ( RECORD_CATEGORY_REPORT.equals(l_reportType) )
		return( new RecordCategoryReportImpl(p_reportName, p_vServer) );

		else if ( FILE_PLAN_REPORT.equals(l_reportType) )
		return( new FilePlanReportImpl(p_reportName, p_vServer) );

		else if ( LOG_DATA_REPORT.equals(l_reportType) )
		return( new LogDataReportImpl(p_reportName, l_reportXML, p_context) );

		// A stored type outside the five savable types ends up here.
		throw new StorageServerException("ReportManager:161 report type not found", p_context);

	}

	/**
	 * Provides a reference to an implementation of system provided report.
	 * 
	 * This method should NOT be used to retrieve saved reports
	 * 
	 * @throws BridelinException 
	 */
	public static Report getReportInstance(String p_reportType, String p_reportName, VirtualServer p_vServer )
	throws BridelinException
	{
		// Builds a fresh report from its type constant; unknown or null types fall through to the
		// InternalException below.
		if ( RECORD_REPORT.equals(p_reportType) )
			return( new RecordReportImpl(p_reportName, p_vServer ) );

		else if ( RECORD_FOLDER_REPORT.equals(p_reportType) )
			return( new RecordFolderReportImpl(p_reportName, p_vServer ) );

		else if ( RECORD_CATEGORY_REPORT.equals(p_reportType) )
			return( new RecordCategoryReportImpl(p_reportName, p_vServer ) );
		
		else if ( ROLES_AND_ABILTIES_REPORT.equals(p_reportType) )
			return( new RolesReportImpl(p_reportName, p_vServer ) );
		
		else if ( FILE_PLAN_REPORT.equals(p_reportType) )
			return( new FilePlanReportImpl(p_reportName, p_vServer ) );

		else if ( LOG_DATA_REPORT.equals(p_reportType) )
			return( new LogDataReportImpl(p_reportName, p_vServer ) );
		
		else if ( TOTAL_NUM_RECORDS_REPORT.equals(p_reportType) )
			return( new TotalNumberOfRecordsReportImpl(p_reportName, p_vServer ) );
		
		else if ( DISPOSITION_RULES_REPORT.equals(p_reportType) )
			return( new DispositionRulesReportImpl(p_reportName, p_vServer ) );
					
		throw new InternalException("ReportManager:161 report type not found");		
	}

	/**
	 * Deletes a saved report based on the report name
	 * 
	 * @param p_reportName  name of the report to be deleted
	 * @param p_vServer  The virtual server of the report
	 * @param p_context  context of the transaction
	 * @throws BridelinException
	 */
    public static void deleteReport (	String p_reportName, 
										VirtualServer p_vServer,
										Context p_context) 
	throws BridelinException 
	{
		if ( p_reportName == null ) 
			throw new StorageServerException("ReportManager:254 null report name", p_context);

		// The saved report is loaded first so that the ability check uses that report's virtual
		// server. A name that is not saved returns quietly without any permission check.
		Report l_report = getSavedReport(p_reportName, p_vServer, p_context);

		//in case the this report did not exist
		if ( l_report == null ) return;

		VirtualServer l_vserver = l_report.getVirtualServer();

		if(!hasReportAbility(l_vserver, p_context))
		{
			throw new StorageServerException("ReportManager:266 user does not have the ability", p_context);
		}

		String l_reportNames[] = getPropertyValue( getNamePropDef(p_context), p_context );
		String l_reportTypes[] = getPropertyValue( getTypePropDef(p_context), p_context );
		String l_reportValues[] = getPropertyValue( getValuePropDef(p_context), p_context );

		//null values would appear for all property values or none
		//In case this did not exist, no change in output
		if ( l_reportNames == null )
		{
			if (l_reportTypes==null && l_reportValues==null)
				return;
			else
				throw new StorageServerException("ReportManager:260 report properies of unequal length", p_context);
		}	
		else if ( l_reportNames.length!=l_reportTypes.length || 
				l_reportNames.length!=l_reportValues.length )
		{
			throw new StorageServerException("ReportManager:266 report properies of unequal length", p_context);
		}
			
		
		int l_index = 0;

		// Same exact-name search as getSavedReport. If the name vanished after the lookup above,
		// nothing is written.
		for ( l_index=0; l_index < l_reportNames.length; l_index++ )
		{
			if ( p_reportName.equals(l_reportNames[l_index]) )
			    break;
		}	

		if ( l_index == l_reportNames.length ) return;

		ArrayList l_listName = new java.util.ArrayList();
		ArrayList l_listType = new java.util.ArrayList();
		ArrayList l_listValue = new java.util.ArrayList();
		
		// Copies every entry except the matching one, so all three arrays shrink by one at the
		// same position. For example, names [A, B, C] with B deleted become [A, C].
		for ( int i=0; i < l_reportNames.length; i++ )
		{ 	
			if ( i!= l_index )
			{
				l_listName.add( l_reportNames[i] );	
				l_listType.add( l_reportTypes[i] );
				l_listValue.add( l_reportValues[i] );
			}
		}
				
		// An empty template makes toArray size each result from its own list.
		String l_temp[] = new String[0];
		
		l_reportNames = (String[]) 	l_listName.toArray( l_temp); 			
		l_reportTypes = (String[]) l_listType.toArray(l_temp);	
		l_reportValues = (String[]) l_listValue.toArray( l_temp );
			

		// Deleting the last report stores empty arrays, not null, so later reads return a
		// zero-length array.
		setPropertyValue( getNamePropDef(p_context), l_reportNames, p_context );
		setPropertyValue( getValuePropDef(p_context), l_reportValues, p_context );
		setPropertyValue( getTypePropDef(p_context), l_reportTypes, p_context );
	}
		
	/**
	 * Lists the names of all reports stored for the context user
	 */
	public static String[] getSavedReportNames( Context p_context )
	throws BridelinException 
	{
		// Returns null when the user has never saved a report, and an empty array after all saved
		// reports were deleted.
		return( getPropertyValue( getNamePropDef(p_context), p_context ) );
	}
	
	/**
	 * Lists types of reports stored for the context user
	 */
	public static String[] getSavedReportTypes( Context p_context )
	throws BridelinException 
	{
		// Entries line up by index with getSavedReportNames.
		return( getPropertyValue( getTypePropDef(p_context), p_context ) );
	}
	
	/**
	 * Private method to get the type of report
	 * @throws BridelinException
	 */
	private static String getReportType( Report p_report )
	throws BridelinException
	{
		// Order of the instanceof tests matters only if one report implements several of these
		// interfaces; the first match decides the type.
		if ( p_report instanceof RecordReport  )
		{
			return RECORD_REPORT;
		}
		else if ( p_report instanceof RecordFolderReport )
		{
			return RECORD_FOLDER_REPORT;
		}	
		else if ( p_report instanceof RecordCategoryReport )
		{
			return RECORD_CATEGORY_REPORT;
		}
		else if ( p_report instanceof RolesReport )
		{
			return ROLES_AND_ABILTIES_REPORT;
		}
		else if ( p_report instanceof FilePlanReport )
		{
			return FILE_PLAN_REPORT;
		}
		else if ( p_report instanceof LogDataReport )
		{
			return LOG_DATA_REPORT;
		}		
		else if ( p_report instanceof DispositionRulesReport )
		{
			return DISPOSITION_RULES_REPORT;
		}
		else if ( p_report instanceof TotalNumberOfRecordsReport )
		{
			return TOTAL_NUM_RECORDS_REPORT;
		}
			
		throw new InternalException("ReportManager:180 report type not found");					
			
	}
	
	/**
	 * Private method to check if the user running the report has the ability 
	 * @throws BridelinException
	 */
	private static boolean hasReportAbility(VirtualServer pVServer, Context p_context) throws BridelinException
	{
		
		// Grants nothing unless the context is a FileSystemSecurityManager5 and the basic
		// run-reports ability is defined for the virtual server. The user then needs either that
		// ability or the run-all ability.
		if ( p_context instanceof FileSystemSecurityManager5 ) {
			Ability l_ability = RolesManager.findAbility( XY_ABILITY_TO_RUN_REPORTS, pVServer, p_context);      
			Ability l_ability_all = RolesManager.findAbility( XY_ABILITY_TO_RUN_REPORTS_ALL, pVServer, p_context);    		    
			if ( l_ability != null) 
			{    
			return ( ((FileSystemSecurityManager5)p_context).hasAbility(l_ability, p_context) || 
					 ((FileSystemSecurityManager5)p_context).hasAbility(l_ability_all, p_context) );
			}//ability
		
		}//p_context instanceof FileSystemSecurityManager5
		return false;

	}

	/**
	 * Private helper method to set string array property values of the context user
	 * @throws BridelinException
	 */
	private static void setPropertyValue( PropertyDefinition p_propDef, 
													String[] p_value, 
													Context p_context )
	throws BridelinException
	{
		// Properties are read and written on the context user without the flag set, so saved
		// reports belong to whoever runs the call.
		StringArrayProperty l_prop = (StringArrayProperty) p_context.getContextUser().getProperty(
			p_propDef, false, p_context);

		// The first save creates the property; later saves replace its whole value array.
		if ( l_prop == null )
			p_context.getContextUser().addStringArrayProperty(p_propDef, p_value, false, p_context);
		else
			l_prop.setStringValues( p_value, false, p_context);

	}

	/**
	 * Private helper method to get string array property values of the context user
	 */
	private static String[] getPropertyValue( PropertyDefinition p_propDef, 
											  Context p_context )
	throws BridelinException
	{	
		StringArrayProperty l_prop = (StringArrayProperty) p_context.getContextUser().getProperty(p_propDef, false, p_context);
		String[] l_return = null;
		// A missing property yields null, which callers treat as "no saved reports".
		if (l_prop != null)
			l_return = l_prop.getStringValues();
		
		return l_return;
	}
	
	/** Private helper method to make constant property definition object for property_name */
	private static com.bridelin.storageServer.properties.api.PropertyDefinition getNamePropDef (Context p_context) throws BridelinException
	{
		// Each definition is looked up once and then cached in a static field. Every later caller
		// reuses it, whatever context it passes.
		if (m_reportNamePropertyDefn == null)
			m_reportNamePropertyDefn = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",REPORT_PROPERTY_NAME, p_context);
		return m_reportNamePropertyDefn;
	}

	
	/** Private helper method to make constant property definition object for PROPERTY_VALUE */
	private static com.bridelin.storageServer.properties.api.PropertyDefinition getValuePropDef (Context p_context) throws BridelinException
	{
		if (m_reportValuePropertyDefn == null)
			m_reportValuePropertyDefn = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",REPORT_PROPERTY_VALUE, p_context);
		return m_reportValuePropertyDefn;
	}
	
	/** Private helper method to make constant property definition object for PROPERTY_TYPE */
	private static com.bridelin.storageServer.properties.api.PropertyDefinition getTypePropDef (Context p_context) 
	throws BridelinException
	{
		if (m_reportTypePropertyDefn == null)
			m_reportTypePropertyDefn = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", REPORT_PROPERTY_TYPE, p_context);
		return m_reportTypePropertyDefn;
	}
	
	private static com.bridelin.storageServer.properties.api.PropertyDefinition m_reportNamePropertyDefn = null;
	private static com.bridelin.storageServer.properties.api.PropertyDefinition m_reportValuePropertyDefn = null;
	private static com.bridelin.storageServer.properties.api.PropertyDefinition m_reportTypePropertyDefn = null;
	
}
