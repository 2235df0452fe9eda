package blackboard.portal.data;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.provider.NavigationProvider;
import blackboard.platform.integration.service.LmsProviderFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.resolver.LmsIntegrationResolver;
import blackboard.util.resolver.Resolver;

public class Module extends BbObject {

    private static final long serialVersionUID = 8730971876823661695L;

    public final static DataType DATA_TYPE = new DataType(Module.class);
    
    /**
     * The resource bundle used to localize module strings.
     */
    public static final String RESOURCE_BUNDLE = "module";

    /**
     * Marks a title of the form "key|integration_id=id"; the text before the marker is a bundle
     * key and the text after it is an integration id.
     */
    private static final String INTEGRATION_RESOLVER_PREFIX = "|integration_id=";

    /**
     * Bit flags kept together in the single AvailabilityMask integer, so COURSE and ORG must stay
     * distinct powers of two.
     */
    private enum AvailabilityMask {
        COURSE(1),
        ORG(2);

        private int _value;

        AvailabilityMask(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Constructor: sets defaults.
     */
    public Module() {
        _bbAttributes.setBoolean("AdminInd", true);
        _bbAttributes.setBoolean("AllowPersonalization", true);
        _bbAttributes.setBoolean("DeletableInd", true);
        _bbAttributes.setString("Description", "");
        _bbAttributes.setString("ShortName", "");
        _bbAttributes.setBbEnum("TextFormat", FormattedText.Type.HTML);
        _bbAttributes.setBoolean("DetachableInd", false);
        _bbAttributes.setBoolean("DisplayTitleInd", false);
        _bbAttributes.setBoolean("EnabledInd", false);
        _bbAttributes.setString("ExtRef", null);

        _bbAttributes.setBoolean("InstallAvailable", true);

        _bbAttributes.setString("ModuleTypeExtRef", null);
        _bbAttributes.setId("PlugInId", Id.UNSET_ID);
        _bbAttributes.setString("Title", "");
        _bbAttributes.setInteger("SortPriority", 0);
        _bbAttributes.setBoolean("UserAddableInd", false);
        _bbAttributes.setBbObject("PortalExtraInfo");

        _bbAttributes.setBoolean("ManageableInd", true);
        _bbAttributes.setBoolean("AsyncInd", false);
        _bbAttributes.setBoolean("AllowAsyncInd", true);

        _bbAttributes.setInteger("AvailabilityMask", 0);

        _bbAttributes.setObject("ModuleDisplayCriteria");
    }

    /**
     * Returns the Unique Id of the plugin.
     */
    public Id getPlugInId() {
        return _bbAttributes.getSafeId("PlugInId");
    }

    /**
     * Sets the Unique id of the plugin.
     *
     * @param id The ID to set.
     */
    public void setPlugInId(Id id) {
        _bbAttributes.setId("PlugInId", id);
    }

    /**
     * Returns a <code>String</code> representing a reference to an external system to be used in exporting / importing
     * A reference to an external reference for export / import linkage
     *
     * @return The external reference
     */
    public String getExtRef() {
        return _bbAttributes.getSafeString("ExtRef");
    }

    /**
     * Sets a <code>String</code> reference to an external system to be used in exporting / importing
     *
     * @param sExtRef The external reference
     */
    public void setExtRef(String sExtRef) {
        _bbAttributes.setString("ExtRef", sExtRef);
    }

    /**
     * Returns a <code>String</code> representing the external reference of the {@link ModuleType}for this module.
     *
     * @return The external reference
     */

    public String getModuleTypeExtRef() {
        return _bbAttributes.getSafeString("ModuleTypeExtRef");
    }

    /**
     * Sets a <code>String</code> reference to the external reference of the {@link ModuleType}for this module.
     *
     * @param sModuleTypeExtRef The external reference
     */
    public void setModuleTypeExtRef(String sModuleTypeExtRef) {
        _bbAttributes.setString("ModuleTypeExtRef", sModuleTypeExtRef);
    }

    /**
     * Module Information Needed for Portal Modules Returns a <code>PortalExtraInfo</code> object to get to all the
     * possible extra information for portal module
     *
     * @return The information object for a module
     */

    public PortalExtraInfo getPortalExtraInfo() {
        return (PortalExtraInfo) _bbAttributes.getBbObject("PortalExtraInfo");
    }

    /**
     * Sets a <code>PortalExtraInfo</code> to be used, and should be called with a valid non-null object
     *
     * @param portalExtraInfo The object to set
     */
    public void setPortalExtraInfo(PortalExtraInfo portalExtraInfo) {
        _bbAttributes.setBbObject("PortalExtraInfo", portalExtraInfo);
    }

    // Special Accessors

    /**
     * @return Indicates whether this Module is enabled.
     * @mapping EnabledInd
     */
    public boolean getEnabledInd() {
        return _bbAttributes.getSafeBoolean("EnabledInd");
    }


    /**
     * @return Hide the title
     */
    public boolean getHideTitleInd() {
        return _bbAttributes.getSafeBoolean("DisplayTitleInd");
    }

    /**
     * Sets whether this Module is enabled
     *
     * @mapping EnabledInd
     */
    public void setEnabledInd(boolean bEnabledInd) {
        _bbAttributes.setBoolean("EnabledInd", bEnabledInd);
    }

    /**
     * @mapping UserAddableInd
     */
    public boolean getUserAddableInd() {
        return _bbAttributes.getSafeBoolean("UserAddableInd");
    }

    /**
     * @mapping UserAddableInd
     */
    public void setUserAddableInd(boolean bUserAddableInd) {
        _bbAttributes.setBoolean("UserAddableInd", bUserAddableInd);
    }

    /**
     * @mapping DeletableInd
     */
    public boolean getDeletableInd() {
        return _bbAttributes.getSafeBoolean("DeletableInd");
    }

    /**
     * @mapping DeletableInd
     */
    public void setDeletableInd(boolean bDeletableInd) {
        _bbAttributes.setBoolean("DeletableInd", bDeletableInd);
    }

    /**
     * @mapping DetachableInd
     */
    public boolean getDetachableInd() {
        return _bbAttributes.getSafeBoolean("DetachableInd");
    }

    /**
     * @mapping DetachableInd
     */
    public void setDetachableInd(boolean bDetachableInd) {
        _bbAttributes.setBoolean("DetachableInd", bDetachableInd);
    }

    /**
     * @mapping InstallAvailable
     */
    public boolean getInstallAvailable() {
        return _bbAttributes.getSafeBoolean("InstallAvailable");
    }

    /**
     * @mapping InstallAvailable
     */
    public void setInstallAvailable(boolean bInstallAvailable) {
        _bbAttributes.setBoolean("InstallAvailable", bInstallAvailable);
    }

    /**
     * @mapping AdminInd
     */
    public boolean getAdminInd() {
        return _bbAttributes.getSafeBoolean("AdminInd");
    }

    /**
     * @mapping AdminInd
     */
    public void setAdminInd(boolean bAdminInd) {
        _bbAttributes.setBoolean("AdminInd", bAdminInd);
    }

    /**
     * @mapping Title
     */
    public String getPersistentTitle() {
        return _bbAttributes.getSafeString("Title");
    }

    /**
     * Get the module title, resolving it if it is localized.
     *
     * @return the resolved title
     */
    public String getTitle() {
        Id plugInId = getPlugInId();

        // The test is by reference against UNSET_ID, so only that exact instance counts as unset.
        if (plugInId != Id.UNSET_ID) {
            PlugInManager plgMgr = PlugInManagerFactory.getInstance();

            if (plgMgr.isPlugInLocalized(plugInId)) {
                return LocalizationUtil.getBundleString("common", getPersistentTitle(), plugInId);
            }
        }

        String persistentTitle = getPersistentTitle();

        String resolvedTitle = resolveIntegrationModuleTitle(persistentTitle);

        if (resolvedTitle != null) {
            return resolvedTitle;
        }

        return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, persistentTitle);
    }

    private static class IntegrationIdAndKey {
        public String id;
        public String key;
    }

    /**
     *
     * @param persistentTitle the title that may have an integration id in it
     * @return the IntegrationIdAndKey or null
     */
    private IntegrationIdAndKey getIntegrationId(String persistentTitle) {
        if (persistentTitle == null) {
            persistentTitle = getPersistentTitle();
        }

        int resolverIndex = persistentTitle.indexOf(INTEGRATION_RESOLVER_PREFIX);

        // The test is "> 0", so a title that starts with the marker (index 0) has an empty key and
        // is treated as having no integration. For "label|integration_id=_7_1" the key is "label"
        // and the id is "_7_1".
        if (resolverIndex > 0) {
            IntegrationIdAndKey intIdKey = new IntegrationIdAndKey();
            intIdKey.key = persistentTitle.substring(0, resolverIndex);
            intIdKey.id = persistentTitle.substring(resolverIndex + INTEGRATION_RESOLVER_PREFIX.length());
            return intIdKey;
        }
        return null;
    }

    /**
     * Returns null either when there is no integration marker or when resolving it fails. Either
     * way getTitle falls back to a plain bundle lookup of the whole stored title.
     */
    private String resolveIntegrationModuleTitle(String persistentTitle) {
        IntegrationIdAndKey intIdKey = getIntegrationId(persistentTitle);

        if (intIdKey != null) {
            String key  = intIdKey.key;
            String strIntegrationId = intIdKey.id;
            try {
                Resolver resolver = Resolver.getBaseResolver();
                // The integration resolver is registered before the bundle string is resolved, so
                // placeholders in that string can draw on the integration.
                resolver.registerResolverComponent(new LmsIntegrationResolver(Id.generateId(LmsIntegration.DATA_TYPE, strIntegrationId)));
                return resolver.resolve(LocalizationUtil.getBundleString(RESOURCE_BUNDLE, key));
            } catch (Exception e) {
                LogServiceFactory.getInstance().logError("Unexpected exception", e);
            }
        }
        return null;
    }
    
    /**
     * Gives true when the title has no integration marker. With a marker, the result is true only
     * if the navigation provider returns a non-empty course list edit URL. An exception is logged
     * and the default true is kept.
     */
    public boolean doesIntegrationAllowPersonalization() {
        boolean result = true;
        
        IntegrationIdAndKey intIdKey = getIntegrationId(null);
        if (intIdKey != null) {
            String strIntegrationId = intIdKey.id;
            try {
                Id integrationId = Id.generateId(LmsIntegration.DATA_TYPE, strIntegrationId);
                NavigationProvider navProvider = LmsProviderFactory.getNavigationProvider(integrationId);
                String courseListEditUrl = navProvider.getCourseListEditUrl("");
                result = StringUtil.notEmpty(courseListEditUrl);
            }catch(Exception e) {
                LogServiceFactory.getInstance().logError("Unexpected exception", e);
            }
        }
        return result;
    }

    /**
     * @mapping Title
     */
    public void setTitle(String strTitle) {
        _bbAttributes.setString("Title", strTitle);
    }

    /**
     * Get the module description.
     * @deprecated This method will only return the plain text version of the description. Use getPersistentDescriptionFormatted() instead.
     *
     * @return The plain text description
     * @see #getPersistentDescriptionFormatted()
     *
     * @mapping Description
     */
    @Deprecated
    public String getPersistentDescription() {
        return _bbAttributes.getSafeString("Description");
    }

    /**
     * Get the module description.
     *
     * @return Get a FormattedText version of the description
     *
     * @mapping Description
     * @mapping TextFormat
     */
    public FormattedText getPersistentDescriptionFormatted() {
        // An empty description is always reported as SMART_TEXT, whatever TextFormat is stored.
        String desc = getPersistentDescription();
        FormattedText.Type type = (FormattedText.Type)_bbAttributes.getBbEnum("TextFormat");
        if(StringUtil.isEmpty(desc)) {
            type = FormattedText.Type.SMART_TEXT;
        }

        return new FormattedText(desc, type);
    }

    /**
     * Get the module description, resolving it if it is localized.
     * @deprecated This method will only return the plain text version of the description. Use getDescriptionFormatted() instead.
     * @see #getDescriptionFormatted()
     *
     * @return The plain text resolved description.
     */
    @Deprecated
    public String getDescription() {
        Id plugInId = getPlugInId();

        if (plugInId != Id.UNSET_ID) {
            PlugInManager plgMgr = PlugInManagerFactory.getInstance();

            if (plgMgr.isPlugInLocalized(plugInId)) {
                return LocalizationUtil.getBundleString("common", getPersistentDescription(), plugInId);
            }
        }

        return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentDescription());
    }

    /**
     * Get the module description, resolving it if it is localized.
     *
     * @return A FormattedText version of the resolved description.
     */
    public FormattedText getDescriptionFormatted() {
        String desc = getDescription();
        FormattedText.Type type = (FormattedText.Type)_bbAttributes.getBbEnum("TextFormat");
        if(StringUtil.isEmpty(desc)) {
            type = FormattedText.Type.SMART_TEXT;
        }
        
        return new FormattedText(desc, type);
    }

    /**
     * @deprecated Set this on the formatted description.
     */
    @Deprecated
    public void setDescription(String strDescription) {
        _bbAttributes.setString("Description", strDescription);
        _bbAttributes.setBbEnum("TextFormat", FormattedText.Type.HTML);
    }

    /**
     * @mapping Description
     * @mapping TextFormat
     */
    public void setDescription(FormattedText description) {
        _bbAttributes.setString("Description", description.getText());
        _bbAttributes.setBbEnum("TextFormat", description.getType());

    }

    /**
     * @return An <code>int</code> value representing the current sort priority of this module.
     * @mapping SortPriority
     */
    public int getSortPriority() {
        return _bbAttributes.getSafeInteger("SortPriority");
    }

    /**
     * Sets an <code>int</code> value representing the sort order of this module
     *
     * @param val The value representing sort priority.
     * @mapping SortPriority
     */
    public void setSortPriority(int val) {
        _bbAttributes.setInteger("SortPriority", val);
    }

    /**
     * Set the visibility of the title
     *
     * @param val Visibility of the title
     */
    public void setHideTitleInd(boolean val) {
        _bbAttributes.setBoolean("DisplayTitleInd", val);
    }


    // Methods for allowing or disallowing personalization.

    public void setAllowPersonalization(boolean val) {
        _bbAttributes.setBoolean("AllowPersonalization", val);
    }

    /**
     * A stored true can still be overridden by the integration check, while a stored false skips
     * that check.
     */
    public boolean getAllowPersonalization() {
        boolean allowPersonalization = _bbAttributes.getSafeBoolean("AllowPersonalization");
        if(allowPersonalization) {
            allowPersonalization = doesIntegrationAllowPersonalization();
        }
        return allowPersonalization;
    }

    public void setShortName(String strShortName) {
        _bbAttributes.setString("ShortName", strShortName);
    }

    public String getShortName() {
        return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, _bbAttributes.getSafeString("ShortName"));
    }

    /**
     * Set if module is to be managed by a portal administrator. Set to true by default.
     */
    public void setManageableInd(boolean val) {
        _bbAttributes.setBoolean("ManageableInd", val);
    }

    /**
     * True if the module is to be managed by a portal administrator.
     */
    public boolean getManageableInd() {
        return _bbAttributes.getSafeBoolean("ManageableInd");
    }

    public void setAsyncInd(boolean val) {
        _bbAttributes.setBoolean("AsyncInd", val);
    }

    public boolean getAsyncInd() {
        return _bbAttributes.getSafeBoolean("AsyncInd");
    }

    public void setAllowAsyncInd(boolean val) {
        _bbAttributes.setBoolean("AllowAsyncInd", val);
    }

    public boolean isAllowAsyncInd() {
        return _bbAttributes.getSafeBoolean("AllowAsyncInd");
    }

    /**
     * This returns the value set for modules being available within a course.
     * @return True if this module is available within a course.
     */
    public boolean getAvailableCourseInd() {
        // Each flag is read and written with its own bit, so setting one availability keeps the
        // other. For a mask of 3, clearing COURSE leaves 2, which is ORG only.
        return (_bbAttributes.getSafeInteger("AvailabilityMask") & AvailabilityMask.COURSE.getValue()) > 0;
    }

    /**
     * This sets whether this module is available within a course.
     */
    public void setAvailableCourseInd(boolean val) {
        if(val) {
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") | AvailabilityMask.COURSE.getValue());
        } else {
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") & ~AvailabilityMask.COURSE.getValue());            
        }
    }
    
    /**
     * This returns the value set for modules being available within an organization.
     * @return True if this module is available within an organization.
     */
    public boolean getAvailableOrgInd() {
        return (_bbAttributes.getSafeInteger("AvailabilityMask") & AvailabilityMask.ORG.getValue()) > 0;
    }
    
    /**
     * This sets whether this module is available within an organization.
     */
    public void setAvailableOrgInd(boolean val) {
        if(val) {
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") | AvailabilityMask.ORG.getValue());
        } else {
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") & ~AvailabilityMask.ORG.getValue());       
        }
    }
    
    /**
     * Return the ModuleDisplayCriteria object for this module, if one is set.
     * @return ModuleDisplayCriteria
     */
    public ModuleDisplayCriteria getModuleDisplayCriteria() {

        return (ModuleDisplayCriteria) _bbAttributes.getObject("ModuleDisplayCriteria");
    }
    
    /**
     * Set a ModuleDisplayCriteria object for this module.
     */
    public void setModuleDisplayCriteria(ModuleDisplayCriteria mdc) {
        _bbAttributes.setObject("ModuleDisplayCriteria", mdc);
    }
    
    /**
     * Get the DataType of this class.
     */
    public DataType getDataType() {
        return DATA_TYPE;
    }


}
