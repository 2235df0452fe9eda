/*
 * A design-time process definition that wraps a reactor Process flagged as a definition and moves
 * it to and from the reactor. Saving gathers the objects of the tree and writes a first pass of
 * freshly copied processes together with operands, statuses and policies. It then gathers again
 * and writes the full set. In each pass, the m_persisted flag decides between a Create and a
 * SetObjects request. getInstance clones a saved definition on the server, or creates a
 * non-definition copy of an unsaved one. getXML exports the saved tree as XML with user principals
 * rewritten to actor ids.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.ReactorObjects;
import com.oakgrovesystems.reactor.frontDesk.FrontDeskIdToLabelPathMapper;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.oakgrovesystems.reactor.processMediation.xml.CombinedOutputter;
import com.oakgrovesystems.reactor.requests.CloneInstance;
import com.oakgrovesystems.reactor.requests.Create;
import com.oakgrovesystems.reactor.requests.Delete;
import com.oakgrovesystems.reactor.requests.QueryProcessTree;
import com.oakgrovesystems.reactor.requests.SetObjects;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.engine.ProcessImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

public class ProcessDefinitionImpl extends ActivityDefinitionImpl implements ProcessDefinition
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/ProcessDefinitionImpl.java#29 $");
    }

    /**
     * Metadata key of the process drawing.
     */

    public static final String KEY_DRAWING = "Drawing";

    /**
     * Construct a new instance with the specified label.
     * @param p_label the specified label
     */

    public ProcessDefinitionImpl ( String p_label, Context p_context )
        throws WorkflowException
    {
        super(new com.oakgrovesystems.reactor.processMediation.Process(), p_context);

        // The label passes through the HTTP-safe conversion in DefinitionImpl. The new definition
        // starts unpersisted, so its first save sends a Create request.
        setLabel(p_label);
        getProcess().setIsDefinition(true);

        setRootProcess(this);
    }

    public ProcessDefinitionImpl ( com.oakgrovesystems.reactor.processMediation.Process p_process, ReactorObjects p_cacheObjects, Context p_context)
        throws WorkflowException
    {
        super(p_process, p_cacheObjects, p_context);

        if(!p_process.isDefinition())
        {
            throw new WorkflowException("ProcessDefinition instantiated with a non-definition");
        }

        // A process passed in is taken as already stored in the reactor, so saves update it with
        // SetObjects and getInstance clones it on the server.
        m_persisted = true;

        setRootProcess(this);

        // Resolve the referenced reactor objects:

        resolveReactorReferences(this);
    }

    public ProcessDefinitionImpl ( com.oakgrovesystems.reactor.processMediation.Process p_process, Context p_context )
        throws WorkflowException
    {
        this(p_process, new ReactorObjects(), p_context);
    }

    /**
     * Queries the reactor by this process's id, without the superprocess and with operands,
     * policies and statuses included. Each returned object is written as an element under an
     * objects root, and the document goes to p_out. The output therefore reflects what the reactor
     * holds, not local unsaved changes.
     */
    public void getXML ( OutputStream p_out )
        throws IOException, BridelinException
    {
        QueryProcessTree l_qpt = new QueryProcessTree();
        l_qpt.setId(new ReactorObjectId(m_pmo.getId()));
        l_qpt.setIncludeSuperprocess(false);
        l_qpt.setIncludeOperands(true);
        l_qpt.setIncludePolicies(true);
        l_qpt.setIncludeStatuses(true);
        l_qpt.setDepth(-1);
        ReactorObjects l_ro = Reactor.request(l_qpt, getContext());
        Iterator l_it = l_ro.getObjects().iterator();
        Document jdomDoc = new Document();
        Element l_root = new Element("objects");
        l_root.setAttribute(new Attribute("reactor-studio-version", "6.0.2"));
        jdomDoc.setRootElement(l_root);
        CombinedOutputter oo = new CombinedOutputter();
        oo.setMapper(new FrontDeskIdToLabelPathMapper());
        ProcessMediationObject l_obj;
        Element l_el;
        while(l_it.hasNext())
        {
            l_obj = ((ProcessMediationObject)l_it.next());

            // Make sure root processes carry a drawing entry:

            if(l_obj instanceof com.oakgrovesystems.reactor.processMediation.Process)
            {
                com.oakgrovesystems.reactor.processMediation.Process l_process = (com.oakgrovesystems.reactor.processMediation.Process)l_obj;
                // A process with no parent counts as a root. It receives an empty Drawing metadata
                // entry when none is set, so every exported root carries that key.
                if (l_process.getParent() == null)
                {

                    Object l_drawing = l_obj.getMetadata(KEY_DRAWING);

                    if(l_drawing == null)
                    {
                        l_obj.putMetadata(KEY_DRAWING, "");
                    }
                }
            }
            l_el = Reactor.outputElement(oo, l_obj, getContext());
            l_root.addContent(l_el);
        }

        Namespace XMLNS = Namespace.getNamespace("reactor_common.dtd");

        // Rewrites every user element in that namespace, at any depth below the root, from a
        // principal reference to an actor id before the document is written.
        recurseAndReplaceText(XMLNS, "user", l_root);

        new XMLOutputter().output(jdomDoc, p_out);
    }

    /**
     * Remove this instance from the Reactor.
     */

    public void delete ()
        throws WorkflowException
    {
        // Only the root process id is sent, with Process as the type.
        Delete l_delete = new Delete();
        l_delete.setId(new ReactorObjectId(getProcess().getId()));
        l_delete.setType(com.oakgrovesystems.reactor.processMediation.Process.class);

        Reactor.request(l_delete, getContext());
    }

    /**
     * Saves this definition to the reactor.
     */

    public void save ()
        throws WorkflowException
    {
        // The first pass saves copied processes plus operands, statuses and policies, and no other
        // gathered object types. Because p_keep is true, the returned root then replaces the
        // wrapped process. The tree is gathered again from that updated state. By then m_persisted
        // is true, so the second pass always updates with SetObjects.
        Set l_objectsToSave = getObjectsToSave();

        Set l_fakeProcesses = extractProcesses(l_objectsToSave);

        saveObjects(l_fakeProcesses, true);

        l_objectsToSave = getObjectsToSave();

        saveObjects(l_objectsToSave, true);
    }

    /**
     * Saves this definition <B>without</B> keeping the returned root process as the internal reference
     * on the final save.
     */

    public void saveNoKeep()
        throws WorkflowException
    {
        Set l_objectsToSave = getObjectsToSave();

        Set l_fakeProcesses = extractProcesses(l_objectsToSave);

        saveObjects(l_fakeProcesses, true);

        l_objectsToSave = getObjectsToSave();

        // Unlike save, the second pass leaves the wrapped process as it is; the first pass still
        // replaces it with the returned root.
        saveObjects(l_objectsToSave, false);
    }

    /**
     * Clones the process using the same user context.
     *
     * @return the process instance
     */

    public com.bridelin.workflow.api.engine.Process getInstance ()
        throws WorkflowException
    {
        // A stored definition is cloned on the server, and the clone is dereferenced by the new id
        // the request returns.
        if(m_persisted)
        {
            CloneInstance l_cloneRequest = new CloneInstance();
            l_cloneRequest.setProcessId(new ReactorObjectId(getProcess().getId()));

            String l_newId = Reactor.request(l_cloneRequest, getContext());

            return new ProcessImpl(
                (com.oakgrovesystems.reactor.processMediation.Process)Reactor.dereference(l_newId,
                    com.oakgrovesystems.reactor.processMediation.Process.class, m_context), getContext());
        }
        else
        {
            try
            {
                // An unsaved definition is sent as an instance directly. The definition flag is
                // cleared while the objects are gathered and created. The finally block restores
                // the flag even if Create fails, so this object stays a definition.
                setIsDefinition(false);

                ReactorObjects l_objects = new ReactorObjects();
                gatherObjects(l_objects);

                Set l_objectsToSave = new HashSet(l_objects.getObjects());

                Create l_createRequest = new Create();
                l_createRequest.setObjects(l_objectsToSave);

                ReactorObjects l_newObjects = Reactor.request(l_createRequest, getContext());

                // Takes the first root process in the response; a response with no root makes
                // next() throw NoSuchElementException.
                return new ProcessImpl(
                    (com.oakgrovesystems.reactor.processMediation.Process)l_newObjects.getRootProcesses().iterator().next(),
                        l_newObjects, getContext());
            }
            finally
            {
                setIsDefinition(true);
            }
        }
    }

    public String getId () throws WorkflowException
    {
        // Returns null while no process object is wrapped.
        if(m_pmo == null)
        {
            return null;
        }
        else
        {
            return m_pmo.getId();
        }
    }

    /**
     * Builds the first-pass set. Each Process is replaced by a new Process whose id, attributes,
     * metadata, definition and parent links, label, description, child collections, state,
     * statuses and ACL are set field by field. Operand, Status and Policy objects are added
     * unchanged, and objects of any other type are left out.
     */
    private Set extractProcesses(Set p_objectsToSave)
    {
        Set l_emptyTasksObjects = new HashSet();

        Iterator        iter = p_objectsToSave.iterator();
        while(iter.hasNext())
        {
            Object l_obj   = iter.next();

            if(l_obj instanceof com.oakgrovesystems.reactor.processMediation.Process)
            {
                com.oakgrovesystems.reactor.processMediation.Process l_process  = (com.oakgrovesystems.reactor.processMediation.Process)l_obj;
                com.oakgrovesystems.reactor.processMediation.Process l_newProcess = new com.oakgrovesystems.reactor.processMediation.Process();

                // Copy the process fields by hand into a fresh instance.

                l_newProcess.setId(l_process.getId());

                Iterator l_iter = null;
                String l_key    = null;

                l_iter = l_process.getAttributeKeys().iterator();

                while(l_iter.hasNext())
                {
                    l_key = (String)l_iter.next();
                    l_newProcess.putAttribute(l_key, l_process.getAttribute(l_key));
                }

                l_iter = l_process.getMetadataKeys().iterator();

                while(l_iter.hasNext())
                {
                    l_key = (String)l_iter.next();
                    l_newProcess.putMetadata(l_key, l_process.getMetadata(l_key));
                }

                l_newProcess.setIsDefinition(l_process.isDefinition());
                l_newProcess.setProcessDefinition(l_process.getProcessDefinition());
                l_newProcess.setParent(l_process.getParent());
                l_newProcess.setRootProcess(l_process.getRootProcess());
                l_newProcess.setLabel(l_process.getLabel());
                l_newProcess.setDescription(l_process.getDescription());

                l_newProcess.setOperands(l_process.getOperands());
                l_newProcess.setStatuses(l_process.getStatuses());
                l_newProcess.setPolicies(l_process.getPolicies());
                l_newProcess.setSubprocesses(l_process.getSubprocesses());

                l_newProcess.setState(l_process.getState());
                l_newProcess.setStatuses(l_process.getStatuses());
                l_newProcess.setCurrentStatuses(l_process.getCurrentStatuses());

                l_newProcess.setACL(l_process.getACL());

                l_emptyTasksObjects.add(l_newProcess);
            }
            else if((l_obj instanceof Operand) || (l_obj instanceof Status) || (l_obj instanceof Policy))
            {
                l_emptyTasksObjects.add(l_obj);
            }
        }

        return l_emptyTasksObjects;
    }

    /**
     * Gathers the tree into a new ReactorObjects and returns a HashSet of its objects, so each
     * equal object appears once.
     */
    private Set getObjectsToSave () throws WorkflowException
    {
        ReactorObjects l_objects = new ReactorObjects();
        gatherObjects(l_objects);

        return new HashSet(l_objects.getObjects());
    }

    /**
     * For a stored definition, this first deletes processes removed since the last save and then
     * sends SetObjects. Otherwise it sends Create and marks the definition stored only after the
     * request returns, so a failed Create leaves it unstored and a retry creates again. The
     * removed-process record is cleared after either request succeeds. With p_keep, the first root
     * in the response becomes the wrapped process, and a response without one throws
     * WorkflowException.
     */
    private void saveObjects(Set l_objectsToSave, boolean p_keep)
        throws WorkflowException
    {
        ReactorObjects l_newObjects = null;

        if(m_persisted)
        {
            deleteRemovedProcessObjects();

            SetObjects l_request = new SetObjects();
            l_request.setObjectsToUpdate(l_objectsToSave);

            l_newObjects = Reactor.request(l_request, getContext());
        }
        else
        {
            Create l_createRequest = new Create();
            l_createRequest.setObjects(l_objectsToSave);

            l_newObjects = Reactor.request(l_createRequest, getContext());

            m_persisted = true;
        }

        clearRemovedProcessObjects();

        if(p_keep)
        {
            Iterator l_roots = l_newObjects.getRootProcesses().iterator();

            if(l_roots.hasNext())
            {
                this.setProcess((com.oakgrovesystems.reactor.processMediation.Process)l_roots.next());
            }
            else
            {
                throw new WorkflowException("Root process missing from return");
            }
        }
    }

    /**
     * Depth-first walk over p_element. For every direct child named p_name in p_ns, its single
     * text node is replaced by the id of the principal it names. The walk then descends into every
     * child element, including the ones just rewritten.
     */
    private void recurseAndReplaceText(Namespace p_ns, String p_name, Element p_element)
        throws BridelinException
    {
        Iterator        l_it           = p_element.getChildren(p_name, p_ns).iterator();

        Element         l_element         = null;
        Text            l_text            = null;
        List            l_principalID   = null;
        Object          l_textObj         = null;
        Principal       l_principal       = null;

        String          l_originalValue= null;
        String          l_updatedValue = null;

        while(l_it.hasNext())
        {
            l_element   = (Element)l_it.next();

            /*
             * Fetch the text node:
             */

            l_principalID = l_element.getContent();

            // An element with zero or several content nodes, a non-text node, or text that names
            // no principal aborts the export with WorkflowException; elements already rewritten
            // keep their new text.
            if(l_principalID.size() != 1)
            {
                throw new WorkflowException("Unexpected principal");
            }

            l_textObj = l_principalID.get(0);

            if(!(l_textObj instanceof Text))
            {
                throw new WorkflowException("Unexpected non-text node");
            }

            l_text = (Text)l_textObj;
            l_originalValue = l_text.getText();

            l_principal = PrincipalManager.findPrincipal(l_originalValue);
            if(l_principal == null)
            {
                throw new WorkflowException("Invalid principal: " + l_originalValue);
            }

            l_updatedValue = l_principal.getID();

            // Users of a non-default virtual server get an @VSName suffix.

            if(l_principal instanceof UserBase)
            {
                VirtualServer l_vs = VirtualServer.find(((UserBase)l_principal).getLocation());

                // A user whose location resolves to a virtual server other than the default gets a
                // suffix. For example, id u1 on virtual server vs2 is written as u1@vs2. An
                // unresolved location adds nothing.
                if((l_vs != null) && !l_vs.equals(VirtualServer.getDefaultVirtualServer()))
                {
                    l_updatedValue = l_updatedValue + "@" + l_vs.getName();
                }
            }

            l_text.setText(l_updatedValue);

            if(XSSLog.m_bWorkflowTrace)
            {
                XSSLog.log(51, "ProcessDefinitionImpl:151",
                "Converting principal [" + l_originalValue + "] to actor [" + l_updatedValue + "]");
            }
        }

        l_it = p_element.getChildren().iterator();
        while(l_it.hasNext())
        {
            recurseAndReplaceText(p_ns, p_name, (Element)l_it.next());
        }
    }

    /**
     * False until the wrapped process is known to be stored in the reactor. The loading
     * constructor sets it, and so does the first successful Create. It selects SetObjects over
     * Create in saveObjects, and cloning over direct creation in getInstance.
     */
    private boolean     m_persisted = false;
}
