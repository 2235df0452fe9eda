package blackboard.servlet.renderer.ngui;

import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.MessageArgList;
import blackboard.platform.intl.MessageArgument;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.util.TagUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

/**
 * This renderer generates the copyright notice for the footer frame.
 * 
 */
public class CopyrightRenderer extends BaseRenderer
{
    /**
     * All values except _showFooterImage are final and set once per instance, so a renderer keeps
     * the bundle text and license data it read at construction.
     */
    private final String _productName;
    private final String _copyrightNotice;
    private final String _copyrightAccess;
    private final String _productFamilyName;
    private final String _themeName;
    private final String _logoImgSrc;
    private final String _logoImgAlt;
    private final String _detailDivLogoImgSrc;
    private final List<String> _licensedComponents;
    private boolean       _showFooterImage = true;


    public CopyrightRenderer() throws MissingResourceException
    {
        // A null theme makes _themeName null, so the theme label lookup is skipped entirely.
        this((String) null);
    }

    public CopyrightRenderer(String themeName) throws MissingResourceException
    {
        this(themeName, true);
    }

    public CopyrightRenderer(String themeName, boolean showFooterImage) throws MissingResourceException
    {
        BundleManager bundleMgr = BundleManagerFactory.getInstance();
        BbResourceBundle tagsBundle = bundleMgr.getBundle("tags");

        _productName = LicenseManagerFactory.getInstance().getProductFamilyNameHtmlTm();
        String year = TagUtil.getCopyrightYear();
        MessageArgList msgList = new MessageArgList();
        msgList.put("date", new MessageArgument(year, MessageArgument.Type.STRING));
        _copyrightNotice = tagsBundle.getString("copyright.notice", msgList);
        _copyrightAccess = tagsBundle.getString("copyright.access");

        LicenseManager lm = LicenseManagerFactory.getInstance();
        // This reads the same getProductFamilyNameHtmlTm value as _productName, and both go to the
        // template under different names.
        _productFamilyName = lm.getProductFamilyNameHtmlTm();
        // The label is formatted with themeName as its argument; with no theme the template
        // receives null instead.
        _themeName = (null == themeName) ? null : bundleMgr.getBundle("license_info").getString("copyright.theme.label", themeName); 
        // The long product name is split on commas. "A,B" gives [A, B]; empty tokens are dropped,
        // so "A,,B" gives the same. Spaces are kept, so "A, B" gives ["A", " B"].
        _licensedComponents = getComponents(lm.getLongProductNameTm());
        
        // The logo paths are fixed and do not depend on the theme or the license.
        _logoImgSrc = "/images/ci/logos/Powered_Bb_050.png";
        _logoImgAlt = tagsBundle.getString("copyright.logo.alt");
                
        _detailDivLogoImgSrc = "/images/ci/logos/branding_Bb_learn_140.png";
        
        _showFooterImage = showFooterImage;
    }
    
    /**
     * Parse commaSeparatedValue and return a list of individual components.
     * 
     * @param commaSeparatedValue
     * @return List of components
     */
    private static List<String> getComponents(final String commaSeparatedValue)
    {
        // StringTokenizer returns no tokens for an empty string, so an empty name yields an empty
        // list.
        List<String> componentList = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(commaSeparatedValue, ",");
        while(tokenizer.hasMoreTokens())
        {
            componentList.add(tokenizer.nextToken());
        }
        return componentList;
    }
    
    /**
     * Write footer frame html into out writer.
     */
    public void render(Writer w)
    {
        // The template is loaded on each call, and render only copies the fields; all markup
        // decisions belong to the template.
        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/copyright.vm");
        
        template.setParameter("logoImgSrc", _logoImgSrc);
        template.setParameter("logoImgAlt", _logoImgAlt);
        template.setParameter("detailDivLogoImgSrc", _detailDivLogoImgSrc);
        template.setParameter("productName", _productName);
        template.setParameter("copyrightNotice", _copyrightNotice);
        template.setParameter("themeName", _themeName);
        template.setParameter("copyrightAccess", _copyrightAccess);
        template.setParameter("productFamilyName", _productFamilyName);
        template.setParameter("licensedComponents", _licensedComponents);
        template.setParameter("showFooterImage", _showFooterImage);

        template.evaluate(w);
    }
}
