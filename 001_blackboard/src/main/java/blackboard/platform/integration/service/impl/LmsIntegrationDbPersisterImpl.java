/*
 * Writes and deletes LmsIntegration rows, and after each change refreshes the loader and updates
 * or evicts the matching LmsIntegrationCache entry. A save failure caused by one of four known
 * constraints becomes a ValidationException carrying a localized message from the portal_admin
 * bundle. Any other PersistenceException is rethrown unchanged.
 */
package blackboard.platform.integration.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.LmsIntegrationDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of LmsIntegrationDbPersister
 * 
 */
public class LmsIntegrationDbPersisterImpl extends NewBaseDbPersister<LmsIntegration> implements
		LmsIntegrationDbPersister {

	/**
	 * Maps database constraint names to message keys in the portal_admin bundle;
	 * validateConstraints searches it to explain a failed save.
	 */
	private static final Map<String, String> constraintViolationMessages = new HashMap<String, String>();

	static {
		constraintViolationMessages.put(
			"lms_integrations_if1",
			"portal.admin.edit_lms_integration.error.long_name.not_unique");
		constraintViolationMessages.put(
			"lms_integrations_if2",
			"portal.admin.edit_lms_integration.error.short_name.not_unique");
		constraintViolationMessages.put(
			"lms_integrations_if3",
			"portal.admin.edit_lms_integration.error.delegation_priority.not_unique");
		constraintViolationMessages.put(
			"lms_integrations_if4",
			"portal.admin.edit_lms_integration.error.institution_glcid.not_unique");
	}

	public LmsIntegrationDbPersisterImpl() {
		super(false);
	}

	@Override
	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
		DeleteByIdQuery query = new DeleteByIdQuery(LmsIntegrationDbMap.MAP, "id", id);
		// The row is deleted before any cache is touched, so a reload triggered by the refresh no
		// longer finds the record.
		this.runQuery(query, null);
		_pm.refreshLoader("LmsIntegrationDbLoader");
		try {
			// Only the entry for this id is evicted; a cache failure is wrapped as
			// PersistenceException after the row is already gone.
			LmsIntegrationCache.getInstance().flushIntegrationById(id);
		} catch (Exception e) {
			throw new PersistenceException("Error flushing integration", e);
		}
	}

	@Override
	public void persist(LmsIntegration integration) throws ValidationException, PersistenceException {
		try {
			// A PersistenceException from the save, the loader refresh or the caching step all
			// lead to validateConstraints, which always throws.
			super.doPersist(LmsIntegrationDbMap.MAP, integration, null);
			_pm.refreshLoader("LmsIntegrationDbLoader");
			LmsIntegrationCache.getInstance().cacheIntegration(integration);
		} catch (PersistenceException e) {
			// Could be caused by unique constraint violation
			validateConstraints(e);
		}
	}

	private void validateConstraints(PersistenceException e) throws ValidationException, PersistenceException {
		// HashMap iteration order is unspecified, so if one exception matched several constraint
		// names, which message gets reported is not fixed.
		for (String key : constraintViolationMessages.keySet()) {
			if (ExceptionUtil.isSqlConstraintViolation(e, key)) {

				BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("portal_admin");
				// Only the first match is reported, as a single warning, and the original
				// exception is not attached to the ValidationException.
				String message = bundle.getString(constraintViolationMessages.get(key));
				ValidationException ve = new ValidationException();
				ValidationWarning warning = new ValidationWarning(message);
				ve.addWarning(warning);
				throw ve;
			}
		}
		// We did not recognize constraint violation. Just throw the whole exception.
		throw e;
	}
}
