package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.common.ThemeType;

import java.util.List;
import java.util.Map;

/**
 * These methods declare no checked exceptions. The implementation can still throw the runtime
 * BrandingException.
 */
public interface ThemeTypeManager {

    /**
     * Get all the themeTypes
     *
     * @return List of themeTypes
     */
    public List<ThemeType> getAllThemeTypes();

    /**
     * Get All themeTypes in a map
     *
     * @return returns a map of themeTypes, the keys are the themeType ids
     */
    public Map<Id,ThemeType> getAllThemeTypesMap();

    /**
     * Get themeType by id
     *
     * @param themeTypeId
     * @return ThemeType by id
     */
    public ThemeType getThemeTypeById(Id themeTypeId);

    /**
     * Get themeType by type name
     *
     * @param type
     * @return ThemeType by theme name
     */
    public ThemeType getThemeTypeByType(String type);

    /**
     * Save the ThemeType
     *
     * @param themeType
     */
    public void saveThemeType(ThemeType themeType);

}
