package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 * A Bridelin transactional data class.
 */
public class DispositionRuleEventTransactionalData {

	/** 
	 * The disposition rule name. 
	 */
	private String m_ruleName;
	
	/** 
	 * The Bridelin virtual server in which the disposition rule was created. 
	 */
	private VirtualServer m_vServer; 

	/**
	* Creates BridelinDR transaction data object.
	* @param p_ruleName  The BridelinDR name.
	* @param p_vServer  The virtual server associated with the BridelinDR object.
	*/
	public DispositionRuleEventTransactionalData ( String p_ruleName, VirtualServer p_vServer ) {
		// Both values are kept as given; null is not checked here.
		m_ruleName = p_ruleName;
		m_vServer = p_vServer;
	}
	
	/**
	* Gets disposition rule name.
	* @return The disposition rule name.
	*/
	public String getRuleName(){
		return m_ruleName;
	}
	
	/**
	* Gets virtual server.
	* @return The virtual server.
	*/
	public VirtualServer getVirtuaServer(){
		// The method name is spelled 'getVirtuaServer'; callers must use that spelling.
		return m_vServer;
	}

	  static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionRuleEventTransactionalData.java#10 $");
	  }
	
}
