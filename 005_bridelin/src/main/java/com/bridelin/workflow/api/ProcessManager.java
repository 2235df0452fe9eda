/*
 * Static entry points into the workflow engine: they create or import process definitions and run
 * queries for definitions, processes, activities and work-list tasks. Before each query, the
 * acting user's cached group membership is refreshed. Criteria-based queries do this only when the
 * criteria expand the user actor. The task lookups always do it. The request then goes through
 * Reactor.request, and each returned Reactor Process is wrapped in a definition, process or
 * activity object. The criteria-based results are sorted with one of the shared static
 * comparators. Import rewrites the parsed XML in place, giving it fresh GUIDs and turning user
 * names into principal IDs, then sends it as a definitions-only create request. The lookups by id
 * return null when Reactor cannot dereference the id.
 */
package com.bridelin.workflow.api;

import com.oakgrovesystems.reactor.FailedRequestException;
import com.oakgrovesystems.reactor.ReactorObjects;
import com.oakgrovesystems.reactor.frontDesk.FrontDeskLabelPathToIdMapperAndCreator;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Process;
import com.oakgrovesystems.reactor.requests.Create;
import com.oakgrovesystems.reactor.requests.WorklistQuery;
import com.oakgrovesystems.util.ObjectDereferencingException;
import com.oakgrovesystems.xml.XMLObject;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.api.ActivityComparator;
import com.bridelin.common.comparators.api.ActivityDefinitionComparator;
import com.bridelin.common.comparators.api.ProcessComparator;
import com.bridelin.common.comparators.api.ProcessDefinitionComparator;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.ReactorWorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.design.ActivityDefinitionImpl;
import com.bridelin.workflow.design.ProcessDefinitionImpl;
import com.bridelin.workflow.engine.ActivityImpl;
import com.bridelin.workflow.engine.ProcessImpl;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProcessManager
{

  public static ProcessDefinition createDefinition(String aId,
                                                   Context aContext)
      throws WorkflowException
  {
    return ProcessManager.createProcessDefinition(aId, aContext);
  }

  public static ProcessDefinition createProcessDefinition(String aId,
      Context aContext) throws WorkflowException
  {
    // The definition is built from the id and context alone. Unlike importProcessDefinition,
    // nothing here sends a create request to Reactor.
    return new ProcessDefinitionImpl(aId, aContext);
  }

  public static ProcessDefinition importDefinition(InputSource aSource,
                                                   Context aContext)
      throws WorkflowException
  {
    return ProcessManager.importProcessDefinition(aSource, aContext);
  }

  // Parses the XML process definition, prepares it and sends it to Reactor
  // as a create request, returning the newly created process definition.
  public static ProcessDefinition importProcessDefinition(
      InputSource aXMLProcessDefinition, Context aContext)
      throws WorkflowException
  {
    try
    {
      // Create DOM structure from input source
      DocumentBuilder l_parser = null;
      try
      {
        // The lookups below match by namespace URI, so they find elements only if this parser
        // keeps namespace information.
        l_parser = XmlParserFactory.getDOMParser();
      }
      catch (ParserConfigurationException l_pce)
      {
        throw new WorkflowException(l_pce);
      }

      // A malformed document raises SAXException and a read failure raises IOException. Both are
      // caught at the end and wrapped in WorkflowException.
      org.w3c.dom.Document l_doc = l_parser.parse(aXMLProcessDefinition);
      org.w3c.dom.Element l_root = l_doc.getDocumentElement();

      // Give every existing Bridelin.GUID attribute a fresh value
      boolean hasGUIDs = false;
      // getElementsByTagNameNS returns all descendants, so nested attributes elements are also
      // visited and every Bridelin.GUID in the tree is replaced.
      NodeList l_attributes = l_root.getElementsByTagNameNS(
          "reactor_common.dtd", "attributes");
      for (int i = 0; i < l_attributes.getLength(); i++)
      {
        Element l_attribute = (Element) l_attributes.item(i);
        NodeList l_elements = l_attribute.getElementsByTagNameNS(
            "reactor_common.dtd", "attribute_element");
        for (int j = 0; j < l_elements.getLength(); j++)
        {
          Element l_element = (Element) l_elements.item(j);
          // Only the first key element of each attribute_element is examined.
          Node l_key = l_element.getElementsByTagNameNS("reactor_common.dtd",
              "key").item(0);

          Node l_keyCdata = l_key.getFirstChild();
          // A key whose first child is not exactly the text Bridelin.GUID is left untouched. This
          // includes an empty key.
          if (l_keyCdata != null
              && "Bridelin.GUID".equals(l_keyCdata.getNodeValue()))
          {
            // Replace the value with a random "guid"
            // Skip whitespace text between the key and value elements
            Node l_value = l_key.getNextSibling();
            while (l_value != null
                && l_value.getNodeType() != Node.ELEMENT_NODE)
            {
              l_value = l_value.getNextSibling();
            }
            // If no element follows the key, or that element has no child, no value is written.
            Node l_guidCdate = l_value == null ? null : l_value.getFirstChild();
            if (l_guidCdate != null)
            {
              // The leading empty string makes this a string concatenation from the start, so the
              // char '-' is appended as text and not added to the long. For example, millis 5000
              // and random 0.25 give "5000-0.25".
              String l_generatedGUID = "" + System.currentTimeMillis() + '-'
                  + Math.random();
              l_guidCdate.setNodeValue(l_generatedGUID);
            }
            // This is set even when no value was written, so a Bridelin.GUID key without a usable
            // value still suppresses the fallback below.
            hasGUIDs = true;
          }
        }
      }

      // If no Bridelin.GUID was found, add one to every attributes element
      if (!hasGUIDs)
      {
        // This is the same descendant search as above, so nested attributes elements also receive
        // a GUID.
        NodeList l_processNodes = l_root.getElementsByTagNameNS(
            "reactor_common.dtd", "attributes");
        for (int i = 0; i < l_processNodes.getLength(); i++)
        {
          // Each attributes element gets its own GUID, built the same way as in the replacement
          // loop.
          String l_generatedGUID = "" + System.currentTimeMillis() + '-'
              + Math.random();
          Node l_node = l_processNodes.item(i);
          Element l_attributeElement = l_doc.createElementNS(
              "reactor_common.dtd", "attribute_element");
          // The prefix is set so the element is written with the reactor_common prefix that
          // belongs to the namespace URI passed to createElementNS.
          l_attributeElement.setPrefix("reactor_common");

          Element l_elementKey = l_doc.createElementNS("reactor_common.dtd",
              "key");
          l_elementKey.setPrefix("reactor_common");
          l_elementKey.appendChild(l_doc
              .createCDATASection("Bridelin.GUID"));

          Element l_elementValue = l_doc.createElementNS("reactor_common.dtd",
              "value");
          l_elementValue.setPrefix("reactor_common");
          l_elementValue.appendChild(l_doc
              .createCDATASection(l_generatedGUID));

          l_attributeElement.appendChild(l_elementKey);
          l_attributeElement.appendChild(l_elementValue);
          // The new entry is appended as the last child, after any attribute_element entries
          // already present.
          l_node.appendChild(l_attributeElement);
        }
      }

      // Convert the user name in every <user> element to its principal ID
      NodeList l_convert = l_root.getElementsByTagNameNS("reactor_common.dtd",
          "user");
      for (int i = 0; i < l_convert.getLength(); i++)
      {
        Node l_node = l_convert.item(i);
        // Only the first text node is converted. Other children of a user element are left as they
        // are.
        Node l_child = l_node.getFirstChild();

        // Skip to the first text node (node type 3)
        while (l_child != null && l_child.getNodeType() != 3)
        {
          l_child = l_child.getNextSibling();
        }

        if (l_child != null)
        {
          String l_formerValue = l_child.getNodeValue();
          // convertPrincipal throws for a name it cannot resolve. That aborts the whole import
          // before any request is sent.
          String l_newValue = convertPrincipal(l_formerValue);
          l_child.setNodeValue(l_newValue);
          // The conversion is logged only when workflow tracing is switched on.
          if (XSSLog.m_bWorkflowTrace)
          {
            XSSLog.log(51,
                "ProcessManager:96",
                "Converting actor [" + l_formerValue + "] to principal ["
                    + l_newValue + "]");
          }
        }
      }

      // Build new request with our XML process definition embedded
      Element l_newRoot = l_doc.createElement("reactor_request");
      // These request elements are created without a namespace, unlike the GUID entries above.
      Element l_requestType = l_doc.createElement("request_type");
      l_requestType.appendChild(l_doc.createTextNode("process_command_create"));
      l_newRoot.appendChild(l_requestType);
      Element l_parameters = l_doc.createElement("parameters");
      l_parameters.appendChild(l_doc.createElement("definitions_only"));
      // appendChild moves the original root out of the document into parameters. This has to
      // happen before the new root is appended, because a DOM Document accepts only one document
      // element. The result is reactor_request containing request_type and parameters, and
      // parameters contains definitions_only followed by the original definition.
      l_parameters.appendChild(l_doc.getDocumentElement());
      l_newRoot.appendChild(l_parameters);

      // Update root of DOM
      l_doc.appendChild(l_newRoot);
      // Convert the DOM document to JDOM for the create request
      DOMBuilder l_builder=new DOMBuilder();
      // XMLObject is built from a JDOM document, so the DOM tree is converted first.
      org.jdom.Document jdomDoc=l_builder.build(l_doc);

      //use a different type of request mapper that indicates that we are only
      //creating a process definition, not and actual process instance:
      FrontDeskLabelPathToIdMapperAndCreator requestMapper = new FrontDeskLabelPathToIdMapperAndCreator();
      requestMapper.setDefinitionsOnly(true);

      //send the request, and it will create what is in the DOM now
      Create l_createRequest = new Create();
      l_createRequest.configureFromXML(new XMLObject(jdomDoc), requestMapper);
      // Reactor performs the create. A rejected request raises FailedRequestException, which is
      // rethrown below as ReactorWorkflowException.
      ReactorObjects l_newObjects = Reactor.request(l_createRequest,aContext);

      //get the root process of our newly created process definition
      Iterator l_it = l_newObjects.getRootProcesses().iterator();
      // Only the first root process is used. If Reactor returns none, the import fails with
      // "Create Failed".
      if (!l_it.hasNext()) throw new WorkflowException("Create Failed");
      // The definition also receives every object Reactor returned, not just the root process.
      return new ProcessDefinitionImpl((Process)l_it.next(),
                                       l_newObjects, aContext);
    }
    catch (FailedRequestException l_fre)
    {
      throw new ReactorWorkflowException(l_fre);
    }
    catch (SAXException l_se)
    {
      throw new WorkflowException(l_se);
    }
    catch (IOException l_io)
    {
      throw new WorkflowException(l_io);
    }
  }

  /**
   * @return array of matching definitions, guaranteed to return
   *         a non null result
   * 
   */
  public static ProcessDefinition[] findDefinitions(
      DefinitionQueryCriteria aCriteria, Context aContext)
      throws WorkflowException
  {
    return ProcessManager.findProcessDefinitions(aCriteria, aContext);
  }

  /**
   * @return array of matching definitions, guaranteed to return
   *         a non null result
   * 
   */
  public static ProcessDefinition[] findProcessDefinitions(
      ProcessDefinitionQueryCriteria aCriteria, Context aContext)
      throws WorkflowException
  {
    // This refreshes the actor's cached group membership, but only when the criteria expand the
    // user actor.
    updateCachedPrincipals(aCriteria, aContext);

    // Each criteria class builds its own Reactor query through getQuery.
    ReactorObjects l_result = Reactor.request(aCriteria.getQuery(), aContext);
    // Only root processes become definitions. The full result set is still handed to each one.
    Iterator l_rootProcesses = (l_result.getRootProcesses()).iterator();
    ArrayList l_ret = new ArrayList();
    while (l_rootProcesses.hasNext())
    {
      l_ret.add(new ProcessDefinitionImpl((Process) l_rootProcesses
          .next(), l_result, aContext));
    }

    ProcessDefinition[] l_return = (ProcessDefinition[]) l_ret
        .toArray(new ProcessDefinitionImpl[l_ret.size()]);
    // An empty result gives an empty array, never null.
    Arrays.sort(l_return, m_processDefinitionComparator);
    return l_return;
  }

  /**
   *
   * @param aCriteria
   * @return array of matching activity definitions, guaranteed to return
   *         a non null result
   * @throws WorkflowException
   */
  public static ActivityDefinition[] findActivityDefinitions(
      ActivityDefinitionQueryCriteria aCriteria, Context aContext)
      throws WorkflowException
  {
    updateCachedPrincipals(aCriteria, aContext);

    ReactorObjects l_result = Reactor.request(aCriteria.getQuery(), aContext);

    // getProcesses yields every process in the result, not only roots, and each one is filtered on
    // the client side by matchesCriteria.
    Iterator l_reactorProcesses = (l_result.getProcesses())
        .iterator();

    ArrayList l_ret = new ArrayList();

    // A value of -999 means no limit. Otherwise collection stops once maxItems matches are kept.
    // With maxItems 2 and five matches, only the first two in Reactor's order survive, and sorting
    // happens afterwards on just those. A maxItems of 0 yields an empty array.
    while ((aCriteria.getMaxItems() == -999 || l_ret.size() < aCriteria
        .getMaxItems())
        && l_reactorProcesses.hasNext())
    {
      Process l_candidate = (Process) l_reactorProcesses.next();
      if (aCriteria.matchesCriteria(l_candidate, aContext))
      {
        l_ret.add(new ActivityDefinitionImpl(l_candidate, l_result,
            aContext));
      }
    }

    ActivityDefinition[] l_return = (ActivityDefinition[]) l_ret
        .toArray(new ActivityDefinitionImpl[l_ret.size()]);
    // Because sorting happens after the cut, the comparator orders only the kept items.
    Arrays.sort(l_return, m_activityDefinitionComparator);
    return l_return;
  }

  /**
   * If an a process definition with this id exists, an object representing
   * it will be returned. If not, null will be returned to the caller.
   *
   */
  public static ProcessDefinition getProcessDefinition(String aId,
                                                       Context aContext)
      throws WorkflowException
  {
    try
    {
      // Any ObjectDereferencingException turns into a null return. Other WorkflowExceptions still
      // propagate.
      Process l_proc = (Process) Reactor.dereference(aId,
          Process.class, aContext);
      return new ProcessDefinitionImpl(l_proc, aContext);
    }
    catch (ObjectDereferencingException l_ode)
    {
      return null;
    }
  }

  /**
   *
   * @param aCriteria
   * @return array of matching processes, guaranteed to return
   *         a non null result
   * @throws WorkflowException
   */
  public static com.bridelin.workflow.api.engine.Process[] findProcesses(
      ProcessQueryCriteria aCriteria, Context aContext)
      throws WorkflowException
  {
    updateCachedPrincipals(aCriteria, aContext);

    ReactorObjects l_result = Reactor.request(aCriteria.getQuery(), aContext);
    Iterator l_rootProcesses = (l_result.getRootProcesses()
        .iterator());

    ArrayList l_ret = new ArrayList();

    while (l_rootProcesses.hasNext())
    {
      l_ret.add(new ProcessImpl((Process) l_rootProcesses.next(),
          l_result, aContext));
    }

    com.bridelin.workflow.api.engine.Process[] l_return = (com.bridelin.workflow.api.engine.Process[]) l_ret
        .toArray(new ProcessImpl[0]);
    Arrays.sort(l_return, m_processComparator);
    return l_return;
  }

  /**
   *
   * @param aCriteria
   * @return array of matching activities, guaranteed to return
   *         a non null result
   * @throws WorkflowException
   */
  public static Activity[] findActivities(ActivityQueryCriteria aCriteria,
                                          Context aContext)
      throws WorkflowException
  {
    updateCachedPrincipals(aCriteria, aContext);

    ReactorObjects l_result = Reactor.request(aCriteria.getQuery(), aContext);

    Iterator l_processes = (l_result.getProcesses()).iterator();

    ArrayList l_ret = new ArrayList();

    // The -999 and maxItems rules here are the same as in findActivityDefinitions: the limit
    // applies before sorting.
    while ((aCriteria.getMaxItems() == -999 || l_ret.size() < aCriteria
        .getMaxItems())
        && l_processes.hasNext())
    {
      Process l_processCandidate = (Process) l_processes.next();
      if (aCriteria.matchesCriteria(l_processCandidate, aContext))
      {
        // Unlike the definition queries, each activity is built from its process and the context
        // only, without the whole result set.
        l_ret.add(ActivityImpl.constructActivityImpl(
            l_processCandidate, aContext));
      }
    }

    Activity[] l_return = (Activity[]) l_ret
        .toArray(new ActivityImpl[0]);
    Arrays.sort(l_return, m_activityComparator);
    return l_return;
  }

  /**
   * This method matches findTasks except for the population spec it sets on the query.
   */
  public static Activity[] findTasksForDisplay(String aUser, String aRole,
                                               Context aContext, int aMaxItems)
      throws WorkflowException
  {
    // Refresh the user's cached group membership before querying
    updateCachedPrincipals(aUser, aContext);

    WorklistQuery wq = new WorklistQuery();
    // A single ACE is built from the user and role, so only that user/role pair is queried.
    wq.setACEs(new ACE[] { new ACE(3, aUser, aRole) });
    wq.setExpandUser(true);
    // Definition labels, ids and titles are not requested with the work list.
    wq.setIncludeDefLabels(false);
    wq.setIncludeDefIds(false);
    wq.setIncludeTitles(false);
    wq.setMaxItems(aMaxItems);
    // This population spec is the only setting that findTasks does not make.
    wq.setPopulationSpec(523);

    ReactorObjects l_objs = Reactor.request(wq, aContext);
    Iterator l_iterator = l_objs.getProcesses().iterator();
    ArrayList l_activities = new ArrayList();
    while (l_iterator.hasNext())
    {
      Process l_process = (Process) l_iterator.next();
      // Processes without a parent are skipped, so root processes never appear as tasks.
      if (l_process.getParent() != null)
        l_activities.add(ActivityImpl.constructActivityImpl(
            l_process, aContext));
    }

    // Unlike the criteria-based finders, this result keeps Reactor's order and is not sorted.
    return (Activity[]) l_activities
        .toArray(new ActivityImpl[l_activities.size()]);
  }

  public static Activity[] findTasksForDisplay(String aUser, String aRole,
                                               Context aContext)
      throws WorkflowException
  {

    // Integer.MAX_VALUE serves as an effectively unbounded item limit.
    return ProcessManager.findTasksForDisplay(aUser, aRole, aContext,
        Integer.MAX_VALUE);
  }

  /**
   * If an activity with this id exists, an object representing
   * it will be returned. If not, null will be returned to the caller.
   *
   */
  public static Activity getActivity(String aId, Context aContext)
      throws WorkflowException
  {
    try
    {
      Process l_process = (Process) Reactor.dereference(aId,
          Process.class, aContext);
      // A failed dereference gives null instead of an exception, as in getProcessDefinition.
      return ActivityImpl.constructActivityImpl(l_process, aContext);
    }
    catch (ObjectDereferencingException l_ode)
    {
      return null;
    }
  }

  public static Activity[] findTasks(String aUser, String aRole,
                                     Context aContext, int aMaxItems)
      throws WorkflowException
  {
    // The user's cached group membership is refreshed unconditionally here, unlike in the
    // criteria-based queries.
    updateCachedPrincipals(aUser, aContext);

    WorklistQuery wq = new WorklistQuery();
    wq.setACEs(new ACE[] { new ACE(3, aUser, aRole) });
    wq.setExpandUser(true);
    wq.setIncludeDefLabels(false);
    wq.setIncludeDefIds(false);
    wq.setIncludeTitles(false);
    wq.setMaxItems(aMaxItems);

    ReactorObjects l_objs = Reactor.request(wq, aContext);
    Iterator l_iterator = l_objs.getProcesses().iterator();
    ArrayList l_activities = new ArrayList();
    while (l_iterator.hasNext())
    {
      Process l_process = (Process) l_iterator.next();
      // Root processes are skipped here as well, so only processes with a parent become
      // activities.
      if (l_process.getParent() != null)
        l_activities.add(ActivityImpl.constructActivityImpl(
            l_process, aContext));
    }

    // The result is not sorted and keeps the order Reactor returned.
    return (Activity[]) l_activities
        .toArray(new ActivityImpl[l_activities.size()]);
  }

  public static Activity[] findTasks(String aUser, String aRole,
                                     Context aContext)
      throws WorkflowException
  {
    return ProcessManager.findTasks(aUser, aRole, aContext,
        Integer.MAX_VALUE);
  }

  // Resolves a user name to its principal ID
  private static String convertPrincipal(String p_username)
      throws WorkflowException
  {
    try
    {
      // The cached user lookup is tried first. Only when it finds nothing is the name looked up as
      // a login ID on the default virtual server.
      UserBase l_user = InternalUsersUtil.findUserCached(p_username);
      if (l_user==null) {
	  l_user=PrincipalManager.findUserFromLoginID(p_username, VirtualServer.getDefaultVirtualServer().getName());
      }
      
      if (l_user==null) {
          throw new WorkflowException("Unable to resolve user [" + p_username + "]");
      }
      // The principal ID replaces the user name in the imported XML.
      return l_user.getPrincipalID();
    }
    catch (BridelinException l_xe)
    {
      throw new WorkflowException(l_xe);
    }
  }

  // Refreshes the cached group membership of the query's actor when the
  // query expands the user actor.
  private static void updateCachedPrincipals(WorkflowQueryCriteria aQuery,
                                             Context aContext) throws WorkflowException
  {
    // getActor() is dereferenced only when expansion is on, so criteria that expand the user actor
    // need an actor set.
    if (aQuery.getExpandUserActor())
    {
      updateCachedPrincipals(aQuery.getActor().getID(), aContext);
    }
  }

  // Refreshes the cached group membership of the given user.
  private static void updateCachedPrincipals(String aUserID, Context aContext)
      throws WorkflowException
  {
    try
    {
      // The group membership digest is checked against the pool named BRIDELIN_POOL. Any
      // BridelinException is rethrown as WorkflowException, so the query does not run.
      GlobalUserCacheManager.validateGroupMembershipDigest(aUserID,
          "BRIDELIN_POOL", aContext);
    }
    catch (BridelinException e)
    {
      throw new WorkflowException(e);
    }
  }

  /**
   * The constructor is private because the class offers only static methods.
   */
  private ProcessManager()
  {
    // do nothing
  }

  /**
   * Each comparator is created once and shared by every call of the sorting finders.
   */
  private static ActivityComparator m_activityComparator = new ActivityComparator();
  private static ProcessComparator m_processComparator = new ProcessComparator();
  private static ProcessDefinitionComparator m_processDefinitionComparator = new ProcessDefinitionComparator();
  private static ActivityDefinitionComparator m_activityDefinitionComparator = new ActivityDefinitionComparator();


  static 
  {
    // The class registers its identifier string with ClassVersionCache when it loads.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/ProcessManager.java#47 $");
  }
}
