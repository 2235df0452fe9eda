/*
 * Wraps one branding, its brand association and an optional portal role, so callers can read and
 * edit a brand's settings through a single object. Setters change the wrapped objects. persist
 * writes the branding and then the association in one database transaction, pointing the
 * association at the branding's id. The rest builds the login gateway markup: it reads a custom
 * file named by the branding's gateway source, first creating that source from the default
 * template when it is empty or a legacy path. When no custom markup results, it falls back to a
 * product logo chosen by licence.
 */
package blackboard.platform.branding;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.BrandAssociationDbPersister;
import blackboard.portal.persist.PortalBrandingDbPersister;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Front door management of branding associated items.
 * Manages PortalBranding and BrandAssociation objects abstractly and robustly.
 * All objects in a BrandDefinition are assumed to be in the current virtual installation context.
 */
public class BrandDefinition
{
    /**
     * Most methods dereference the association and the branding, so both must be non-null. The
     * role is used only for its label and may be null.
     */
    private final BrandAssociation _ba;
    private final PortalBranding _pb;
    private final PortalRole _pr;

    /**
     * @param ba BrandAssociation to use
     * @param pb PortalBranding to use
     * @param pr PortalRole to use
     */
    public BrandDefinition(BrandAssociation ba, PortalBranding pb, PortalRole pr)
    {
        // The references are stored as given, without copying, so edits made through this object
        // show up in the caller's instances.
        _ba = ba;
        _pb = pb;
        _pr = pr;
    }

    /**
     * @return the actual org branding object
     */
    public PortalBranding getPortalBranding()
    {
        return _pb;
    }

    /**
     * @return actual org association object
     */
    public BrandAssociation getBrandAssociation()
    {
        return _ba;
    }

    public boolean isDefault()
    {
        return _pb.isDefault();
    }

    public String getHostName()
    {
        return _ba.getHostName();
    }

    public void setHostName(String hostName)
    {
        _ba.setHostName(hostName);
    }

    public String getTheme()
    {
        // Theme and colour palette are the branding's theme and palette ids, as external strings.
        return _pb.getThemeId().toExternalString();
    }

    public void setTheme(String theme) throws PersistenceException
    {
        // The string becomes an id of the Theme data type; any PersistenceException from
        // Id.generateId is passed on to the caller.
        _pb.setThemeId(Id.generateId(Theme.DATA_TYPE, theme));
    }

    public String getColorPalette()
    {
        return _pb.getColorPaletteId().toExternalString();
    }

    public void setColorPalette(String colorPalette) throws PersistenceException
    {
        _pb.setColorPaletteId(Id.generateId(ColorPalette.DATA_TYPE, colorPalette));
    }

    public String getName()
    {
        return _pb.getName();
    }

    public void setName(String name)
    {
        _pb.setName(name);
    }

    public Id getBrandAssocId()
    {
        return _ba.getId();
    }

    public Id getPortalBrandId()
    {
        return _pb.getId();
    }

    public Id getRoleId()
    {
        return _ba.getPortalRoleId();
    }

    public void setRoleId(String strId) throws PersistenceException
    {
        // The string is mapped through BrandingUtil.returnSafeRoleId before being set on the
        // association. The held PortalRole is not replaced, so getRoleLabel keeps reporting the
        // role given to the constructor.
        Id id = BrandingUtil.returnSafeRoleId(strId);
        _ba.setPortalRoleId(id);
    }

    public String getRoleLabel() throws Exception
    {
        // Without a role object the label is an empty string rather than null.
        if (_pr != null)
        {
            return _pr.getRoleName();
        }
        else
        {
            return "";
        }
    }

    /**
     * Persists both ba and pb in a single transaction.
     * @throws PersistenceException
     */
    public void persist() throws PersistenceException
    {
        try {
            ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
            // Both writes run inside one DatabaseTransaction, so they are committed or rolled back
            // together.
            connMgr.performTransaction(
                    new DatabaseTransaction("BrandDefinition.persist")
                    {
                        @Override
                        public void run(Connection con) throws PersistenceException, ValidationException
                        {
                            PortalBrandingDbPersister.Default.getInstance().persist(_pb);
                            // The branding is saved first because a new branding only has its id
                            // after persist, and the association must store that id.
                            _ba.setPortalBrandingId(_pb.getId());
                            BrandAssociationDbPersister.Default.getInstance().persist(_ba);
                        }
                    });
        } catch (Exception e)
        {
            // Every failure, validation errors included, reaches the caller as one
            // PersistenceException.
            throw new PersistenceException("Could not persist this Brand.", e);
        }
    }

    /**
     * @param obj - BrandDefinition
     * @return true if this BrandDefinition matches obj
     */
    public boolean splenda(Object obj)
    {
        // Two definitions match when both their association ids and their branding ids are equal;
        // the role is not compared. This object's ids must be set, because equals is called on
        // them.
        if(obj == null)
        {
            return false;
        }
        if(!(obj instanceof BrandDefinition))
        {
            return false;
        }
        BrandDefinition bd = (BrandDefinition) obj;
        if(!getBrandAssocId().equals(bd.getBrandAssocId())
                || !getPortalBrandId().equals(bd.getPortalBrandId()))
        {
            return false;
        }
        return true;
    }

    /**
     * @param hostName to check
     * @return true if hostName parses successfully as it is expected to.
     * @throws Exception
     */
    public static boolean isValidHostName(String hostName) throws Exception
    {
        // An empty host name counts as valid. A non-empty one must be only letters, digits, dots
        // and hyphens: "host-1.local" passes, while "my host" fails on the space. The ^ and $
        // anchors make find test the whole string.
        boolean result = true;
        if (StringUtil.notEmpty(hostName))
        {
            try
            {
                String regEx = "^[A-Za-z0-9\\.\\-]+$";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(hostName);
                if (!matcher.find())
                {
                    result = false;
                }
            } catch (PatternSyntaxException pse)
            {
                //ignore this
            }
        }
        return result;
    }

    /**
     * @return text markup or image markup
     */
    public String getGatewayMarkup()
    {
        String customMarkup = getCustomMarkup();
        // The logo image markup is used when the custom file is missing, empty or unreadable,
        // since getCustomMarkup returns null or an empty string in those cases.
        if (StringUtil.isEmpty(customMarkup))
        {
            return getDefaultMarkup();
        }
        return customMarkup;
    }

    /**
     * @return header markup (text only)
     */
    public String getCustomMarkup()
    {
        try
        {
            String path = _pb.getGatewaySrc();
            // An empty or legacy login.ci source is rewritten to a per-branding template before
            // reading. As a side effect, this read persists the branding and writes a file.
            if(StringUtil.isEmpty(path) || isLegacyTemplate(path))
            {
                convertToStandardTemplate();
                path = _pb.getGatewaySrc();
            }
            File customFile = getCustomFile(path);
            if (null == customFile)
            {
                return null;
            }
            return FileUtil.readStringFromFile(customFile);
        } catch (Exception e)
        {
            // Any error is logged and treated as no custom markup, so the caller falls back to the
            // default image.
            LogServiceFactory.getInstance().logError("Unexpected exception", e);
        }
        return null;
    }

    private File getCustomFile(String path)
    {
        File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();
        // A leading content/ prefix is dropped, so content/vi/x/gateway.bb becomes
        // vi/x/gateway.bb. The shared content directory is checked before the Blackboard
        // directory, and null means neither holds the file.
        if (path.startsWith("content/"))
        {
            path = path.substring("content/".length());
        }
        File customFile = new File(sharedContentDir, path);
        if (customFile.exists())
        {
            return customFile;
        }
        File blackboardDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
        customFile = new File(blackboardDir, path);
        if (customFile.exists())
        {
            return customFile;
        }
        return null;
    }

    private File getDefaultGatewayTemplate()
    {
        File blackboardDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
        return new File(blackboardDir, "docs/login/gateway.bb.tmplt");
    }

    private boolean isLegacyTemplate(String path)
    {
        // Legacy paths match case-insensitively, with or without a leading slash.
        return (path.equalsIgnoreCase("docs/login/login.ci") || path.equalsIgnoreCase("/docs/login/login.ci"));
    }

    private void convertToStandardTemplate() throws Exception
    {
        // The new source is vi/<bbUid>/branding/<branding external id>/gateway.bb. It is built
        // from the current context's virtual installation, so a context must be set when this
        // runs.
        StringBuilder gatewaySrc = new StringBuilder();
        String bbUid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
        gatewaySrc.append("vi/").append(bbUid).append("/branding/");
        gatewaySrc.append(_pb.getId().toExternalString());
        gatewaySrc.append("/gateway.bb");
        _pb.setGatewaySrc(gatewaySrc.toString());
        // The branding is saved right away with the new source, outside persist's transaction; the
        // association is not saved here.
        _pb.persist();
        File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();
        // The template file is the source path with .tmplt appended, under the shared content
        // directory; its parent folders are created first.
        File gatewayTemplate = new File(sharedContentDir, gatewaySrc + ".tmplt");
        FileUtil.makeDirs(gatewayTemplate.getParentFile());
        File defaultTemplate = getDefaultGatewayTemplate();
        StringBuilder defaultTemplateText = new StringBuilder(FileUtil.readStringFromFile(defaultTemplate));
        // Three placeholders in the default template are filled: the branding name, the new
        // gateway source, and the host name, which is "Default" for the default branding.
        StringUtil.replace(defaultTemplateText, "@@virtual_hosts.name@@", _pb.getName());
        StringUtil.replace(defaultTemplateText, "@@virtual_hosts.gateway_src@@", _pb.getGatewaySrc());
        String brandHostname;
        if (_pb.isDefault())
        {
            brandHostname = "Default";
        } else
        {
            brandHostname = getHostName();
        }
        StringUtil.replace(defaultTemplateText, "@@brands.hostname@@", brandHostname);
        FileUtil.writeStringToFile(defaultTemplateText.toString(), gatewayTemplate);
    }

    private String getDefaultMarkup()
    {
        String fileName = getDefaultProductImage();
        String productName = LicenseManagerFactory.getInstance().getProductFamilyName();
        StringBuilder markup = new StringBuilder();
        // Builds an img tag from the chosen logo path, with the product family name as alt text,
        // e.g. <img src="/images/ci/logos/Gateway_Learn.jpg" alt="..." border="0">.
        markup.append("<img src=\"").append(fileName).append("\"");
        markup.append(" alt=\"").append(productName).append("\"");
        markup.append(" border=\"0\">");
        return markup.toString();
    }

    public String getDefaultProductImage()
    {
        LicenseManager lm = LicenseManagerFactory.getInstance();
        boolean isEntOrBasic = lm.isLicensed(LicenseComponent.ENTERPRISE_LEARNING) || lm.isLicensed(LicenseComponent.BASIC_LEARNING);
        //logo image names by product name key follow this pattern
        String fileName = "Gateway_" + lm.getProductNameKey() + ".jpg";
        // The licence's product name key picks the logo first, e.g. key Foo gives Gateway_Foo.jpg.
        // Only when that file is absent do the licence checks below choose a fallback name.
        File img = getImageFile(fileName);
        if (null == img)
        {
            if (lm.isLicensed(LicenseComponent.STANDALONE_PORTAL))
            {
                fileName = "Gateway_Learn.jpg";
            } else if (isEntOrBasic && !lm.isLicensed(LicenseComponent.ENTERPRISE_PORTAL)
                    && !lm.isLicensed(LicenseComponent.ENTERPRISE_CONTENT_SYSTEM))
            {
                fileName = "Gateway_Learn.jpg";
            }
            img = getImageFile(fileName);
            //if we don't find the image, fall back to this one
            if (null == img)
            {
                fileName = "Gateway_Learn.jpg";
            }
        }
        // Returns a web path, not a file path, even though existence was checked under the shared
        // content directory. Gateway_Learn.jpg is returned even if that file is absent too.
        return "/images/ci/logos/" + fileName;
    }

    private File getImageFile(String fileName)
    {
        // An empty name and a missing file both give null.
        if (StringUtil.notEmpty(fileName))
        {
            File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();
            File img = new File(sharedContentDir, "images" + File.separator +
                    "ci" + File.separator +
                    "logos" + File.separator +
                    fileName);
            if (null != img && img.exists())
            {
                return img;
            }
        }
        return null;
    }
}
