/*
 * Declares what an extension registered at EXTENSION_POINT must do for evidence area templates:
 * load, persist and delete templates, record deployments, supply database mappings, move objects
 * into and out of the Caliper context, and search versions. EvidenceAreaTemplate reaches
 * implementations in two ways. handleDeploymentCreate and handleDeploymentCopy go through the
 * single Factory lookup. handleDeploymentStart asks the extension registry for every extension at
 * EXTENSION_POINT and calls each one.
 */
package blackboard.platform.evidencearea;

import blackboard.base.IFactory;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.evidencearea.service.EASearchField;
import blackboard.platform.evidencearea.service.OutcomesEvidenceAreaView;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.security.AccessException;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface EvidenceExtractionHelper
{
    /**
     * The same key feeds Factory below and the registry lookup in
     * EvidenceAreaTemplate.handleDeploymentStart, so changing it affects both paths at once.
     */
    public static final String EXTENSION_POINT = "blackboard.platform.evidenceExtractionHelper";

    /**
     * Resolves one implementation registered at EXTENSION_POINT; EvidenceAreaTemplate calls
     * Factory.getInstance() whenever a deployment is created or copied.
     */
    public static final IFactory<EvidenceExtractionHelper> Factory =
            ExtensionIFactory.getFactory(EvidenceExtractionHelper.class, EXTENSION_POINT, false);

    public void updateReviewStatus(String evidenceAreaId, boolean isReviewStatus) throws PersistenceException;

    /**
     * EvidenceAreaTemplate.handleDeploymentStart calls this on every registered extension, not
     * just the Factory one, and only when the template's instant evaluation indicator is true. It
     * declares no checked exception.
     */
    void persistInstantSubmissions(Id deploymentId, Connection con);

    public EvidenceAreaTemplate loadEvidenceAreaTemplateByDeploymentId(Id deploymentId,
                                                                       Connection con)
            throws KeyNotFoundException, PersistenceException;

    public List<EvidenceAreaTemplate> loadAllEvidenceAreaTemplates()
            throws KeyNotFoundException, PersistenceException;

    /**
     * The parent id here pairs with EvidenceAreaTemplate.isFrozen, which counts a template as
     * frozen once its parent id is neither null nor UNSET_ID.
     */
    public boolean doesEvidenceAreaTemplateProxyExist(Id proxyWorkContextId, Id parentId)
            throws PersistenceException;

    public void deleteEvidenceAreaTemplateByWorkContextId(Id portfolioTemplateInstId,
                                                          Connection con)
            throws PersistenceException;

    public void persistEvidenceAreaTemplate(EvidenceAreaTemplate evidTemplate)
            throws ValidationException, PersistenceException;

    /**
     * Overload that works with the caller's Connection; the overload above takes no connection.
     */
    public void persistEvidenceAreaTemplate(EvidenceAreaTemplate evidTemplate,
                                            Connection con)
            throws ValidationException, PersistenceException;

    public boolean hasEvidenceAreaTemplateProxyDeployments(Id evidAreaTmplId,
                                                           Connection con)
            throws PersistenceException;

    /**
     * EvidenceAreaTemplate calls this from handleDeploymentCreate, and so also on copy, passing
     * its own id and the new deployment's id before it attaches a resolver. It declares no checked
     * exception, unlike the load and persist methods.
     */
    public void addEvidenceAreaDeployment(Id evidAreaTmplId,
                                          Id deploymentId,
                                          Connection con);

    public List<EvidenceAreaTemplate> loadByParentPortfolioTemplateId(Id parentId,
                                                                      Connection con)
            throws KeyNotFoundException, PersistenceException;

    public EvidenceAreaTemplate loadEvidenceAreaTemplateById(Id evidenceAreaTemplateId)
            throws KeyNotFoundException, PersistenceException;

    public void loadEvidenceAreaObjsIntoCaliperContext(HttpServletRequest request,
                                                       BbPersistenceManager persistenceManager,
                                                       List<ContextEntry> contextEntryList);

    public Object getEvidenceAreaObjsFromCaliperContext();

    public void setEvidenceAreaIntoCaliperContext(Object evidenceAreaObjs);

    /**
     * These getters each return a DbObjectMap for one kind of evidence-area record, as their names
     * list them.
     */
    public DbObjectMap getPortfolioEvidenceAreaDbMapping();

    public DbObjectMap getEvidenceAreaDbMapping();

    public DbObjectMap getEvidenceAreaListViewDbMapping();

    public DbObjectMap getEvidenceAreaReviewDbMapping();

    public DbObjectMap getEvidenceAreaFileDbMapping();

    /**
     * Returns the evidence area version list
     *
     * @param selectQuery UnmarshallSelectQuery
     * @return list of evidence area
     */
    public List<? extends OutcomesEvidenceAreaView> versionPickerSearch(UnmarshallSelectQuery selectQuery)
            throws AccessException;


    /**
     * Get versioning info
     *
     * @param parentId parentId
     * @return List of EvidenceAreaView
     * @throws PersistenceException if could not be loaded
     */
    List<? extends OutcomesEvidenceAreaView> getEvidenceAreaVersionList(String parentId) throws PersistenceException;

    /**
     * Search for evidence area
     *
     * @param searchValue          search value
     * @param evidenceAreaSearchField search field one of EASearchField
     * @param searchOperator       search operation one of SearchOperator
     * @return List of EvidenceAreaView
     */

    List<? extends OutcomesEvidenceAreaView> getEvidenceAreaList(String searchValue, EASearchField evidenceAreaSearchField, SearchOperator searchOperator);
}
