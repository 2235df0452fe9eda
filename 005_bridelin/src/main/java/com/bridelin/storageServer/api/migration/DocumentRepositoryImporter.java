/*
 * Rebuilds a repository from an import XML document inside one virtual server, in the pass order
 * given by PHASE_OBJECTS. The first pass handles abilities, properties, principals and retention
 * phases; the second roles, document classes and disposition rules; the third directories and
 * files; the fourth logged events. runImporter drains the inherited element walk once per pass.
 * interpretElement acts only on element names of the current pass whose ImportOptions flag is on,
 * and hands each to one create method, so later passes can look up what earlier ones made.
 * Directories and files whose parent is still missing wait in m_deferredList until the third pass
 * ends.
 */
package com.bridelin.storageServer.api.migration;

import com.bridelin.common.InternalException;
import com.bridelin.common.Logger;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.InternalUser;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalArray;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.actionLog.LogArchiveImporter;
import com.bridelin.storageServer.admin.importer.GenericXMLImporter;
import com.bridelin.storageServer.admin.importer.InvalidImportXMLException;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.recordsManagement.disposition.Cutoff;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.records5015.UniqueIDPropertyDefinitionValidator;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.BooleanPropertyInfo;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one import run: the options, the destination root and the waiting ability
 * dependencies, plus the logger, pass counter and deferred list declared at the end of the class.
 * A constructor must run before runImporter, because each one marks the context through
 * RecordsManagementUtil and builds the logger that every create method writes to.
 */
public class DocumentRepositoryImporter extends GenericXMLImporter {
    
    /**
     * Maps the name of an ability that some depends_on element named, but that did not exist yet,
     * to the list of ability names waiting for it. createAbility adds entries and removes a key
     * once that ability is created; createRole refuses to run while any key remains.
     */
    private HashMap m_AbilityDependencies;

    /**
     * Destination root in the target virtual server, checked to exist by runImporter.
     * createDirectory and createFile prefix it to every location read from the XML unless it is
     * exactly "/"; createFile also prefixes it to repositorypath sources.
     */
    private String m_destinationpath;
    
    /**
     * Switches read by interpretElement to choose which element kinds are imported, and by the
     * create methods for owners, ACLs, properties, logging, versioning, comments, overwriting
     * duplicates and resolving unique-ID conflicts.
     */
    private ImportOptions m_options;

    /**
     * @param p_in Input stream containing XML describing the directory structure to be imported
     * @param p_virtualServer virtual server to import into
     * @param p_toPath path to location in destination to create the directory structure
     * @param p_options options for importing the XML
     * @param p_logPath path where log files can be written to
     * @param p_logVserver virtual server where log directory exists
     * @param p_context Context to be used for the conversion.
     */
    public DocumentRepositoryImporter(InputStream p_in, VirtualServer p_virtualServer, String p_toPath, ImportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException {
	super(p_in, p_virtualServer, p_context);
	m_options = p_options;
	m_AbilityDependencies = new HashMap();
	m_destinationpath = p_toPath;
	// Runs in every constructor before any element is read, so the context handed to super is
	// already marked through RecordsManagementUtil when runImporter starts its first pass.
	RecordsManagementUtil.setImportTransaction(m_context);	
	// Built after super because it needs m_context, which the superclass holds. The log location
	// is kept apart from the destination: runImporter and the directory and file steps refuse to
	// import into the log directory.
	m_logger = new Logger(p_logPath,  p_logVserver, m_context);
    }

    /**
     * @param p_file File containing XML describing the directory structure to be imported
     * @param p_virtualServer virtual server to import into
     * @param p_toPath path to location in destination to create the directory structure
     * @param p_options options for importing the XML
     * @param p_logPath path where log files can be written to
     * @param p_logVserver virtual server where log directory exists
     * @param p_context Context to be used for the conversion.
     */
    public DocumentRepositoryImporter(File p_file, VirtualServer p_virtualServer, String p_toPath, ImportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException {
	// The input kind matters later in createFile. It rejects repositorypath sources once m_file is
	// set and localpath sources once m_systemFile is set, and it resolves relativepath sources
	// against whichever of the two is present.
	super(p_file, p_virtualServer, p_context);
	m_options = p_options;
	m_AbilityDependencies = new HashMap();
	m_destinationpath = p_toPath;
	RecordsManagementUtil.setImportTransaction(m_context);	
	m_logger = new Logger(p_logPath,  p_logVserver, m_context);
    }

    /**
     * @param p_file FileSystemFile containing XML describing the directory structure to be imported
     * @param p_virtualServer virtual server to import into
     * @param p_toPath path to location in destination to create the directory structure
     * @param p_options options for importing the XML
     * @param p_logPath path where log files can be written to
     * @param p_logVserver virtual server where log directory exists
     * @param p_context Context to be used for the conversion.
     */
    public DocumentRepositoryImporter(FileSystemFile p_file, VirtualServer p_virtualServer, String p_toPath, ImportOptions p_options, String p_logPath, VirtualServer p_logVserver, Context p_context) throws BridelinException {
	// When m_systemFile is set, relativepath sources are looked up next to that repository file
	// and copied onto the target with getClearCopyOfFile instead of being read from disk.
	super(p_file, p_virtualServer, p_context);
	m_options = p_options;
	m_AbilityDependencies = new HashMap();
	m_destinationpath = p_toPath;
	RecordsManagementUtil.setImportTransaction(m_context);	
	m_logger = new Logger(p_logPath,  p_logVserver, m_context);
    }

    /**
     * Runs the actual conversion
     */
    public void runImporter() throws BridelinException {
        // Both pre-checks run before LOG_START. A missing destination, or one equal to the log
        // directory, fails before any element is read, although the catch below still writes
        // LOG_FAILURE for it.
        try {
            FileSystemEntry l_destDir = FileSystem.findEntry(m_virtualServer,
                                                             m_destinationpath, false,
                                                             m_context);
            if (l_destDir == null){
                throw new StorageServerException("DocumentRepositoryImporter:265" +"Destination directory does not exist.", m_context);
            }
            
            // check that dest directory is not the same as the log directory
            if ( (m_logger.getLogDirectory() != null) && ( ((FileSystemDirectory)l_destDir).equals(m_logger.getLogDirectory()) ) ) {
                // The cast above assumes the destination is a directory. Any other entry type
                // raises ClassCastException, which the generic catch below wraps in
                // InternalException after logging.
                throw new StorageServerException("DocumentRepositoryExporter:154" + "Log directory same as destination directory.", m_context);
            }
        
            m_logger.writeLog("LOG_START");
            m_currentPhase = 0;
            // Pass loop: m_currentPhase indexes PHASE_OBJECTS, and isPhase compares element names
            // against that row, so the same element list is scanned four times and each pass
            // creates only its own kinds. The order matters: roles need abilities and principals,
            // disposition rules need retention phases, and files need directories.
            while (m_currentPhase < PHASE_OBJECTS.length){
                while(hasNext()){
                    doNext();
                }
                // The deferred list is drained inside the third pass, whose row holds both
                // directory and file. Directories and files that came before their parent in the
                // XML are thus created before the logged-event pass starts.
                if ( isPhase("file") ) {
                    processDeferredList();
                }
                // reset is inherited and is called after each pass, before the counter moves on to
                // the next row of PHASE_OBJECTS.
                reset();
        	// The log entry carries the index of the finished pass, 0 to 3.
        	m_logger.writeLog("LOG_IMPORTER_FINISHED_PHASE", String.valueOf(m_currentPhase));
                m_currentPhase++;
            }
        } catch (Exception l_e) {
	    	    // Transaction-limit and entry-missing failures are rethrown before anything is
	    	    // logged here. interpretElement and the create methods also pass these two through
	    	    // untouched.
	    	    if ( l_e instanceof BridelinException && ( ((BridelinException)l_e).isWrappedInstanceOf(TransactionLimitExceededException.class) ||
	    	      ((BridelinException)l_e).isWrappedInstanceOf(EntryMissingException.class) ) ) {
	    	    throw (BridelinException) l_e;
		    }

            // Any other failure is written to both XSSLog and the import log. Checked exceptions
            // of the base type keep their type; anything else, such as the cast failure above, is
            // wrapped in InternalException.
            XSSLog.logException(0, "DocumentRepositiorImporter:249", l_e);
            m_logger.writeLogError("LOG_FAILURE", l_e);
            if (l_e instanceof BridelinException) {
                throw (BridelinException) l_e;
            } else {
                throw new InternalException("DocumentRepositoryImporter:205", l_e);
            }
        } finally {
    	    // setDone runs on every exit path, after success as well as after failure.
    	    m_logger.setDone(true);

    	    // With exitOnError off, element failures were logged and skipped, so the only trace
    	    // left of them is an aborted context transaction. This check turns that into one
    	    // summary StorageServerException. Because it is thrown from finally, it replaces any
    	    // exception already propagating.
    	    if ( m_exitOnError == false ) {

    	        if ( ((ContextImpl)m_context).isTransactionAborted() ) {
    	            throw new StorageServerException("Errors occurred during import. These errors were already logged.", m_context);
    	        }
    	    }
        }
    }


    /**
     * Tells the importer whether to exit on user error in the XML.
     * If not set, user error will be logged and ignored.
     * 
     * @param p_mode true if exit on user error, false otherwise
     */
    public void setExitOnError(boolean p_mode) {
        m_exitOnError = p_mode;
    }

    /**
     * Checks if the importer is set to exit on user error
     * 
     * @return true if exit on user error, false otherwise
     */
    public boolean getExitOnError() {
        // Defaults to false, so by default a bad element is logged and the run goes on with the
        // next one.
        return m_exitOnError;
    }

    /**
     * Writes a message to the import log.
     * @param p_logMsg message key to write
     * @throws BridelinException
     */
    public void writeLogMessage(String p_logMsg) throws BridelinException {
	// Writes a single message and then marks the logger done, the same step runImporter takes when
	// it ends.
	m_logger.writeLog(p_logMsg);
	m_logger.setDone(true);
    }

    /**
     * Creates the next object in the import XML
     * 
     * @throws BridelinException 
     */
    @Override
    protected boolean interpretElement(Node p_element)
        throws BridelinException {

	// Returns true only when a create method reports the element as handled. False covers a wrong
	// pass, an option flag that is off, an unknown name, a skipped duplicate, a deferred node, or
	// a failure swallowed below. processDeferredList relies on this result to decide which
	// deferred nodes to drop.
	try { 
            String l_nameName = p_element.getNodeName();
          
            // Elements that belong to other passes are ignored here and picked up again on their
            // own pass; DOM text nodes between elements also end here.
            if (!isPhase(l_nameName)) {
                return false;
            }
          
            // Names compare case-insensitively. An element whose flag is off falls through every
            // branch to the final false, the same as an unknown name.
            if (l_nameName.equalsIgnoreCase("ability") && m_options.getImportAbilitiesFlag()) {  
        	return createAbility(p_element);
            } else if (l_nameName.equalsIgnoreCase("role") && m_options.getImportRolesFlag() ) {
                return createRole(p_element);
            }  else if (l_nameName.equalsIgnoreCase("property") && m_options.getImportPropertiesFlag()) {
        	return createProperty(p_element);
            } else if (l_nameName.equalsIgnoreCase("documentclass") && m_options.getImportDocumentClassesFlag()) {
        	return createDocumentClass(p_element);
            } else if (l_nameName.equalsIgnoreCase("principals") && m_options.getImportPrincipalsFlag()) {
        	return createPrincipals(p_element);
            } else if (l_nameName.equalsIgnoreCase("directory") && m_options.getImportDirectoriesFlag()) {
        	return createDirectory(p_element);
            } else if  (l_nameName.equalsIgnoreCase("file") && m_options.getImportFilesFlag()) {
        	return  createFile(p_element);
            } else if (l_nameName.equalsIgnoreCase("loggedevent") && m_options.getImportActionLogFlag()) {
        	// Logged events go to LogArchiveImporter as DOM Elements, and its boolean result is
        	// returned unchanged.
        	return  LogArchiveImporter.parseLoggedEvent((Element)p_element, m_context);
            } else if (l_nameName.equalsIgnoreCase("retentionphase") && m_options.getImportDispositionSchedulesFlag()) {
        	return createRetentionPhase(p_element);
            } else if (l_nameName.equalsIgnoreCase("dispositionrule") && m_options.getImportDispositionSchedulesFlag()) {
        	return createDispositionRule(p_element);
            }  else {
        	return false;
            }
		
        } catch (BridelinException l_xe ) {
	    // If it's an exception that indicates transaction aborted, we don't want to swallow it!
	    if ( l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class) ||
	      	 l_xe.isWrappedInstanceOf(EntryMissingException.class) ) {
	    	throw l_xe;
	    }
            // Most create methods have already written their own log entry before rethrowing. Here
            // the exception also goes to XSSLog, and it stops the run only when exitOnError is
            // set; otherwise the element is reported as not handled.
            XSSLog.logException(0, "DocumentRepositoryImporter:283", l_xe);
            if (getExitOnError()) {
                throw l_xe;
            }
            return false;
        } catch (Exception l_e) {
            // Unchecked failures land here. Examples are NumberFormatException from
            // Integer.parseInt on a dateformat or cutoff value, and IllegalArgumentException from
            // Timestamp.valueOf on a bad date. They are wrapped and rethrown only when exitOnError
            // is set.
            XSSLog.logException(0, "DocumentRepositoryImporter:289", l_e);
            if (getExitOnError()) {
                throw new InternalException("DocumentRepositoryImporter:292", l_e);
            }
            return false;
        }
    }

    /**
     * Parses the xml file into the proper NodeList
     * 
     * @param p_document
     */
    @Override
    protected NodeList parseNodes(Document p_document) throws InvalidImportXMLException {		
        // Unwraps a single documentrepository root. When the superclass returns exactly one
        // top-level node with that name, in any case, its children become the element list;
        // otherwise the top-level list is used as it is.
        NodeList l_topLevel = null;
        do{
            l_topLevel = super.parseNodes(p_document);			
        } while (l_topLevel == null);
        NodeList l_return = l_topLevel;
        // A document with several top-level nodes keeps them all as the element list, and each one
        // is then matched by name in interpretElement.
        if (l_topLevel.getLength() == 1) {
            Node l_schemaNode = l_topLevel.item(0);

            if (l_schemaNode.getNodeName().equalsIgnoreCase("documentrepository")){
                do{
                    l_return = l_schemaNode.getChildNodes();
                }while(l_return == null);
            } 
        }

        return l_return;
    }

    /**
     * Appends one dependency by copying the current array into one that is one slot longer. For
     * example, [read, write] becomes [read, write, new]. Duplicates are not filtered, and the
     * whole array is written back with setDependencies.
     */
    private void addAbilityDependency(Ability l_ability, Ability l_dependency)
        throws BridelinException
    {
        Ability[] l_curDependencies = l_ability.getDependencies(m_context);
        Ability[] l_newDependencies = new Ability[l_curDependencies.length + 1];
        System.arraycopy(l_curDependencies, 0, l_newDependencies, 0,l_curDependencies.length);
        l_newDependencies[l_newDependencies.length - 1] = l_dependency;
        l_ability.setDependencies(l_newDependencies, m_context);
    }
	
    /**
     * Creates an ability only when none of that name exists; otherwise it logs
     * LOG_IMPORT_ABILITY_ALREADY_EXIST and returns false. depends_on names that resolve now become
     * its dependencies. Names that do not exist yet are parked in m_AbilityDependencies and
     * attached when that ability is created later in the same pass.
     */
    private boolean createAbility(Node p_abilityNode) throws BridelinException{
	NamedNodeMap l_attributes = p_abilityNode.getAttributes();
        //get the ability name
        String l_abilityName = securelyGetNodeValue(l_attributes.getNamedItem("name"));
        
        // if ability with this name already exists, don't import.
        try {
            ArrayList l_foundAbilityDependencies=new ArrayList();
            Ability l_ability=RolesManager.findAbility(l_abilityName, m_virtualServer, m_context);    
            
            String l_abilityDescription = "";
            NodeList l_abilityInfoList = p_abilityNode.getChildNodes();
            ArrayList l_notFound = null;
            if (l_ability == null) {
        	
        	// go through info about ability and store it
        	for (int l_infoCount = 0; l_infoCount < l_abilityInfoList.getLength(); l_infoCount ++) {				
        	    Node l_child = l_abilityInfoList.item(l_infoCount);
        	    String l_childName = l_child.getNodeName();
        	    NodeList l_groupValueList = l_child.getChildNodes();
                    			
        	    if (l_childName.equalsIgnoreCase("description") ) {
        		l_abilityDescription = securelyGetNodeListValue(l_groupValueList);
        	    } else if (l_childName.equalsIgnoreCase("depends_on") ) {
        		
        		String l_dependName = securelyGetNodeListValue(l_groupValueList);
        	
        		// A self-reference is logged and dropped rather than parked, because parking it
        		// would leave a key that no later ability could clear.
        		if ( l_dependName.equals(l_abilityName) ) {
        		    m_logger.writeLog("ABILITY_HAS_ITSELF_AS_DEPENDENCY", l_abilityName);
        		} else {
        		
        		    Ability l_depend = RolesManager.findAbility(l_dependName, m_virtualServer, m_context);
                
        		    // if the dependency ability does not exist yet, save its name to create the
        		    // dependency relationship later.  store the dependency relationships in a hashmap
        		    if (l_depend == null) {
        		
        			// check hashmap for dependency already
        			if (m_AbilityDependencies.containsKey(l_dependName)) {
        			    // Worked case: ability edit depends_on approve, which appears later in the
        			    // XML. Here the map gets approve -> [edit]. When approve is created, the
        			    // block below finds edit, appends approve to edit's dependencies, and
        			    // removes the approve key. A second dependent, say publish, is appended to
        			    // the same list.
        			    l_notFound = (ArrayList)m_AbilityDependencies.get(l_dependName);
        			    l_notFound.add(l_abilityName);
        			} else {
        			    l_notFound = new ArrayList();
        			    l_notFound.add(l_abilityName);
        			    m_AbilityDependencies.put(l_dependName, l_notFound);
        			}
        		    } else {
        			// if the ability exists already, do not have to worry about dependency
        			l_foundAbilityDependencies.add(l_depend);
        		    }
        		}	    	    	
        	    }
        	}
        	
        	if (l_ability != null && (l_ability.getName() == RolesManager.ABILITY_TO_MANAGE_ABILITIES_NAME || l_ability.getName() == RolesManager.ABILITY_TO_MANAGE_ROLES_NAME) ) {
        	    return true;
        	}
        	    
        	Ability[] l_dependOnMe = null;
        	   	
        	// create the ability
        	l_ability = RolesManager.createAbility(l_abilityName, l_abilityDescription, m_virtualServer, m_context);
        	
        	// add this to all the ones that it is a dependency too
        	if (l_dependOnMe != null) {
        	    for (int i=0; i<l_dependOnMe.length; i++) {
        		addAbilityDependency(l_dependOnMe[i],l_ability);
        	    }
        	}
        	
        	// add all the other abilities that depend on me in the hash map
        	if (m_AbilityDependencies.containsKey(l_abilityName)) {
        	    // Every name queued under this ability was created in an earlier call, so
        	    // findAbility locates it and the new ability is appended to its list. Removing the
        	    // key afterwards lets allDependenciesFound turn true once every parked name has
        	    // been created.
        	    ArrayList l_otherDepend = (ArrayList) m_AbilityDependencies.get(l_ability.getName());
        	    for (int i=0; i<l_otherDepend.size(); i++) {
        		Ability l_curAbility = RolesManager.findAbility((String)l_otherDepend.get(i), m_virtualServer, m_context);
        		addAbilityDependency(l_curAbility, l_ability);
        	    }
        	    m_AbilityDependencies.remove(l_abilityName);	    	    
        	}
        	
        	// go through the other dependencies that do not depend on this, but I depend on and add those
        	if (l_foundAbilityDependencies.size()>0) {
        	    // Dependencies that already existed are applied in one setDependencies call, in
        	    // document order. They replace whatever list the fresh ability had.
        	    Ability[] l_dependArray = new Ability[l_foundAbilityDependencies.size()];
        	    for(int i=0; i<l_dependArray.length; i++) {
        		l_dependArray[i] =  (Ability) l_foundAbilityDependencies.get(i);
        	    }
        	    // Abilities this one is waiting for are not in this list; they reach it through
        	    // the map when they are created later.
        	    l_ability.setDependencies(l_dependArray, m_context);
        	}
        	return true;
            } else {
        	// there is an ability that already exists with that ability name, can not import
        	m_logger.writeLog("LOG_IMPORT_ABILITY_ALREADY_EXIST", l_abilityName);		
            }
            
        } catch (BridelinException l_xe) {		
            m_logger.writeLogError("LOG_ERROR_IMPORT_ABILITY", l_abilityName, l_xe);
            throw l_xe;
        }
        return false;	
    }	
    
    /**
     * True when no depends_on name is still waiting for its ability. Roles are imported in the
     * pass after abilities, so anything left here was neither found in the target nor created
     * during the ability pass.
     */
    private boolean allDependenciesFound() {
	if (m_AbilityDependencies.isEmpty() ) {
	    return true;
	}
	return false;
    }
    

    /**
     * Builds or replaces a role from its element. Abilities named under abilities must already
     * exist, or InvalidImportXMLException stops this role. Principals that parsePrincipal cannot
     * resolve are left out without error. With the overwrite flag, an existing role is deleted and
     * recreated, not merged.
     */
    private boolean createRole(Node p_roleNode) throws StorageServerException, InvalidImportXMLException, BridelinException{
	
	// check that all the abilities that these depend on are on the system
	if (allDependenciesFound() == false) {
	    throw new InvalidImportXMLException("DocuementRepositoryImporter:319 an imported ability is dependent on a non existing ability", m_context);
	}
	
	NamedNodeMap l_attributes = p_roleNode.getAttributes();
        //get the role name
        String l_roleName = securelyGetNodeValue(l_attributes.getNamedItem("name"));
        
        // if role with this name already exists, only import when overwriting duplicates.
        try {
            // An existing role is looked up first; without the overwrite flag it is logged as
            // already existing and left untouched.
            Role l_role=RolesManager.getRole(l_roleName, m_virtualServer, m_context);
            
            // information about the role
            String l_roleDescription = "";
            // Roles are protected by default. An isprotected element sets the flag to whether its
            // text equals true, in any case.
            boolean l_protected = true;
            Vector l_abilities = new Vector();
            Vector l_principalIDs = new Vector();
            NodeList l_roleInfoList = p_roleNode.getChildNodes();
                        
            if (l_role == null || m_options.getOverwriteDuplicatesFlag() ) {
        	// go through info about role and store it
        	for (int l_infoCount = 0; l_infoCount < l_roleInfoList.getLength(); l_infoCount ++) {				
        	    Node l_child = l_roleInfoList.item(l_infoCount);
        	    String l_childName = l_child.getNodeName();
        	    NodeList l_groupValueList = l_child.getChildNodes();
        				
        	    if (l_childName.equalsIgnoreCase("description") ) {
        		l_roleDescription = securelyGetNodeListValue(l_groupValueList);
        	    } else if ((l_childName.equalsIgnoreCase("isprotected") )) {  
        		l_protected = securelyGetNodeListValue(l_groupValueList).equalsIgnoreCase("true");
        	    } else if ((l_childName.equalsIgnoreCase("abilities") )) {  
        		
        		// get list of abilities
        		NodeList l_abilitiesList = l_child.getChildNodes();
        		
        		// get information about each abilitiy
        		for (int l_abilityCount = 0; l_abilityCount < l_abilitiesList.getLength(); l_abilityCount ++) {	
        		    
        		    Node l_abilityNode = l_abilitiesList.item(l_abilityCount);
        		    String l_abilitiesNodeName = l_abilityNode.getNodeName();

        		    // if it is a node, get the name
        		    if (l_abilitiesNodeName.equalsIgnoreCase("ability")) {
        			
        			NamedNodeMap l_abilityAttributes = l_abilityNode.getAttributes();

        			String l_abilityName = securelyGetNodeValue(l_abilityAttributes.getNamedItem("name"));
        			
        			// A null result means the ability is neither in the target nor among those
        			// imported in the first pass.
        			Ability l_ability = RolesManager.getAbility(l_abilityName, m_virtualServer, m_context); 
        			if (l_ability == null) {
        			    throw new InvalidImportXMLException("DocumentRepositoryImporter:300 " +
        				    "Ability " + l_abilityName + " can not be set " +
        				    "on " + l_roleName + " because it has not " +
        				    "been defined.", m_context);
        			}
        			l_abilities.add(l_ability);
        		    }
        		}	
        	    } else if ((l_childName.equalsIgnoreCase("principals") )) {  
        		
        		// get list of principals for this role
        		NodeList l_principalList = l_child.getChildNodes();
 
        		// get information about each principal
        		for (int l_principalCount = 0; l_principalCount < l_principalList.getLength(); l_principalCount ++) {	
        		    
        		    Node l_principalNode = l_principalList.item(l_principalCount);
        		    String l_principalNodeName = l_principalNode.getNodeName();
        		    if (l_principalNodeName.equalsIgnoreCase("principal")) {			    				    	 			    	
        			// Unresolved principals come back as null, including any principal carrying a
        			// nouserprincipal marker, and are skipped without a log entry.
        			Principal l_principal = parsePrincipal(l_principalNode);
        			if (l_principal != null) {    			    
        			    // add to array for this role
        			    l_principalIDs.add(l_principal.getPrincipalID());
        			}
        		    }
        		}
        	    }
        	}
        	
        	// The boolean becomes the int 1 or 0 that RolesManager.createRole takes.
        	int l_protectedStatus = l_protected ? 1 : 0;
        	if (l_role != null) {
        	    // Delete then create replaces the role wholesale, so abilities and principals of
        	    // the old role that are not listed in the XML are not carried over.
        	    RolesManager.deleteRole(l_role, 0, m_context);
        	}
        	l_role=RolesManager.createRole(l_roleName, l_roleDescription, l_protectedStatus, m_virtualServer, m_context);
        	
        	// set the abilities and principals on the role
        	Ability[] l_toSet = new Ability[l_abilities.size()];
        	// toArray fills the presized array; a role without an abilities element still gets an
        	// empty array set on it.
        	l_toSet = (Ability[]) l_abilities.toArray(l_toSet);
        	l_role.setAbilities(l_toSet, 0, m_context);
        	    
        	String[] l_principalIDStr = new String[l_principalIDs.size()];
        	l_principalIDStr = (String[]) l_principalIDs.toArray(l_principalIDStr);
        	// Principal IDs collected above are set in one call, in document order.
        	l_role.setPrincipalIDs(l_principalIDStr, 0, m_context);
                    
        	return true;
        	    
            } else {
        	m_logger.writeLog("LOG_IMPORT_ROLE_ALREADY_EXIST", l_roleName);		    
            }
        } catch (BridelinException l_xe) {		
            m_logger.writeLogError("LOG_ERROR_IMPORT_ROLE", l_roleName, l_xe);
            throw l_xe;
        }
        return false;
        
    }
    
    /**
     * Resolves a principal from name and location children. A nouserprincipal child returns null
     * at once, even after a name was read. Later children overwrite earlier ones, so with
     * currentvserverlocation followed by location the explicit location wins. Only the first
     * search hit is used.
     */
    private Principal parsePrincipal(Node p_principalNode) throws BridelinException {

	// basic information for the principal
	String l_principalLocation = "";
	String l_principalName = "";
	NodeList l_childNodes = p_principalNode.getChildNodes();
	// go through all children
	for (int l_count = 0; l_count < l_childNodes.getLength(); l_count++) {
	    Node l_child = l_childNodes.item(l_count);
	    String l_childName = l_child.getNodeName();			
	    if ("nouserprincipal".equalsIgnoreCase(l_childName)) {
		return null;
	    } else if ("name".equalsIgnoreCase(l_childName)) {
		l_principalName = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "currentvserverlocation".equalsIgnoreCase(l_childName)) {
		// currentvserverlocation needs no text: it stands for the importing virtual server's name.
		l_principalLocation = m_virtualServer.getName();
	    } else if ( "location".equalsIgnoreCase(l_childName) ) {
		l_principalLocation = securelyGetNodeListValue(l_child.getChildNodes());
	    }
	}
	// if a principal can be found with that information, return it
	Principal l_principal = null;
	// Searches by name with the "*" pattern in the chosen location; an empty location string is
	// passed as it is.
	PrincipalArray l_pArray = PrincipalManager.searchForPrincipals(l_principalName, "*", l_principalLocation, 1, m_context);
	// try to search for the user in that location
	if (l_pArray != null) {		
	    Principal[] l_principals = l_pArray.getPrincipals();
	    // An empty result array, like a null PrincipalArray, leaves the result null.
	    if (l_principals.length > 0) {
		l_principal = l_principals[0];
	    }
	}
	// if it can not be found, return null
	return l_principal;
    }
    
    /**
     * Runs the same child scan as parsePrincipal but resolves through findUser, so only users come
     * back. It serves owners, group and contact-list members, comment authors and ticket owners.
     */
    private UserBase parseUser(Node p_principalNode) throws BridelinException {

	// basic information for the principal
	String l_principalLocation = "";
	String l_principalName = "";
	NodeList l_childNodes = p_principalNode.getChildNodes();
	// go through all children
	for (int l_count = 0; l_count < l_childNodes.getLength(); l_count++) {
	    Node l_child = l_childNodes.item(l_count);
	    String l_childName = l_child.getNodeName();			
	    if ("nouserprincipal".equalsIgnoreCase(l_childName)) {
		return null;
	    } else if ("name".equalsIgnoreCase(l_childName)) {
		l_principalName = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "currentvserverlocation".equalsIgnoreCase(l_childName)) {
		l_principalLocation = m_virtualServer.getName();
	    } else if ( "location".equalsIgnoreCase(l_childName) ) {
		l_principalLocation = securelyGetNodeListValue(l_child.getChildNodes());
	    }
	}
	// if a principal can be found with that information, return it
	UserBase l_user = PrincipalManager.findUser(l_principalName, l_principalLocation);    
  
	// if it can not be found, return null
	return l_user;
    }    
    
    /**
     * Creates a property definition only when none exists with that namespace and name. An
     * existing one is logged and left untouched, even with the overwrite flag set.
     */
    private boolean createProperty(Node p_propertyNode) throws BridelinException {

	// get the name of the property 
	NamedNodeMap l_attributes;
        l_attributes = p_propertyNode.getAttributes();	
        String l_propertyName = securelyGetNodeValue(l_attributes.getNamedItem("name"));
        
        // The namespace defaults to the empty string. A classificationnamespace child replaces it
        // with the virtual server's document-class namespace, and namespace and
        // classificationnamespace children override each other in document order.
        String l_namespace = "";  
        
        try {
	    
            String l_propertyDescription = "";
            // Stays -1 when no datatype element is present or its text is not one of the names
            // known to convertDataTypeValue. -1 is then passed to createPropertyDefinition as it
            // is.
            int l_dataType = -1;
            boolean l_isCaseSensitive = false;
            boolean l_isReadableOutsideAPI = false;
            boolean l_isVersioned = false;
            boolean l_isWriteableOutsideAPI = false;
            boolean l_isProtected = false;
            String l_validatorClass = null;
            Object[] l_choices = null;
            
            // get the property information
            Vector l_choiceTmp = new Vector();
        		
    		NodeList l_propertyInfoList = p_propertyNode.getChildNodes();
    		for (int l_infoCount = 0; l_infoCount < l_propertyInfoList.getLength(); l_infoCount ++) {				
    		    Node l_child = l_propertyInfoList.item(l_infoCount);
    		    String l_childName = l_child.getNodeName();
    		    NodeList l_propertyValueList = l_child.getChildNodes();
                    
    		    if (l_childName.equalsIgnoreCase("description") ) {
    			l_propertyDescription = securelyGetNodeListValue(l_propertyValueList);
    		    } else if (l_childName.equalsIgnoreCase("datatype") ) {
    			// Choices can appear before datatype. Those already read were stored as strings,
    			// because convertValueChoice returns the text for -1, and they are converted now.
    			// Example: choice 5 read first, then datatype long, turns the stored String "5"
    			// into Long 5.
    			l_dataType = convertDataTypeValue(securelyGetNodeListValue(l_propertyValueList));
                        if ( l_dataType != -1 && l_choiceTmp.size() > 0 ) {
                            convertToDataType ( l_choiceTmp, l_dataType );
                        }
    		    } else if (l_childName.equalsIgnoreCase("namespace") ) {
    			l_namespace = securelyGetNodeListValue(l_propertyValueList);
                    } else if ( l_childName.equalsIgnoreCase("classificationnamespace") ) {
                        l_namespace = ClassificationManager.getDocumentClassPropertyNamespace(m_virtualServer);
    		    } else if (l_childName.equalsIgnoreCase("iscasesensitive") ) {
    			l_isCaseSensitive = securelyGetNodeListValue(l_propertyValueList).equalsIgnoreCase("true");
    		    } else if (l_childName.equalsIgnoreCase("isreadableoutsideapi") ) {
    			l_isReadableOutsideAPI = securelyGetNodeListValue(l_propertyValueList).equalsIgnoreCase("true");
    		    } else if (l_childName.equalsIgnoreCase("isversioned") ) {
    			l_isVersioned = securelyGetNodeListValue(l_propertyValueList).equalsIgnoreCase("true");
    		    } else if (l_childName.equalsIgnoreCase("iswriteableoutsideapi") ) {
    			l_isWriteableOutsideAPI = securelyGetNodeListValue(l_propertyValueList).equalsIgnoreCase("true");
    		    } else if (l_childName.equalsIgnoreCase("isprotected") ) {
    			l_isProtected = securelyGetNodeListValue(l_propertyValueList).equalsIgnoreCase("true");
    		    } else if (l_childName.equalsIgnoreCase("validator") ) {
    			l_validatorClass = securelyGetNodeListValue(l_propertyValueList);
    		    } else if (l_childName.equalsIgnoreCase("valuechoices") ) {
    			for (int l_valueCount = 0; l_valueCount < l_propertyValueList.getLength(); l_valueCount++ ) { 			
    			    Node l_propChild = l_propertyValueList.item(l_valueCount);
    			    String l_reqChildName = l_propChild.getNodeName();
    			    NodeList l_valueChoices = l_propChild.getChildNodes();
    			    if (l_reqChildName.equalsIgnoreCase("choice")) {
    				// Choices after datatype are converted as they are read. A bad number raises
    				// InvalidImportXMLException naming the choice, which ends this property.
    				addValueChoice (securelyGetNodeListValue(l_valueChoices), l_choiceTmp, l_dataType);
    			    }
    			}
    		    }
    		}		
                
    		// l_choices stays null when no choice was given, which skips the choice loop further
    		// down.
    		if ( l_choiceTmp.size() > 0 ) {
    		    l_choices = new Object[l_choiceTmp.size()];
    		    l_choices = l_choiceTmp.toArray(l_choices);    	 		
    		}
    		
        	// Existence is checked only after all children are read, so a duplicate is still fully
        	// parsed, and a bad choice fails it before this point.
        	PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(l_namespace,l_propertyName, m_context);
        	if (l_propDef == null) {	
        	    // now that all the values are stored, create the property
        	    l_propDef = PropertyDefinitionManager.createPropertyDefinition(l_namespace, l_propertyName, l_dataType, l_isVersioned,
        			l_isReadableOutsideAPI, l_isWriteableOutsideAPI, l_isCaseSensitive, l_isProtected, false, 
        			l_propertyDescription, m_context);
    
    		    // add the validator class
    		    if (l_validatorClass != null) {
    			// Protection is lowered around setting the validator and then restored to the
    			// imported isprotected value.
    			l_propDef.setIsProtected(false, m_context);
    			l_propDef.setPropertyDefinitionValidator2(l_validatorClass, m_context);
    			l_propDef.setIsProtected(l_isProtected, m_context);
    		    }
    		
    		    PropertyDefinitionValidator2 l_validator = l_propDef.getPropertyDefinitionValidator2();
    		    
    		    // Choices are added only when the definition's validator derives from
    		    // PropertyDefinitionValidatorBase; otherwise they are dropped without a log entry.
    		    if (l_choices != null && l_validator instanceof PropertyDefinitionValidatorBase) {
    			for (int i=0; i<l_choices.length; i++) {
    			    Object l_choice = l_choices[i];
    			    ((PropertyDefinitionValidatorBase)l_validator).addValueChoice(l_choice, false, m_context);			    
    			}
    		    }
                            
                    return true;
        	} else {		    
        	    // property already exists, just log it
        	    m_logger.writeLog("LOG_IMPORT_PROPERTY_ALREADY_EXIST", l_propertyName);
        	}
            
            } catch (BridelinException l_xe) {		
        	m_logger.writeLogError("LOG_ERROR_IMPORT_PROPERTY", l_propertyName, l_xe);
                throw l_xe;
            }
            return false;
    }
    

    /**
     * Creates a document class when none of that name exists on the virtual server, with no
     * retention schedule (NO_RETENTION is null). Its member properties are listed in the XML and
     * looked up in the document-class property namespace. An existing class is logged and left
     * unchanged.
     */
    @SuppressWarnings("unused")
    private boolean createDocumentClass(Node p_documentclassNode) throws BridelinException{
        
        //get the name of the document class 
        NamedNodeMap l_attributes;
        l_attributes = p_documentclassNode.getAttributes();	
        String l_documentName = securelyGetNodeValue(l_attributes.getNamedItem("name"));
        
        try {
        
            // check if the document class already exists
	    DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_documentName, m_virtualServer, m_context);
	    // All member properties are looked up in this one namespace, so a property defined under
	    // another namespace is not found here.
	    String l_namespace = ClassificationManager.getDocumentClassPropertyNamespace(m_virtualServer);
                
            // if the document does not already exist, import it
            if (l_docClass == null) {
                
                PropertyDefinition l_prop = null;
                Vector l_properties = new Vector();
                String l_description = "";
                boolean l_protected = false;
                
                NodeList l_docInfoList = p_documentclassNode.getChildNodes();
                for (int l_infoCount = 0; l_infoCount < l_docInfoList.getLength(); l_infoCount ++) {				
                    Node l_child = l_docInfoList.item(l_infoCount);
                    String l_childName = l_child.getNodeName();
                    NodeList l_documentValueList = l_child.getChildNodes();

                    if (l_childName.equalsIgnoreCase("description") ) {
                        l_description = securelyGetNodeListValue(l_documentValueList);
                    } else if ( l_childName.equalsIgnoreCase("isprotected") ) {
                        l_protected = securelyGetNodeListValue(l_documentValueList).equalsIgnoreCase("true");
                    } else if (l_childName.equalsIgnoreCase("properties") ) {		
                        
                        String l_isRequired = "false";
                        String l_isDeletable = "false";

                        // get information about each property included in the schema
                        for (int l_propcount = 0; l_propcount < l_documentValueList.getLength(); l_propcount++ ) { 			
                            Node l_propChild = l_documentValueList.item(l_propcount);
                            String l_reqChildName = l_propChild.getNodeName();
                            if (l_reqChildName.equalsIgnoreCase("property")) {
                                l_attributes = l_propChild.getAttributes();	
                                String l_property = securelyGetNodeValue(l_attributes.getNamedItem("name"));
                                l_prop = PropertyDefinitionManager.findPropertyDefinition(l_namespace, l_property, m_context);
                                // A missing property definition is logged with two parameters: the
                                // property name, then the class name.
                                if ( l_prop == null ) {
                            	    String[] l_param = new String[2];
                            	    l_param[0] = l_property;
                            	    l_param[1] = l_documentName;
                		    m_logger.writeLog("PROPERTY_NOT_SET_ON_DOCCLASS", l_param);
                                }
                        	    	
                        	// properties on the schema that need to be set on the doccument class
                        	NodeList l_propertyInfoList = l_propChild.getChildNodes();
                        	for (int l_propinfocount = 0; l_propinfocount < l_propertyInfoList.getLength(); l_propinfocount ++) {				
                        	    Node l_propNode = l_propertyInfoList.item(l_propinfocount);
                        	    NodeList l_propInfoList = l_propNode.getChildNodes();
                        	    // isrequired and isdeletable texts become booleans through
                        	    // convertToBoolean, so any text other than true, in any case,
                        	    // means false.
                        	    if (l_propNode.getNodeName().equalsIgnoreCase("isrequired")) {
                        		l_isRequired = securelyGetNodeListValue(l_propInfoList);
                        	    } 		    
                        	    if (l_propNode.getNodeName().equalsIgnoreCase("isdeletable")) {
                        		l_isDeletable = securelyGetNodeListValue(l_propInfoList);
                        	    } 
                        	}	    
                        	// for each property, add to the list
                        	l_properties.add(new DocumentClassProperty(l_prop, convertToBoolean(l_isRequired).booleanValue(),convertToBoolean(l_isDeletable).booleanValue()));
                            }
                        }
                    }
                }
             
        	// The presized array plus toArray gives a typed DocumentClassProperty array, which is
        	// empty when the class lists no properties.
        	DocumentClassProperty[] l_docClassProperties = new DocumentClassProperty[l_properties.size()]; 
        	l_docClassProperties = (DocumentClassProperty[])l_properties.toArray(l_docClassProperties);
	    
        	//create the new document class
        	l_docClass = ClassificationManager.createDocumentClass(l_documentName, l_description, m_virtualServer, NO_RETENTION, 
        								l_docClassProperties, l_protected, m_context);
                    
        	return true;
    	
            } else {
        	// a document class with that name already exists, do not import, but log it
        	m_logger.writeLog("LOG_IMPORT_DOCCLASS_ALREADY_EXIST", l_documentName);			
            }
        } catch (BridelinException l_xe) {		
            m_logger.writeLogError("LOG_ERROR_IMPORT_DOCCLASS", l_documentName, l_xe);
                throw l_xe;
        }
        return false;
    }


    
    /**
     * Processes a principals element's children in document order, so users listed before a group
     * or contact list can be found by parseUser when that group's members are read. The first
     * failing child stops the rest of this element after LOG_ERROR_IMPORT_PRINCIPAL is written.
     */
    private boolean createPrincipals(Node p_node) throws BridelinException {
	// try to create the users first
	try {
	    
	    NodeList l_childList = p_node.getChildNodes();

	    // get information about each principal included in the xml
	    for (int l_nodeCount = 0; l_nodeCount < l_childList.getLength(); l_nodeCount++ ) { 			
		Node l_userNode = l_childList.item(l_nodeCount);
		String l_nodeName = l_userNode.getNodeName();
		if (l_nodeName.equalsIgnoreCase("user")) {
		    createUser(l_userNode);
		} else if (l_nodeName.equalsIgnoreCase("globalgroup")) {
		    createGlobalGroup(l_userNode);
		} else if ( l_nodeName.equalsIgnoreCase("ticket") ) {
	            createTicket(l_userNode);
	        } else if ( l_nodeName.equalsIgnoreCase("contactlist") ) {
	            createContactList(l_userNode);
		}			 
	    }
    
	} catch (BridelinException l_xe) {
	    m_logger.writeLogError("LOG_ERROR_IMPORT_PRINCIPAL", l_xe);
	    throw l_xe;
	}
            
	return false;
    }
    
    /**
     * Reads a directory element into local values first, then creates or updates the directory
     * under m_destinationpath. If the parent location does not exist yet, the node is deferred and
     * false is returned. An existing directory without the overwrite flag is logged and counts as
     * handled.
     */
    private boolean createDirectory(Node p_directoryNode) throws BridelinException {

	NamedNodeMap l_attributes = p_directoryNode.getAttributes();
	// A missing name attribute gives the empty string, which is then appended to the location as
	// it is.
	String l_directoryNameStr = 	securelyGetNodeValue(l_attributes.getNamedItem("name"));
        UserBase l_directoryOwner = null;      
        String l_titleStr = null;         
        String l_directoryLocation = "";
        
        String l_logging = "";
        String l_loggingRestricted = "";
        String l_versioning = "";
        String l_versioningRestricted = "";
        String l_documentClass = "";
        
        ArrayList l_properties = new ArrayList();
        
	NodeList l_directoryInfoList = p_directoryNode.getChildNodes();
	ArrayList l_principal = new ArrayList();
	Vector l_allowedDocumentClass = new Vector();
	for (int l_infoCount = 0; l_infoCount < l_directoryInfoList.getLength(); l_infoCount++ ) { 			
	    Node l_child = l_directoryInfoList.item(l_infoCount);
	    String l_childName = l_child.getNodeName();
	    NodeList l_directoryValueList = l_child.getChildNodes();
	    if (l_childName.equalsIgnoreCase("owner")) {
                // The owner is read only with the owner flag on. With several user children the
                // last one wins, and an unresolved user leaves the owner null, which later becomes
                // the fixed no-user principal ID.
                if ( m_options.getImportEntryOwnerFlag() ) {
                    NodeList l_ownerInfoList = l_child.getChildNodes();
                    for ( int l_ownerInfoCount = 0; l_ownerInfoCount < l_ownerInfoList.getLength(); l_ownerInfoCount++) {
                	Node l_userNode = l_ownerInfoList.item(l_ownerInfoCount);
                	if (l_userNode.getNodeName().equalsIgnoreCase("user")) {
                	    l_directoryOwner = parseUser(l_userNode);
                	}
                    }
                }
	    } else if (l_childName.equalsIgnoreCase("location")) {
	        l_directoryLocation = securelyGetNodeListValue(l_directoryValueList);
	      } else if (l_childName.equalsIgnoreCase("title") ) {
	          l_titleStr = securelyGetNodeListValue(l_directoryValueList);
	    } else if (l_childName.equalsIgnoreCase("documentclass") ) {	    
                	
            	l_attributes = l_child.getAttributes();
            	l_documentClass =securelyGetNodeValue(l_attributes.getNamedItem("name"));
            	NodeList l_docclassInfoList = l_child.getChildNodes();
            	for (int l_docclassInfoCount = 0; l_docclassInfoCount < l_docclassInfoList.getLength(); l_docclassInfoCount++) {
            	    Node l_memberPropertyNode = l_docclassInfoList.item(l_docclassInfoCount);
            	    NodeList l_memberPropertyValueList = l_memberPropertyNode.getChildNodes();
            	    // Multi-valued input: each value child is appended and followed by DELIMITER,
            	    // so values a and b give "a|b|". setProperty later splits on the delimiter;
            	    // StringTokenizer drops the trailing empty piece and yields [a, b].
            	    StringBuffer l_value = new StringBuffer();
            	    if (l_memberPropertyNode.getNodeName().equalsIgnoreCase("property")) {
            		PropertyValue l_propValue = new PropertyValue();
            		l_attributes = l_memberPropertyNode.getAttributes();	
            		l_propValue.m_name = securelyGetNodeValue(l_attributes.getNamedItem("name"));
            		// Document-class member properties take the document-class namespace in this
            		// branch, unlike plain property children, which carry their own namespace
            		// attribute.
            		l_propValue.m_namespace = ClassificationManager.getDocumentClassPropertyNamespace(m_virtualServer);
            		for (int i = 0; i < l_memberPropertyValueList.getLength(); i++) {
            		    Node l_memberPropertyValueNode = l_memberPropertyValueList.item(i);
                            NodeList l_valueList = l_memberPropertyValueNode.getChildNodes();
                            if (l_memberPropertyValueNode.getNodeName().equalsIgnoreCase("value")) {
                        	l_value = l_value.append(securelyGetNodeListValue(l_valueList));
                        	l_value = l_value.append(DELIMITER);
                            } 
            		}		    
            		// With no value children, the property's first child text is used as a single
            		// value. This is null if that first child is an element, since
            		// securelyGetNodeListValue returns the DOM node value.
            		if ( l_value.toString().trim().equals("") ) {
            		    l_propValue.m_value = securelyGetNodeListValue(l_memberPropertyValueList);
                        } else {
                            l_propValue.m_value = l_value.toString();
                        }
            		l_properties.add(l_propValue);		    
            	    }
            	}
                
            } else if (l_childName.equalsIgnoreCase("property") ) {
                // Plain properties come in only with the entry-properties flag, and a missing
                // namespace attribute becomes the empty string.
                if ( m_options.getImportEntryPropertiesFlag() ) {
                    l_attributes = l_child.getAttributes();
                    NodeList l_memberPropertyValueList = l_child.getChildNodes();  
                    PropertyValue l_propValue = new PropertyValue();
                    StringBuffer l_value = new StringBuffer();
                    l_propValue.m_name = securelyGetNodeValue(l_attributes.getNamedItem("name"));
                    l_propValue.m_namespace = securelyGetNodeValue(l_attributes.getNamedItem("namespace"));
                    for (int i = 0; i < l_memberPropertyValueList.getLength(); i++) {
                        Node l_memberPropertyValueNode = l_memberPropertyValueList.item(i);
                        NodeList l_valueList = l_memberPropertyValueNode.getChildNodes();
                        if (l_memberPropertyValueNode.getNodeName().equalsIgnoreCase("value")) {
                            l_value = l_value.append(securelyGetNodeListValue(l_valueList));
                            l_value = l_value.append(DELIMITER);
                        } 
                    }
                    if ( l_value.toString().trim().equals("") ) {
                	l_propValue.m_value = securelyGetNodeListValue(l_memberPropertyValueList);
                    } else {
                        l_propValue.m_value = l_value.toString();
                    }
                    l_properties.add(l_propValue);
                }
             } else if (l_childName.equalsIgnoreCase("alloweddocumentclass") ) {
                NodeList l_memberPropertyValueList = l_child.getChildNodes();
                for (int i = 0; i < l_memberPropertyValueList.getLength(); i++) {
                    Node l_memberPropertyValueNode = l_memberPropertyValueList.item(i);
                    NodeList l_valueList = l_memberPropertyValueNode.getChildNodes();
                    if (l_memberPropertyValueNode.getNodeName().equalsIgnoreCase("value")) {
                	// Allowed document classes are kept as names here and resolved only after the
                	// directory exists; names with no matching class are dropped at that point.
                	l_allowedDocumentClass.add(securelyGetNodeListValue(l_valueList));
                    }
                }      
	
	    } else if (l_childName.equalsIgnoreCase("acl") ) {
	
                // Each ace becomes one PrincipalValue holding a principal ID plus direct and
                // inherited permission strings. An ace whose principal cannot be resolved keeps a
                // null ID and is skipped when entries are applied.
                if ( m_options.getImportEntryAclsFlag() ) {
            		NodeList l_aclMemberInfoList = l_child.getChildNodes();
            		for ( int l_userInfoCount = 0; l_userInfoCount < l_aclMemberInfoList.getLength(); l_userInfoCount++) {
            		
            		    Node l_aclMemberUserNode = l_aclMemberInfoList.item(l_userInfoCount);
                            
            		    if (l_aclMemberUserNode.getNodeName().equalsIgnoreCase("ace")) {
                            
        			PrincipalValue l_principalObject = new PrincipalValue();
        
        			NodeList l_aceMemberInfoList = l_aclMemberUserNode.getChildNodes();
        			for ( int l_aceInfoCount = 0; l_aceInfoCount < l_aceMemberInfoList.getLength(); l_aceInfoCount++) {
        
        			    Node l_aceMemberUserNode = l_aceMemberInfoList.item(l_aceInfoCount);
        			    String l_aceMemberUserNodeName = l_aceMemberUserNode.getNodeName();
        			    if ( l_aceMemberUserNodeName.equalsIgnoreCase("principal") 
        				|| l_aceMemberUserNodeName.equalsIgnoreCase("ticket")
        				|| l_aceMemberUserNodeName.equalsIgnoreCase("contactlist") 
        				|| l_aceMemberUserNodeName.equalsIgnoreCase("authenticatedprincipal")
        				|| l_aceMemberUserNodeName.equalsIgnoreCase("allprincipal")
        				|| l_aceMemberUserNodeName.equalsIgnoreCase("ownerprincipal")) {
        				    
        				getlistofUserAndGroupfromNode(l_aceMemberUserNode ,l_principalObject);
        				    
        			    } else if (l_aceMemberUserNode.getNodeName().equalsIgnoreCase("permissions")) {            			
        				getPermissionsFromNode(l_aceMemberUserNode ,l_principalObject);        			    
        			    } else if (l_aceMemberUserNode
        				    .getNodeName().equalsIgnoreCase("inherited-permissions")) {      			    
        				getInheritPermissionsFromNode(l_aceMemberUserNode ,l_principalObject);
        			    }
        			}          			
        			l_principal.add(l_principalObject);
        		    }
            		}
                }
	    } else if (l_childName.equalsIgnoreCase("logging") ) {
	
	        // Logging and versioning settings come from value attributes. When the matching option
	        // flag is off they stay empty strings, and setPropertyDir is still called with that
	        // empty value.
	        if ( m_options.getImportEntryLoggingFlag() ) {
        		l_attributes = l_child.getAttributes();
        		l_logging = securelyGetNodeValue(l_attributes.getNamedItem("value"));	  
	        }    
	    } else if (l_childName.equalsIgnoreCase("logging-restricted") ) {
	
	        if ( m_options.getImportEntryLoggingFlag() ) {
        		l_attributes = l_child.getAttributes();
        		l_loggingRestricted = securelyGetNodeValue(l_attributes.getNamedItem("value"));	  
	        }    
	    } else if (l_childName.equalsIgnoreCase("versioning") ) {
	
	        if ( m_options.getImportEntryVersioningFlag() ) {
        		l_attributes = l_child.getAttributes();
        		l_versioning = securelyGetNodeValue(l_attributes.getNamedItem("value"));	  
	        }    
	    } else if (l_childName.equalsIgnoreCase("versioning-restricted") ) {
	
	        if ( m_options.getImportEntryVersioningFlag() ) {
        		l_attributes = l_child.getAttributes();
        		l_versioningRestricted = securelyGetNodeValue(l_attributes.getNamedItem("value"));	  
	        }    
	    }	    
	}
        try { 
            

            // Worked path: destination /import and location /docs give /import/docs, and the slash
            // step makes /import/docs/ so the name can be appended directly, e.g.
            // /import/docs/Reports. With destination / the location is used as given, so location
            // /docs becomes /docs/.
            if (!"/".equals(m_destinationpath)) {
		l_directoryLocation = m_destinationpath + l_directoryLocation;
	    }
    	    if (!l_directoryLocation.endsWith("/")) {
    		l_directoryLocation = l_directoryLocation + "/";
    	    }
    
            // The cast assumes the location names a directory; a file at that path fails with
            // ClassCastException.
            FileSystemDirectory l_destDir = (FileSystemDirectory) FileSystem.findEntry(m_virtualServer, l_directoryLocation, false, m_context);
            if (l_destDir == null){
        	// process this directory later.  it can be possible that it needs to be created during the import
        	m_logger.writeLog("LOG_IMPORTER_DIRECTORY_PROCESS_LATER", l_directoryLocation + l_directoryNameStr);
                // The parent may be created by a directory element later in the XML, so the node
                // is retried by processDeferredList. While that method runs, addToDeferredList
                // ignores new additions, so a retried node is not queued twice.
                addToDeferredList(p_directoryNode);
                return false;
            }
        
            // check if log directory being set
            if ( (m_logger.getLogDirectory() != null) && ( l_destDir.equals(m_logger.getLogDirectory())) ) {
    	    	m_logger.writeLog("LOG_IMPORTER_CANNOT_WRITE_LOG_DIR", l_directoryLocation);
    		    return true;
    	    }

            FileSystemDirectory l_newDir = (FileSystemDirectory) FileSystem.findEntry(m_virtualServer, 
                	    l_directoryLocation + l_directoryNameStr, false, m_context);
            
            // With the overwrite flag, an existing directory is kept and its settings are applied
            // over it; it is not deleted, unlike an existing file or role.
            if ( (l_newDir == null) || m_options.getOverwriteDuplicatesFlag() ) {
            	
            	    // the owner must be set to something
            	    String l_userStr = null;
            	    if (l_directoryOwner != null) {
            		l_userStr = l_directoryOwner.getPrincipalID();
            	    } else {
            		l_userStr = "NO_USER@PUBLIC";
            	    }
            
            	    if ( l_newDir == null ) {
            		// a top level directory has to be created separately
            		if ("/".equals(l_directoryLocation)) {
            		    // A location of / after prefixing means a top-level directory. It is
            		    // created through CreateTopLevelDirectoryData in the new-user document
            		    // store from Parameters and then opened as a directory. With destination /
            		    // and an empty location, the slash step also produces /.
            		    CreateTopLevelDirectoryData l_createData = new CreateTopLevelDirectoryData(m_virtualServer, "/" + l_directoryNameStr, Parameters.getNewUserDocumentStore(), l_userStr);
            		    FileSystemTopLevelDirectory l_topDirectory = FileSystem.createTopLevelDirectoryWithNorm(l_createData, FileSystem.UnicodeNorm.IGNORE, m_context);
            		    l_newDir = l_topDirectory.getFileSystemDirectory(false, m_context);
            		} else {
            		    CreateDirectoryData l_createDirData = new CreateDirectoryData(m_virtualServer, l_directoryLocation, l_directoryNameStr,l_userStr);
            		    l_newDir = FileSystem.createDirectoryWithNorm(l_createDirData, FileSystem.UnicodeNorm.IGNORE, m_context);
            		}
            	    } else if ( (m_logger.getLogDirectory() != null) && l_newDir.equals(m_logger.getLogDirectory()) ) {
            		// An existing target directory that is itself the log directory is refused and
            		// counted as handled, like the parent check above.
            		m_logger.writeLog("LOG_IMPORTER_CANNOT_WRITE_LOG_DIR", l_directoryLocation);
            		return true;
            	    }
                
            	    if ( l_userStr != null ) {
            		// The owner is set again even right after creation, so an overwritten
            		// directory also takes the imported owner or the no-user ID.
            		l_newDir.setOwner(l_userStr);
            		   
            	    }

                    if (l_titleStr != null) {
                	// The title goes through setProperty as the records-management title property,
                	// which adds a property rather than updating one.
                	setProperty(l_newDir, RecordsManagementUtil.getTitlePropDef(m_context), l_titleStr);
                    }
                    
                    // set the logging
                    setPropertyDir(l_newDir, PropertyInfos.DEFAULT_ACCESS_LOGGING, l_logging);
                    
                    // set the logging writeable
                    setPropertyDir(l_newDir, PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE, l_loggingRestricted);
		
            	   // set the versioning      
            	  setPropertyDir(l_newDir, PropertyInfos.DEFAULT_VERSIONING, l_versioning);
		
            	  // set the versioning writeable
            	  setPropertyDir(l_newDir, PropertyInfos.DEFAULT_VERSIONING_WRITEABLE, l_versioningRestricted);
                               		          		  
        	// set the access control entries
        	    setAccessControlEntriestoDir(l_newDir,l_principal);          		    
            	    			    
        	    // The document class is looked up by name only after the ACL is applied, and only
        	    // when a documentclass element gave a non-empty name.
        	    if ( StringUtils.isNotEmpty(l_documentClass) ) {
        		l_newDir.setDocumentClass(ClassificationManager.findDocumentClass(l_documentClass, m_virtualServer, m_context));
        	    }
            
                ArrayList l_list = new ArrayList();
		
                for (int i = 0; i < l_allowedDocumentClass.size(); i++) {
                    DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_allowedDocumentClass.get(i).toString(), m_virtualServer, m_context);
                    if ( l_docClass != null) {
                	l_list.add(l_docClass);
                    }
                }        
		
                DocumentClass[] l_documentClasses = new DocumentClass[0];
                l_documentClasses = (DocumentClass[])l_list.toArray(l_documentClasses);        
		
                // setAllowedDocumentClasses runs only when at least one name resolved, so an
                // alloweddocumentclass element with no matching classes leaves the directory's
                // current setting alone.
                if ( l_documentClasses.length > 0 ) {
                    l_newDir.setAllowedDocumentClasses(l_documentClasses);
                }
                        
            	    // Properties in the system property namespace are skipped. Others are added
            	    // when the directory lacks them; an existing value is replaced only with the
            	    // overwrite flag, through updateProperty.
            	    for ( int i = 0 ; i < l_properties.size(); i++) {
            		PropertyValue l_propValue = (PropertyValue) l_properties.get(i);
            		
            		// do not want to set the system properties
            		if ( !l_propValue.m_namespace.equals("http://www.bridelin.com/namespaces/StorageServer") ) {
            		    
            			PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(l_propValue.m_namespace, l_propValue.m_name, m_context);
            		    Property l_property = l_newDir.getProperty(l_propDef, false, m_context);
            		    
            		    // if the property doesn't exist on the directory yet, set it
            		    if ( l_property == null ) {
            			setProperty(l_newDir, l_propDef, l_propValue.m_value);		
            		    } else if ( m_options.getOverwriteDuplicatesFlag()) {
            			updateProperty(l_property, l_propValue.m_value);
            		    }
            		}
            
            	    }
     
                return true;                
            } else {
                // the directory exists already, assume it is correct and ignore the entry
                m_logger.writeLog("LOG_IMPORT_DIRECTORY_ALREADY_EXIST", l_directoryNameStr);        
                return true;
            }

        } catch (BridelinException l_xe) {
    	    	// Need to check if the transaction aborted due to lock constraints or time-out
    	    	if ( l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class) ||
    	      		 l_xe.isWrappedInstanceOf(EntryMissingException.class) ) {
    	    		throw l_xe;
    	    	}
    	    	
            // Other failures are logged with the full path, location plus name, and rethrown for
            // interpretElement to weigh against exitOnError.
            m_logger.writeLogError("LOG_ERROR_IMPORT_DIRECTORY", (l_directoryLocation + l_directoryNameStr), l_xe);
            throw l_xe;

        }
    }

    /**
     * Reads a file element, then creates the file from one of three sources, checked in this
     * order: localpath, repositorypath, relativepath. Owner, properties, ACL, document class,
     * comments, title, logging and versioning are applied afterwards. A missing parent defers the
     * node; an existing file is deleted and recreated with the overwrite flag, and otherwise
     * logged and counted as handled.
     */
    private boolean createFile(Node p_fileNode) throws BridelinException {
        NamedNodeMap l_attributes;
        l_attributes = p_fileNode.getAttributes();
        String l_fileNameStr = "";
        String l_titleStr = null;
        String l_localPathStr = "";
        String l_relativePathStr = "";
        String l_repositoryPathStr = "";
        String l_fileLocationStr = "";
        String l_contentType = "";
        String l_logging = "";
        String l_loggingRestricted = "";
        String l_versioning = "";
        String l_versioningRestricted = "";
        String l_documentClass = "";
        
        ArrayList l_properties = new ArrayList();
        
        UserBase l_fileOwner = null;
        NodeList l_directoryInfoList = p_fileNode.getChildNodes();
        ArrayList l_principal = new ArrayList();
        ArrayList l_commentList = new ArrayList();
        for (int l_infoCount = 0; l_infoCount < l_directoryInfoList.getLength(); l_infoCount++ ) { 			
            Node l_child = l_directoryInfoList.item(l_infoCount);

            String l_childName = l_child.getNodeName();

            NodeList l_fileValueList = l_child.getChildNodes();
                   
            // Owner handling matches createDirectory: it needs the owner flag, the last user child
            // wins, and an unresolved user falls back to the no-user ID below.
            if (l_childName.equalsIgnoreCase("owner")) {
                if ( m_options.getImportEntryOwnerFlag() ) {
                    NodeList l_ownerInfoList = l_child.getChildNodes();
                    for ( int l_ownerInfoCount = 0; l_ownerInfoCount < l_ownerInfoList.getLength(); l_ownerInfoCount++) {
                	Node l_userNode = l_ownerInfoList.item(l_ownerInfoCount);
                	if (l_userNode.getNodeName().equalsIgnoreCase("user")) {
                	    l_fileOwner = parseUser(l_userNode);
                	}
                    }
                }
            } else if (l_childName.equalsIgnoreCase("localpath") ) {
                l_localPathStr = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("repositorypath") ) {
        	l_repositoryPathStr = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("relativepath") ) {
        	l_relativePathStr = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("name") ) {
                l_fileNameStr = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("title") ) {
                l_titleStr = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("location") ) {
                l_fileLocationStr = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("contenttype") ) {
                l_contentType = securelyGetNodeListValue(l_fileValueList);
            } else if (l_childName.equalsIgnoreCase("documentclass") ) {	    
        	
        	l_attributes = l_child.getAttributes();
        	l_documentClass =securelyGetNodeValue(l_attributes.getNamedItem("name"));
        	NodeList l_docclassInfoList = l_child.getChildNodes();
        	for (int l_docclassInfoCount = 0; l_docclassInfoCount < l_docclassInfoList.getLength(); l_docclassInfoCount++) {
        	    Node l_memberPropertyNode = l_docclassInfoList.item(l_docclassInfoCount);
        	    NodeList l_memberPropertyValueList = l_memberPropertyNode.getChildNodes();
        	    StringBuffer l_value = new StringBuffer();
        	    if (l_memberPropertyNode.getNodeName().equalsIgnoreCase("property")) {
            		PropertyValue l_propValue = new PropertyValue();
            		l_attributes = l_memberPropertyNode.getAttributes();	
            		l_propValue.m_name = securelyGetNodeValue(l_attributes.getNamedItem("name"));
            		l_propValue.m_namespace = ClassificationManager.getDocumentClassPropertyNamespace(m_virtualServer);
            		for (int i = 0; i < l_memberPropertyValueList.getLength(); i++) {
            		    Node l_memberPropertyValueNode = l_memberPropertyValueList.item(i);
                            NodeList l_valueList = l_memberPropertyValueNode.getChildNodes();
                            if (l_memberPropertyValueNode.getNodeName().equalsIgnoreCase("value")) {
                        	l_value = l_value.append(securelyGetNodeListValue(l_valueList));
                        	l_value = l_value.append(DELIMITER);
                            } 
            		}		    
            		if ( l_value.toString().trim().equals("") ) {
            		    l_propValue.m_value = securelyGetNodeListValue(l_memberPropertyValueList);
                        } else {
                            l_propValue.m_value = l_value.toString();
                        }
            		l_properties.add(l_propValue);		    
        	    }
        	}               
             } else if (l_childName.equalsIgnoreCase("property") ) {
                if ( m_options.getImportEntryPropertiesFlag() ) {
                    l_attributes = l_child.getAttributes();
                    NodeList l_memberPropertyValueList = l_child.getChildNodes();  
                    PropertyValue l_propValue = new PropertyValue();
                    StringBuffer l_value = new StringBuffer();
                    l_propValue.m_name = securelyGetNodeValue(l_attributes.getNamedItem("name"));
                    l_propValue.m_namespace = securelyGetNodeValue(l_attributes.getNamedItem("namespace"));
        	
                    for (int i = 0; i < l_memberPropertyValueList.getLength(); i++) {
                        Node l_memberPropertyValueNode = l_memberPropertyValueList.item(i);
                        NodeList l_valueList = l_memberPropertyValueNode.getChildNodes();
                        if (l_memberPropertyValueNode.getNodeName().equalsIgnoreCase("value")) {
                            l_value = l_value.append(securelyGetNodeListValue(l_valueList));
                            l_value = l_value.append(DELIMITER);
                        } 
                    }
                    if ( l_value.toString().trim().equals("") ) {
                    l_propValue.m_value = securelyGetNodeListValue(l_memberPropertyValueList);
                    } else {
                    l_propValue.m_value = l_value.toString();
                    }
                    l_properties.add(l_propValue);
                }
           
            } else if (l_childName.equalsIgnoreCase("acl") ) {
                if ( m_options.getImportEntryAclsFlag() ) {
                    NodeList l_aclMemberInfoList = l_child.getChildNodes();
                    for ( int l_userInfoCount = 0; l_userInfoCount < l_aclMemberInfoList.getLength(); l_userInfoCount++) {
                    
                	Node l_aclMemberUserNode = l_aclMemberInfoList.item(l_userInfoCount);
                	
                	// File ACEs read principals and direct permissions only; an
                	// inherited-permissions child is not read here, and file entries are set with
                	// four flags.
                	if (l_aclMemberUserNode.getNodeName().equalsIgnoreCase("ace")) {
                	
                	    PrincipalValue l_principalObject = new PrincipalValue();

                	    NodeList l_aceMemberInfoList = l_aclMemberUserNode.getChildNodes();
                	    for ( int l_aceInfoCount = 0; l_aceInfoCount < l_aceMemberInfoList.getLength(); l_aceInfoCount++) {

                		Node l_aceMemberUserNode = l_aceMemberInfoList.item(l_aceInfoCount);
                		String l_aceMemberUserNodeName = l_aceMemberUserNode.getNodeName();
                		if ( l_aceMemberUserNodeName.equalsIgnoreCase("principal") 
                			|| l_aceMemberUserNodeName.equalsIgnoreCase("ticket")
                			|| l_aceMemberUserNodeName.equalsIgnoreCase("contactlist") 
                			|| l_aceMemberUserNodeName.equalsIgnoreCase("authenticatedprincipal")
                			|| l_aceMemberUserNodeName.equalsIgnoreCase("allprincipal")
                			|| l_aceMemberUserNodeName.equalsIgnoreCase("ownerprincipal")) {
                	    	    getlistofUserAndGroupfromNode(l_aceMemberUserNode ,l_principalObject);
                	    	} else if (l_aceMemberUserNode.getNodeName().equalsIgnoreCase("permissions")) {
                	    	    getPermissionsFromNode(l_aceMemberUserNode ,l_principalObject);
                	    	}
                		}
                		l_principal.add(l_principalObject);
                	    }
                	}
                    }
             } else if (l_childName.equalsIgnoreCase("logging") ) {
                if ( m_options.getImportEntryLoggingFlag() ) {
                    l_attributes = l_child.getAttributes();
                    l_logging = securelyGetNodeValue(l_attributes.getNamedItem("value"));	  
                }    
            } else if (l_childName.equalsIgnoreCase("versioning") ) {
                if ( m_options.getImportEntryVersioningFlag() ) {
                    l_attributes = l_child.getAttributes();
                    l_versioning = securelyGetNodeValue(l_attributes.getNamedItem("value"));	  
                }    
            } else if (l_childName.equalsIgnoreCase("comments")) {
                // Comments need the comments flag. Each comment's author, date and text are
                // gathered into a CommentValue and written after the file exists.
                if ( m_options.getImportEntryCommentsFlag() ) {
                    NodeList l_commentMemberList = l_child.getChildNodes();
                    for ( int l_commentInfoCount = 0; l_commentInfoCount < l_commentMemberList.getLength(); l_commentInfoCount++) {
                	Node l_commentMemberNode = l_commentMemberList.item(l_commentInfoCount);
                	if (l_commentMemberNode.getNodeName().equalsIgnoreCase("comment")) {
                	    CommentValue l_comment = new CommentValue();
                	    getCommentListfromnode(l_commentMemberNode, l_comment);
                	    l_commentList.add(l_comment);
                	}
                    }    
                }
             }	
        }

        try {
            
            String l_fileOwnerPrincipalId = "";
            // Unlike createDirectory, no trailing slash is added; the full name is location + "/"
            // + name. For example, /import/docs and a.txt give /import/docs/a.txt.
            if (!"/".equals(m_destinationpath)) {
		l_fileLocationStr = m_destinationpath + l_fileLocationStr;
	    }
    	    
            FileSystemDirectory l_destDir = (FileSystemDirectory) FileSystem.findEntry(m_virtualServer, l_fileLocationStr, false, m_context);
            	    
            if (l_destDir == null){
        	// process directory later
        	m_logger.writeLog("LOG_IMPORTER_FILE_PROCESS_LATER", (l_fileLocationStr + "/" + l_fileNameStr));	    
                // Same deferral as createDirectory. The file is retried in processDeferredList
                // after a pass has created its directory.
                addToDeferredList(p_fileNode);
                return false;
            }
        
            // check if log directory being set
            if ( (m_logger.getLogDirectory() != null) && ( l_destDir.equals(m_logger.getLogDirectory())) ) {
    	    	m_logger.writeLog("LOG_IMPORTER_CANNOT_WRITE_LOG_DIR", (l_fileLocationStr + "/" + l_fileNameStr));
                return true;
            }
        
            if (l_fileOwner == null) {
                 l_fileOwnerPrincipalId = "NO_USER@PUBLIC";
            } else {
                 l_fileOwnerPrincipalId = l_fileOwner.getPrincipalID();
            }
            
            FileSystemFile l_newFile = (FileSystemFile)FileSystem.findEntry(m_virtualServer, (l_fileLocationStr + "/" + l_fileNameStr), false, m_context);
            if ( (l_newFile == null) || m_options.getOverwriteDuplicatesFlag() ) {
            	
            	    // Overwriting deletes the existing file first, so the new file is built from
            	    // scratch from the XML.
            	    if ( l_newFile != null ) {
            		
            		//delete the existing file and then re-import this one
            		l_newFile.delete(true);
            	    }
            	
            	    InputStream l_fileInput = null;
            	
            	    if (!l_localPathStr.equals("") ) {
            
        		try {
        		    // localpath reads from the importing machine's file system. It is refused when
        		    // the XML came from a repository file, that is, when m_systemFile is set.
        		    if (m_systemFile != null) {
        			// local paths can not be imported when the XML comes from a repository file
        			InvalidImportXMLException l_exRel = new InvalidImportXMLException("DocumentRepositoryImporter:1174 - Unable to import LocalPath files using FileSystemEntry constructor.", m_context);
        			m_logger.writeLogError("LOG_ERROR_CREATE_COPY_FILE", l_relativePathStr, l_exRel);
                		throw l_exRel;
        		    }
        
        		    // The stream is opened here and handed to CreateFileData.
        		    // FileNotFoundException is turned below into StorageServerException after an
        		    // ERROR_FINDING_FILE entry.
        		    l_fileInput = new FileInputStream(new File(l_localPathStr));
        		    CreateFileData l_createFileData = new CreateFileData(m_virtualServer, l_fileLocationStr, l_fileNameStr, l_contentType, l_fileOwnerPrincipalId, l_fileInput);
        		    l_newFile = FileSystem.createFileWithNorm(l_createFileData, FileSystem.UnicodeNorm.IGNORE, m_context);
        
        		} catch (FileNotFoundException l_fnfe) {
        		    m_logger.writeLogError("ERROR_FINDING_FILE", l_localPathStr, l_fnfe);
        		    throw new StorageServerException("DocumentRepositoryImporter:1035" + l_fnfe.getMessage(), 
        			    l_fnfe, m_context);
        		}
            	    } else if ( !l_repositoryPathStr.equals("") ) {
        		
        		// repositorypath copies an entry already in the repository. It is refused when the
        		// XML came from a local file, that is, when m_file is set.
        		if ( m_file != null ) {
        		    // repository paths can not be imported when the XML comes from a local file
        		    InvalidImportXMLException l_exRel = new InvalidImportXMLException("DocumentRepositoryImporter:1203 - Unable to import RepositoryPath files using File constructor.", m_context);
        		    m_logger.writeLogError("LOG_ERROR_CREATE_COPY_FILE", l_relativePathStr, l_exRel);
        		    throw l_exRel;
        		}
        		
        		// import the file from another location in the repository
        		try {
        		    
        		    // The source lives on the XML file's virtual server when the XML is a
        		    // repository file, and on the import target otherwise. Its path is also
        		    // prefixed with m_destinationpath.
        		    VirtualServer l_vsSource = (m_systemFile != null) ? m_systemFile.getVirtualServer() : m_virtualServer;
            		    l_newFile = getClearCopyOfFile(m_destinationpath + l_repositoryPathStr, l_vsSource,
            			    		     l_fileLocationStr, l_fileNameStr, l_fileOwnerPrincipalId);
            		} catch (BridelinException l_xe) {
            		    m_logger.writeLogError("LOG_ERROR_CREATE_COPY_FILE", l_repositoryPathStr, l_xe);
            		    throw l_xe;
            		}
        		
            	    } else if ( !l_relativePathStr.equals("") ) {
        		try {
        		    
        		    // A leading slash is added so the path joins the base cleanly; for example,
        		    // files/a.txt becomes /files/a.txt.
        		    if (!l_relativePathStr.startsWith("/")) {
        			l_relativePathStr = "/" + l_relativePathStr;
        		    }
        
        		    File l_file = null;
        		    if (m_file != null) {
        		        // resolveRelativeFile canonicalizes the result and returns null when it
        		        // lands outside the XML's directory, as /../x.txt would. That case is
        		        // rejected with InvalidImportXMLException.
        		        l_file = resolveRelativeFile(l_relativePathStr);
        		        if (l_file == null) {
        		            InvalidImportXMLException l_exRel = new InvalidImportXMLException("DocumentRepositoryImporter:1222 - RelativePath must stay inside the directory of the import XML.", m_context);
        		            m_logger.writeLogError("LOG_ERROR_CREATE_COPY_FILE", l_relativePathStr, l_exRel);
        		            throw l_exRel;
        		        }
        		        l_fileInput = new FileInputStream(l_file);
        		        CreateFileData l_createFileData = new CreateFileData(m_virtualServer, l_fileLocationStr, l_fileNameStr, l_contentType,l_fileOwnerPrincipalId, l_fileInput);
        		        l_newFile = FileSystem.createFile(l_createFileData, m_context);
        		    } else {
        			// With neither a local XML file nor a repository XML file there is no base to
        			// resolve a relative path against, so the element fails.
        			if ( m_systemFile == null ) {
        			    // relative paths need a file to resolve against
            			    InvalidImportXMLException l_exRel = new InvalidImportXMLException("DocumentRepositoryImporter:1238 - Unable to import RelativePath files using InputStream constructor.", m_context);
            			    m_logger.writeLogError("LOG_ERROR_CREATE_COPY_FILE", l_relativePathStr, l_exRel);
                        	    throw l_exRel;
        			} 
        			
        			// The relative path is appended to the parent name of the repository XML file,
        			// and that entry is copied onto the target with getClearCopyOfFile.
        			String l_sysFileName = FileSystemUtil.getParentFullName(m_systemFile.getName()) + l_relativePathStr;
        	
        	    		try {
                		    // if the system file was available, then get the file from the name
        	    		    l_newFile = getClearCopyOfFile(l_sysFileName, m_systemFile.getVirtualServer(), l_fileLocationStr, l_fileNameStr, l_fileOwnerPrincipalId);
        	    		} catch (BridelinException l_xe) {    
        	    		    if ( l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class) ||
        	    		      		 l_xe.isWrappedInstanceOf(EntryMissingException.class) ) {
        	    		    		throw l_xe;
        	    		    	}
        	        	    m_logger.writeLogError("LOG_ERROR_CREATE_COPY_FILE", l_sysFileName, l_xe);
        	    		    throw l_xe;
        	    		}
        		    }
        		} catch (FileNotFoundException l_fnfe) {
        		    m_logger.writeLogError("ERROR_FINDING_FILE", l_relativePathStr, l_fnfe);
        		    throw new StorageServerException("DocumentRepositoryImporter:1077" + l_fnfe.getMessage(), 
        			    l_fnfe, m_context);
        		}
            	    } else {
        		m_logger.writeLog("LOG_IMPORT_NO_FILE_SPECIFIED");
            	    }
        
                    // The owner is set again after creation, which covers copies made by
                    // getClearCopyOfFile as well as newly written files.
                    l_newFile.setOwner(l_fileOwnerPrincipalId);
                    
                    // Properties are added directly with setProperty, without the existing-value
                    // check that createDirectory makes. Properties in the system namespace are
                    // skipped.
                    for ( int i = 0 ; i < l_properties.size(); i++) {
        				PropertyValue l_propValue = (PropertyValue) l_properties.get(i);
        				PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(l_propValue.m_namespace, l_propValue.m_name, m_context);
        				
      				    // do not want to set the system properties
        				if ( !l_propValue.m_namespace.equals("http://www.bridelin.com/namespaces/StorageServer") ) {
        				    setProperty(l_newFile, l_propDef, l_propValue.m_value);
        				}
                    }
                    
                    setAccessControlEntriestoFile(l_newFile, l_principal);
                    
                    if ( StringUtils.isNotEmpty(l_documentClass) ) {
                	DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_documentClass, m_virtualServer, m_context);
                	l_newFile.setDocumentClass(l_docClass);
                    }
                    
                    // Comments are written after the ACL and document class. A missing or
                    // unparseable date stops the comment step with StorageServerException.
                    setCommentstoFile(l_commentList,l_newFile); 
                    
                    if (l_titleStr != null) {
		setProperty(l_newFile, RecordsManagementUtil.getTitlePropDef(m_context), l_titleStr);
                    }
                    
                    setPropertyFile(l_newFile,PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), l_logging);	
                                        
                    setPropertyFile(l_newFile,PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName() , l_loggingRestricted);
                                
                    setPropertyFile(l_newFile, PropertyInfos.DEFAULT_VERSIONING.getPropertyName(), l_versioning);
                                        
                    setPropertyFile(l_newFile, PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), l_versioningRestricted);
            	
                return true;
            	
            } else {
                // the file exists already, assume it is correct and ignore the entry
                m_logger.writeLog("LOG_IMPORT_FILE_ALREADY_EXIST", (l_fileLocationStr + "/" + l_fileNameStr));
                return true;
            }

        } catch (BridelinException l_xe) {
    	    	// Need to check if the transaction aborted due to lock constraints or time-out
    	    	if ( l_xe.isWrappedInstanceOf(TransactionLimitExceededException.class) ||
    	      		 l_xe.isWrappedInstanceOf(EntryMissingException.class) ) {
    	    		throw l_xe;
    	    	}
        	// Other failures are logged with the full name, location plus "/" plus name, then
        	// rethrown.
        	m_logger.writeLogError("LOG_ERROR_IMPORT_FILE", (l_fileLocationStr + "/" + l_fileNameStr), l_xe);
                throw l_xe;
        }
    }
    
    /**
     * Creates a user only when findUser finds none with that name and location. The password text
     * is passed through InternalUser.encryptPassword before the lookup. The new user is created
     * unregistered through the preferred principal manager and then registered with its own token
     * in the same call.
     */
    private boolean createUser(Node p_userNode) throws BridelinException {
	
	NamedNodeMap l_attributes = p_userNode.getAttributes();
	String l_userName = securelyGetNodeValue(l_attributes.getNamedItem("name"));
	
	// basic information for the user
	String l_userLocation = "";
	String l_homeDirectory = "";
	String l_homeDirectoryVserver = "";
	String l_displayName = "";
	String l_userPassword = "";
	String l_email = "";
	String l_language = "";
	String l_timezone = "";
	// Defaults to 0 when no dateformat element is given.
	Integer l_dateFormat = 0;
	
	NodeList l_userInfoList = p_userNode.getChildNodes();
	// go through all children
	for (int l_infoCount = 0; l_infoCount < l_userInfoList.getLength(); l_infoCount++) {
	    Node l_child = l_userInfoList.item(l_infoCount);
	    String l_childName = l_child.getNodeName();			
	    if ( "currentvserverlocation".equalsIgnoreCase(l_childName)) {
		l_userLocation = m_virtualServer.getName();
	    } else if ( "location".equalsIgnoreCase(l_childName) ) {
		l_userLocation = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "homedirectory".equalsIgnoreCase(l_childName) ) {
		l_homeDirectory = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "homedirectoryvserver".equalsIgnoreCase(l_childName)) {
		l_homeDirectoryVserver = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "currenthomedirectoryvserver".equalsIgnoreCase(l_childName)) {
		l_homeDirectoryVserver = m_virtualServer.getName();
	    } else if ( "displayname".equalsIgnoreCase(l_childName) ) {
		l_displayName = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "email".equalsIgnoreCase(l_childName) ) {
		l_email = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "language".equalsIgnoreCase(l_childName) ) {
		l_language = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "timezone".equalsIgnoreCase(l_childName) ) {
		l_timezone = securelyGetNodeListValue(l_child.getChildNodes());
	    } else if ( "dateformat".equalsIgnoreCase(l_childName) ) {
		// Non-numeric text throws NumberFormatException. It escapes this method's catch, which
		// only handles the base checked type, and is handled by interpretElement.
		l_dateFormat = Integer.parseInt(securelyGetNodeListValue(l_child.getChildNodes()));
	    } else if ( "password".equalsIgnoreCase(l_childName) ) {
		l_userPassword = securelyGetNodeListValue(l_child.getChildNodes());
	    }	    
	}
	
	// generate byte array of password
	byte[] l_passEncrypt =  InternalUser.encryptPassword(l_userPassword);
	
	UserBase l_user = null;
	try {    	
	    // if no information exists for the principal location, use the information of the importing system 
	    if ( ("".equals(l_userLocation)) ) {
		// A missing location defaults to the importing virtual server, and the home-directory
		// server below does the same, matching the currentvserverlocation markers.
		l_userLocation = m_virtualServer.getName();
	    } 
	    if ( "".equals(l_homeDirectoryVserver) ) {
		l_homeDirectoryVserver = m_virtualServer.getName();
	    }
	   
	    // search for an existing user with the same name and location
	    l_user = PrincipalManager.findUser(l_userName, l_userLocation);

	    // Existing users are not updated from the XML; only absent ones are created.
	    if (l_user == null) {
		ContextConfigData l_config = m_context.getContextConfigData();
		// The preferred principal manager comes from the context's configuration, and the context
		// user's principal ID is recorded as creator.
		PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
		// Registration follows at once, with the principal ID and the register token of the user
		// just created.
		l_user = l_instance.createUnregisteredUser(l_userName, l_userLocation, l_passEncrypt, l_displayName, l_homeDirectory,
			    VirtualServer.find(l_homeDirectoryVserver), l_dateFormat, l_timezone, l_language, l_email, 
				  m_context.getContextUser().getPrincipalID());
                
		// now call register
		l_instance.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
		
		return true; 
	    } else {		
		// Existing users are logged by display name, not by name.
		m_logger.writeLog("LOG_IMPORT_USER_ALREADY_EXIST", l_displayName);
	    }
        
	} catch (BridelinException l_xe) {		
	    m_logger.writeLogError("LOG_ERROR_IMPORT_USER", l_displayName, l_xe);
	    throw l_xe;
	}
	return false;
	
    }
    
    private boolean createGlobalGroup(Node p_globalGroupNode) throws BridelinException {
	NamedNodeMap l_attributes = p_globalGroupNode.getAttributes();
	l_attributes = p_globalGroupNode.getAttributes();    
	// The group's id attribute is passed to createGlobalGroup; name, location, description and
	// members come from children. Member users must already exist, either in the target or created
	// earlier in the same principals element.
	String l_groupIDstr = securelyGetNodeValue(l_attributes.getNamedItem("id"));
	String l_groupName = "";
	String l_groupLocation = "";
	String l_groupDescription = "";

	NodeList l_groupInfoList = p_globalGroupNode.getChildNodes();
	ArrayList l_userList = new ArrayList();
	for (int l_infoCount = 0; l_infoCount < l_groupInfoList.getLength(); l_infoCount++ ) { 			
	    Node l_child = l_groupInfoList.item(l_infoCount);
	    String l_childName = l_child.getNodeName();
	    NodeList l_groupValueList = l_child.getChildNodes();

	    if (l_childName.equalsIgnoreCase("name")) {
		l_groupName = securelyGetNodeListValue(l_groupValueList);
	    } else if ( "currentvserverlocation".equalsIgnoreCase(l_childName)) {
		l_groupLocation = m_virtualServer.getName();
	    } else if (l_childName.equalsIgnoreCase("location")) {
		l_groupLocation = securelyGetNodeListValue(l_groupValueList);
	    } else if ( l_childName.equalsIgnoreCase("description")) {
		if (l_groupValueList.getLength()>0) {
		    l_groupDescription = securelyGetNodeListValue(l_groupValueList);
		}
	    } else if ( l_childName.equalsIgnoreCase("members")) {
		NodeList l_groupMemberInfoList = l_child.getChildNodes();
		for ( int l_userInfoCount = 0; l_userInfoCount < l_groupMemberInfoList.getLength(); l_userInfoCount++) {
		    Node l_groupMemberUserNode = l_groupMemberInfoList.item(l_userInfoCount);
		    if (l_groupMemberUserNode.getNodeName().equalsIgnoreCase("user")) {
			UserBase l_user = parseUser(l_groupMemberUserNode);
			if (l_user != null) {
			   l_userList.add(l_user);
			}
		    }
		}		
	    }
	}
	
	GlobalGroup l_group = null;
	try {
	    
	    // An empty location means the importing virtual server.
	    if ( l_groupLocation == null || "".equals(l_groupLocation) ) {
		l_groupLocation = m_virtualServer.getName();
	    }
	    // Existing groups are found by name and location. Only a GlobalGroup among the results
	    // counts, so a group of another type with the same name does not block creation.
	    Group[] l_globalGroup = PrincipalManager.searchForGroups(l_groupName, "*",  l_groupLocation, 1, m_context).getGroups();
	    if (l_globalGroup != null) {
	        for (int j=0; j<l_globalGroup.length; j++) {
	    	    if (l_globalGroup[j] instanceof GlobalGroup) {
	    		l_group = (GlobalGroup)l_globalGroup[j];
	    		break;
	    	    }
	    	}
	    }
	    if (l_group == null) {
		// Global groups are created through the core principal manager cast to its concrete class,
		// whichever manager is preferred, with the context user as creator.
		PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl(); 
		l_group = ((BridelinCorePrincipalManager)l_xyCoreInstance).createGlobalGroup(l_groupIDstr, l_groupLocation, l_groupName, m_context.getContextUser().getPrincipalID());

		// Members and description are applied only to a newly created group; an existing group is
		// logged and keeps its members.
		for (int i = 0; i<l_userList.size(); i++ ) {
		    UserBase l_user = (UserBase)l_userList.get(i);
		    l_group.addMember(l_user);
		}		
		l_group.setDescription(l_groupDescription);
    
		return true;
	    } else {
		m_logger.writeLog("LOG_IMPORT_GROUP_ALREADY_EXIST", l_groupName);	    
	    }
	} catch (BridelinException l_xe) {
	    m_logger.writeLogError("LOG_ERROR_IMPORT_GROUP", l_groupName, l_xe);
	    throw l_xe;
	}	
	return false;
    }
    
    /**
     * Creates a ticket for its owner unless the owner already has one whose ID equals the name. A
     * missing or unresolved owner returns false without a log entry.
     */
    private boolean createTicket(Node p_ticketNode) throws BridelinException {

	String l_ticketName = "";
	String l_password = null;
	String l_expirationDate = "";
	UserBase l_owner = null;

	NodeList l_ticketInfoList = p_ticketNode.getChildNodes();
	for (int l_infoCount = 0; l_infoCount < l_ticketInfoList.getLength(); l_infoCount++ ) { 			
	    Node l_child = l_ticketInfoList.item(l_infoCount);
	    String l_childName = l_child.getNodeName();
	    NodeList l_groupValueList = l_child.getChildNodes();

	    if (l_childName.equalsIgnoreCase("name")) {
		l_ticketName = securelyGetNodeListValue(l_groupValueList);
	    } else if ( l_childName.equalsIgnoreCase("owner")) {
		NodeList l_list = l_child.getChildNodes();
		for ( int l_userInfoCount = 0; l_userInfoCount < l_list.getLength(); l_userInfoCount++) {
		    Node l_node = l_list.item(l_userInfoCount);
		    if (l_node.getNodeName().equalsIgnoreCase("user")) {
			l_owner = parseUser(l_node);
		    }
		}
	    } else if ( l_childName.equalsIgnoreCase("ticketpassword")) {
		l_password = securelyGetNodeListValue(l_groupValueList);
	    } else if ( l_childName.equalsIgnoreCase("expirationdate")) {
		l_expirationDate = securelyGetNodeListValue(l_groupValueList);		
	    }
        }
	
	Ticket l_ticket = null;
	Timestamp l_expDate = null;
	// The expiration date uses the Timestamp.valueOf format yyyy-mm-dd hh:mm:ss with an optional
	// fraction; other text throws IllegalArgumentException before the try block. Empty text means
	// no expiration.
	if (l_expirationDate != null && !l_expirationDate.trim().equals("")) {
	    l_expDate = Timestamp.valueOf(l_expirationDate);
	}
	try {
	    // Ownership is required because tickets are looked up and created per owner.
	    if (l_owner == null) {
		return false;
	    }
	    Ticket[] l_list = l_owner.getTickets();
	    if (l_list != null) {
		for (int i=0; i<l_list.length; i++) {		
		    // The loop has no break, so with duplicate IDs the last match is kept; any match means
		    // the ticket is skipped.
		    if (l_list[i].getID().equals(l_ticketName)) {
			l_ticket = l_list[i];
		    }
		}
	    }
	    if (l_ticket == null) {
		// Creation goes through TicketHelper, which passes the core principal manager's
		// implementation ID to Ticket's create.
		TicketHelper l_ticketHelper = new TicketHelper(l_owner, l_ticketName, l_password, l_expDate);
		l_ticket = l_ticketHelper.getTicket();
	    } else {
		m_logger.writeLog("LOG_IMPORT_GROUP_ALREADY_EXIST", l_ticketName);
		return false;
	    }
	} catch (BridelinException l_xe) {
	    m_logger.writeLogError("LOG_ERROR_IMPORT_GROUP", l_ticketName, l_xe);
	    throw l_xe;
	}
	return true;
    }
    
    /**
     * Creates a named contact list for its owner and adds the member users found by parseUser. It
     * returns false without creating anything when the owner is missing or unresolved, or already
     * has a ContactList with that ID.
     */
    private boolean createContactList(Node p_contactListNode) throws BridelinException {

	String l_groupName = "";
	UserBase l_owner = null;

	NodeList l_groupInfoList = p_contactListNode.getChildNodes();
	ArrayList l_userList = new ArrayList();
	for (int l_infoCount = 0; l_infoCount < l_groupInfoList.getLength(); l_infoCount++ ) { 			
	    Node l_child = l_groupInfoList.item(l_infoCount);
	    String l_childName = l_child.getNodeName();
	    NodeList l_groupValueList = l_child.getChildNodes();

	    if (l_childName.equalsIgnoreCase("name")) {
		l_groupName = securelyGetNodeListValue(l_groupValueList);
	    } else if ( l_childName.equalsIgnoreCase("owner")) {
		NodeList l_groupMemberInfoList = l_child.getChildNodes();
		for ( int l_userInfoCount = 0; l_userInfoCount < l_groupMemberInfoList.getLength(); l_userInfoCount++) {
		    Node l_groupMemberUserNode = l_groupMemberInfoList.item(l_userInfoCount);
		    if (l_groupMemberUserNode.getNodeName().equalsIgnoreCase("user")) {
			l_owner = parseUser(l_groupMemberUserNode);
		    }
		}
	    } else if ( l_childName.equalsIgnoreCase("members")) {
		NodeList l_groupMemberInfoList = l_child.getChildNodes();
		for ( int l_userInfoCount = 0; l_userInfoCount < l_groupMemberInfoList.getLength(); l_userInfoCount++) {
		    Node l_groupMemberUserNode = l_groupMemberInfoList.item(l_userInfoCount);
		    if (l_groupMemberUserNode.getNodeName().equalsIgnoreCase("user")) {
			UserBase l_user = parseUser(l_groupMemberUserNode);
			if (l_user != null) {
			   l_userList.add(l_user);
			}
		    }
		}				
	    }
        }
	
	ContactList l_group = null;
	try {
	    Principal[] l_list = null;
	    if (l_owner != null) {
		l_list = l_owner.getContactList();
	    } else {
		return false;
	    }
	    // Only ContactList entries in the owner's contact list are compared by ID; other
	    // principals in it are ignored.
	    if (l_list != null) {
	        for (int i=0; i< l_list.length; i++) {
	    	    if (l_list[i] instanceof ContactList) {
	    		ContactList l_contactlist = (ContactList)l_list[i];
	    		if (l_contactlist.getID().equals(l_groupName)){    		
	    		    l_group = l_contactlist;
	    		    break;
	    		}
	    	    }
	    	}
	    }

	    if (l_group != null) {
		m_logger.writeLog("LOG_IMPORT_GROUP_ALREADY_EXIST", l_groupName);
		return false;
	    }    
	    
 	    // The list is created through the core principal manager cast to its concrete class, then
 	    // members are added one by one.
 	    PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl(); 
	    
	    l_group = ((BridelinCorePrincipalManager)l_xyCoreInstance).createContactList(l_owner, l_groupName);
	    
	    for (int i = 0; i<l_userList.size(); i++ ) {
		UserBase l_user = (UserBase)l_userList.get(i);
		l_group.addMember(l_user);
	    }
	} catch (BridelinException l_xe) {
	    m_logger.writeLogError("LOG_ERROR_IMPORT_GROUP", l_groupName, l_xe);
	    throw l_xe;
	}
	return true;
    }
    
    /**
     * Creates a disposition rule by name, then reads cutoff and retentionphase children into it.
     * An existing rule is logged and returns false before its children are read, so the XML does
     * not extend an existing rule.
     */
    private boolean createDispositionRule(Node p_dispRuleNode) throws BridelinException {

	// get the name, will be unique over the system
	NamedNodeMap l_attributes=p_dispRuleNode.getAttributes();
	
	String l_dispRuleName=securelyGetNodeValue(l_attributes.getNamedItem("name"));
	try {
	    // get the disposition rule
	    DispositionRule l_dispRule = DispositionManager.findDispositionRule(l_dispRuleName, m_virtualServer, m_context);

	    // Lookup is per virtual server, matching the name attribute exactly as read.
	    if ( l_dispRule != null ) {
		m_logger.writeLog("LOG_IMPORT_DISPOSITION_RULE_ALREADY_EXIST", l_dispRuleName);
		return false;
	    } else {
		
		// create the rule
		String l_ruleDescription=l_attributes.getNamedItem("description").getNodeValue();	    
		l_dispRule = DispositionManager.createDispositionRule(l_dispRuleName, l_ruleDescription, m_virtualServer, m_context);
	    }


	    // now create the cut off
	    NodeList l_dispRuleInfoList=p_dispRuleNode.getChildNodes();
	    for (int l_infoCount=0; l_infoCount<l_dispRuleInfoList.getLength(); l_infoCount++) {
		// if child is cutoff
		Node l_ruleChildNode=l_dispRuleInfoList.item(l_infoCount);
		String l_ruleChildNodeName=l_ruleChildNode.getNodeName();
		// Criteria are added to the cutoff object the new rule already carries, taken from
		// getCutoff, rather than to a new one.
		if(l_ruleChildNodeName.equalsIgnoreCase("cutoff")) {
		    
		    // get the default cut off from the rule
		    Cutoff l_cutoff=l_dispRule.getCutoff(m_context);

		    NodeList l_cutoffCriteriaList=l_ruleChildNode.getChildNodes();
		    
		    // get the cutoff critera mode
		    NamedNodeMap l_childAttributes=l_ruleChildNode.getAttributes();
		    
		    // cutoffcriteriamode must be an integer attribute. A missing attribute becomes the
		    // empty string through securelyGetNodeValue, and Integer.parseInt on it throws
		    // NumberFormatException.
		    int l_cutoffMode=Integer.parseInt(securelyGetNodeValue(l_childAttributes.getNamedItem("cutoffcriteriamode")));		   
		    // loop through each cutoff critera
		    for(int l_criteriaCount=0; l_criteriaCount<l_cutoffCriteriaList.getLength(); l_criteriaCount++) {
			
			// each child node should be a new criteria.  add it to the cut off
			Node l_cutoffCriteriaNode=l_cutoffCriteriaList.item(l_criteriaCount);
			// get the type of the cutoff
			NamedNodeMap l_cutoffCriteriaAttributes=l_cutoffCriteriaNode.getAttributes();
			NodeList l_childNodeList=l_cutoffCriteriaNode.getChildNodes();
	            // Only cutoffcriteria children count; an unknown type attribute adds nothing.
	            if("cutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaNode.getNodeName())) {	           
	                	String l_cutoffCriteriaType=securelyGetNodeValue(l_cutoffCriteriaAttributes.getNamedItem("type"));
			
	                	// get each critera to create
	                	if("datecutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaType)) {
					// Month, day and year default to 0 when their child is absent, and a repeated
					// child overwrites the earlier value.
					int l_month=0;
					int l_day=0;
					int l_year=0;
					for(int l_childNodeListCount=0; l_childNodeListCount<l_childNodeList.getLength(); l_childNodeListCount++) {
					    Node l_dateCutoffNode=l_childNodeList.item(l_childNodeListCount);
					    String l_dateCutoffNodeName=l_dateCutoffNode.getNodeName();
					    String l_dateCutoffNodeValue=securelyGetNodeListValue(l_dateCutoffNode.getChildNodes());
					    if("day".equalsIgnoreCase(l_dateCutoffNodeName)) {
					        l_day=Integer.parseInt(l_dateCutoffNodeValue);
					    } else if ("month".equalsIgnoreCase(l_dateCutoffNodeName)) {
					        l_month=Integer.parseInt(l_dateCutoffNodeValue);
					    } else if("year".equalsIgnoreCase(l_dateCutoffNodeName)) {
					        l_year=Integer.parseInt(l_dateCutoffNodeValue);
					    }
					}
					l_cutoff.addDateCutoffCriteria(l_month, l_day, l_year, m_context);
	                	}
	                	else if("fiscalperiodcutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaType)) { 
					//get criteria with type
					int l_intervalType=0;
					// The interval type defaults to 0 when no timeinterval child is given.
					for(int l_childNodeListCount=0; l_childNodeListCount<l_childNodeList.getLength(); l_childNodeListCount++) {
					    Node l_cutoffNode=l_childNodeList.item(l_childNodeListCount);
					    String l_cutoffNodeName=l_cutoffNode.getNodeName();
					    String l_cutoffNodeValue=securelyGetNodeListValue(l_cutoffNode.getChildNodes());
					    if("timeinterval".equalsIgnoreCase(l_cutoffNodeName)) {
						l_intervalType=Integer.parseInt(l_cutoffNodeValue);
					    }
					}
					l_cutoff.addEndOfFiscalPeriodCutoffCriteria(l_intervalType, m_context);
	                	} else if("supersededcutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaType)) {
					l_cutoff.addSupersededCutoffCriteria(m_context);		    
	                	}
	                	else if("yearsmonthsdaystimespancutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaType)) {
					int l_year=0;
					int l_month=0;
					int l_day=0;
					for(int l_childNodeListCount=0; l_childNodeListCount<l_childNodeList.getLength(); l_childNodeListCount++) {
					    Node l_timeSpanCutoffNode=l_childNodeList.item(l_childNodeListCount);
					    String l_timeSpanCutoffNodeName=l_timeSpanCutoffNode.getNodeName();
					    String l_timeSpanCutoffNodeValue=securelyGetNodeListValue(l_timeSpanCutoffNode.getChildNodes());
					    if("day".equalsIgnoreCase(l_timeSpanCutoffNodeName)) {
					        l_day=Integer.parseInt(l_timeSpanCutoffNodeValue);
					    } else if ("month".equalsIgnoreCase(l_timeSpanCutoffNodeName)) {
					        l_month=Integer.parseInt(l_timeSpanCutoffNodeValue);
					    } else if("year".equalsIgnoreCase(l_timeSpanCutoffNodeName)) {
					        l_year=Integer.parseInt(l_timeSpanCutoffNodeValue);
					    }
						
					}
					l_cutoff.addYearsMonthsDaysTimeSpanCutoffCriteria(l_year, l_month, l_day, m_context);
	                	} else if("taskcutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaType)) {
					String l_taskName=null;
					Ability l_ability = null;
					for(int l_childNodeListCount=0; l_childNodeListCount<l_childNodeList.getLength(); l_childNodeListCount++) {
					    Node l_cutoffNode=l_childNodeList.item(l_childNodeListCount);
					    String l_cutoffNodeName=l_cutoffNode.getNodeName();
					    if("taskname".equalsIgnoreCase(l_cutoffNodeName)) {
						l_taskName=securelyGetNodeListValue(l_cutoffNode.getChildNodes());
					    } else if("ability".equalsIgnoreCase(l_cutoffNodeName)) {
						String l_abilityName=securelyGetNodeListValue(l_cutoffNode.getChildNodes());
						l_ability=RolesManager.findAbility(l_abilityName,m_virtualServer, m_context);
					    }
					}
					// A task criterion needs an existing ability. Abilities come from the first
					// pass, so this lookup sees target abilities as well as imported ones.
					if (l_ability==null) {
					    throw new StorageServerException("DocumentRepositorExporter:1463 Could Not find " +
						    "ability for Task Cutoff Criteria", m_context);
					}
					l_cutoff.addTaskCutoffCriteria(l_taskName, l_ability, m_context);
	                	}
	                	else if("monthdaytimeintervalcutoffcriteria".equalsIgnoreCase(l_cutoffCriteriaType)) {
					int l_intervalType=0;
					int l_startMonth=0;
					int l_startDay=0;
					for(int l_childNodeListCount=0; l_childNodeListCount<l_childNodeList.getLength(); l_childNodeListCount++) {
					    Node l_cutoffNode=l_childNodeList.item(l_childNodeListCount);
					    String l_cutoffNodeName=l_cutoffNode.getNodeName();
					    if("timeinterval".equalsIgnoreCase(l_cutoffNodeName)) {
						String l_cutoffNodeValue=securelyGetNodeListValue(l_cutoffNode.getChildNodes());
						l_intervalType=Integer.parseInt(l_cutoffNodeValue);
					    } else if("month".equalsIgnoreCase(l_cutoffNodeName)) {
						String l_cutoffNodeValue=securelyGetNodeListValue(l_cutoffNode.getChildNodes());
						l_startMonth=Integer.parseInt(l_cutoffNodeValue);
					    } else if("day".equalsIgnoreCase(l_cutoffNodeName)) {
						String l_cutoffNodeValue=securelyGetNodeListValue(l_cutoffNode.getChildNodes());
						l_startDay=Integer.parseInt(l_cutoffNodeValue);
					    }
					}
					l_cutoff.addMonthDayTimeIntervalCutoffCriteria(l_intervalType, l_startMonth, l_startDay, m_context);
	                	}
	            	}
		    }
		    
		    // set the cutoff mode once the criteria are created
		    l_cutoff.setCutoffCriteriaMode(l_cutoffMode, m_context);		    		
		} else if (l_ruleChildNodeName.equalsIgnoreCase("retentionphase")) {
		    
		    // need to get the retention phase, by name
		    NamedNodeMap l_rulePhaseAttributes=l_ruleChildNode.getAttributes();
		    String l_phaseName=securelyGetNodeValue(l_rulePhaseAttributes.getNamedItem("name"));
	    	
		    // Retention phases were imported in the first pass, so phases from the same XML are
		    // found here. An unknown name raises StorageServerException, which is logged below.
		    RetentionPhase l_phase=DispositionManager.findRetentionPhase(l_phaseName, m_virtualServer, m_context);
    	        
		    // add the phase to the disposition rule	    
		    if (l_phase == null) {
			throw new StorageServerException("DocumentRepositoryImporter:1499 phase does not exist", m_context);
		    }
		    // Phases are attached in document order.
		    l_dispRule.addRetentionPhase(l_phase, m_context);
		}
	    }
            return true;
        } catch (BridelinException l_xe) {
            m_logger.writeLogError("LOG_ERROR_IMPORT_DISPOSITION_RULE", l_dispRuleName, l_xe);
            throw l_xe;
        }    	
    }
    
    /**
     * Creates a retention phase by name, then adds steps and a result from its children. An
     * existing phase is logged and returns false without reading children.
     */
    private boolean createRetentionPhase(Node p_retentionPhaseNode) throws BridelinException { 

	    // get the name, will be unique over the system
    	NamedNodeMap l_attributes=p_retentionPhaseNode.getAttributes();
	
    	String l_retentionPhaseName=securelyGetNodeValue(l_attributes.getNamedItem("name"));
    	
    	try {
    	    // get the retention phase
    	    RetentionPhase l_retentionPhase = DispositionManager.findRetentionPhase(l_retentionPhaseName, m_virtualServer, m_context);

    	    // Names are compared per virtual server.
    	    if ( l_retentionPhase != null ) {
    		m_logger.writeLog("LOG_IMPORT_RETENTION_PHASE_ALREADY_EXIST", l_retentionPhaseName);
    		return false;
    	    } else {

    		// create the retention phase
    		String l_retentionPhaseDesc = l_attributes.getNamedItem("description").getNodeValue();
    		l_retentionPhase = DispositionManager.createRetentionPhase(l_retentionPhaseName, l_retentionPhaseDesc, m_virtualServer, m_context);
    	    
    	    }

	    // now add the retention steps and result
		    NodeList l_retentionPhaseInfoList=p_retentionPhaseNode.getChildNodes();
		    for (int l_infoCount=0; l_infoCount < l_retentionPhaseInfoList.getLength(); l_infoCount++) {
			Node l_retentionPhaseChild=l_retentionPhaseInfoList.item(l_infoCount);
			String l_retentionPhaseChildName=l_retentionPhaseChild.getNodeName();
			// Steps are added in document order; an unknown step type adds nothing.
			if(l_retentionPhaseChildName.equalsIgnoreCase("retentionstep")) {
			    NodeList l_stepChildList=l_retentionPhaseChild.getChildNodes();
			    NamedNodeMap l_stepAttributes=l_retentionPhaseChild.getAttributes();
			    String l_retentionStepType=securelyGetNodeValue(l_stepAttributes.getNamedItem("type"));
			    if("taskretentionstep".equalsIgnoreCase(l_retentionStepType)) {
			        String l_taskName=null;
			        Ability l_ability=null;
			        for (int k=0; k < l_stepChildList.getLength(); k++) {
			            Node l_retentionStepChild=l_stepChildList.item(k);
			            if ("taskname".equalsIgnoreCase(l_retentionStepChild.getNodeName())){
			        	    l_taskName=securelyGetNodeListValue(l_retentionStepChild.getChildNodes());
			            } else if("ability".equalsIgnoreCase(l_retentionStepChild.getNodeName())) {
			        	    String l_abilityName=securelyGetNodeListValue(l_retentionStepChild.getChildNodes());
			        	    // Abilities share this first pass, so a task step finds an imported
			        	    // ability only if its ability element comes earlier in the XML. A step
			        	    // missing its task name or ability is skipped without a log entry.
			        	    l_ability=RolesManager.findAbility(l_abilityName, m_virtualServer, m_context);
			            }
			        }
			        if(l_taskName != null && l_ability != null) {
			            // add the task retention step to the retention phase
			            l_retentionPhase.addTaskRetentionStep(l_taskName, l_ability, m_context);
			        }
			    } else if("timerretentionstep".equalsIgnoreCase(l_retentionStepType)) {
			        // Years, months and days default to 0, and a repeated child overwrites the
			        // earlier value.
			        int l_year=0;
			        int l_month=0;
			        int l_day=0;
			        for (int k=0; k < l_stepChildList.getLength(); k++) {
			            Node l_retentionStepChild=l_stepChildList.item(k);
			            if("year".equalsIgnoreCase(l_retentionStepChild.getNodeName())) {
			        	    l_year=Integer.parseInt(securelyGetNodeListValue(l_retentionStepChild.getChildNodes()));
			            } else if("day".equalsIgnoreCase(l_retentionStepChild.getNodeName())) {
			        	    l_day=Integer.parseInt(securelyGetNodeListValue(l_retentionStepChild.getChildNodes()));
			            } else if("month".equalsIgnoreCase(l_retentionStepChild.getNodeName())) {
			        	    l_month=Integer.parseInt(securelyGetNodeListValue(l_retentionStepChild.getChildNodes()));
			            }
			        }
			        // add the timer retention step to the disposition phase
			        l_retentionPhase.addTimerRetentionStep(l_year, l_month, l_day, m_context);
			    } else if("supersededretentionstep".equalsIgnoreCase(l_retentionStepType)) {
			        l_retentionPhase.addSupersededRetentionStep(m_context);
			    }
			 } else if(l_retentionPhaseChildName.equalsIgnoreCase("retentionresult")) {
			        // get the result
	                NodeList l_resultChildList=l_retentionPhaseChild.getChildNodes();
	                NamedNodeMap l_resultAttributes=l_retentionPhaseChild.getAttributes();
	                String l_retentionResultType=

	                securelyGetNodeValue(l_resultAttributes.getNamedItem("type"));
	                // Result types match case-insensitively, and an unknown type leaves the
	                // phase's result as it was. With several retentionresult children, each is
	                // applied in turn.
	                if("destroyretentionresult".equalsIgnoreCase(l_retentionResultType)) {
	                				// make the result destroy
	                	l_retentionPhase.makeResultDestroy(m_context);

	                } else if("accederetentionresult".equalsIgnoreCase(l_retentionResultType)) {						
	                    // The location stays null when the result has no location child.
	                    String l_location=null;
	                    for(int k=0; k < l_resultChildList.getLength(); k++) {
	                        Node l_resultChild=l_resultChildList.item(k);
	                        if ("location".equalsIgnoreCase(l_resultChild.getNodeName())){
	                        	l_location=securelyGetNodeListValue(l_resultChild.getChildNodes());
	                        }
	                    }
					
	                    // make the result accede
	                    l_retentionPhase.makeResultAccede(l_location, m_context);
	                } else if("transferretentionresult".equalsIgnoreCase(l_retentionResultType)) {
	                    String l_location=null;
	                    for(int k=0; k < l_resultChildList.getLength(); k++) {
	                        Node l_resultChild=l_resultChildList.item(k);
	                        if ("location".equalsIgnoreCase(l_resultChild.getNodeName())){
	                        	l_location=securelyGetNodeListValue(l_resultChild.getChildNodes());
	                        }
	                    }
					
	                    // make the result transfer
	                    l_retentionPhase.makeResultTransfer(l_location, m_context);
	                }
	            }
	      } return true;
        } catch (BridelinException l_xe) {
            m_logger.writeLogError("LOG_ERROR_IMPORT_RETENTION_PHASE", l_retentionPhaseName, l_xe);
            throw l_xe;
        }       
	    
    }
    
    /**
     * Writes each gathered comment in list order, with its parsed date and the author's principal
     * ID or the fixed no-user ID.
     */
    private void setCommentstoFile(ArrayList p_commentList, FileSystemFile p_file)throws BridelinException{
        try {
	    
	    for (int i=0; i<p_commentList.size(); i++) {
		CommentValue l_comment = (CommentValue)p_commentList.get(i);
		    Timestamp l_date = null;
                    try {
		         // Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with an optional fraction.
		         // CommentValue's empty default date fails it, so a comment without a date element
		         // stops the whole comment step.
		         l_date = Timestamp.valueOf(l_comment.m_date);
                    } catch (IllegalArgumentException l_iae) {
                        throw new StorageServerException("DocumentRepositoryImporter:250"
                                +"Error creating Comment creation date. ", l_iae, m_context);
                    }
                    
		    UserBase l_user = l_comment.m_user;
		    if (l_user != null) {		    
		        p_file.createComment(l_user.getPrincipalID(), l_comment.m_text, l_date);
		    } else {
			p_file.createComment("NO_USER@PUBLIC", l_comment.m_text, l_date);
		    }
	    }
	   
        } catch (BridelinException l_xe) {		
            m_logger.writeLogError("LOG_ERROR_IMPORT_COMMENT", l_xe);
            throw l_xe;
        }     
    }
    
    /**
     * Brings one boolean directory setting in line with the given text. A value that differs from
     * the setting's default is added or updated as a property. A value equal to the default
     * removes any explicit property, so the directory falls back to the default.
     */
    private void setPropertyDir(FileSystemDirectory p_entry, BooleanPropertyInfo p_property, 
                                String p_propertValue) throws BridelinException {
        FileSystemEntry l_entry = (FileSystemEntry) p_entry;
        try {
            PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_property.getPropertyNamespaceName(), 
                    p_property.getPropertyName(), m_context);

            // The decision hinges on equals against getDefaultValue, so only text equal to that
            // default counts as the default.
            if (!p_propertValue.equals(p_property.getDefaultValue())) {
                Property l_prop = l_entry.getProperty(l_propDef, true, m_context);

                // if the property is found on the entry and not the same as the property defined in xml, update the property
                if (l_prop != null) {
                    // Writes only when the stored value differs, so an unchanged setting costs no
                    // update.
                    if (!l_prop.getValue().equals(p_propertValue)) {
                        l_prop.setPropertyValue(p_propertValue, true, m_context);
                    }           
                } else {
                    // add a property to the entry
                    l_entry.addProperty(l_propDef, p_propertValue, true, m_context);

                }
                
            } else {
                // if the property value is the equal to the default value, and the property exists on the file, then delete it 
                Property l_prop = l_entry.getProperty(l_propDef, true, m_context);
                
                //it could be the case that it isn't there so just return in that case
                if (l_prop != null) {
                	// Nothing to delete when the property is absent; the entry already reflects
                	// the default.
                	l_entry.deleteProperty(l_prop, true, m_context);
                }
            
            }
        } catch (BridelinException l_xe) {   
            // Import and storage exceptions keep their own type; other checked exceptions are
            // wrapped in a StorageServerException naming the setting.
            if(l_xe instanceof InvalidImportXMLException) {
        		throw (InvalidImportXMLException) l_xe;
            } else if ( l_xe instanceof StorageServerException ) {
        		throw (StorageServerException) l_xe;
            } else {
            	throw new StorageServerException("DocumentRepositoryImporter:254" 
                    +"Error setting Property on Directory, " + p_property.getPropertyName(), l_xe, m_context);
            }
        }
    }
    

    /**
     * Applies logging or versioning to a file through the file's own switches rather than through
     * properties. Only the two names matched below have an effect; any other name, including the
     * writeable settings createFile also passes, changes nothing.
     */
    private void setPropertyFile(FileSystemFile p_entry, String p_propertyName, 
                                 String p_propertValue) throws BridelinException {
        FileSystemFile l_entry = p_entry;
        try {
            
            // set the logging property on the file
            if ( p_propertyName.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName()) ) { 
                BooleanPropertyInfo info = PropertyInfos.DEFAULT_ACCESS_LOGGING;
                // Only exactly "true", compared case-sensitively through String.equals, turns the
                // setting on. Any other text, including the empty string left when the option flag
                // is off, turns it off if it was on.
                if (p_propertValue.equals(TRUE)) {
                if (!l_entry.isLogging()) {
                    l_entry.setFileLogging(true);
                }
                } else {
                    // if logging is on, but should be turned off
                    if (l_entry.isLogging()) {
                	l_entry.setFileLogging(false);
                    }      
                }
            } else if ( p_propertyName.equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()) ){

                BooleanPropertyInfo info = PropertyInfos.DEFAULT_VERSIONING;
                if (p_propertValue.equals(TRUE)) {
                    if (!l_entry.isRevisionable()) {
                	l_entry.setFileRevisionable(true);
                    }
                } else {
                    // if versioning is on, but should be turned off
                    if (l_entry.isRevisionable()) {
                	l_entry.setFileRevisionable(false);
                    }      
                }
            } 
        } catch (BridelinException l_xe) {   
            if(l_xe instanceof InvalidImportXMLException) {
        		throw (InvalidImportXMLException) l_xe;
            } else if ( l_xe instanceof StorageServerException ) {
        		throw (StorageServerException) l_xe;
            } else {
            	throw new StorageServerException("DocumentRepositoryImporter:1040" 
                    +"Error setting Property on File, " + p_propertyName, l_xe, m_context);
            }
        }
    }
    
    /**
     * Applies each resolved ACE to the directory: the entry for the principal ID is fetched, cast
     * to a directory entry, and set with direct and inherited flags. PrincipalValues with a null
     * ID, from unresolved principals, are skipped.
     */
    private void setAccessControlEntriestoDir(FileSystemDirectory p_dir, ArrayList p_list)throws BridelinException{
        PrincipalValue l_principalValue;
        try {
                		
	    for (int i=0; i<p_list.size(); i++) {
        		l_principalValue = (PrincipalValue)p_list.get(i);
        		String l_principalID = l_principalValue.m_principalId;
        		if (l_principalID != null) {        		    
        		    AccessControlEntry l_ace = p_dir.getAccessControlEntry(l_principalID);
        		    DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry)l_ace;
        		    // Permission texts become booleans with convertToBoolean. Inherited values
        		    // stay false when the ace had no inherited-permissions child, from
        		    // Permission's initial values.
        		    Boolean l_read = convertToBoolean(l_principalValue.m_permission.m_read);
        		    Boolean l_write = convertToBoolean(l_principalValue.m_permission.m_write);
        		    Boolean l_perms = convertToBoolean(l_principalValue.m_permission.m_administer);
        		    Boolean l_delete = convertToBoolean(l_principalValue.m_permission.m_delete);
                    
        		    Boolean l_readInherit = convertToBoolean(l_principalValue.m_inheritPermission.m_read);
        		    Boolean l_writeInherit = convertToBoolean(l_principalValue.m_inheritPermission.m_write);
        		    Boolean l_permsInherit = convertToBoolean(l_principalValue.m_inheritPermission.m_administer);
        		    Boolean l_deleteInherit = convertToBoolean(l_principalValue.m_inheritPermission.m_delete);
        		    
        		    // Arguments follow a leading false: direct read, write, delete, administer,
        		    // then inherited read, write, delete, administer.
        		    l_dace.setAccessControlEntry(false, l_read, l_write, l_delete, l_perms, l_readInherit, l_writeInherit, l_deleteInherit, l_permsInherit );		    
        		}
	    }        		
        } catch (BridelinException l_xe) {   
            if(l_xe instanceof InvalidImportXMLException) {
        		throw (InvalidImportXMLException) l_xe;
            } else if ( l_xe instanceof StorageServerException ) {
        		throw (StorageServerException) l_xe;
            } else {
        		throw new StorageServerException("DocumentRepositoryImporter:687" 
        			+"Error setting Acess Control Entry on " +p_dir.getName() , 
        			l_xe, m_context);
        		}
        }
    }
    
    
    /**
     * Same resolution and skipping as the directory version, but the file entry takes four direct
     * flags and no inherited ones.
     */
    private void setAccessControlEntriestoFile(FileSystemFile p_file, ArrayList p_list)throws BridelinException{
        PrincipalValue l_principalValue;
        try {    	
	    for (int i=0; i<p_list.size(); i++) {
        		l_principalValue = (PrincipalValue)p_list.get(i);
        		String l_principalID = l_principalValue.m_principalId;
        		if (l_principalID != null) {
        		    
        		    	
        		    AccessControlEntry l_ace = p_file.getAccessControlEntry(l_principalID);
        		    Boolean l_read = convertToBoolean(l_principalValue.m_permission.m_read);
        		    Boolean l_write = convertToBoolean(l_principalValue.m_permission.m_write);
        		    Boolean l_perms = convertToBoolean(l_principalValue.m_permission.m_administer);
        		    Boolean l_delete = convertToBoolean(l_principalValue.m_permission.m_delete);
                    
        		    // Argument order is read, write, delete, then administer.
        		    l_ace.setAccessControlEntry(l_read, l_write, l_delete, l_perms);

        		} 
        	    }
	} catch (BridelinException l_xe) {   
            if(l_xe instanceof InvalidImportXMLException) {
        		throw (InvalidImportXMLException) l_xe;
            } else if ( l_xe instanceof StorageServerException ) {
        		throw (StorageServerException) l_xe;
            } else {
        		throw new StorageServerException("DocumentRepositoryImporter:687" 
        			+"Error setting Acess Control Entry on " +p_file.getName() , 
        			l_xe, m_context);
        		}
        }
    }
    
    /**
     * Fills a CommentValue from author, date and text children. The author is the last user child
     * resolved by parseUser, or null when unresolved.
     */
    private void getCommentListfromnode(Node p_commentNode, CommentValue p_comment) throws BridelinException {
	NodeList l_commentInfolist = p_commentNode.getChildNodes();
	for (int l_commentInfocount = 0; l_commentInfocount < l_commentInfolist.getLength() ; l_commentInfocount++ ) {
	    Node l_commentNode = l_commentInfolist.item(l_commentInfocount);
	    NodeList l_commentValueList = l_commentNode.getChildNodes();
	    if (l_commentNode.getNodeName().equalsIgnoreCase("author") ) {		

		for (int l_userCount = 0; l_userCount < l_commentValueList.getLength(); l_userCount ++) {

		    Node l_userNode =l_commentValueList.item(l_userCount);
		    if (l_userNode.getNodeName().equalsIgnoreCase("user")) {
			p_comment.m_user = parseUser(l_userNode); 
		    }
		}		
	    } else if (l_commentNode.getNodeName().equalsIgnoreCase("date") ) {
		p_comment.m_date = securelyGetNodeListValue(l_commentValueList);
	    } else if (l_commentNode.getNodeName().equalsIgnoreCase("text") ) {
		p_comment.m_text = securelyGetNodeListValue(l_commentValueList);
	    }
	}
        
    }
    
    /**
     * All four direct flags are reset to false first, so a permissions element needs to list only
     * the granted ones. A repeated permissions child in one ace overrides the earlier one.
     */
    private void getPermissionsFromNode(Node p_aceUserNode, PrincipalValue p_principal) throws StorageServerException {
	p_principal.m_permission.m_read = "false";
	p_principal.m_permission.m_write = "false";
	p_principal.m_permission.m_delete = "false";
	p_principal.m_permission.m_administer = "false";

	NodeList l_permissionList = p_aceUserNode.getChildNodes();
	for (int l_permissionCount = 0; l_permissionCount < l_permissionList.getLength(); l_permissionCount ++) {
	    		    
	    Node l_permissionNode = l_permissionList.item(l_permissionCount);
	    NodeList l_permissionValueList = l_permissionNode.getChildNodes();
	    if (l_permissionNode.getNodeName().equalsIgnoreCase("read") ) {		
		p_principal.m_permission.m_read = securelyGetNodeListValue(l_permissionValueList);
	    } else if (l_permissionNode.getNodeName().equalsIgnoreCase("write") ) {
		p_principal.m_permission.m_write = securelyGetNodeListValue(l_permissionValueList);
	    } else if (l_permissionNode.getNodeName().equalsIgnoreCase("administer") ) {
		p_principal.m_permission.m_administer = securelyGetNodeListValue(l_permissionValueList);
	    } else if (l_permissionNode.getNodeName().equalsIgnoreCase("delete") ) {
		p_principal.m_permission.m_delete = securelyGetNodeListValue(l_permissionValueList);
	    }
	}   
    }    

    /**
     * Same reset-then-read rule as getPermissionsFromNode, applied to the inherited set only.
     */
    private void getInheritPermissionsFromNode(Node p_aceUserNode, PrincipalValue p_principal) throws StorageServerException {
	p_principal.m_inheritPermission.m_read = "false";
	p_principal.m_inheritPermission.m_write = "false";
	p_principal.m_inheritPermission.m_delete = "false";
	p_principal.m_inheritPermission.m_administer = "false";

	NodeList l_permissionList = p_aceUserNode.getChildNodes();
	for (int l_permissionCount = 0; l_permissionCount < l_permissionList.getLength(); l_permissionCount ++) {
	    		    
	    Node l_permissionNode = l_permissionList.item(l_permissionCount);
	    NodeList l_permissionValueList = l_permissionNode.getChildNodes();
	    if (l_permissionNode.getNodeName().equalsIgnoreCase("read") ) {		
		p_principal.m_inheritPermission.m_read = securelyGetNodeListValue(l_permissionValueList);
	    } else if (l_permissionNode.getNodeName().equalsIgnoreCase("write") ) {
		p_principal.m_inheritPermission.m_write = securelyGetNodeListValue(l_permissionValueList);
	    } else if (l_permissionNode.getNodeName().equalsIgnoreCase("administer") ) {
		p_principal.m_inheritPermission.m_administer = securelyGetNodeListValue(l_permissionValueList);
	    } else if (l_permissionNode.getNodeName().equalsIgnoreCase("delete") ) {
		p_principal.m_inheritPermission.m_delete = securelyGetNodeListValue(l_permissionValueList);
	    }
	}   
    }        
    
    /**
     * Turns one ace principal child into a principal ID. Owner, authenticated and all principals
     * map to fixed public IDs, and principal is resolved through parsePrincipal. Ticket and
     * contactlist are found by their name attribute among the owner's tickets or contact lists. If
     * nothing resolves, the ID stays null and the entry is skipped later.
     */
    private void getlistofUserAndGroupfromNode(Node p_aceUserNode, PrincipalValue p_principalValue) throws BridelinException {
	
	String l_nodeName = p_aceUserNode.getNodeName();
	// The three special names need no lookup and resolve even when the principal is absent from
	// the target.
	if ("ownerprincipal".equalsIgnoreCase(l_nodeName)) {
	    p_principalValue.m_principalId = "OWNER@PUBLIC";  
	} else if ("authenticatedprincipal".equalsIgnoreCase(l_nodeName)) {
	    p_principalValue.m_principalId = "AUTHENTICATED@PUBLIC";
	} else if ("allprincipal".equalsIgnoreCase(l_nodeName)) {
	    p_principalValue.m_principalId = "ALL_PRINCIPALS@PUBLIC";
	} else {
	
	    // try to search for the user in that location
	    if (l_nodeName.equalsIgnoreCase("principal")) {
		// A nouserprincipal marker or a failed search leaves the ID null.
		Principal l_principal = parsePrincipal(p_aceUserNode);
	    
		if (l_principal != null) {
		    p_principalValue.m_principalId = l_principal.getPrincipalID();
		}	    	    
	    } else if (l_nodeName.equalsIgnoreCase("ticket") || l_nodeName.equalsIgnoreCase("contactlist")) {
	
		   
		NamedNodeMap l_attributes = p_aceUserNode.getAttributes();
		String l_aceName = securelyGetNodeValue(l_attributes.getNamedItem("name")); 
		UserBase l_owner = null;
    	    
		NodeList l_list = p_aceUserNode.getChildNodes();
		for ( int l_ownerCount = 0; l_ownerCount < l_list.getLength(); l_ownerCount++) {
		    Node l_permissionNode = l_list.item(l_ownerCount);
		    NodeList l_permissionValueList = l_permissionNode.getChildNodes();		
		    if (l_permissionNode.getNodeName().equalsIgnoreCase("owner") ) {
		        for ( int l_userCount = 0; l_userCount < l_permissionValueList.getLength(); l_userCount ++) {
	
			    Node l_userNode = l_permissionValueList.item(l_userCount);
			    if (l_userNode.getNodeName().equalsIgnoreCase("user")) {	
				//get the UserBase object for this
				l_owner = parseUser(l_userNode);
		    	    }
		    	}
		    }				    
		}
		// Without a resolved owner there is nothing to search, and the ID stays null.
		if (l_owner != null) {
		    // if a ticket, get the ticket principalID
		    if (l_nodeName.equalsIgnoreCase("ticket") ) {
			Ticket[] l_tickets = l_owner.getTickets();
			// The first ticket whose ID equals the name attribute wins.
			for (int i = 0; i<l_tickets.length; i++) {
			    if (l_tickets[i].getID().equals(l_aceName)) {
				p_principalValue.m_principalId = l_tickets[i].getPrincipalID();
				break;
			    }
			}
		    } else {
			// prinicpal contactlist
			Principal[] l_contacts = l_owner.getContactList();
			for (int i = 0; i<l_contacts.length; i++) {
			    if (l_contacts[i] instanceof ContactList) {
				if (l_contacts[i].getID().equals(l_aceName)) {				    
				    p_principalValue.m_principalId = l_contacts[i].getPrincipalID();
				    break;
				}
			    }
			}
		    }
		}
	    }
	}
    }        

    /**
     * Resolves a relative path against the directory of the import XML file.
     *
     * @param p_relativePath relative path starting with "/"
     * @return the resolved file, or null if it lies outside the directory of the import XML file
     */
    private File resolveRelativeFile(String p_relativePath) throws BridelinException {
        try {
            // Both the base and the target are canonicalized, which removes .. segments and
            // resolves symbolic links before the prefix test.
            File l_base = m_file.getAbsoluteFile().getParentFile().getCanonicalFile();
            File l_file = new File(m_file.getParent() + p_relativePath).getCanonicalFile();
            String l_basePath = l_base.getPath();
            // A separator is appended to the base so that sibling names do not match. Base
            // /data/xml becomes /data/xml/, so /data/xml2/a.txt no longer passes the startsWith
            // test.
            if (!l_basePath.endsWith(File.separator)) {
                l_basePath = l_basePath + File.separator;
            }
            // A null result tells createFile to reject the element.
            return l_file.getPath().startsWith(l_basePath) ? l_file : null;
        } catch (IOException l_ioe) {
            // An IOException from canonicalization is wrapped in StorageServerException with its
            // message.
            throw new StorageServerException("DocumentRepositoryImporter:1990" + l_ioe.getMessage(), l_ioe, m_context);
        }
    }

    /**
     * Copies a file from the repository to the new location.
     *
     * @param p_fileLocation full name of the source file
     * @param p_virtualServer virtual server of the source file
     * @param p_toFileLocation directory to copy the file to
     * @param p_toFileName name of the new file
     * @param p_owner principal ID of the new file's owner
     */
	private FileSystemFile getClearCopyOfFile(String p_fileLocation, VirtualServer p_virtualServer, String p_toFileLocation, String p_toFileName, String p_owner)
        throws BridelinException {

      //first, get the source file
      FileSystemEntry l_fromfile = FileSystem.findEntry(p_virtualServer, p_fileLocation, true, m_context);
      // Anything other than a file, including no entry at all, fails with StorageServerException.
      if (!(l_fromfile instanceof FileSystemFile)) {
	throw new StorageServerException("DocumentRepositoryImporter:2017" + " File not found", m_context);
      }
    
      com.bridelin.fileSystem.File l_file = (com.bridelin.fileSystem.File) l_fromfile;
      
      // The API entry is cast to the file-system implementation to call copyNode, which writes the
      // copy to the import target's virtual server under the given location, name and owner.
      FileSystemFile l_toFile = (FileSystemFile) l_file.copyNode(-1, 
    		  																						 m_virtualServer, p_toFileLocation, p_toFileName, p_owner, 
    		  																						 2, true, DirectoryEntry.TRASH_OP.NONE, false, false);
      
      return l_toFile;
    }
    
    

    /**
     * Maps datatype names, case-insensitively, to the integer codes that setProperty,
     * updateProperty and the isX helpers test. Each scalar type and its array form are neighbours:
     * string 1 and 2, long 3 and 4, timestamp 5 and 6, boolean 7 and 8, short-string 9 and 10,
     * big-decimal 11 and 12. An unknown name gives -1.
     */
    private int convertDataTypeValue(String p_value) {		

        if (p_value.equalsIgnoreCase("boolean")) { 
            return 7;
        } else if (p_value.equalsIgnoreCase("boolean-array")) {
            return 8;
        } else if (p_value.equalsIgnoreCase("long")) {
            return 3;
        } else if (p_value.equalsIgnoreCase("big-decimal")) {
            return 11;
        } else if (p_value.equalsIgnoreCase("big-decimal-array")) {
            return 12;
        } else if (p_value.equalsIgnoreCase("long-array")) {
            return 4;
        } else if (p_value.equalsIgnoreCase("short-string")) {
            return 9;
        } else if (p_value.equalsIgnoreCase("short-string-array")) {
            return 10;
        } else if (p_value.equalsIgnoreCase("string")) {
            return 1;
        } else if (p_value.equalsIgnoreCase("string-array")) {
            return 2;
        } else if (p_value.equalsIgnoreCase("timestamp")) {
            return 5;
        } else if (p_value.equalsIgnoreCase("timestamp-array")) {
            return 6;
        }
        return -1;
        
    }  
    
    /**
     * Adds one property to an entry from its text form, choosing the add method by the
     * definition's datatype code. Array types split the text on DELIMITER and add nothing when no
     * token remains. Checked failures are logged with the property and entry names and rethrown
     * only with exitOnError; unchecked parse errors from Long, BigDecimal or Timestamp pass
     * straight out.
     */
    private void setProperty(FileSystemEntry p_fileentry, PropertyDefinition p_propDef, String p_valueString) throws BridelinException {
        
        try {
    	
	    // see if the property is a unique value and whether that should be resolved on import
	    PropertyDefinitionValidator2 l_validator = p_propDef.getPropertyDefinitionValidator2();
	    // Unique-ID values are checked against other entries. When the value is taken and the
	    // resolve flag is on, it becomes empty, which for the number types below turns into a null
	    // value.
	    if ( (l_validator instanceof UniqueIDPropertyDefinitionValidator) && (p_valueString != null) && (!p_valueString.equals("")) ) {
		
		boolean l_isUnique = ((UniqueIDPropertyDefinitionValidator)l_validator).isValueValid(p_valueString, p_fileentry, m_context);
	
		// if the unique id property value is not valid and the mode is on to resolve the id conflict, set the value to ""
		if (!l_isUnique && m_options.getResolveUniqueIdConflictFlag()) {
		    p_valueString = "";
		}
	    }
	    
            // make the type check simpler
            int l_dataType = p_propDef.getDatatype();
            
            // Empty or null text gives a null Long rather than a parse error; the same holds for
            // BigDecimal below.
            if (l_dataType == 3 ) {
                Long l_long = null;
                if (p_valueString != null && !p_valueString.equals("")) {
                    l_long = new Long (p_valueString);
                }
                p_fileentry.addLongProperty(p_propDef, l_long, false, m_context);
            } else if (l_dataType == 11) {
                BigDecimal l_bd = null;
                if (p_valueString != null && !p_valueString.equals("")) {
                    l_bd = new BigDecimal (p_valueString);
                }
                p_fileentry.addBigDecimalProperty(p_propDef, l_bd, false, m_context);
                
            } else if (l_dataType == 9) {
                p_fileentry.addShortStringProperty(p_propDef, p_valueString, false, m_context);
                
            } else if (l_dataType == 1) {
                p_fileentry.addStringProperty(p_propDef, p_valueString, false, m_context);
                
            } else if (l_dataType == 7) {
                // True only for text equal to true in any case; null gives false.
                Boolean l_boolean = TRUE.equalsIgnoreCase(p_valueString);
                p_fileentry.addBooleanProperty(p_propDef, l_boolean, false, m_context);
    
            } else if (l_dataType == 5) {
                
                // construct timestamp needs to be in the format yyyy-mm-dd hh:mm:ss.ffffffff
                Timestamp l_ts  =  Timestamp.valueOf(p_valueString);
                p_fileentry.addTimestampProperty(p_propDef, l_ts, false, m_context);
            } else {  
    
                // StringTokenizer skips empty tokens, so "1||2|" for a long-array property gives
                // [1, 2].
                StringTokenizer l_tokenizer = new StringTokenizer(p_valueString, DELIMITER);
    
                String l_token = null;
                Vector l_vector = new Vector();
                while ( l_tokenizer.hasMoreTokens() ) {
                    l_token = l_tokenizer.nextToken();
                    
                    if (l_dataType == 4) {
                        l_vector.add(new Long(l_token));
                    } else if ((l_dataType == 10)||
                    (l_dataType == 2)){
                        l_vector.add(l_token);
                    } else if (l_dataType == 6){
                        Timestamp l_ts  =  Timestamp.valueOf(l_token);
                        if (l_ts != null ) {
                            l_vector.add(l_ts);
                        }
                    } else if (l_dataType == 12){
                        l_vector.add(new BigDecimal(l_token));
                    } else if (l_dataType == 8){
                        l_vector.add(TRUE.equalsIgnoreCase(l_token) ? Boolean.TRUE : Boolean.FALSE);
                    }
                }
                if (l_dataType == 4) {
                    Long[] l_longs = new Long[l_vector.size()];
                    l_longs = (Long[])l_vector.toArray(l_longs);
                    // An empty array adds nothing, leaving the entry without this property; the
                    // same rule holds for every array type below.
                    if (l_longs.length > 0) {	    
                        p_fileentry.addLongArrayProperty(p_propDef, l_longs, false, m_context);
                    }	
                } else if (l_dataType == 12) {
                    BigDecimal[] l_bigs = new BigDecimal[l_vector.size()];
                    l_bigs = (BigDecimal[])l_vector.toArray(l_bigs);
                    if (l_bigs.length > 0) {	    
                        p_fileentry.addBigDecimalArrayProperty(p_propDef, l_bigs, false, m_context);
                    }	
                } else if ((l_dataType == 10)||
                           (l_dataType == 2)){
                    String[] l_strings = new String[l_vector.size()];
                    l_strings = (String[])l_vector.toArray(l_strings);
                    if (l_dataType == 10){
                        if (l_strings.length > 0) {
                            p_fileentry.addShortStringArrayProperty(p_propDef, l_strings, false, m_context);
                        }
                    } else {
                        if (l_strings.length > 0) {
                            p_fileentry.addStringArrayProperty(p_propDef, l_strings, false, m_context);
                        }
                    }						
                } else if (l_dataType == 6){
                    Timestamp[] l_timestamps = new Timestamp[l_vector.size()];
                    l_timestamps = (Timestamp[])l_vector.toArray(l_timestamps);
                    if (l_timestamps.length > 0) {
                
                        p_fileentry.addTimestampArrayProperty(p_propDef, l_timestamps, false, m_context);
                    }	
                } else if (l_dataType == 8){
                    Boolean[] l_booleans = new Boolean[l_vector.size()];
                    l_booleans = (Boolean[])l_vector.toArray(l_booleans);
                    if (l_booleans.length > 0) {	    
                        p_fileentry.addBooleanArrayProperty(p_propDef, l_booleans, false, m_context);
                    }	
                } 
            }	
        } catch (BridelinException l_xe) {
            String[] l_args = new String[2];
            l_args[0] = p_propDef.getPropertyName();
            l_args[1] = p_fileentry.getName();
            
            XSSLog.logException(0, "DocumentRepositoryImporter:2197", l_xe);
            m_logger.writeLog("LOG_IMPORT_COULD_NOT_SET_PROPERTY", l_args);
            m_logger.writeLogError("LOG_IMPORT_ERROR_SETTING_PROPERTY", l_xe);
    	    // With exitOnError off, a failed property is only logged and the caller goes on with
    	    // the entry.
    	    if ( m_exitOnError ) {
    		throw l_xe;
    	    }
        }
        
        
    }
    
    /**
     * Replaces the value of a property an entry already has, casting to the property subtype that
     * matches the datatype code. Parsing follows the same rules as setProperty, including
     * DELIMITER splitting for arrays.
     */
    private void updateProperty(Property p_property, String p_valueString) throws BridelinException {
	
	try {
        	PropertyDefinitionValidator2 l_validator = p_property.getPropertyDefinition().getPropertyDefinitionValidator2();
        	// While unique-ID conflicts are being resolved, existing unique-ID values are left as
        	// they are instead of being re-checked.
        	if ( (l_validator instanceof UniqueIDPropertyDefinitionValidator) && (m_options.getResolveUniqueIdConflictFlag()) ) {
        	    return;
        	}
        	
        	PropertyDefinition l_propDef = p_property.getPropertyDefinition();
                // make the type check simpler
                int l_dataType = l_propDef.getDatatype();
                
                if (l_dataType == 3 ) {
                    Long l_long = null;
                    if (p_valueString != null && !p_valueString.equals("") ) {
                        l_long = new Long (p_valueString);
                    }
                    ((LongProperty)p_property).setLongValue(l_long, false, m_context);	
                } else if (l_dataType == 11) {
                    BigDecimal l_bd = null;
                    if (p_valueString != null && !p_valueString.equals("") ) {
                        l_bd = new BigDecimal (p_valueString);
                    }
                    ((BigDecimalProperty)p_property).setBigDecimalValue(l_bd, false, m_context);	

                } else if (l_dataType == 9) {
                    ((ShortStringProperty)p_property).setPropertyValue(p_valueString, false, m_context);	

                } else if (l_dataType == 1) {
                    ((StringProperty)p_property).setPropertyValue(p_valueString, false, m_context);

                } else if (l_dataType == 7) {
                    Boolean l_boolean = p_valueString.equalsIgnoreCase(TRUE);
                    ((BooleanProperty)p_property).setBooleanValue(l_boolean, false, m_context);

                } else if (l_dataType == 5) {
                    
                    // construct timestamp needs to be in the format yyyy-mm-dd hh:mm:ss.ffffffff
                    Timestamp l_ts  =  Timestamp.valueOf(p_valueString);
                    ((TimestampProperty)p_property).setTimestampValue(l_ts, false, m_context);

                } else {  
        
                    StringTokenizer l_tokenizer = new StringTokenizer(p_valueString, DELIMITER);
        
                    String l_token = null;
                    Vector l_vector = new Vector();
                    while ( l_tokenizer.hasMoreTokens() ) {
                        l_token = l_tokenizer.nextToken();
                        
                        if (l_dataType == 4) {
                            l_vector.add(new Long(l_token));
                        } else if ((l_dataType == 10)||
                        (l_dataType == 2)){
                            l_vector.add(l_token);
                        } else if (l_dataType == 6){
                            Timestamp l_ts  =  Timestamp.valueOf(l_token);
                            if (l_ts != null ) {
                                l_vector.add(l_ts);
                            }
                        } else if (l_dataType == 12){
                            l_vector.add(new BigDecimal(l_token));
                        } else if (l_dataType == 8){
                            l_vector.add(TRUE.equalsIgnoreCase(l_token) ? Boolean.TRUE : Boolean.FALSE);
                        }
                    }
                    if (l_dataType == 4) {
                        Long[] l_longs = new Long[l_vector.size()];
                        l_longs = (Long[])l_vector.toArray(l_longs);
                        // An empty token list leaves the old array values in place, since no
                        // setter runs.
                        if (l_longs.length > 0) {	    
                            ((LongArrayProperty)p_property).setLongValues(l_longs, false, m_context);
                        }	
                    } else if (l_dataType == 12) {
                        BigDecimal[] l_bigs = new BigDecimal[l_vector.size()];
                        l_bigs = (BigDecimal[])l_vector.toArray(l_bigs);
                        if (l_bigs.length > 0) {	    
                            ((BigDecimalArrayProperty)p_property).setBigDecimalValues(l_bigs, false, m_context);
                        }	
                    } else if ((l_dataType == 10)||
                               (l_dataType == 2)){
                        String[] l_strings = new String[l_vector.size()];
                        l_strings = (String[])l_vector.toArray(l_strings);
                        if (l_dataType == 10){
                            if (l_strings.length > 0) {
                                ((ShortStringArrayProperty)p_property).setStringValues(l_strings, false, m_context);
                            }
                        } else {
                            if (l_strings.length > 0) {
                                ((StringArrayProperty)p_property).setStringValues(l_strings, false, m_context);
                            }
                        }						
                    } else if (l_dataType == 6){
                        Timestamp[] l_timestamps = new Timestamp[l_vector.size()];
                        l_timestamps = (Timestamp[])l_vector.toArray(l_timestamps);
                        if (l_timestamps.length > 0) {
                    
                            ((TimestampArrayProperty)p_property).setTimestampValues(l_timestamps, false, m_context);
                        }	
                    } else if (l_dataType == 8){
                        Boolean[] l_booleans = new Boolean[l_vector.size()];
                        l_booleans = (Boolean[])l_vector.toArray(l_booleans);
                        if (l_booleans.length > 0) {	    
                            ((BooleanArrayProperty)p_property).setBooleanValues(l_booleans, false, m_context);
                        }	
                    } 
                }		    

	} catch (BridelinException l_xe) {
	    String[] l_args = new String[2];
	    l_args[0] = p_property.getName();
	    // The property's owner is cast to FileSystemEntry so its name can go into the log.
	    l_args[1] =((FileSystemEntry)p_property.getPropertyOwner()).getName();
                
	    XSSLog.logException(0, "DocumentRepositoryImporter:2197", l_xe);
	    m_logger.writeLog("LOG_IMPORT_COULD_NOT_SET_PROPERTY", l_args);
	    m_logger.writeLogError("LOG_IMPORT_ERROR_SETTING_PROPERTY", l_xe);
	    if ( m_exitOnError ) {
		throw l_xe;
	    }
	} 
    }
    
    /**
     * Rewrites stored String choices in place once the datatype is known; elements that are
     * already converted objects are left alone.
     */
    private void convertToDataType(Vector p_vector , int p_dataType) throws InvalidImportXMLException {
        int l_length = p_vector.size();
        for ( int i = 0 ; i < l_length ; i++ ){
            Object l_before = p_vector.get(i);
            if ( l_before instanceof String ) {
                p_vector.setElementAt(convertValueChoice((String)l_before, p_dataType) , i);
            }
        }
    }
    
    /**
     * Converts one choice text to the object type of its datatype family: String for string types
     * and for -1, otherwise Long, BigDecimal, Boolean or Timestamp. Number errors become
     * InvalidImportXMLException naming the choice; a bad timestamp throws IllegalArgumentException
     * from Timestamp.valueOf.
     */
    private Object convertValueChoice(String p_choice, int p_dataType) throws InvalidImportXMLException {
        
        if ( isString ( p_dataType ) ) {
            return p_choice;
        
        } else  if ( isLong ( p_dataType ) ) {
            try {
        	   return Long.valueOf(p_choice);
            } catch ( NumberFormatException l_nfe ) {
                throw new InvalidImportXMLException("DocumentRepositoryImporter:447 Invalid Number value choice for Property: " + p_choice, m_context);
            }
        
        } else if ( isBigDecimal ( p_dataType ) ) {	
            try {
        	   return new BigDecimal(p_choice);
            } catch ( NumberFormatException l_nfe ) {
                throw new InvalidImportXMLException("DocumentRepositoryImporter:2267 Invalid BigDecimal value choice for Property: " + p_choice, m_context);
            }
        } else if ( isBoolean ( p_dataType ) ) {	
                return ( p_choice.equalsIgnoreCase(TRUE) ) ? Boolean.TRUE : Boolean.FALSE;
        } else if ( isTimestamp ( p_dataType ) ) {
                // Expects yyyy-mm-dd hh:mm:ss with an optional fraction.
                return Timestamp.valueOf(p_choice);
        }  else {
            return p_choice;
        }
    }
    
    /**
     * Converts before storing, so while the datatype is still -1 the raw text is stored, to be
     * converted later by convertToDataType.
     */
    private void addValueChoice(String p_choice, Vector p_vector, int p_dataType) throws InvalidImportXMLException {

        p_vector.add(convertValueChoice(p_choice, p_dataType));
    }

    /**
     * Each isX helper matches a scalar code together with its array code from
     * convertDataTypeValue.
     */
    private static boolean isBoolean(int p_type) {
		return p_type == 7 || p_type == 8;
    }
	
    private static boolean isString(int p_type) {
    		return p_type == 1 || p_type == 2
    		  	|| p_type == 9 || p_type == 10;
    }
	
    private static boolean isLong(int p_type) {
		return p_type == 3 || p_type == 4;
    }
	
    private static boolean isBigDecimal(int p_type) {
		return p_type == 11 || p_type == 12;
    }
    
    private static boolean isTimestamp(int p_type) {
		return p_type == 5 || p_type == 6;
    }

    /**
     * Null and any text other than true, in any case, give FALSE.
     */
    private Boolean convertToBoolean(String p_String) throws BridelinException {
        
        if (p_String == null) {
            return Boolean.FALSE;
        } else if (p_String.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
        
    }
      
   /**
    * Missing attributes arrive as null nodes and become the empty string; a present attribute
    * yields its text untrimmed.
    */
   private String securelyGetNodeValue(Node p_node) throws StorageServerException {
       String l_value = p_node != null ? p_node.getNodeValue() : "";
       return l_value;
   }
   
   /**
    * Reads only the first child. CDATA is unescaped with MigrationUtil and not trimmed; other node
    * values are trimmed. An empty or null list gives the empty string, and a first child that is
    * an element gives null, since DOM elements have no node value.
    */
   private String securelyGetNodeListValue(NodeList p_nodeList) throws DOMException, StorageServerException {
       String l_value = "";
       try {
           if (p_nodeList != null && p_nodeList.getLength() > 0) {
               Node l_node = p_nodeList.item(0);
               if (l_node.getNodeType() == Node.CDATA_SECTION_NODE) {
                   l_value = MigrationUtil.unescapeCDATA(l_node.getNodeValue());
               } else {
                   l_value = l_node.getNodeValue();
                   if (l_value != null) {
                       l_value = l_value.trim();
                   }
               }
           }
           return l_value;
           
       } catch (DOMException l_e) {   		
           // A DOMException while reading becomes StorageServerException in the import's context.
           throw new StorageServerException("The value of a node is not defined in xml.", m_context);
       }
   }

   /**
    * Process the stored list of deferred directories.
    */
   private void processDeferredList() throws BridelinException {
       // Additions are switched off so that nodes retried below that still lack a parent are not
       // queued a second time.
       m_allowAdditionToDeferredList = false;
       boolean l_anyEntryProcessed = true;

       // Repeats passes while the previous pass handled something, so chains resolve. If /a/b was
       // deferred before /a, one pass creates /a and the next creates /a/b. It stops after a pass
       // with no success.
       while (l_anyEntryProcessed) {
           boolean l_logMsgFlag = m_deferredList.size() > 0;
           if (l_logMsgFlag) {
               m_logger.writeLog("LOG_IMPORTER_DEFERRED_START");
           }
           l_anyEntryProcessed = false;
            for (int i = 0; i < m_deferredList.size(); i++) {
                // interpretElement is called directly. It returns true for created, existing or
                // refused entries, and each of those leaves the list.
                if (interpretElement((Node) m_deferredList.get(i))) {
                    m_deferredList.remove(i);
                    l_anyEntryProcessed = true;
                }
            }

            if (l_logMsgFlag) {
                m_logger.writeLog("LOG_IMPORTER_DEFERRED_END");
            }
        }
        // Whatever remains never found its parent; one summary entry is logged for all of them.
        if (m_deferredList.size() > 0) {
            m_logger.writeLog("LOG_IMPORTER_DEFERRED_NOT_PROCESSED");
        }
        m_allowAdditionToDeferredList = true; // anything else is coming later, so leave deferred list available
    }

    /**
     * Add object to list of deferred items.
     *  
     * @param p_node object to be added to list of deferred nodes
     */
    private void addToDeferredList(Node p_node) {
        // While additions are off the node is not queued, and the caller still returns false.
        if (m_allowAdditionToDeferredList) {
            m_deferredList.add(p_node);
        }
    }

    /**
     * Returns whether the given object type is included in the current phase.
     * 
     * @param p_objectName name of object
     * @return true if object belongs to current phase, false otherwise
     */
    private boolean isPhase(String p_objectName) {
        // A counter outside the table, as after the last pass, matches nothing.
        if ( (m_currentPhase < PHASE_OBJECTS.length) && (m_currentPhase >= 0) ) {
            String[] l_objects = PHASE_OBJECTS[m_currentPhase];
            for (int i = 0; i < l_objects.length; i++) {
                if (l_objects[i].equalsIgnoreCase(p_objectName)) {
                    return true;
                }
            }
        }
        return false;
    }
 
    
    /**
     * One ace from the XML. A null m_principalId marks an unresolved principal, and both
     * permission sets start with every flag false.
     */
    private static class PrincipalValue{
        
        String  m_principalId = null;
        
        Permission m_permission = new Permission();
        Permission m_inheritPermission = new Permission();
    }
    
    /**
     * Permissions stay as text until convertToBoolean reads them, so true in any case is accepted
     * at that point.
     */
    private static class Permission{
	String m_read = "false";
	String m_write = "false";
	String m_delete ="false";
	String m_administer = "false";
    }
    
    /**
     * With no author the fixed no-user ID is used; the empty default date fails Timestamp.valueOf
     * in setCommentstoFile.
     */
    private static class CommentValue{
	UserBase m_user = null;
	String m_text = "";
	String m_date = "";
    }
    
    /**
     * m_value holds a single text or DELIMITER-joined values; m_namespace decides whether the
     * property is skipped as a system property.
     */
    private static class PropertyValue{
	String m_name = "";
	String m_value = "";
	String m_namespace = "";
    }

    /**
     * Subclass of Ticket used to call Ticket's create with the values given to the constructor.
     */
    private static class TicketHelper extends com.bridelin.security.api.Ticket {

	private UserBase m_ticketOwner;
	private String m_ticketName;
	private String m_ticketPassword;
	private Timestamp m_ticketExpiration;

	/**
	 * Looks up the core principal manager's implementation ID from ManagerCache by class name. On
	 * failure the error goes to XSSLog and the ID stays -1.
	 */
	public TicketHelper(UserBase p_owner, String p_name, String p_password, Timestamp p_expiration) {

	    m_ticketOwner = p_owner;
	    m_ticketName = p_name;
    	    m_ticketPassword = p_password;
	    m_ticketExpiration = p_expiration;
    
	    try {
		  BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
		  m_principalImplID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getClass().getName());
	    
	     } catch (BridelinException l_xe) {
		XSSLog.logException(19, "DirectoryEntry:5387", l_xe);
	   }
	}

	/**
	 * create receives the owner, name, password, expiration and implementation ID, and its Ticket
	 * is returned to createTicket.
	 */
	public Ticket getTicket() throws WFSSecurityException {
	    return create(m_ticketOwner, m_ticketName, m_ticketPassword, m_ticketExpiration, m_principalImplID);
	}

	/**
	 * Declared after the constructor but initialized before the constructor body runs, since Java
	 * runs field initializers first, so this -1 does not overwrite the ID looked up there.
	 */
	private int m_principalImplID = -1;
    }
    
    /** Logger used for the import */
    private Logger m_logger = null;
    
    /** Flag to exit on user error in XML. */
    private boolean m_exitOnError = false;

    /** Phase that the import is currently working on */
    private int m_currentPhase = 0;
    
    /**
     * Contains all the directories that aren't imported during the normal process.  This is because it doesn't have 
     * a parent to import to yet.
     */
    private ArrayList m_deferredList = new ArrayList();

    /**
     * Flag to indicate adding to deferred list is allowed
     */
    private boolean m_allowAdditionToDeferredList = true;

    /** value used for testing boolean */
    private static final String TRUE = "true";

    /** value used for the retention schedule, no retention so it is null */
    private static RetentionSchedule NO_RETENTION = null;

    /** default delimiter for setting array values */
    private static String DELIMITER = "|";

    /** Each item of the array is an array of the types of objects imported during that phase */
    private static final String[][] PHASE_OBJECTS = new String[][]{
	    							{"ability", "property", "principals", "retentionphase"},
									{"role", "documentclass", "dispositionrule"}, 
									{"directory", "file"}, 
									{"loggedevent"}
    															};
                                                                
    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/migration/DocumentRepositoryImporter.java#69 $");
    }

}
