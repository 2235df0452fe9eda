package com.bridelin.storageServer.classification.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Upgrade helper for one virtual server. It moves legacy record-management string properties on
 * files into the classification model: document class, class properties, retention schedule and
 * expiration. Each legacy property is deleted once its value has been carried over.
 */
public class ClassificationPropertyMasseuse {

	private VirtualServer m_virtualServer;
	private Context m_context;
	private RMUpgradeLog m_log;
	
	public ClassificationPropertyMasseuse(VirtualServer p_virtualServer, Context p_context,
										  RMUpgradeLog p_log)
	{
		m_virtualServer = p_virtualServer;
		m_context = p_context;
		m_log = p_log;
	}
	
	/**
	 * Returns a ResultSet of all files below the root path that carry a
	 * record management class property, found with a DASL query.
	 */
	public DaslResultSet getClassifiedFiles(String p_rootPath)
		throws BridelinException
	{
		// Builds a DASL basicsearch at infinite depth below p_rootPath that matches entries with
		// either the ClassID or the Class property defined. Only displayname is selected.
		StringBuffer l_query = new StringBuffer(Xml.XML_HEADER);
		
		l_query.append("<D:searchrequest xmlns:D=\"DAV:\" xmlns:R=\""+RM_NAMESPACE+"\" xmlns:X=\""+"http://www.bridelin.com/namespaces/StorageServer"+"\">\n");
		l_query.append("<D:basicsearch>\n");
		l_query.append("  <D:select>\n");
		l_query.append("    <D:prop><D:displayname/></D:prop>\n");
		l_query.append("  </D:select>\n");
		l_query.append("  <D:from>\n");
		l_query.append("    <D:scope>\n");
		l_query.append("      <D:href>"+getWebdavURL(p_rootPath)+"</D:href>\n");
		l_query.append("      <D:depth>infinity</D:depth>\n");
		l_query.append("    </D:scope>\n");
		l_query.append("  </D:from>\n");
		l_query.append("  <D:where>\n");
		l_query.append("  <D:or>\n");
		l_query.append("    <D:isdefined>\n");
		l_query.append("      <D:prop><R:"+RM_CLASSID_PROP+"/></D:prop>\n");
		l_query.append("    </D:isdefined>\n");
		l_query.append("    <D:isdefined>\n");
		l_query.append("      <D:prop><R:"+RM_CLASS_PROP+"/></D:prop>\n");
		l_query.append("    </D:isdefined>\n");
		l_query.append("  </D:or>\n");
		l_query.append("  </D:where>\n");
		l_query.append("</D:basicsearch>\n");
		// The server name is escaped because it is written into the XML body.
		l_query.append(
            "<X:vserver>" + ServletUtil.makeHtmlSafe(m_virtualServer.getName()) +
            "</X:vserver>\n");
		l_query.append("<X:localpath>/</X:localpath>\n");
		l_query.append("</D:searchrequest>\n");
		
		DaslStatement l_statement = new DaslStatement(l_query.toString(),m_context);
				
		return l_statement.executeDaslQuery(false);
	}
	
	/**
	 * Migrates one file in a fixed order: document class and its properties, then retention
	 * schedule, then expiration. A missing class or schedule throws and stops the remaining steps
	 * for this file.
	 */
	public void updateFile(FileSystemFile p_file, Context p_context)
		throws BridelinException
	{
		// DocumentClass
		PropertyDefinition l_rmDocClassPropDef = PropertyDefinitionManager.findPropertyDefinition(RM_NAMESPACE,
			RM_CLASSID_PROP, m_context);
		// The ClassID definition wins; Class is read only when no ClassID definition exists.
		if (l_rmDocClassPropDef == null)
			l_rmDocClassPropDef = PropertyDefinitionManager.findPropertyDefinition(RM_NAMESPACE,
				RM_CLASS_PROP, m_context);
		
		if (l_rmDocClassPropDef != null)
		{ // if this RM server uses DocumentClass
			Property l_rmDocClass = p_file.getProperty(l_rmDocClassPropDef, false, p_context);
			
			//
			// DocumentClass
			//
			if (l_rmDocClass != null)
			{ // if this file uses DocumentClass
				String l_rmDocClassName = l_rmDocClass.getValue();
				DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_rmDocClassName,
					m_virtualServer, m_context);
				// This throws before setDocumentClass, so an unknown class name leaves the file's
				// class unchanged.
				if (l_docClass == null)
					throw new StorageServerException("ClassificationPropertyMasseuse"+":93"+" DocumentClass "+l_rmDocClassName+" not found",
						m_context);
				p_file.setDocumentClass(l_docClass);
				
				//
				// DocumentClass Properties
				//
				DocumentClassProperty[] l_classProps = l_docClass.getDocumentClassProperties();
				
				String l_propName = null;
				String l_propValue = null;
				PropertyDefinition l_propDef = null;
				PropertyDefinition l_rmPropDef = null;
				Property l_rmProp = null;
				
				for (int i=0; i<l_classProps.length; i++)
				{
					l_propDef = l_classProps[i].getDefinition(p_context);
					// The legacy value is looked up in XY_CUSTOM_NAMESPACE under this same
					// property name.
					l_propName = l_propDef.getPropertyName();
					
					//
					// DocumentClassProperty, known string value
					// 
					l_rmPropDef = PropertyDefinitionManager.findPropertyDefinition(XY_CUSTOM_NAMESPACE,
						l_propName, m_context);
					if (l_rmPropDef != null)
					{ // if this server uses this property
						l_rmProp = p_file.getProperty(l_rmPropDef, false, p_context);
						if (l_rmProp != null)
						{ // if this file has this property
							
							try{
								// This stays true unless a timestamp fails to parse. Null or empty
								// values are therefore not copied, but the legacy property is
								// still deleted.
								boolean l_deleteOldRMStringProperty = true;
								
								l_propValue = l_rmProp.getValue();
								if (l_propValue != null && !l_propValue.equals(""))
								{ // if the value is valid
									m_log.log("  Upgrading Property "+l_propName+" with value "+l_propValue+".",false);
								
									// first, make sure that the PropertyValueValidator will allow this value
									PropertyDefinitionValidator2 l_validator = l_propDef.getPropertyDefinitionValidator2();
									Timestamp l_timestampValue = null;
									// Validation runs on the typed value: a Timestamp for datatype
									// 5, the raw string otherwise.
									Object l_verifyValue = l_propValue;
									
									// datatype 5: timestamp
									if (l_propDef.getDatatype() == 5)
									{
										l_timestampValue = parseTimestampPropertyValue(l_propValue);
										l_verifyValue = l_timestampValue;
									}
									// When a validator that accepts new choices rejects the
									// migrated value, the value is added as a choice so it becomes
									// an allowed one. A null Timestamp skips this step.
									if ((l_validator != null) &&
										(l_validator instanceof PropertyDefinitionValidatorBase) &&
											l_verifyValue != null && !l_validator.isValueValid(l_verifyValue, p_file, m_context))
									{
										((PropertyDefinitionValidatorBase)l_validator).addValueChoice(l_verifyValue, false, m_context);
									}

									// now update the property, delete the old Property
									
									if (l_propDef.getDatatype() == 5)
									{
										// An unparsable date keeps the legacy string property on
										// the file, matching the message logged by
										// parseTimestampPropertyValue.
										if (l_timestampValue != null)
											p_file.addTimestampProperty(l_propDef, l_timestampValue, false, p_context);
										else // if error converting to Timestamp
											l_deleteOldRMStringProperty = false;
									}
									else if (l_propDef.getDatatype() == 9) // short string
										p_file.addShortStringProperty(l_propDef, l_propValue, false, p_context);
									else // add as string
										p_file.addStringProperty(l_propDef, l_propValue, false, p_context);
								}								
								// delete the old property
								if (l_deleteOldRMStringProperty)
									p_file.deleteProperty(l_rmProp, false, p_context);
							}
							catch(Exception l_e)
							{
								// Any failure on one property is rethrown with the property name,
								// file name and value, which stops migration of this file.
								throw new StorageServerException("ClassificationPropertyMasseuse"+":153"+" Error upgrading property "+l_propName+" on file "+p_file.getName()+" value is "+l_propValue,
									l_e, m_context);
							}
							
						} // end if this file has this property
						
					} // end if this server uses this property
					
				} // end for each DocumentClassProperty
				
				// now delete the DocumentClass property
				p_file.deleteProperty(l_rmDocClass, false, p_context);
				
			} // end if this file has a DocumentClass
			
		} // end if this server uses a DocumentClass
		
		// Retention
		PropertyDefinition l_rmRetentionProp = PropertyDefinitionManager.findPropertyDefinition(RM_NAMESPACE,
			RM_RECORD_PROP, m_context);
			
		if (l_rmRetentionProp != null)
		{ // if this RM server uses RecordPolicy
			Property l_rmRetention = p_file.getProperty(l_rmRetentionProp, false, p_context);
			if (l_rmRetention != null)
			{ // if this file has RecordPolicy
				String l_retentionName = l_rmRetention.getValue();
				RetentionSchedule l_schedule = ClassificationManager.findRetentionSchedule(
					l_retentionName, m_virtualServer, m_context);
				// An unknown schedule name throws before setRetentionSchedule and before the
				// legacy property is deleted.
				if (l_schedule == null)
					throw new StorageServerException("ClassificationPropertyMasseuse"+":108"+" RetentionSchedule "+l_retentionName+" not found",
						m_context);
				p_file.setRetentionSchedule(l_schedule);
				
				// now delete the Retention property
				p_file.deleteProperty(l_rmRetention, false, p_context);													
			} // end if this file has RecordPolicy
			
		} // end if this RM server uses RecordPolicy
		
		// Expiration
		if (!p_file.isPermanent())
		{ // if this file is not permanent
			// Only non-permanent files get an expiration; permanent files keep any legacy
			// expiration property. Unlike the class and record properties, this one is read from
			// XY_CUSTOM_NAMESPACE.
			PropertyDefinition l_rmExpirationProp = PropertyDefinitionManager.findPropertyDefinition(XY_CUSTOM_NAMESPACE,
					RM_EXPIRATION_PROP, m_context);

			if (l_rmExpirationProp != null)
			{ // if this RM server uses an expiration property
				Property l_rmExpiration = p_file.getProperty(l_rmExpirationProp, false, p_context);
				if (l_rmExpiration != null)
				{ // if this file has an expiration property
					Timestamp l_expiration = parseTimestampPropertyValue(
						l_rmExpiration.getValue());
					// an unparsable value leaves the old property on the file
					if (l_expiration != null)
					{
						// The legacy property is deleted only after a successful parse.
						p_file.setExpirationTimestamp(l_expiration);
						
						// now delete the Expiration property
						p_file.deleteProperty(l_rmExpiration, false, p_context);
					}
				} // end if this file has an expiration property
				
			} // end if this RM server uses an expiration property
			
		} // end if this file is not permanent
	}
	
	
	/**
	 * Returns the WebDAV URL of the given entry
	 */
	private String getWebdavURL(String p_entryName)
		throws BridelinException
	{
		// The URL uses only the first network address of the server, and always includes its port.
		NetworkAddress[] l_addresses = m_virtualServer.findAllNetworkAddresses();
		
		StringBuffer l_url = new StringBuffer();
		if (l_addresses != null && l_addresses.length > 0)
		{ // if there are network addresses
			// check the first entry: protocol 0 is http, 1 is https
			if (l_addresses[0].getProtocol() == 0)
				l_url.append("http://");
			else if (l_addresses[0].getProtocol() == 1)
				l_url.append("https://");
			l_url.append(l_addresses[0].getHost());
			l_url.append(":");
			l_url.append(l_addresses[0].getPort());
		}
		else
		{ // no addresses, make sure this is the default virtual server
			// A server with no addresses is accepted only when it is the default virtual server,
			// which falls back to a fixed local URL.
			if (!m_virtualServer.isDefaultVirtualServer())
				throw new StorageServerException("ClassificationPrpertyMasseuse"+":104"+" No network Address mapped to VirtualServer "+m_virtualServer.getName(),
					m_context);
			// default URL, localhost:8080
			l_url.append("http://localhost:8080");
		}
		
		l_url.append(Parameters.getWebdavServletOutPrefix());
		// The entry path is made HTTP-safe before it is appended.
		l_url.append(ServletUtil.string2HttpSafe(p_entryName));
		return l_url.toString();
	}

	/**
	 * Change a String value (in "yyyyMMdd" format) to a Timestamp
	 */
	private Timestamp parseTimestampPropertyValue(String p_string)
		throws StorageServerException
	{
		// Expects exactly eight characters in yyyyMMdd form. Any other length is logged and
		// returns null, so the caller leaves the legacy string in place.
		if (p_string.length() != 8)
		{
			m_log.log("  Timestamp value '"+p_string+"' is not the expected format "+
				"this property will not be updated, the old (String) version of "+
				"the property will be left on the file.", false);
			return null;
		}
		
		String l_yearString = p_string.substring(0,4);
		String l_monthString = p_string.substring(4,6);
		String l_dayString = p_string.substring(6);

		Calendar l_calendar = Calendar.getInstance();
		try
		{
			// midnight in the local time zone
			l_calendar.set(Calendar.YEAR, Integer.parseInt(l_yearString));
			// Calendar months count from 0, so an MM of 12 becomes 11. Only length and digits are
			// checked, and the default lenient Calendar rolls over out-of-range parts, so a month
			// of 13 becomes January of the following year.
			l_calendar.set(Calendar.MONTH,Integer.parseInt(l_monthString)-1);
			l_calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(l_dayString));
			l_calendar.set(Calendar.HOUR_OF_DAY,0);
			l_calendar.set(Calendar.MINUTE,0);
			l_calendar.set(Calendar.SECOND,0);
			l_calendar.set(Calendar.MILLISECOND,0);
			
		}catch(NumberFormatException l_nfe)
		{
			m_log.log("  Timestamp value '"+p_string+"' is not properly formatted numeric data "+
				"this property will not be updated, the old (String) version of "+
				"the property will be left on the file.", false);
			return null;
		}
		
		return new Timestamp(l_calendar.getTimeInMillis());
	}
	
	/**
	 * The class and record properties come from RM_NAMESPACE, while class property values and the
	 * expiration property come from XY_CUSTOM_NAMESPACE.
	 */
	private static String XY_CUSTOM_NAMESPACE = "http://www.bridelin.com/namespaces/custom/";
	
	private static String RM_NAMESPACE = "http://www.fortistech.com/namespaces/custom/";
	private static String RM_CLASSID_PROP = "ClassID";
	private static String RM_CLASS_PROP = "Class";
	private static String RM_RECORD_PROP = "RecordID";
	private static String RM_EXPIRATION_PROP = "Onsite";
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/upgrade/ClassificationPropertyMasseuse.java#22 $");
	}
}
