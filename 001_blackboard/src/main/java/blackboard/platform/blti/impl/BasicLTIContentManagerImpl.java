/*
 * Parses Basic LTI link descriptors from XML and manages stored LTI links: their per-link
 * credentials and their gradebook items. Loading and deleting are handed to the content,
 * credential and gradable-item DAOs. The save overloads layer on each other: content is persisted
 * first so its Id exists, then credentials are written or removed, and finally a gradable item is
 * created, updated or deleted. The course/domain saveCredentials replaces every override for one
 * domain in a course with copies of a single template.
 */
package blackboard.platform.blti.impl;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.BasicLTIContentDAO;
import blackboard.persist.blti.BasicLTILinkCredentialDAO;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.blti.BasicLTIContentManager;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of BasicLTIContentManager interface.
 */

public class BasicLTIContentManagerImpl implements BasicLTIContentManager
{
  private static final String BLTI_XML_NS = "http://www.imsglobal.org/xsd/imsbasiclti_v1p0";
  private static final String LTICM_XML_NS = "http://www.imsglobal.org/xsd/imslticm_v1p0";
  private static final String LTICP_XML_NS = "http://www.imsglobal.org/xsd/imslticp_v1p0";
  
  /**
   * {@inheritDoc}
   */
  @Override
  public BasicLTIContent parseFromXML(Document doc)
  {
    try {
      Map<String,String> customParams = new HashMap<String,String>();
      String launchUrl = null;
      String secureLaunchUrl = null;
      BasicLTIContent.VendorInfo vendorInfo = null;
      
      Element root = doc.getDocumentElement();
      String rootNodeName = root.getNodeName();
      
      // Only these two root names, compared ignoring case, are read; any other root leaves both
      // URLs null, so the method returns null below.
      if (rootNodeName.equalsIgnoreCase("cartridge_basiclti_link") || 
          rootNodeName.equalsIgnoreCase("basic_lti_link"))
      {
        // See if there's a launch URL.
        Element launchUrlElem = (Element)root.getElementsByTagNameNS(BLTI_XML_NS, "launch_url").item(0);
        if (launchUrlElem != null)
        {
          // getElementsByTagNameNS searches all descendants and item(0) is the first in document
          // order, or null when none exist, so a missing element leaves the URL null.
          launchUrl = launchUrlElem.getTextContent().trim();          
        }

        // See if there's a secure launch URL.
        Element secureLaunchUrlElem = (Element)root.getElementsByTagNameNS(BLTI_XML_NS, "secure_launch_url").item(0);
        if (secureLaunchUrlElem != null)
        {
          secureLaunchUrl = secureLaunchUrlElem.getTextContent().trim();          
        }
        
        // Get (optional) custom parameters.
        Element customElem = (Element)root.getElementsByTagNameNS(BLTI_XML_NS, "custom").item(0);
        if (customElem != null)
        {
          NodeList params =  customElem.getElementsByTagNameNS(LTICM_XML_NS, "property");
          for (int i = 0; i < params.getLength(); i++)
          {
            Element param = (Element)params.item(i);
            // A property repeated with the same name attribute keeps the value of the last one,
            // since put overwrites earlier entries.
            customParams.put(param.getAttribute("name"), param.getTextContent().trim());
          }
        } 
        
        // Get (required) vendor info
        Element vendorElem = (Element)root.getElementsByTagNameNS(BLTI_XML_NS, "vendor").item(0);
        // A missing vendor, vendor code or vendor name throws here; the catch below logs it and
        // the method returns null instead of content.
        if (vendorElem == null)
        {
          throw new Exception("The vendor element is required.");
        }

        // The vendor element requires code and name.
        String code = null;
        String name = null;
        String description = null;
        String url = null;
        String email = null;
        
        Element codeElem = (Element)vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "code").item(0);
        if (codeElem != null)
        {
          code = codeElem.getTextContent().trim();
        }
        else
        {
          throw new Exception("Vendor code is required if vendor information is present.");
        }
        Element nameElem = (Element)vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "name").item(0);
        if (nameElem != null)
        {
          name = nameElem.getTextContent().trim();
        }
        else
        {
          throw new Exception("Vendor name is required if vendor information is present.");            
        }
        
        Element descriptionElem = (Element)vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "description").item(0);
        if (descriptionElem != null)
        {
          description = descriptionElem.getTextContent().trim();
        }
        
        Element urlElem = (Element)vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "url").item(0);
        if (urlElem != null)
        {
          url = urlElem.getTextContent().trim();
        }

        Element contactElem = (Element)vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "contact").item(0);
        if (contactElem != null)
        {
          Element emailElem = (Element)contactElem.getElementsByTagNameNS(LTICP_XML_NS, "email").item(0);
          if (emailElem != null)
          {
            email = emailElem.getTextContent().trim();
          }
        }
        vendorInfo = new BasicLTIContent.VendorInfo(code, name, description, url, email);
      }
      
      // Both URLs null or empty means no launchable link, so nothing is returned even when vendor
      // data was parsed.
      if (!StringUtil.notEmpty(launchUrl) && !StringUtil.notEmpty(secureLaunchUrl))
      {
        // Don't have anything with a URL.
        return null;
      }
      
      BasicLTIContent content = new BasicLTIContent();
      // With both URLs present, the secure one becomes the main URL and the plain one the
      // alternate; with only a plain URL, the alternate is left unset.
      if (StringUtil.notEmpty(secureLaunchUrl))
      {
        // Use secure launch URL if defined, with alternate as the non-secure url.
        content.setUrl(secureLaunchUrl);
        content.setAlternateUrl(launchUrl);
      }
      else
      {
        content.setUrl(launchUrl);
      }
      content.setVendorInfo(vendorInfo);
      content.setCustomParameters(customParams);
      
      return content;
    } 
    catch (Exception e)
    {
      // Every parse failure is logged at debug level only and reported to the caller as a null
      // result.
      LogServiceFactory.getInstance().logDebug("XML descriptor is not formatted correctly.", e);
    }
      return null;
  }
  
  /**
   * {@inheritDoc}
   */

  @Override
  public BasicLTIContent parseFromXML(String xml)
  {
    try
    {
      // Any Throwable from building or parsing the document is passed to
      // ExceptionUtil.checkForThreadDeath, logged at debug level, and turned into a null result.
      Document doc = XmlUtil.createDocFromString(xml);
      return parseFromXML(doc);
    }
    catch (Throwable e)
    {
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logDebug("XML descriptor is not formatted correctly.", e);
    }
    return null;
  }

  @Override
  public boolean isGradableLink(Content content)
  {
    BasicLTIGlobalSettingsManager settingsManager = BasicLTIGlobalSettingsManagerFactory.getInstance();

    // With grading switched off globally, no link counts as gradable, whatever is stored for it.
    if (!settingsManager.isGradingEnabled())
    {
      // return false if grading wasn't enabled
      return false;
    }
        
    // lookup in Framework first
    if (ContentHandlerInfo.BasicLTI.getHandle().equals(content.getContentHandler()))
    {
      // Links using the Basic LTI content handler are gradable only when a gradable item with a
      // valid primary key is tied to their content Id.
      return Id.isValidPkId(GradableItemDAO.get().getIdFromContentId(content.getId()));
    }
    else
    {
      // otherwise check whether it is a gradable placement link
      BasicLTIContentDAO dao = BasicLTIContentDAO.getInstance();
      // Links with any other content handler are checked as placement links through the content
      // DAO.
      return dao.isGradablePlacementLink(content.getId());
    }
  }

  @Override
  public BasicLTIContent loadById(Id contentId)
    throws KeyNotFoundException, PersistenceException
  {
    // The generic content loader returns Content, so a content Id that is not a Basic LTI link
    // fails on this cast with a ClassCastException.
    return (BasicLTIContent)ContentDbLoader.Default.getInstance().loadById(contentId);
  }

  @Override
  public BasicLTILinkCredential loadCredentialsForLink(Id contentId)
      throws KeyNotFoundException, PersistenceException
  {
    return BasicLTILinkCredentialDAO.getInstance().loadByContentId(contentId);
  }

  @Override
  public void deleteCredentialsForLink(Id contentId)
  {
    BasicLTILinkCredentialDAO.getInstance().deleteByContentId(contentId);
  }

  @Override
  public void deleteGradableItem(Id contentId)
  {
    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);
    // Content with no gradable item is left alone; a BbSecurityException from the delete is
    // swallowed, so the caller gets no signal of it.
    if (Id.isValid(gradableItemId))
    {
      try
      {
        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().
          deleteGradebookItem(gradableItemId);
      }
      catch (BbSecurityException e)
      {
        // NOP
      }
    }

  }

  @Override
  public List<BasicLTIContent> loadHeavyByCourseId(Id courseId) {
    return BasicLTIContentDAO.getInstance().loadHeavyByCourseId(courseId);
  }

  @Override
  public List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain)
  {
    return BasicLTIContentDAO.getInstance().loadByCourseIdAndDomain(courseId, domain);
  }

  @Override
  public int loadCountByCourseIdAndDomain(Id courseId, String domain)
  {
    return BasicLTIContentDAO.getInstance().loadCountByCourseIdAndDomain(courseId, domain);
  }

  @Override
  public void save(BasicLTIContent content, BasicLTILinkCredential linkSpecificCredentials) 
      throws PersistenceException, ValidationException {
    BasicLTILinkCredentialDAO credentialDao = BasicLTILinkCredentialDAO.getInstance();

    // Save the core data
    ContentDbPersister.Default.getInstance().persist(content);

    if (linkSpecificCredentials != null) {
      linkSpecificCredentials.setContentId(content.getId());
      credentialDao.persist(linkSpecificCredentials);
    } else {
      // A null credentials argument removes any existing per-link override for this content.
      credentialDao.deleteByContentId(content.getId());
    }

  }

  @Override
  public void save(BasicLTIContent content, BasicLTILinkCredential linkSpecificCredentials,
                   GradableItem gradableItem) 
      throws PersistenceException, ValidationException {
    // unset content Id signifies new settings
    boolean isNew = !Id.isValidPkId(content.getId());
    save(content,linkSpecificCredentials);
    
    if (null != gradableItem) {
      // The gradable item takes the content's title and Id, and the same handle as
      // LTI11LinkScoreProviderTool, so scores are routed to the link's provider.
      gradableItem.setTitle(content.getTitle());
      gradableItem.setCourseContentId(content.getId());
      gradableItem.setScoreProviderHandle("resource/x-bb-blti-link");
      try
      {
        // A BbSecurityException here is swallowed, so the content and credentials stay saved even
        // when the gradebook item is not.
        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(gradableItem);
      }
      catch (BbSecurityException e)
      {
        // NOP
      }
    } else if (!isNew) {
      // was previously a gradable item on this content item, so remove the item if no longer enabled.
      deleteGradableItem(content.getId());
    }
  }

  @Override
  public void saveCredentials(BasicLTILinkCredential linkSpecificCredentials)
  {
    BasicLTILinkCredentialDAO.getInstance().persist(linkSpecificCredentials);
  }

  @Override
  public void saveCredentials(Id courseId, String domain, BasicLTILinkCredential template)
  {
    // make sure all no longer required overrides are deleted
    BasicLTILinkCredentialDAO.getInstance().deleteByCourseIdAndDomain(courseId, domain);

    // add overrides to all links in this courseId/domain combination
    List<BasicLTIContent> all = loadByCourseIdAndDomain(courseId, domain);
    // The same template object is reused for each link; resetting its Id to UNSET before each
    // persist makes every call write a new row. With no matching links, only the deletion above
    // takes effect.
    for (BasicLTIContent content : all)
    {
      template.setId(Id.UNSET_ID);
      template.setContentId(content.getId());
      saveCredentials(template);
    }
  }
  
}
