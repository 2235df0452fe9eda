package com.bridelin.workflow.jetengine.definitions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.tabdefs.DefinitionDbStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class ProcessDefinitionImpl definition cache
 * 
 */
public class DefinitionStorage {

	/**
	 * store definition
	 * 
	 * @param p_definition
	 * @return generated definition id
	 * @throws JetEngineException
	 */
	public String storeNewDefinition (ProcessDefinitionImpl p_definition, Context p_context) throws JetEngineException {
		
		// generate new Id
		String l_definitionId = IdGenerator.getUniqueId(
				IdGenerator.IdType.DEFINITION_ID,
				IdGenerator.UNKNOWN_WORKFLOW_ID);

		// store definition
		DefinitionDbStorage.storeDefinition(p_definition, l_definitionId, p_context);

		return l_definitionId;
	}
	
	/**
	 * loads definition
	 * 
	 * @param p_id the process definition id
	 * @return the definition
	 * @throws JetEngineException
	 */
	public ProcessDefinitionImpl loadDefinition (String p_id, Context p_context) throws JetEngineException {
		// check cache first

		ProcessDefinitionImpl l_procDefinition;
		
		synchronized (this) {
			l_procDefinition = m_cachedDefinitions.find(p_id);
		}
				
		if (l_procDefinition != null) {
			return l_procDefinition;
		}
		

		// load new definition
		l_procDefinition = DefinitionDbStorage.loadDefinition(p_id, p_context);
		
		if (l_procDefinition == null) {
			return null;
		}

		// cache definition
		synchronized (this) {
			// only add if no other thread has cached it meanwhile
			if (m_cachedDefinitions.find(p_id) == null)
				try {
					// The id is passed as the digest too, so findByDigest on this cache looks up
					// by definition id, not by content hash.
					m_cachedDefinitions.addDefinition( p_id, l_procDefinition, p_id);
				} catch (BridelinException l_ex) {
					throw new JetEngineException(l_ex);
				}
		}

		return l_procDefinition;
	}
	
	/**
	 * removes definition
	 * 
	 * @param p_id id to remove
	 * @return false if id was not found
	 * @throws JetEngineException
	 */
	public static boolean removeDefinition (String p_id, Context p_context) throws JetEngineException {
		return DefinitionDbStorage.deleteDefinition(p_id, p_context);
	}
	
	/**
	 * Get the ids of some number of first cached ProcessDefinitions
	 * 
	 * @param p_count how many to retrive
	 * @return list of cache ids
	 */
	public List<String> getFirstCachedDefinitionIds(int p_count) {
		
		//lets locate the first entry in the cache
		String l_firstKey = (String) m_cachedDefinitions.getFirstKey();
		
		if(l_firstKey==null){
			//there's nothing!
			return new ArrayList<String>();
		}
		//lets pull some references ids
		DefinitionLRUCacheEntry l_entry = (DefinitionLRUCacheEntry)m_cachedDefinitions.findLRUCacheEntry(l_firstKey);
		return l_entry.getNextIds(p_count);
	}
	
	public static DefinitionStorage getInstance() {
		// The check and assignment are not atomic; two threads can each create an instance, and
		// each then has its own cache.
		if (m_instance == null)
		{
			m_instance = new DefinitionStorage();
		}
		return m_instance;
	}


	/**
	 * compute digest for definition, returns hex value of the MD5 sum
	 * 
	 * @param p_definition
	 * @return hex string of digest
	 * @throws JetEngineException
	 */
	public static String computeDefinitionDigest(ProcessDefinitionImpl p_definition) throws JetEngineException {
		
		try {
			String l_defXml = "";

			l_defXml = p_definition.saveToXmlString();
			
			MessageDigest l_digest;
			
			try {
				l_digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// No MD5 provider is mapped to a JetEngineException with the original cause
				// attached.
				JetEngineException l_e = new JetEngineException("");
				l_e.initCause(e);
				throw l_e;
			}
			
			// Hashing UTF-8 bytes of the saved XML makes the digest independent of the platform
			// default charset; identical XML always gives the same hex string.
			l_digest.update(l_defXml.getBytes(StandardCharsets.UTF_8));
			byte[] l_result = l_digest.digest();

			return Hex.bytesToHex(l_result);
		} catch (JetEngineException l_e) {
			throw l_e;
		} catch (BridelinException l_ex) {
			// convert to JetEngineException
			throw new JetEngineException(l_ex);
		}
	}
	
	// singlton pattern
	private DefinitionStorage() {}
	private DefinitionLRUCache m_cachedDefinitions = new DefinitionLRUCache();
	private static volatile DefinitionStorage m_instance = null;

	// -- class version and repository
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/definitions/DefinitionStorage.java#14 $");
	}
	
}
