/*
 * Records the node names of a process definition in the database under a given definition id,
 * inside an admin context that this class opens and commits itself. storeDefinitionData is the
 * public entry point and hands off to storeDefinitionNodes. That method collects each node's name
 * and passes the array, with the context's connection, to the SQL class that does the inserts.
 * Instances come from getInstance, which creates one shared object on its first call and returns
 * it after that.
 */
package com.bridelin.workflow.jetengine.definitions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.definitions.sql.AdvancedDefinitionStorageSql;

import java.util.ArrayList;
import java.util.List;

public class AdvancedDefinitionStorage {
	/**
	 * Stores extra process definition data.
	 * 
	 * @param p_definition
	 * @param p_mainDefinitionId
	 * @throws JetEngineException
	 */
	public void storeDefinitionData (ProcessDefinitionImpl p_definition, String p_mainDefinitionId) throws JetEngineException {
		// store the definition's nodes
		storeDefinitionNodes(p_definition, p_mainDefinitionId);
	}
		
	public static AdvancedDefinitionStorage getInstance()
	{
		if(m_instance == null)
		{
			m_instance = new AdvancedDefinitionStorage();
		}
		return m_instance;
	}

	/**
	 * Stores the names of the definition nodes
	 * 
	 * @param p_definition
	 * @param p_definitionId
	 * @throws JetEngineException
	 */
	private void storeDefinitionNodes (ProcessDefinitionImpl p_definition, String p_definitionId) throws JetEngineException {
		Context l_context = null;
		JDBCConnection l_dbcon = null;
		try
		{
			l_context = AdminUtil.getContextForAdmin("storeNewDefinitionNodes");
			l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
			
			// The SQL class is looked up by this class's name and then cast, so the lookup must
			// return an AdvancedDefinitionStorageSql or the cast fails.
			AdvancedDefinitionStorageSql l_sqlClass =(AdvancedDefinitionStorageSql)l_dbcon.sqlClassLookup(AdvancedDefinitionStorage.class.getName());

			List<String> l_nodes = new ArrayList<String>(); // node names
			// Names keep the order getNodes gives them. An empty node list yields an empty array,
			// and the commit still runs with nothing inserted.
			for (Node l_node : p_definition.getNodes()) {
				l_nodes.add(l_node.getName());
			}
			l_sqlClass.storeDefinitionNodes(p_definitionId, l_nodes.toArray(new String[0]), l_dbcon);

			// commit updates!
			l_context.commitContext();
		}
		catch(JetEngineException ex)
		{
			// A JetEngineException from the SQL class passes through unwrapped, while other
			// BridelinException types are wrapped in a JetEngineException below.
			throw ex;
		}
		catch(BridelinException ex)
		{
			throw new JetEngineException(ex);
		}
		finally
		{
			// Rollback runs on every path: after the commit on success, and as the only end the
			// context gets when an insert or the commit throws. An error from it is wrapped like
			// the others.
			try
			{
				if (l_context != null)
					l_context.rollbackContext();
			}
			catch (BridelinException ex)
			{
				throw new JetEngineException(ex);
			}
		}
	}
	
	//- SINGLETON pattern -//
	private static AdvancedDefinitionStorage m_instance = null;	
	private AdvancedDefinitionStorage() {}

	//-- class version and repository
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/definitions/AdvancedDefinitionStorage.java#4 $");
	}
}
