package blackboard.platform.evidencearea;

import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.SequenceMapData;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentEntitlementType;
import blackboard.platform.deployment.InstrumentType;
import blackboard.platform.deployment.service.DeploymentManagerFactory;
import blackboard.platform.deployment.service.internal.AbstractInstrument;
import blackboard.platform.deployment.util.DeploymentEntitlementUidGenerator;
import blackboard.platform.evidencearea.service.EvidenceAreaTemplateEntitlements;
import blackboard.platform.evidencearea.service.impl.EvidenceAreaInstrumentType;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.WorkContextOwned;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;
import blackboard.util.resolver.EvidenceAreaTemplateResolver;
import blackboard.util.resolver.Resolver;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;

/**
 * An EvidenceAreaTemplate represents an Outcomes Assessment
 */
public class EvidenceAreaTemplate extends AbstractInstrument implements Identifiable, WorkContextOwned, SequenceMapData
{
    public static final DataType DATA_TYPE = new DataType(EvidenceAreaTemplate.class);

    private Id _id = null;
    private Calendar _createdDate = null;
    private Calendar _modifiedDate = null;
    private Id _workContextId = Id.UNSET_ID;
    private Id _parentId = Id.UNSET_ID;
    private String _title = null;
    private String _description = null;
    private FormattedText _instructions = null;
    private String _artifactInstructions = null;
    /**
     * Every new instance draws a fresh key from the deployment manager when it is constructed. A
     * loaded template overwrites it through setInstrumentKey.
     */
    private String _instrumentKey = DeploymentManagerFactory.getInstance().createUniqueInstrumentKey();
    private boolean _reflectionRequired = false;
    private boolean _available = false;
    private boolean _public = false;
    private boolean _commentAllowed = false;
    private boolean _proxyDeploymentAllowed = false;
    private boolean _selfEvaluationAllowed = false;
    private boolean _copyAllowed = false;
    private boolean _disclaimerRequired = false;
    private String _disclaimer = null;
    private String _tagstatusbuild = null;
    private String _tagstatusbenchmark = null;
    private String _tagstatusrubric = null;
    private String _tagstatussettings = null;
    private boolean _instantEvalInd = false;
    private WorkContextInfo _workContextInfo;
    private boolean _tabHiddenBuild;
    private boolean _tabHiddenRubrics;
    private boolean _tabHiddenBenchmarks;
    private ResubmitRule _resubmitRule = ResubmitRule.Always;
    /**
     * Default options. getDeploymentOptions returns this array itself, not a copy.
     * setInstantEvalInd replaces it with a set that adds InstantSubmissions.
     */
    private DeployableInstrument.DeploymentOptions[] _deploymentOptions = {
            DeployableInstrument.DeploymentOptions.ForbidAnonymousResponses,
            DeployableInstrument.DeploymentOptions.ForbidEmailLists,
            DeployableInstrument.DeploymentOptions.RequireUserAccount,
            DeployableInstrument.DeploymentOptions.AllowMultipleSubmissions
    };

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Gets an indication of whether this EvidenceAreaTemplate is allowed to be copied.
     *
     * @return A <code>boolean</code> value which indicates whether this EvidenceAreaTemplate
     *          is allowed to be copied. A result of <code>true</code> indicates that this
     *          EvidenceAreaTemplate is allowed to be copied; otherwise <code>false</code>
     */
    @Override
    public boolean isCopyAllowed()
    {
        return _copyAllowed;
    }

    /**
     * Sets the indication for whether this Assessment is allowed to be copied.
     *
     * @param copyAllowed
     *              <code>true</code> to allow this Assessment to be copied;
     *              <code>false</code> not allow this Assessment to be copied;
     */
    public void setCopyAllowed(boolean copyAllowed)
    {
        _copyAllowed = copyAllowed;
    }

    /**
     * Get the flag to indicate whether this evidence area template is requiring disclaimer
     *
     * @return <code>true</code> to indicate the student is required to provide disclaimer
     * <code>false</code> otherwise
     */
    public boolean isDisclaimerRequired()
    {
        return _disclaimerRequired;
    }

    /**
     * Set the flag to indicate whether this evidence area template is requiring disclaimer
     *
     * @param disclaimerRequired <code>true</code> to indicate the student is required to provide disclaimer
     * <code>false</code> otherwise
     */
    public void setDisclaimerRequired(boolean disclaimerRequired)
    {
        _disclaimerRequired = disclaimerRequired;
    }

    /**
     * This indicator is used to indicate whether this Instrument is available to be used.
     *
     * @return <code>true</code> to indicate this Instrument is available to be used;
     *          <code>false</code> otherwise
     */
    public boolean isAvailable()
    {
        return _available;
    }

    public void setAvailable(boolean available)
    {
        _available = available;
    }

    /**
     * Checks whether comments are enabled for this evidence area template.
     *
     * @return
     *      <code>true</code> if comments are enabled for this evidence area template; otherwise
     *      <code>false</code>.
     */
    public boolean isCommentAllowed()
    {
        return _commentAllowed;
    }

    /**
     * Sets whether comments are enabled for this Evidence Area Template.
     *
     * @param commentSupported
     *      <code>true</code> if comments are enabled for this evidence area template; otherwise
     *      <code>false</code>.
     */
    public void setCommentAllowed(boolean commentSupported)
    {
        _commentAllowed = commentSupported;
    }

    public Calendar getCreatedDate()
    {
        return _createdDate;
    }

    public void setCreatedDate(Calendar createdDate)
    {
        _createdDate = createdDate;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    @Override
    public Id getId()
    {
        return _id;
    }

    @Override
    public void setId(Id id)
    {
        _id = id;
    }

    public FormattedText getInstructions()
    {
        return _instructions;
    }

    public void setInstructions(FormattedText instructions)
    {
        _instructions = instructions;
    }

    public Calendar getModifiedDate()
    {
        return _modifiedDate;
    }

    public void setModifiedDate(Calendar modifiedDate)
    {
        _modifiedDate = modifiedDate;
    }
    /**
     * If the value of <code>isPublic</code> is
     * <code>true</code>, the Assessment is available for
     * system-wide use.
     *
     * @return <code>true</code> if this Assessment is for system-wide use;
     *         <code>false</code> otherwise.
     */
    public boolean isPublic()
    {
        return _public;
    }

    /**
     * If the value of <code>isPublic</code> is
     * <code>true</code>, the Assessment is available for
     * system-wide use.
     *
     * @param isPublic <code>true</code> if this Assessment is for
     *               system-wide use;
     *               <code>false</code> otherwise.
     */
    public void setPublic(boolean isPublic)
    {
        _public = isPublic;
    }

    /**
     * The value of <code>isReflectionRequired</code> informs the
     * system whether all submissions submitted by a user
     * require an additional statement.
     *
     * @return <code>true</code> if this additional statement
     *         is currently enabled; <code>false</code> otherwise.
     */
    public boolean isReflectionRequired()
    {
        return _reflectionRequired;
    }

    /**
     * The value of <code>isReflectionRequired</code> informs the
     * system whether all submissions for this Assessment
     * must be accompanied with an additional statement.
     *
     * @param isReflectionRequired <code>true</code> if an additional
     *                           statement is required; <code>false</code>
     *                           otherwise.
     */
    public void setReflectionRequired(boolean isReflectionRequired)
    {
        _reflectionRequired = isReflectionRequired;
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * Sets the title of this EvidenceAreaTemplate.
     *
     * @param title
     *            The title of this EvidenceAreaTemplate.
     * @see #getTitle
     */
    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * Gets the work context ID of this EvidenceAreaTemplate.
     *
     * @return The work context ID of this EvidenceAreaTemplate.
     */
    @Override
    public Id getWorkContextId()
    {
        return _workContextId;
    }

    /**
     * Sets the work context ID of this EvidenceAreaTemplate.
     *
     * @param workContextId
     *            The work context ID of this EvidenceAreaTemplate.
     */
    @Override
    public void setWorkContextId(Id workContextId)
    {
        _workContextId = workContextId;
    }

    public Id getParentId()
    {
        return _parentId;
    }

    public void setParentId(Id parentId)
    {
        _parentId = parentId;
    }

    @Override
    public boolean isProxyDeploymentAllowed()
    {
        return _proxyDeploymentAllowed;
    }

    public void setProxyDeploymentAllowed(boolean proxyDeploymentAllowed)
    {
        _proxyDeploymentAllowed = proxyDeploymentAllowed;
    }

    public boolean isSelfEvaluationAllowed()
    {
        return _selfEvaluationAllowed;
    }

    public void setSelfEvaluationAllowed(boolean selfEvaluationAllowed)
    {
        _selfEvaluationAllowed = selfEvaluationAllowed;
    }

    public String getArtifactInstructions()
    {
        return _artifactInstructions;
    }

    public void setArtifactInstructions(String artifactInstructions)
    {
        _artifactInstructions = artifactInstructions;
    }

    /**
     * A null parent id or the default UNSET_ID counts as not frozen.
     */
    public boolean isFrozen()
    {
        return _parentId != null && !Id.UNSET_ID.equals(_parentId);
    }

    @Override
    public DeployableInstrument.DeploymentOptions[] getDeploymentOptions()
    {
        return _deploymentOptions;
    }

    /**
     * Returns a path that represents how to preview this instrument
     *
     * @return path to preview instrument
     */
    @Override
    public String getInstrumentPreviewPath()
    {
        // Requires an assigned id, because getId() is dereferenced directly.
        String id = this.getId().toExternalString();
        return "/webapps/caliper/execute/evidencearea/manageEvidenceArea?dispatch=propertiesPreview&clp_evidencearea_template_id=" + id;
    }

    /**
     * The deployment is ignored, so this gives the same path as the no-argument form.
     */
    @Override
    public String getInstrumentPreviewPath(Deployment deployment)
    {
        String id = this.getId().toExternalString();
        return "/webapps/caliper/execute/evidencearea/manageEvidenceArea?dispatch=propertiesPreview&clp_evidencearea_template_id=" + id;
    }

    @Override
    public String getSubmissionDetailsPath(Deployment deployment)
    {
        return "/webapps/caliper/execute/response/manageResponseDetail?dispatch=list&clp_evidencearea_template_id=" + getId().toExternalString();
    }

    @Override
    public String getReportingUrl()
    {
        return "/execute/reporting/displayDefinitions?clp_evidencearea_template_id=" + getId().toExternalString();
    }

    /**
     * Returns the path to Response Submission of a specific Instrument/Rubric instance.
     *
     * @return the path.
     */
    @Override
    public String getSubmissionPath(Deployment deployment)
    {
        // Keyed by the deployment's id, not the template's.
        return "/webapps/caliper/execute/evidencearea/manageEvidenceArea?dispatch=add&deploymentId=" + deployment.getId().getExternalString();
    }

    /**
     * Only instant-evaluation templates act on start. Every registered helper extension is asked
     * to persist submissions, and each one uses the caller's connection.
     */
    @Override
    public void handleDeploymentStart(Deployment deployment, Connection con)
    {
        if (_instantEvalInd)
        {
            Collection<EvidenceExtractionHelper> evidenceExtractionHelpers = ExtensionRegistryFactory.getInstance().getExtensions(EvidenceExtractionHelper.EXTENSION_POINT, true);
            for (EvidenceExtractionHelper helper : evidenceExtractionHelpers)
            {
                helper.persistInstantSubmissions(deployment.getId(), con);
            }
        }
    }

    /**
     * A copied deployment is registered exactly as a newly created one.
     */
    @Override
    public void handleDeploymentCopy(Deployment deployment, Connection con)
    {
        handleDeploymentCreate(deployment, con);
    }

    /**
     * First records the template-to-deployment link through the helper factory, then attaches a
     * resolver for this template to the current context.
     */
    @Override
    public void handleDeploymentCreate(Deployment deployment, Connection con)
    {
        EvidenceExtractionHelper.Factory.getInstance().addEvidenceAreaDeployment(getId(), deployment.getId(), con);
        Resolver.attachResolverToContext(new EvidenceAreaTemplateResolver(this));
    }

    @Override
    public String getName()
    {
        return getTitle();
    }

    /**
     * The loaded value is cached after the first success, and a failed load is not cached. A
     * PersistenceException is rethrown unchecked, so callers such as getContextOwnerTitle can fail
     * at runtime.
     */
    public WorkContextInfo getWorkContextInfo()
    {
        if (_workContextInfo != null)
            return _workContextInfo;

        try
        {
            _workContextInfo = WorkContextInfoDbLoader.Default.getInstance().loadById(getWorkContextId());
            return _workContextInfo;
        }
        catch (PersistenceException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getContextOwnerTitle()
    {
        return getWorkContextInfo().getTitle();
    }

    @Override
    public InstrumentType getInstrumentType()
    {
        return EvidenceAreaInstrumentType.getInstrumentType();
    }

    public void setInstrumentKey(String instrumentKey)
    {
        _instrumentKey = instrumentKey;
    }

    @Override
    public String getInstrumentKey()
    {
        return _instrumentKey;
    }

    public boolean getInstantEvalInd()
    {
        return _instantEvalInd;
    }

    /**
     * This is a one-way switch. Going from false to true sets the flag and swaps in the
     * instant-submission options. Setting true again, or false while already false, does nothing.
     * Setting false after it was true throws.
     */
    public void setInstantEvalInd(boolean instantEvalInd)
    {
        if (!_instantEvalInd)
        {
            if (instantEvalInd)
            {
                _instantEvalInd = true;
                _deploymentOptions =
                        new DeployableInstrument.DeploymentOptions[]{
                                DeployableInstrument.DeploymentOptions.ForbidAnonymousResponses,
                                DeployableInstrument.DeploymentOptions.ForbidEmailLists,
                                DeployableInstrument.DeploymentOptions.RequireUserAccount,
                                DeployableInstrument.DeploymentOptions.AllowMultipleSubmissions,
                                DeployableInstrument.DeploymentOptions.InstantSubmissions};
            }
        } else if (!instantEvalInd)
        {
            throw new RuntimeException("illegal attempt to reverse instant evaluation setting");
        }
    }

    /**
     * Reports are scoped to the owning work context.
     */
    public Id getReportContextId()
    {
        return getWorkContextId();
    }

    @Override
    public DeployableInstrument.DuplicationTolerance getDuplicationTolerance(Deployment deployment)
    {
        // Duplicates are judged per person for every deployment, whatever deployment is passed.
        return DeployableInstrument.DuplicationTolerance.Person;
    }

    /**
     * Localized texts used for deployment notifications
     */

    @Override
    public String getAnnouncement()
    {
        return getResourceBundle().getString("deployment.announcement.body");
    }

    @Override
    public String getEmailSubject()
    {
        return getResourceBundle().getString("deployment.email.subject");
    }

    @Override
    public String getEmailMessage(Deployment deployment)
    {
        return getResourceBundle().getString("deployment.email.message");
    }

    @Override
    public String getCourseAnnouncementSubject()
    {
        return getResourceBundle().getString("deployment.course.announcement.subject");
    }

    @Override
    public String getSystemAnnouncementSubject()
    {
        return getResourceBundle().getString("deployment.announcement.subject");
    }

    /**
     * All notification texts come from the clp_evidencearea bundle and do not vary by deployment.
     */
    @Override
    public BbResourceBundle getResourceBundle()
    {
        return BundleManagerFactory.getInstance().getBundle("clp_evidencearea");
    }

    @Override
    public String get360ViewEntitlement()
    {
        return EvidenceAreaTemplateEntitlements.Entitlement.VIEW_360_REPORT.getUid();
    }

    /**
     * @return true if this instrument is public
     */
    @Override
    public boolean getIsPublic()
    {
        return isPublic();
    }

    @Override
    public String getTagStatusBuild()
    {
        return _tagstatusbuild;
    }

    @Override
    public void setTagStatusBuild(String tagstatusbuild)
    {
        _tagstatusbuild = tagstatusbuild;
    }

    @Override
    public String getTagStatusBenchmark()
    {
        return _tagstatusbenchmark;
    }

    @Override
    public void setTagStatusBenchmark(String tagstatusbenchmark)
    {
        _tagstatusbenchmark = tagstatusbenchmark;
    }

    @Override
    public String getTagStatusRubric()
    {
        return _tagstatusrubric;
    }

    @Override
    public void setTagStatusRubric(String tagstatusrubric)
    {
        _tagstatusrubric = tagstatusrubric;
    }

    @Override
    public String getTagStatusSettings()
    {
        return _tagstatussettings;
    }

    @Override
    public void setTagStatusSettings(String tagstatussettings)
    {
        _tagstatussettings = tagstatussettings;
    }

    /**
     * Style is not supported. The getter always returns null and the setter discards its value.
     */
    @Override
    public String getTagStatusStyle()
    {
        return null; // no such icon for clp
    }

    @Override
    public void setTagStatusStyle(String tagstatusstyle)
    {
        // no such icon for clp
    }

    /**
     * Set the disclaimer
     *
     * @param disclaimer disclaimer
     */
    public void setDisclaimer(String disclaimer)
    {
        _disclaimer = disclaimer;
    }

    /**
     * Get the disclaimer
     *
     * @return disclaimer disclaimer
     */
    public String getDisclaimer()
    {
        return _disclaimer;
    }

    /**
     * Hide the build tab
     *
     * @param flag boolean state of hide build tab
     */
    public void setTabHiddenBuild(boolean flag)
    {
        _tabHiddenBuild = flag;
    }

    /**
     * Has build tab been hidden
     *
     * @return true if hidden
     */
    public boolean getTabHiddenBuild()
    {
        return _tabHiddenBuild;
    }

    /**
     * Hide the rubrics tab
     *
     * @param flag boolean state of hide rubrics tab
     */
    public void setTabHiddenRubrics(boolean flag)
    {
        _tabHiddenRubrics = flag;
    }

    /**
     * Has rubric tab been hidden
     *
     * @return true if hidden
     */
    public boolean getTabHiddenRubrics()
    {
        return _tabHiddenRubrics;
    }

    /**
     * Hide the benchmark tab
     *
     * @param flag boolean state of hide benchmark tab
     */
    public void setTabHiddenBenchmarks(boolean flag)
    {
        _tabHiddenBenchmarks = flag;
    }

    /**
     * Has benchmark tab been hidden
     *
     * @return true if hidden
     */
    public boolean getTabHiddenBenchmarks()
    {
        return _tabHiddenBenchmarks;
    }

    /**
     * Return the rule for allowing previous evaluations to be resubmited.
     *
     * @return <b>Resubmit Rule</b>
     */
    public ResubmitRule getResubmitRule()
    {
        return _resubmitRule;
    }

    /**
     * Set the rule to allow a previous evaluation to be resubmitted.
     *
     * @param resubmitRule new rule
     */
    public void setResubmitRule(ResubmitRule resubmitRule)
    {
        _resubmitRule = resubmitRule;
    }

    /**
     * Stored codes map by declaration order: Always is "A", UntilEvaluationStarted is "S" and
     * UntilEvaluationPublished is "P". Reordering the constants or inserting one changes how
     * existing rows read.
     */
    @EnumValueMapping(values = {"A", "S", "P"})
    public static enum ResubmitRule
    {
        /**
         * A resubmit is permitted at any time.
         */
        Always,
        /**
         * A resubmit is permitted until a new evaluation has been started.
         */
        UntilEvaluationStarted,
        /**
         * A resubmit is permitted until a new evaluation has been published.
         */
        UntilEvaluationPublished
    }

    /**
     * The uid depends on the entitlement type alone.
     */
    @Override
    public String getEntitlementUidForContextDeployment(DeploymentEntitlementType entType)
    {

        return DeploymentEntitlementUidGenerator.getEntitlementUid(entType);
    }

    @Override
    public String getEntitlementUidForContextDeploymentSubmissions(DeploymentEntitlementType entType)
            throws AccessException
    {

        return DeploymentEntitlementUidGenerator.getSubmissionEntitlementUid(entType);
    }

    /**
     * The work context id is ignored, so the result matches the context-deployment uid.
     */
    @Override
    public String getEntitlementUidForWorkContext(DeploymentEntitlementType entType, Id workContextId)
    {

        return DeploymentEntitlementUidGenerator.getEntitlementUid(entType);
    }

    /**
     * Only this variant folds the deployment id into the uid.
     */
    @Override
    public String getEntitlementUidForDeployment(DeploymentEntitlementType entType, Id deploymentId)
    {

        return DeploymentEntitlementUidGenerator.getEntitlementUid(deploymentId, entType);
    }

    @Override
    public void attachResolvers(Resolver resolver)
    {
        resolver.registerResolverComponent(new EvidenceAreaTemplateResolver(this));
    }

    @Override
    public void attachResolversToContext()
    {
        Resolver.attachResolverToContext(new EvidenceAreaTemplateResolver(this));
    }

}
