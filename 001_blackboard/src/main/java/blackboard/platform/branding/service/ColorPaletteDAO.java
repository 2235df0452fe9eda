package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.impl.ColorPaletteDAOImpl;

import java.util.List;

public interface ColorPaletteDAO {

    /**
     * Get all the color palettes
     *
     * @return List of color palettes
     */
    public List<ColorPalette> getAllColorPalettes();

    /**
     * Retrieve color palette by id
     *
     * @param colorPaletteId
     * @return Color palette with the given ID
     */
    public ColorPalette getColorPaletteByColorPaletteId(Id colorPaletteId) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Delete the color palette with the given color palette ID
     *
     * @param colorPaletteId
     */
    public void deleteColorPaletteByColorPaletteId(Id colorPaletteId) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Save the ColorPalette to the DB
     *
     * @param colorPalette
     */
    public void createColorPalette(ColorPalette colorPalette) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Update the ColorPalette to the DB
     *
     * @param colorPalette
     */
    public void updateColorPalette(ColorPalette colorPalette) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Get the color palette with the given external reference id
     *
     * @param extRef - external reference id
     * @return Color palette with the given external reference id
     */
    public ColorPalette getColorPaletteByExtRef(String extRef) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Get the color palette with the default theme with the given branding id
     *
     * @param brandingId
     * @return ColorPalette with the given ID which has the default theme
     */
    public ColorPalette getColorPaletteByBrandingId(Id brandingId) throws KeyNotFoundException, PersistenceRuntimeException;

    /**
     * Holds a single DAO implementation that is built once, when this nested class is first used,
     * and shared by every caller.
     */
    public static class DEFAULT {
        private static final ColorPaletteDAO _colorPaletteDAO = new ColorPaletteDAOImpl();

        public static ColorPaletteDAO getInstance() {
            return _colorPaletteDAO;
        }
    }
}
