package blackboard.platform.branding.service;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Theme;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ThemeManager {

    /**
     * Get theme by branding id
     *
     * @param brandingId
     * @return Theme by branding id
     */
    public Theme getThemebyBrandingId(Id brandingId) throws BrandingException;

    /**
     * Get all the non-default themes
     *
     * @return List of non-default themes
     */
    public List<Theme> getAllThemes() throws BrandingException;

    /**
     * Get all the custom themes
     *
     * @return List of custom themes
     */
    public List<Theme> getCustomThemes();

    /**
     * Get theme by theme id
     *
     * @param themeId
     * @return Theme by theme id
     */
    public Theme getThemeByThemeId(Id themeId) throws BrandingException;

    /**
     * Delete the theme with the given ID
     *
     * @param themeId
     */
    @Transaction
    public void deleteThemeById(Id themeId) throws BrandingException;

    /**
     * Save the Theme to the DB
     *
     * @param theme
     * @param packageFile - File uploaded by the user
     */
    @Transaction
    public void createTheme(Theme theme, File packageFile) throws BrandingException;

    /**
     * Update the Theme
     *
     * @param theme
     * @param packageFile - new package file uploaded by the user (Optional)
     */
    @Transaction
    public void updateTheme(Theme theme, File packageFile) throws BrandingException;

    /**
     * Download the Theme Package
     *
     * @param theme
     * @return File
     */
    @Transaction
    public File downloadThemePackage(Theme theme) throws BrandingException;

    /**
     * Get the theme with the given external reference id.
     *
     * @param extRef - external reference id for the theme
     *
     * @return Theme with the given external reference ID
     */
    public Theme getThemeByExtRef(String extRef) throws BrandingException;

    /**
     * Get default system theme.
     *
     * @return - returns the default system theme to use, this can be configured
     */
    public SystemThemes getDefaultSystemTheme();

    /**
     * Returns the theme plugins directory for custom theme
     *
     * @param theme
     * @return File of the custom theme's plugins dir
     */
    public File getCustomThemePluginsDir(Theme theme) throws IOException;

    /**
     * System Themes (Enum)
     */
    public static enum SystemThemes {
        /**
         * Each value is the string stored for a system theme. Changing one would stop existing
         * stored values from matching.
         */
        LEARN_2012("as_2012"),
        LEARN_2008("as_default"),
        METAL("as_metal"),
        /**
         * The trailing comma before the semicolon is allowed; it ends the constant list without
         * adding another constant.
         */
        SCHOOLHOUSE("as_schoolhouse"),;

        private final String _value;

        private SystemThemes(String value)
        {
            _value = value;
        }

        public String getValue() {
            return _value;
        }
    }
    /**
     * Name of the subdirectory that will contain the package contents of the core theme folder
     */
    static final String CORE_THEME_FOLDER_IN_PACKAGE = "core";
    /**
     * Name of the subdirectory that will contain the package contents of the plugins theme folder
     */
    static final String PLUGINS_THEME_FOLDER_IN_PACKAGE = "plugins";
    /**
     * Name of the readme file to include in the plugins folder to give directions on how to use the folder
     */
    static final String PLUGINS_README_FILENAME = "README.txt";

    static final String THEME_CSS_FILE = "theme.css";
    static final String THEME_RTL_CSS_FILE = "theme_rtl.css";
    static final String THEME_PROPERTIES_FILE = "theme.properties";
    /**
     * Lists the base theme files together: the CSS file, its right-to-left variant, and the
     * properties file.
     */
    static final String[] BASE_THEME_FILES_LIST = {THEME_CSS_FILE, THEME_RTL_CSS_FILE, THEME_PROPERTIES_FILE};
    /**
     * The underscores set this directory name apart from ordinary theme directory names.
     */
    static final String ORIGINAL_THEME_DIR = "__orig__";
}
