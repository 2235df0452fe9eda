/*
 * Loads LmsIntegration records with a cache-first lookup. Each single-record getter asks
 * LmsIntegrationCache by one key and returns a hit directly. On a miss it runs a SimpleSelectQuery
 * over LmsIntegrationDbMap and stores the loaded record back in the cache. Failures inside a cache
 * lookup are wrapped as PersistenceException rather than falling through to the database. The list
 * queries and the user-link lookup go straight to the database, and refreshCache hands cache
 * clearing to the integration manager obtained from its factory.
 */
package blackboard.platform.integration.service.impl;

import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.LmsIntegrationDbLoader;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * Serves as both the loader for LmsIntegration rows and a CachingLoader, but it holds no fields;
 * cached records live in LmsIntegrationCache.
 */
public class LmsIntegrationDbLoaderImpl extends NewBaseDbLoader<LmsIntegration> implements LmsIntegrationDbLoader,
		CachingLoader {
	/**
	 * @see blackboard.persist.CachingLoader#refreshCache()
	 */
	@Override
	public void refreshCache() {
		// Clearing goes through the manager's flushIntegrationCache rather than calling
		// LmsIntegrationCache directly, so a refresh also reaches anything else that method
		// clears.
		LmsIntegrationManagerExFactory.getInstance().flushIntegrationCache();
	}

	/**
	 * @see blackboard.persist.CachingLoader#getCacheFileName()
	 */
	@Override
	public String getCacheFileName() {
		return "lms_integrations";
	}

	/**
	 * @see blackboard.platform.integration.service.LmsIntegrationDbLoader#getIntegrationById(blackboard.persist.
	 *      Id)
	 */
	@Override
	public LmsIntegration getIntegrationById(Id id) throws KeyNotFoundException, PersistenceException {
		LmsIntegration integration = null;
		// Any exception from the cache lookup, checked or not, becomes a PersistenceException, so
		// a broken cache stops the call instead of quietly querying the database.
		try {
			integration = LmsIntegrationCache.getInstance().getIntegrationById(id);
		} catch (Exception e) {
			throw new PersistenceException("Error getting integration from cache", e);
		}
		// A null from the cache means a miss; only then is the database queried.
		if (null != integration) {
			return integration;
		}

		SimpleSelectQuery query = new SimpleSelectQuery(LmsIntegrationDbMap.MAP);
		query.addWhere("id", id);
		// If loadObject throws, nothing is cached and the exception reaches the caller unchanged.
		integration = super.loadObject(query, null);

		// Stores the database result so the next lookup can be answered from the cache without a
		// query.
		LmsIntegrationCache.getInstance().cacheIntegration(integration);
		return integration;
	}

	/**
	 * @see blackboard.platform.integration.service.LmsIntegrationDbLoader#getIntegrationByGlcId(java.lang.
	 *      String)
	 */
	@Override
	public LmsIntegration getIntegrationByGlcId(String glcId) throws KeyNotFoundException, PersistenceException {
		LmsIntegration integration = null;
		try {
			integration = LmsIntegrationCache.getInstance().getIntegrationByGlcId(glcId);
		} catch (Exception e) {
			throw new PersistenceException("Error getting integration from cache", e);
		}
		if (null != integration) {
			return integration;
		}

		SimpleSelectQuery query = new SimpleSelectQuery(LmsIntegrationDbMap.MAP);
		// The GLC id is matched against the institutionGlcid mapping, with the same
		// cache-then-query steps as getIntegrationById.
		query.addWhere("institutionGlcid", glcId);
		integration = super.loadObject(query, null);

		LmsIntegrationCache.getInstance().cacheIntegration(integration);
		return integration;
	}

	@Override
	public LmsIntegration getIntegrationByDataSourceId(Id dataSrcId) throws KeyNotFoundException, PersistenceException {
		LmsIntegration integration = null;
		try {
			integration = LmsIntegrationCache.getInstance().getIntegrationByDataSourceId(dataSrcId);
		} catch (Exception e) {
			throw new PersistenceException("Error getting integration from cache", e);
		}
		if (null != integration) {
			return integration;
		}

		SimpleSelectQuery query = new SimpleSelectQuery(LmsIntegrationDbMap.MAP);
		query.addWhere("dataSourceId", dataSrcId);
		integration = super.loadObject(query, null);

		LmsIntegrationCache.getInstance().cacheIntegration(integration);
		return integration;
	}

	@Override
	public LmsIntegration getIntegrationByTabId(Id tabId) throws KeyNotFoundException, PersistenceException {
		LmsIntegration integration = null;
		try {
			integration = LmsIntegrationCache.getInstance().getIntegrationByTabId(tabId);
		} catch (Exception e) {
			throw new PersistenceException("Error getting integration from cache", e);
		}
		if (null != integration) {
			return integration;
		}

		SimpleSelectQuery query = new SimpleSelectQuery(LmsIntegrationDbMap.MAP);
		query.addWhere("tabId", tabId);
		integration = super.loadObject(query, null);

		LmsIntegrationCache.getInstance().cacheIntegration(integration);
		return integration;
	}

	@Override
	public LmsIntegration getIntegrationByDelegationPriority(int delegationPriority) throws KeyNotFoundException,
			PersistenceException {
		LmsIntegration integration = null;
		try {
			integration = LmsIntegrationCache.getInstance().getIntegrationByDelegationPriority(delegationPriority);
		} catch (Exception e) {
			throw new PersistenceException("Error getting integration from cache", e);
		}
		if (null != integration) {
			return integration;
		}

		SimpleSelectQuery query = new SimpleSelectQuery(LmsIntegrationDbMap.MAP);
		// Matches the exact priority value; for example, 2 finds only an integration whose
		// delegationPriority is 2, and the result is cached like the other keyed lookups.
		query.addWhere("delegationPriority", delegationPriority);
		integration = super.loadObject(query, null);

		LmsIntegrationCache.getInstance().cacheIntegration(integration);
		return integration;
	}

	@Override
	public List<LmsIntegration> getAllIntegrations() throws KeyNotFoundException, PersistenceException {
		// Never consults the cache, so every call queries the database; rows come back sorted by
		// longName.
		SimpleSelectQuery query = new SimpleSelectQuery(LmsIntegrationDbMap.MAP);
		query.addOrderBy("longName");
		return super.loadList(query, null);
	}

	@Override
	public UserLmsIntegration getMigrationUserVOByUserId(Id userId) throws KeyNotFoundException, PersistenceException {
		// Uses a named external query instead of a built one; the user-link and integration maps
		// are registered on it before the userId parameter is bound.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"integration/user/load.ownedbyintegrationusers.by.integrated.userid");
		query.addMap(UserLmsIntegrationDbMap.MAP);
		query.addMap(LmsIntegrationDbMap.MAP);

		query.setValue("userId", userId);
		query.addMap(UserLmsIntegrationDbMap.MAP);

		try {
			// A missing row is reported as null rather than as KeyNotFoundException, despite the
			// declared throws clause.
			return new QueryLoader<UserLmsIntegration>().loadObject(this, query, null);

		} catch (KeyNotFoundException e) {
			return null;
		}
	}

	@Override
	public List<LmsIntegration> loadByUserId(Id userId, boolean allEntriesIncludingASIntegration)
			throws KeyNotFoundException, PersistenceException {
		// Joins integrations (alias li) to user links (alias uli) where uli.lmsIntegrationId
		// equals li.id, so each result is an integration linked to the given user.
		SimpleJoinQuery query = new SimpleJoinQuery(LmsIntegrationDbMap.MAP, "li");
		query.setSingleObject(true);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, UserLmsIntegrationDbMap.MAP, "uli", "lmsIntegrationId", "id", false);
		Criteria c = query.getCriteria();
		c.add(c.createBuilder().equal("userId", userId));
		// only include active Integrations
		c.add(c.createBuilder().equal("integrationActive", Boolean.valueOf(true)));

		// With the flag false, integrations with a negative delegationPriority are dropped: for
		// active integrations with priorities -1, 0 and 3, only 0 and 3 are returned, while with
		// the flag true all three are.
		if (!allEntriesIncludingASIntegration) {
			c.add(c.createBuilder().greaterThanEqual("delegationPriority", 0));
		}

		return new QueryLoader<LmsIntegration>().loadList(this, query, null);
	}
}
