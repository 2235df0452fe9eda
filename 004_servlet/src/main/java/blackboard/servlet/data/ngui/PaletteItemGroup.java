package blackboard.servlet.data.ngui;

import java.util.List;

/**
 * This is a plain holder for a palette group's settings. No field is validated, and the reordering
 * and dynamic-loading fields are kept even when their flags are false.
 */
public class PaletteItemGroup {

    /** unique id for this palette group **/
    private String _id;

    /** localized title of the palette group **/
    private String _title;

    /** url for the link part of the title **/
    private String _href;

    /** tooltip for the link part of the title **/
    private String _hrefTitle;

    /** image title **/
    private String _imgTitle;
    
    /** Frame target for the link part of the title **/
    private String _target;

    /** palette group is re-orderable? **/
    private boolean _reorderable = false;

    /** if re-orderable, url to use for re-orderiong of items (json) **/
    private String _reorderingUrl;

    /** if re-orderable, type of re-ordering data sent to back-end **/
    private String _reorderType;

    /** flag for dynamically loading the palette item pool **/
    private boolean _dynamicLoading = false;

    /** if dynamic loading is true, the url to get all items (json) **/
    private String _dynamicItemGeneratorUrl;
    
    /** The parameters required to create dynamic items **/
    private String _contextParameters;

    /** the items in this group **/
    private List<PaletteItem> _items;

    public PaletteItemGroup() {
        super();
    }

    public void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public String getHref() {
        return _href;
    }

    public void setHref(String href) {
        _href = href;
    }

    public String getHrefTitle() {
        return _hrefTitle;
    }

    public void setHrefTitle(String hrefTitle) {
        _hrefTitle = hrefTitle;
    }

    public String getImgTitle() {
        return _imgTitle;
    }

    public void setImgTitle(String imgTitle) {
        _imgTitle = imgTitle;
    }

    public boolean isReorderable() {
        return _reorderable;
    }

    public void setReorderable(boolean reorderable) {
        _reorderable = reorderable;
    }

    public boolean isDynamicLoading() {
        return _dynamicLoading;
    }

    public void setDynamicLoading(boolean dynamicLoading) {
        this._dynamicLoading = dynamicLoading;
    }

    /**
     * This returns the stored list itself, which may be null if it was never set.
     */
    public List<PaletteItem> getItems() {
        return _items;
    }

    /**
     * The list is stored by reference, so later changes by the caller show through this group.
     */
    public void setItems(List<PaletteItem> items) {
        _items = items;
    }
    
    public String getReorderingUrl() {
        return _reorderingUrl;
    }

    public void setReorderingUrl(String reorderingUrl) {
        _reorderingUrl = reorderingUrl;
    }
    
    public String getReorderType() {
        return _reorderType;
    }

    public void setReorderType(String reorderType) {
        _reorderType = reorderType;
    }

    public String getDynamicItemGeneratorUrl() {
        return _dynamicItemGeneratorUrl;
    }

    public void setDynamicItemGeneratorUrl(String dynamicItemGeneratorUrl) {
        _dynamicItemGeneratorUrl = dynamicItemGeneratorUrl;
    }

    public String getContextParameters() {
        return _contextParameters;
    }

    public void setContextParameters(String contextParameters) {
        _contextParameters = contextParameters;
    }

	public String getTarget() {
		return _target;
	}

	public void setTarget(String _target) {
		this._target = _target;
	}
    
}
