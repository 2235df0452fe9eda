/*
 * Looks up and saves theme types by going through the shared ThemeTypeDAO instance, and rewraps
 * any PersistenceRuntimeException as a BrandingException with a localized message. The id and type
 * lookups return null when the DAO throws KeyNotFoundException, so callers must check for null
 * rather than catch an exception for a missing type. The map method is built on the list method,
 * so it fails the same way.
 */
package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ThemeTypeDAO;
import blackboard.platform.branding.service.ThemeTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation class for the ThemeTypeManager
 */
public class ThemeTypeManagerImpl implements ThemeTypeManager {

    /* (non-Javadoc)
     * @see blackboard.platform.branding.service.ThemeTypeManager#getAllThemeTypes()
     */
    @Override
    public List<ThemeType> getAllThemeTypes() throws BrandingException {
        List<ThemeType> types = new ArrayList<ThemeType>();
        try {
            ThemeTypeDAO dao = ThemeTypeDAO.get();
            types = dao.loadAll();
        } catch (PersistenceRuntimeException pre) {
            // Each method uses its own message key, so the message tells which operation failed
            // while the original exception stays attached as the cause.
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.themetype.retrieve.all"), pre);
        }

        return types;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.branding.service.ThemeTypeManager#getAllThemeTypesMap()
     */
    @Override
    public Map<Id, ThemeType> getAllThemeTypesMap() throws BrandingException{
        Map<Id, ThemeType> typesMap = new HashMap<Id, ThemeType>();
        // A BrandingException thrown here passes through unchanged, and no partial map is
        // returned.
        List<ThemeType> types = getAllThemeTypes();
        for(ThemeType type : types) {
            // Keys come from each type's getId(), so if two types shared an Id the one later in
            // the list would replace the earlier one.
            typesMap.put(type.getId(), type);
        }
        return typesMap;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.branding.service.ThemeTypeManager#getThemeTypeById(blackboard.persist.Id)
     */
    @Override
    public ThemeType getThemeTypeById(Id themeTypeId) throws BrandingException {

        try {
            ThemeTypeDAO dao = ThemeTypeDAO.get();
            ThemeType type = dao.loadById(themeTypeId);
            return type;
        } catch (KeyNotFoundException knfe) {
            // A missing id is not an error here: the caller gets null.
            return null;
        } catch (PersistenceRuntimeException pre) {
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.themetype.retrieve.byid"), pre);
        }
    }

    /* (non-Javadoc)
     * @see blackboard.platform.branding.service.ThemeTypeManager#getThemeTypeByType(java.lang.String)
     */
    @Override
    public ThemeType getThemeTypeByType(String themeType) throws BrandingException {
        try {
            ThemeTypeDAO dao = ThemeTypeDAO.get();
            ThemeType type = dao.loadByType(themeType);
            return type;
        } catch (KeyNotFoundException knfe) {
            // An unknown type string also gives null, as in the id lookup.
            return null;
        } catch (PersistenceRuntimeException pre) {
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.themetype.retrieve.bytype"), pre);
        }
    }

    /* (non-Javadoc)
     * @see blackboard.platform.branding.service.ThemeTypeManager#saveThemeType(blackboard.platform.branding.common.ThemeType)
     */
    @Override
    public void saveThemeType(ThemeType themeType) {
        try {
            ThemeTypeDAO dao = ThemeTypeDAO.get();
            dao.persist(themeType);
        } catch (PersistenceRuntimeException pre) {
            // BrandingException must be unchecked, since this method throws it without declaring
            // it.
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.themetype.persist"), pre);
        }
    }
}
