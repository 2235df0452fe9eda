package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.impl.ThemeDAOImpl;

import java.util.List;

/**
 * The lookup, delete, create and update methods declare KeyNotFoundException as well as the
 * runtime PersistenceRuntimeException, so callers must handle a missing key.
 */
public interface ThemeDAO {

    /**
     * Get all the themes
     *
     * @return List of Themes
     */
    public List<Theme> getAllThemes();

    /**
     * Get all the themes which are not System themes
     *
     * @return List of Themes
     */
    public List<Theme> getCustomThemes();

    /**
     * Get the theme with the given ID
     *
     * @param themeId
     * @return Theme by theme id
     */
    public Theme getThemeByThemeId(Id themeId) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Delete the theme with the given ID
     *
     * @param themeId
     */
    public void deleteThemeByThemeId(Id themeId) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Save the Theme to the DB
     *
     * @param theme - Theme to create
     */
    public void createTheme(Theme theme) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Update the Theme
     *
     * @param theme - Theme to update
     */
    public void updateTheme(Theme theme) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Get the default theme for the given branding
     *
     * @param brandingId
     * @return Theme for the given branding
     */
    public Theme getThemeByBrandingId(Id brandingId) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Get the theme with the given external reference id
     *
     * @param extRef - external reference id
     * @return Theme by external reference id
     */
    public Theme getThemeByExtRef(String extRef) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Inner class to hold the Factory instances
     */
    public static class DEFAULT {
        /**
         * Built once, when this nested class is first used, and then shared.
         */
        private static final ThemeDAO _themeDAO = new ThemeDAOImpl();

        public static ThemeDAO getInstance() {
            return _themeDAO;
        }
    }
}
