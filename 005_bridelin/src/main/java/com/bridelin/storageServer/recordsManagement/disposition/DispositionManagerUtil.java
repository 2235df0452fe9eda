package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

/**
* An utilty toolkit for  <code>DispositionManager</code>.
* @see DispositionManager
* @see DispositionRule
* @see DispositionSchedule
*/
public class DispositionManagerUtil  {

		/** 
		* Name of the property which used as a reference to a DispositionRuleInternal. 
		*/
		public static final String DISPOSITION_RULE_PROPNAME = "DispositionRuleInternal" ;

		/** 
		* Name of the property which used as a reference to a DispositionSchedule. 
		*/
		public static final String DISPOSITION_SCHEDULE_PROPNAME = "DispositionSchedule" ;
		
		/**
		* Gets 'DispositionSchedule' property.
		* @param p_entry  The target file system entry.
		* @param p_context  The Bridelin Context object.
		* @return The property object.
		* @exception BridelinException 
		*/
		public static Property getDispositionScheduleProp( FileSystemEntry p_entry, Context p_context ) throws BridelinException  {
			// Returns null when no 'DispositionSchedule' definition is registered yet.
			return getProperty( DISPOSITION_SCHEDULE_PROPNAME, p_entry, p_context );
		}

		/**
		* Gets 'DispositionRuleInternal' property.
		* @param p_directory  The target file system dir for which the property is set.
		* @param p_context  The Bridelin Context object.
		* @return The property object.
		* @exception BridelinException 
		*/
		public static Property getDispositionRuleProp( FileSystemDirectory p_directory, Context p_context ) throws BridelinException  {
			return getProperty( DISPOSITION_RULE_PROPNAME, p_directory, p_context );
		}

		/**
		* Gets 'DispositionRuleInternal' property definition.
		* @param p_context  The Bridelin Context object.
		* @return The property definition object.
		* @exception BridelinException 
		*/
		public static DeadPropertyDefinition getDispositionRulePropDef( Context p_context ) throws BridelinException  {
			return getDeadPropertyDefinition( DISPOSITION_RULE_PROPNAME, p_context );
		}

		/**
		* Gets 'DispositionSchedule' property definition.
		* @param p_context  The Bridelin Context object.
		* @return The property definition object.
		* @exception BridelinException 
		*/
		public static DeadPropertyDefinition getDispositionSchedulePropDef( Context p_context ) throws BridelinException  {
			return getDeadPropertyDefinition( DISPOSITION_SCHEDULE_PROPNAME, p_context );
		}

		/**
		* Sets 'DispositionRuleInternal' property.
		* @param p_directory  The target file system dir for which the property is set.
		* @param p_ruleID  The ID of the DispositionRuleInternal object.
		* @param p_context  The Bridelin Context object.	
		* @exception BridelinException
		* @see DispositionRuleInternal
		*/
		public static void setDispositionRulePropValue( FileSystemDirectory p_directory, String p_ruleID, Context p_context ) throws BridelinException  {
			// The rule ID is stored as a plain string value on the directory.
			setStringPropValue( DISPOSITION_RULE_PROPNAME, p_directory, p_ruleID, p_context );
		}

		/**
		* Sets 'DispositionSchedule' property.
		* @param p_entry  The target file system object for which the property is set.
		* @param p_scheduleID  The ID of the DispositionSchedule object.
		* @param p_context  The Bridelin Context object.	
		* @exception BridelinException
		* @see DispositionSchedule
		*/
		public static void setDispositionSchedulePropValue( FileSystemEntry p_entry, String p_scheduleID, Context p_context ) throws BridelinException  {
			setStringPropValue( DISPOSITION_SCHEDULE_PROPNAME, p_entry, p_scheduleID, p_context );
		}

		/**
		* Gets a property of a file system entry.
		* @param p_propertyName  The name of the property to get.
		* @param p_entry  The target file system entry.
		* @param p_context  The Bridelin Context object.
		* @return The property object, or null if the property is not defined.
		* @exception BridelinException 
		*/
		public static Property getProperty( String p_propertyName, FileSystemEntry p_entry , Context p_context) throws BridelinException {

			// Looks the definition up without creating it, so reading a property never registers a
			// new definition; an undefined property gives null here rather than an exception.
			PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", p_propertyName, p_context);

			if ( l_propDef == null ) return null;
			// The same namespace and name are used by getDeadPropertyDefinition, so a property
			// written through setStringPropValue is found again here.
			Property l_prop = p_entry.getProperty(l_propDef, true, p_context);

			return l_prop;
		}

		/**
		* Sets a property on a file system entry.
		* @param p_propertyName  The name of the property to set.
		* @param p_entry  The target file system entry.
		* @param p_propertyValue  The property value to set.
		* @param p_context  The Bridelin Context object.
		* @exception BridelinException 
		*/
		private static void setStringPropValue( String p_propertyName, FileSystemEntry p_entry , String p_propertyValue, Context p_context) throws BridelinException {

			// Unlike getProperty, this creates the definition when it is missing, so the first
			// write of a disposition property on a server also registers its definition.
			PropertyDefinition l_propDef = getDeadPropertyDefinition( p_propertyName, p_context );

			Property l_prop = p_entry.getProperty(l_propDef, true, p_context);

			// Adds the property when the entry has none yet and overwrites the value otherwise, so
			// calling this twice leaves one property holding the latest value.
			if ( l_prop == null ) {
				p_entry.addProperty(l_propDef, p_propertyValue, true, p_context);
			} else { 
			 	 l_prop.setPropertyValue( p_propertyValue, true, p_context);
			}		
		}
		
		/**
		* Gets a property definition, creating it if it does not exist yet.
		* @param p_propertyName  The name of the property to get.
		* @param p_context  The Bridelin Context object.
		* @return The property definition object.
		* @exception BridelinException 
		*/
		private static DeadPropertyDefinition getDeadPropertyDefinition( String p_propertyName, Context p_context ) throws BridelinException {

	       // The cast assumes any definition already registered under this name is a dead property
	       // definition; a definition of another kind would throw ClassCastException here.
	       DeadPropertyDefinition l_propDef = (DeadPropertyDefinition)PropertyDefinitionManager.findPropertyDefinition(
		                                                          "http://www.bridelin.com/namespaces/StorageServer",
		                                                             p_propertyName, p_context);
	        if(l_propDef == null){
		       // The property name is passed again as the last string argument, so both of the
		       // definition's name strings match.
		       l_propDef = DeadPropertyDefinition.createPropertyDefinition(
			                                      "http://www.bridelin.com/namespaces/StorageServer",
												      p_propertyName,		
			                                      1,
			                                      false, true, true, true, true, false, false,
												      p_propertyName, p_context);
	        }
		
			return( l_propDef );
		}
		
	  static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionManagerUtil.java#16 $");
	  }

}
