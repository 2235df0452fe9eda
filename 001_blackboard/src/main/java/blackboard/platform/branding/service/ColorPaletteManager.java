package blackboard.platform.branding.service;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ColorPaletteManager {

    /**
     * Get the color palette with the given branding id for the default theme for
     * that branding
     *
     * @param brandingId
     * @return Color palette with the given branding ID for the default theme for that branded hostname
     */
    @Transaction
    public ColorPalette getColorPaletteByBrandingId(Id brandingId) throws BrandingException;

    /**
     * Get all the color palettes
     *
     * @return List of color palettes
     */
    @Transaction
    public List<ColorPalette> getAllColorPalettes() throws BrandingException;

    /**
     * Get color palette by id
     *
     * @param colorPaletteId
     * @return Color palette with the given ID
     */
    @Transaction
    public ColorPalette getColorPaletteByColorPaletteId(Id colorPaletteId) throws BrandingException;

    /**
     * Delete the colorPalette with the given colorpalette ID
     *
     * @param colorPaletteId
     */
    @Transaction
    public void deleteColorPaletteById(Id colorPaletteId) throws BrandingException;

    /**
     * Save the ColorPalette to the DB
     *
     * @param colorPalette
     * @param packageFile - File uploaded by the user
     */
    @Transaction
    public void createColorPalette(ColorPalette colorPalette, File packageFile) throws BrandingException;

    /**
     * Update the ColorPalette
     *
     * @param colorPalette
     * @param packageFile - new package file uploaded by the user (Optional)
     */
    @Transaction
    public void updateColorPalette(ColorPalette colorPalette, File packageFile) throws BrandingException;

    /**
     * Get the color palette with the given external reference id
     *
     * @param extRef - external reference id
     * @return Color palette matching with the given external reference ID
     */
    @Transaction
    public ColorPalette getColorPaletteByExtRef(String extRef) throws BrandingException;


    /**
     * Copy package file for a palette
     *
     * @param copyColorPalette - ColorPalette to be copied
     * @param copyColorPaletteFile - The package file to copy
     */
    @Transaction
    public void copyColorPalette(ColorPalette copyColorPalette, File copyColorPaletteFile) throws BrandingException;

    /**
     * Download color palette package
     *
     * @param palette - ColorPalette to download
     * @return returns the generated Color Palette zipped package file
     */
    @Transaction
    public File downloadColorPalettePackage(ColorPalette palette) throws BrandingException;

    /**
     * Returns a mapping of Css images file locations to data URIs
     *
     * @param colorPalette
     * @param themeType
     *
     * @return a map of relative image locations to data URI of the image
     */
    public Map<String, String> getColorPaletteModuleCss(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

    /**
     * Generate a css file from theme css file,theme properties file and theme xsl file
     *
     * @param colorPalette
     * @param themeType
     * @return css file
     */
    public File getCssFile(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

    /**
     * Get the css file location from plugins.
     *
     * @param colorPalette
     * @param themeType
     * @return relative path of the css file location
     */
    public String getCssLocation(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

    /**
     * Generate the css file from FreeMarker template file.
     *
     * @param colorPalette
     * @param themeType
     */
    public void generateCssFileFromTemplate(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;
}
