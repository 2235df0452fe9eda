package blackboard.platform.common.instrument;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentManagerFactory;
import blackboard.platform.deployment.service.InstrumentManager;
import blackboard.platform.deployment.service.InstrumentManagerFactory;
import blackboard.platform.deployment.service.impl.ResponseImpl;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.deployment.service.internal.ResponseDbLoader;
import blackboard.platform.deployment.util.DeploymentFileUtil;
import blackboard.platform.deployment.util.DeploymentResolver;
import blackboard.platform.deployment.util.ResponseResolver;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.InstrumentResolver;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.ResolverComponent;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The Class AbstractInstrumentContextHandler.
 */
public abstract class AbstractInstrumentContextHandler implements ContextHandler
{
  /************************************************************
   * PUBLIC CONSTANTS
   ***********************************************************/

  /** The Constant DEPLOYMENT_PARAM_NAME. */
  public static final String DEPLOYMENT_PARAM_NAME = "deploymentId";

  /** The Constant DEPLOYMENT_OBJ. */
  public static final String DEPLOYMENT_OBJ = "deployment_obj";

  /** The Constant RESPONSE_PARAM_NAME. */
  public static final String RESPONSE_PARAM_NAME = "responseId";

  /** The Constant RESPONSE_OBJ. */
  public static final String RESPONSE_OBJ = "response_obj";

  /** The Constant ENTITLEMENT_WORK_CONTEXT. */
  public static final String ENTITLEMENT_WORK_CONTEXT = "caliper.entitlement_work_context";

  /** The Constant DEPLOYED_INSTRUMENT_OBJ. */
  public static final String DEPLOYED_INSTRUMENT_OBJ = "deployed_instrument_obj";

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextHandler#getEffectiveEntitlements(blackboard.platform.context.Context)
   */
  @Override
  public Entitlements getEffectiveEntitlements(Context ctx)
  {
    return EMPTY_ENTITLEMENTS;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextHandler#getRestrictedEntitlements(blackboard.platform.context.Context)
   */
  @Override
  public Entitlements getRestrictedEntitlements(Context ctx)
  {
    return EMPTY_RESTRICTED_ENTITLEMENTS;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.context.ContextHandler#getSecurityContexts(blackboard.platform.context.Context)
   */
  @Override
  public List<SecurityContext> getSecurityContexts(Context ctx)
  {
    return EMPTY_SECURITY_CONTEXTS;
  }

  /**
   * Load deployment objects.
   * 
   * @param request
   *            the request
   * @param bpm
   *            the BbPersistenceManager
   * @param ceList
   *            list of context entries
   */
  protected void loadDeploymentObjects(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    // The deployment id comes from the request parameter when present; otherwise it is derived
    // from the request URI, so file-style deployment URLs still resolve a deployment.
    String deploymentIdStr = UrlUtil.getRequestParameter(request, DEPLOYMENT_PARAM_NAME);
    try
    {
      Id deploymentId = null;
      if (StringUtil.isEmpty(deploymentIdStr))
      {
        deploymentId = DeploymentFileUtil.getDeploymentId(request.getRequestURI());
      }
      else
      {
        deploymentId = bpm.generateId(Deployment.DATA_TYPE, deploymentIdStr);
      }

      // An id that is not a valid primary key means no deployment is in play, and nothing is added
      // to the context entries.
      if (Id.isValidPkId(deploymentId))
      {
        loadDeployment(deploymentId, ceList);
      }
    }
    catch (Exception e) // NOPMD
    {
      // Any failure, including a bad id string or a failed load, is logged and swallowed so the
      // context still builds without deployment objects.
      LogServiceFactory.getInstance().logError("Error loading deployment from context parameter: " + deploymentIdStr,
          e);
    }
  }

  /**
   * Load deployment.
   * 
   * @param id
   *            the deployment id
   * @param ceList
   *            list of context entries
   * @throws PersistenceException
   */
  protected void loadDeployment(Id id, List<ContextEntry> ceList) throws PersistenceException
  {
    // The id entry is added before the load, so it stays in the list even if the load throws.
    ceList.add(new ContextEntry(DEPLOYMENT_PARAM_NAME, id));
    // load the DB object to see if this one is relative to the loaded context
    Deployment deployment = DeploymentDbLoader.Default.getInstance().loadById(id);
    ceList.add(new ContextEntry(DEPLOYMENT_OBJ, deployment));

    // The resolver is attached after the entries are added; a load failure leaves no deployment
    // resolver attached.
    DeploymentResolver resolve = new DeploymentResolver(deployment);
    Resolver.attachResolverToContext(resolve);

    // This requires an ENTITLEMENT_WORK_CONTEXT entry already in the list whenever the deployment
    // has a valid context id, or setEntitlementContextId fails on a null entry.
    setEntitlementContextId(ceList, deployment.getContextId());
  }

  /**
   * Load response objects.
   * 
   * @param request
   *            the request
   * @param bpm
   *            the BbPersistenceManager
   * @param ceList
   *            list of context entries
   */
  protected void loadResponseObjects(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    // Responses are loaded only from an explicit parameter; unlike deployments there is no
    // fallback to the request URI.
    String responseIdStr = UrlUtil.getRequestParameter(request, RESPONSE_PARAM_NAME);
    if (StringUtil.notEmpty(responseIdStr))
    {
      try
      {
        Id responseId = bpm.generateId(ResponseImpl.DATA_TYPE, responseIdStr);
        loadResponse(responseId, ceList);
      }
      catch (Exception e) // NOPMD
      {
        LogServiceFactory.getInstance().logError("Error loading response from context parameter: " + responseIdStr, e);
      }
    }
  }

  /**
   * Load response.
   * 
   * @param id
   *            the response id
   * @param ceList
   *            list of context entries
   * @throws PersistenceException
   */
  protected void loadResponse(Id id, List<ContextEntry> ceList) throws PersistenceException
  {
    // As with deployments, the id entry is added before the load and survives a failed load.
    ceList.add(new ContextEntry(RESPONSE_PARAM_NAME, id));
    // load the DB object to see if this one is relative to the loaded context
    Response response = ResponseDbLoader.Default.getInstance().loadById(id, null);
    ceList.add(new ContextEntry(RESPONSE_OBJ, response));

    // create the response resolver
    ResponseResolver resolve = new ResponseResolver(response);

    // put this resolver in context so it's accessible somewhere else
    Resolver.attachResolverToContext(resolve);
  }

  /**
   * Load instrument objects.
   * 
   * @param request
   *            the request
   * @param bpm
   *            the BbPersistenceManager
   * @param ceList
   *            list of context entries
   */
  protected void loadInstrumentObjects(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    String deploymentIdString = UrlUtil.getRequestParameter(request, DEPLOYMENT_PARAM_NAME);

    if (StringUtil.notEmpty(deploymentIdString))
    {
      // If the id string cannot be parsed, UNSET_ID is still passed on, so the lookup below fails
      // and logs a second error instead of skipping silently.
      Id deploymentId = Id.UNSET_ID;
      try
      {
        deploymentId = bpm.generateId(Deployment.DATA_TYPE, deploymentIdString);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError(
            "Error loading instrument from context parameter: " + deploymentIdString, e);
      }
      loadInstrument(deploymentId, ceList);
    }
  }

  /**
   * Load instrument.
   * 
   * @param deploymentId
   * 		the deploymentId 
   * @param ceList
   *            list of context entries
   */
  protected void loadInstrument(Id deploymentId, List<ContextEntry> ceList)
  {
    try
    {
      // Any failure from the lookup or from loading the instrument is logged and swallowed;
      // entries added before the failure remain in the list.
      Deployment deployment = DeploymentManagerFactory.getInstance().getDeployment(deploymentId);
      loadInstrument(deployment, ceList);
    }
    catch (Exception e) // NOPMD
    {
      LogServiceFactory.getInstance().logError(
          "Error loading instrument for deployment: " + deploymentId.toExternalString(), e);
    }
  }

  
  /**
   * Loads the instrument.
   * 
   * @param deployment
   * 		The deployment object
   * @param ceList
   *            list of context entries
   */  
  public void loadInstrument(Deployment deployment, List<ContextEntry> ceList)
  {
    // The deployment id entry is added even when no instrument manager or instrument is found for
    // it.
    ceList.add(new ContextEntry(DEPLOYMENT_PARAM_NAME, deployment.getId()));

    // A null manager means no manager is registered for this instrument type, and no instrument
    // objects are added.
    InstrumentManager iMgr = InstrumentManagerFactory.getInstance(deployment.getInstrumentType());

    if (iMgr != null)
    {
      DeployableInstrument dpi = (DeployableInstrument) iMgr.loadByInstrumentKey(
          deployment.getDeploymentCollectionKey(),
          null);

      if (dpi != null)
      {
        ceList.add(new ContextEntry(DEPLOYED_INSTRUMENT_OBJ, dpi));

        // The context id is optional; the instrument resolver receives null when the deployment
        // has none.
        String contextIdStr = null;

        if (deployment.getContextId() != null)
        {
          contextIdStr = deployment.getContextId().toExternalString();
        }

        InstrumentResolver instrumentResolver = new InstrumentResolver(dpi.getInstrumentType().getKey(),
            dpi.getInstrumentKey(), contextIdStr);

        instrumentResolver.setDeploymentId(deployment.getId().toExternalString());
        instrumentResolver.setDeploymentName(deployment.getName());

        Resolver.attachResolverToContext(instrumentResolver);

        // Attaching the bundle resolver lets "bundleString" lookups use this instrument's own
        // resource bundle first.
        ResolverComponent rc = new BundleStringResolver(dpi.getResourceBundle());
        Resolver.attachResolverToContext(rc);
      }
    }
  }

  /**
   * Gets the context entry from the list.
   * 
   * @param key
   *            the key
   * @param ceList
   *            list of context entries
   * @return the context entry
   */
  protected ContextEntry getContextEntry(String key, List<ContextEntry> ceList)
  {
    // Returns the first entry whose key matches, or null when none does; entry keys must be
    // non-null.
    ContextEntry rv = null;
    for (ContextEntry entry : ceList)
    {
      if (entry.getString().equals(key))
      {
        rv = entry;
        break;
      }
    }

    return rv;
  }

  /**
   * Sets the entitlement context id.
   * 
   * @param entries
   *            the entries
   * @param id
   *            the id
   */
  protected void setEntitlementContextId(List<ContextEntry> entries, Id id)
  {
    // Invalid ids are ignored, so the current entitlement context is kept.
    if (Id.isValidPkId(id))
    {
      // This assumes the list already holds an ENTITLEMENT_WORK_CONTEXT entry, and fails with a
      // null entry if it does not.
      ContextEntry relativeEntry = getContextEntry(ENTITLEMENT_WORK_CONTEXT, entries);
      relativeEntry.setObject(id);
    }
  }

  /**
   * Gets the entitlement context id.
   * 
   * @param entries
   *            the entries
   * @return the entitlement context id
   */
  public Id getEntitlementContextId(List<ContextEntry> entries)
  {
    // This also fails when the entry is absent, and the cast fails if the stored object is not an
    // Id.
    ContextEntry relativeEntry = getContextEntry(ENTITLEMENT_WORK_CONTEXT, entries);
    return (Id) relativeEntry.getObject();
  }

  /**
   * Sets the relative context id.
   * 
   * @param entries
   *            the entries
   * @param id
   *            the id
   */
  public void setRelativeContextId(List<ContextEntry> entries, Id id)
  {
    // If there is no "work_context" entry or the id is invalid, nothing changes.
    ContextEntry contextEntry = getContextEntry("work_context", entries);

    if (contextEntry != null && Id.isValidPkId(id))
    {
      setRelativeContextId(entries, contextEntry, id);
    }
  }

  /**
   * Sets the relative context id.
   * 
   * @param entries
   *            the entries
   * @param contextEntry
   *            the context entry
   * @param id
   *            the id
   */
  protected void setRelativeContextId(List<ContextEntry> entries, ContextEntry contextEntry, Id id)
  {
    // Updating the work context also updates the entitlement context, so the two stay in step.
    contextEntry.setObject(id);
    setEntitlementContextId(entries, id);
  }

  /**
   * Creates the instrument context entry.
   * 
   * @param instrument
   *            the instrument
   * @return the context entry
   */
  public static final ContextEntry createInstrumentContextEntry(DeployableInstrument instrument)
  {
    return (new ContextEntry(DEPLOYED_INSTRUMENT_OBJ, instrument));
  }

  /**
   * Sets the instrument.
   * 
   * @param ctx
   *            the ctx
   * @param instrument
   *            the instrument
   */
  public static final void setInstrument(Context ctx, DeployableInstrument instrument)
  {
    ctx.setAttribute(DEPLOYED_INSTRUMENT_OBJ, instrument);

    // Put the bundle resolver in context for the string resolver to pullback
    // out.
    ResolverComponent rc = new BundleStringResolver(instrument == null ? null : instrument.getResourceBundle());
    Resolver.attachResolverToContext(rc);
  }

  /**
   * Sets the deployment.
   * 
   * @param ctx
   *            the ctx
   * @param deployment
   *            the deployment
   */
  public static final void setDeployment(Context ctx, Deployment deployment)
  {
    ctx.setAttribute(DEPLOYMENT_OBJ, deployment);
  }

  /**
   * Gets the deployment.
   * 
   * @param ctx
   *            the ctx
   * @return the deployment
   */
  public static final Deployment getDeployment(Context ctx)
  {
    return ((Deployment) ctx.getAttribute(DEPLOYMENT_OBJ));
  }

  /**
   * Gets the deployment.
   * 
   * @return the deployment
   */
  public static final Deployment getDeployment()
  {
    // This reads from the current thread's context and returns null when no deployment has been
    // set there.
    return (getDeployment(ContextManagerFactory.getInstance().getContext()));
  }

  /**
   * Gets the instrument from context.
   * 
   * @return the instrument from context
   */
  public static final DeployableInstrument getInstrumentFromContext()
  {
    return ((DeployableInstrument) ContextManagerFactory.getInstance().getContext()
        .getAttribute(DEPLOYED_INSTRUMENT_OBJ));
  }
}
