/*
 * Deletes a stored process definition by its external id. It removes the definition row first,
 * then the rows of the definition tables for its internal id, then the long-string values kept in
 * separate storage. The entry point fixes this order: the internal id comes from deleting the
 * definition row, and the long-string ids are gathered before the table deletes. Each helper takes
 * the base connection from the context, looks up the SQL helper class under the loader's or
 * remover's class name, and wraps library exceptions in JetEngineException.
 */
package com.bridelin.workflow.jetengine.tabdefs;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbLoaderSql;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbRemoverSql;

import java.util.Set;

/**
 * Definitions remover: removing data from the definition tables and linked long strings that was stored in another tables.
 */
public class DefinitionDbRemover {

	// --- static logic
	/**
	 * Remove definition from the DB.
	 * @param p_externalId
	 * @param p_context
	 * @return "true" if definition was successfully removed, "false" - otherwise.
	 * @throws JetEngineException
	 */
	public static boolean removeDefinition(String p_externalId, Context p_context) throws JetEngineException{
		// Null means no definition row matched, so nothing else is touched and the method returns
		// false.
		Integer l_internalDefinitionId = deleteDefinitionRow(p_context, p_externalId);
		if (l_internalDefinitionId == null)
			return false;
		
		// Getting the multiples ids
		Set<String> l_multiVariableIds = getMultiVariableIds(p_context, l_internalDefinitionId);
		
		// Removing data from other tables
		for (String l_table : DEFINITION_TABLES)
			deleteEntries(p_context, l_table, l_internalDefinitionId);
		
		// Removing data from the long string storage
		for (String l_multiVariableId : l_multiVariableIds)
			VariableStorage.deleteMultirowStringValue(l_multiVariableId, p_context);
		
		// Reached only after every delete has run; a failure at any step throws instead, and this
		// method does not undo the steps that already ran.
		return true;
	}
	
	/**
	 * Remove the definition row.
	 * @param p_context
	 * @param p_externalId
	 * @throws JetEngineException
	 * @return definition internal id 
	 */
	private static Integer deleteDefinitionRow(Context p_context, String p_externalId) throws JetEngineException{
    	JDBCConnection l_dbcon = null;
    	DefinitionDbLoaderSql l_loaderClass = null;
    	DefinitionDbRemoverSql l_removerClass = null;
        JDBCResultSetWrapper l_rset = null;
        try{
          try{
        	l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        	// Reuses the loader's SQL class to find the row by external id, with the same query
        	// that DefinitionDbLoader uses.
        	l_loaderClass = (DefinitionDbLoaderSql)l_dbcon.sqlClassLookup(DefinitionDbLoader.class.getName());
        	
        	// Loading definition internal id
        	l_rset = l_loaderClass.loadDefinitionByExternalId(p_externalId, l_dbcon);
        	// Only the first matching row is read and removed.
        	if (l_rset != null && l_rset.next()){
        		int l_definitionId = l_rset.getInt("ID");
        		
	        	l_removerClass = (DefinitionDbRemoverSql)l_dbcon.sqlClassLookup(DefinitionDbRemover.class.getName());
	        	
	        	// The row is removed by the internal id just read, not by the external id.
	        	l_removerClass.removeDefinitionRow(l_dbcon, l_definitionId);
	        	
	        	// Autoboxed to Integer, so that null can signal a missing definition.
	        	return l_definitionId;
        	}
        	
        	return null;
          }finally{
        	// Closed on both the found path and the not-found path.
        	if (l_rset != null) l_rset.close();
          }
        }
        catch(JetEngineException l_jee){
        	throw l_jee;
        }
        catch(BridelinException l_ex){
        	throw new JetEngineException(l_ex);
        }
	}

	private static void deleteEntries(Context p_context, String p_table, int p_definitionId) throws JetEngineException{
		JDBCConnection l_dbcon = null;
    	DefinitionDbRemoverSql l_sqlClass = null;
        try{
        	l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        	l_sqlClass = (DefinitionDbRemoverSql)l_dbcon.sqlClassLookup(DefinitionDbRemover.class.getName());
        	
        	// Called once per table name, and the table name is passed on to the SQL helper.
        	l_sqlClass.removeEntries(l_dbcon, p_table, p_definitionId);
        }
        catch(JetEngineException l_jee){
        	throw l_jee;
        }
        catch(BridelinException l_ex){
        	throw new JetEngineException(l_ex);
        }
	}
	
	private static Set<String> getMultiVariableIds(Context p_context, int p_definitionId) throws JetEngineException{
		JDBCConnection l_dbcon = null;
    	DefinitionDbRemoverSql l_sqlClass = null;
        try{
        	l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        	l_sqlClass = (DefinitionDbRemoverSql)l_dbcon.sqlClassLookup(DefinitionDbRemover.class.getName());
        	return l_sqlClass.getMultiVariableIds(l_dbcon, p_definitionId);
        }
        catch(JetEngineException l_jee){
        	throw l_jee;
        }
        catch(BridelinException l_ex){
        	throw new JetEngineException(l_ex);
        }
	}
	
	/**
	 * Tables cleared by definition id; deleteDefinitionRow removes the definition row itself
	 * separately.
	 */
	private static final String[] DEFINITION_TABLES = new String[]{
		"XWFN_DEF_NODE",
		"XWFN_TRANSITION",
		"XWFN_TIMER_DEF",
		"XWFN_VARIABLE_DEF"
	};
	
	
	static{
		// Registers this class's identifier string with ClassVersionCache when the class is
		// initialized.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/DefinitionDbRemover.java#7 $");
	}
}
