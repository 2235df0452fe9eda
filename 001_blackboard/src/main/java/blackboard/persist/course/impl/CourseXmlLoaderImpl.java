/*
 * Builds a Course from a COURSE XML element, one section at a time, and keeps the Course's own
 * defaults wherever an element is missing. The InputStream overload parses the stream into a DOM
 * document and passes its root element to the element overload. Any failure there becomes a
 * PersistenceException with a localized message. String codes become enum values through the
 * CourseDbMap mappings, and a blank code falls back to that enum's DEFAULT. Nested BUTTON and
 * CLASSIFICATION elements go to loaders fetched by interface simple name, and registry entries get
 * fresh ids from _pm.
 */
package blackboard.persist.course.impl;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ButtonStyleXmlLoader;
import blackboard.persist.course.ClassificationXmlLoader;
import blackboard.persist.course.CourseXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.course.CourseThemeManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CourseXmlLoaderImpl extends BaseXmlLoader implements CourseXmlLoader, CourseXmlDef, ButtonStyleXmlDef,
    ClassificationXmlDef
{

  public Course load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Only a COURSE element is accepted; any other root raises IllegalArgumentException before a
    // Course is created.
    if (!rootElement.getNodeName().equals("COURSE"))
    {
      throw new IllegalArgumentException();
    }

    Course obj = new Course();

    // ID
    obj.setId(loadId(obj.getDataType(), rootElement));

    // COURSEID
    obj.setCourseId(XmlUtil.getValueElementValue(rootElement, "COURSEID"));

    // LOCALE
    {
      String locale = XmlUtil.getValueElementValue(rootElement, "LOCALE");
      // A missing or empty LOCALE leaves the Course's own locale in place instead of setting a
      // blank one.
      if (locale != null && locale.length() > 0)
      {
        obj.setLocale(locale);
      }
    }

    // BATCHUID
    obj.setBatchUid(XmlUtil.getValueElementValue(rootElement, "BATCHUID"));

    // TITLE
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));

    // DESCRIPTION
    obj.setDescription(XmlUtil.getElementValue(rootElement, "DESCRIPTION"));

    // dates
    {
      // loadDates returns the element that holds the date children, or null; when it is null all
      // four dates keep their defaults. Each date passes null as the fallback argument of
      // parseDate.
      Element e = loadDates(obj, rootElement);
      if (e != null)
      {
        obj.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(e, "COURSESTART"), null));
        obj.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(e, "COURSEEND"), null));
        obj.setEnrollmentStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(e, "ENROLLSTART"), null));
        obj.setEnrollmentEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(e, "ENROLLEND"), null));
      }
    }

    // flags
    {
      Element e = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
      if (e != null)
      {
        // Every flag passes the Course's current value as the fallback, so a flag missing from
        // FLAGS keeps its default.
        obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "ISAVAILABLE"), obj
            .getIsAvailable(false)));
        obj.setShowInCatalog(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "INCATALOG"), obj
            .getShowInCatalog()));
        obj.setHasDescriptionPage(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "ISDESCRIBED"),
            obj.getHasDescriptionPage()));

        // EMAILENROLL true gives EMAIL_ENROLLMENT and false gives INSTRUCTOR_LED. When it is
        // missing, the type stays email only if it already was.
        if (XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "EMAILENROLL"), obj
            .getEnrollmentType() == Course.Enrollment.EMAIL_ENROLLMENT))
        {
          obj.setEnrollmentType(Course.Enrollment.EMAIL_ENROLLMENT);
        }
        else
        {
          obj.setEnrollmentType(Course.Enrollment.INSTRUCTOR_LED);
        }

        obj.setIsLockedOut(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "ISLOCKEDOUT"), obj
            .getIsLockedOut()));
        obj.setAllowGuests(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "ALLOWGUESTS"), obj
            .getAllowGuests()));
        obj.setAllowObservers(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "ALLOWOBSERVERS"),
            obj.getAllowObservers()));
        obj.setIsLocaleEnforced(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e, "ENFORCE_LOCALE"),
            obj.getIsLocaleEnforced()));
        obj.setHonorTermAvailability(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(e,
            "HONORTERMAVAILABILITY"), obj.getHonorTermAvailability()));
      }
    }

    // A blank or missing DEFAULTCONTENTVIEW gives ContentView.DEFAULT; otherwise the code is
    // mapped through CONTENTVIEW_TYPE_MAPPING.
    String strViewTemp = XmlUtil.getValueElementValue(rootElement, "DEFAULTCONTENTVIEW");
    if (strViewTemp != null && strViewTemp.length() > 0)
    {
      obj.setDefaultViewContent((Course.ContentView) CourseDbMap.CONTENTVIEW_TYPE_MAPPING.stringToEnum(strViewTemp));
    }
    else
    {
      obj.setDefaultViewContent(Course.ContentView.DEFAULT);
    }

    // enrollment type
    {
      // This step always sets the enrollment type, so it replaces whatever the EMAILENROLL flag
      // chose above. A non-empty ALLOWENROLL is mapped, otherwise Enrollment.DEFAULT is used.
      String strTemp = XmlUtil.getValueElementValue(rootElement, "ALLOWENROLL");
      if (strTemp != null && strTemp.length() > 0)
      {
        obj.setEnrollmentType((Course.Enrollment) CourseDbMap.ENROLLMENT_TYPE_MAPPING.stringToEnum(strTemp));
      }
      else
      {
        obj.setEnrollmentType(Course.Enrollment.DEFAULT);
      }
    }

    // duration type
    {
      // Duration, pacing and service level follow the same pattern: the code is mapped when
      // non-empty, otherwise the enum's DEFAULT is set.
      String strTemp = XmlUtil.getValueElementValue(rootElement, "DURATION");
      if (strTemp != null && strTemp.length() > 0)
      {
        obj.setDurationType((Course.Duration) CourseDbMap.DURATION_TYPE_MAPPING.stringToEnum(strTemp));
      }
      else
      {
        obj.setDurationType(Course.Duration.DEFAULT);
      }
    }

    // pace type
    {
      String strTemp = XmlUtil.getValueElementValue(rootElement, "PACING");
      if (strTemp != null && strTemp.length() > 0)
      {
        obj.setPaceType((Course.Pace) CourseDbMap.PACE_TYPE_MAPPING.stringToEnum(strTemp));
      }
      else
      {
        obj.setPaceType(Course.Pace.DEFAULT);
      }
    }

    // service level type
    {
      String strTemp = XmlUtil.getValueElementValue(rootElement, "SERVICELEVEL");
      if (strTemp != null && strTemp.length() > 0)
      {
        obj.setServiceLevelType((Course.ServiceLevel) CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.stringToEnum(strTemp));
      }
      else
      {
        obj.setServiceLevelType(Course.ServiceLevel.DEFAULT);
      }
    }

    // NumDaysOfUse
    obj.setNumDaysOfUse(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, "DAYSOFUSE"), obj
        .getNumDaysOfUse()));
    
    // A DAYSOFUSE of -1, whether read from the XML or kept from the default, is stored as 0. For
    // example, an archive value of -1 becomes 0, while 30 stays 30.
    if(obj.getNumDaysOfUse() == -1 )
      obj.setNumDaysOfUse(0);
    
    // Fee
    obj.setFee(XmlUtil.parseFloat(XmlUtil.getValueElementValue(rootElement, "FEE"), obj.getFee()));

    // EnrollmentAccessCode
    obj.setEnrollmentAccessCode(XmlUtil.getValueElementValue(rootElement, "ENROLLACCESSCODE"));

    // InstitutionName
    obj.setInstitutionName(XmlUtil.getValueElementValue(rootElement, "INSTITUTIONNAME"));

    // storage limits
    {
      // When STORAGELIMITS is present, each of HARD, SOFT and UPLOAD falls back to the Course's
      // current limit.
      Element e = XmlUtil.getFirstNamedElement(rootElement, "STORAGELIMITS", false);
      if (e != null)
      {
        obj.setAbsoluteLimit(XmlUtil.parseLong(XmlUtil.getValueElementValue(e, "HARD"), obj
            .getAbsoluteLimit()));
        obj.setSoftLimit(XmlUtil
            .parseLong(XmlUtil.getValueElementValue(e, "SOFT"), obj.getSoftLimit()));
        obj.setUploadLimit(XmlUtil.parseLong(XmlUtil.getValueElementValue(e, "UPLOAD"), obj
            .getUploadLimit()));
      }
    }

    // banner image
    {
      // BANNER is wrapped in a BbFile only when non-empty. The persister writes an empty BANNER
      // for a course without a file, so such a course loads with no banner set.
      String strTemp = XmlUtil.getValueElementValue(rootElement, "BANNER");
      if (strTemp != null && strTemp.length() > 0)
      {
        BbFile file = new BbFile(strTemp);
        obj.setBannerImageFile(file);
      }
    }

    // navigation
    {
      Element navElement = XmlUtil.getFirstNamedElement(rootElement, "NAVIGATION", false);

      if (navElement != null)
      {
        String strTemp = XmlUtil.getValueElementValue(navElement, "STYLE");
        // STYLE is read only when NAVIGATION exists; a blank STYLE gives NavStyle.DEFAULT.
        if (StringUtil.notEmpty(strTemp))
        {
          obj.setNavStyle((Course.NavStyle) CourseDbMap.NAV_STYLE_MAPPING.stringToEnum(strTemp));
        }
        else
        {
          obj.setNavStyle(Course.NavStyle.DEFAULT);
        }

        obj.setNavColorFg(XmlUtil.getValueElementValue(navElement, "COLORFG"));
        obj.setNavColorBg(XmlUtil.getValueElementValue(navElement, "COLORBG"));
        obj
            .setIsNavCollapsible(XmlUtil.parseBoolean(
                XmlUtil.getValueElementValue(navElement, "ISCOLLAPSIBLE"), obj
                    .getIsNavCollapsible()));
        
        // The theme is stored in the XML by its name key, as the persister writes it, and is
        // turned back into a theme id through CourseThemeManager.
        strTemp = XmlUtil.getValueElementValue(navElement, "COURSETHEME");
        if (StringUtil.notEmpty(strTemp))
        {
          obj.setCourseThemeId(CourseThemeManager.Factory.getInstance().getThemeIdByNameKey(strTemp));
        }
      }
    }

    // button style
    {
      Element buttonElement = XmlUtil.getFirstNamedElement(rootElement, "BUTTON", false);
      if (buttonElement != null)
      {
        // The button style loader is looked up by the simple name of its interface and parses the
        // BUTTON element found under the root.
        ButtonStyleXmlLoader bsLoader = (ButtonStyleXmlLoader) getLoader(ButtonStyleXmlLoader.class
            .getSimpleName());

        obj.setButtonStyle(bsLoader.load(buttonElement));
      }
    }

    // classification
    {
      Element classElement = XmlUtil.getFirstNamedElement(rootElement, "CLASSIFICATION", false);
      if (classElement != null)
      {
        ClassificationXmlLoader clsLoader = (ClassificationXmlLoader) getLoader(ClassificationXmlLoader.class
            .getSimpleName());
        obj.setClassification(clsLoader.load(classElement));
      }
    }

    // registry
    {
      Element regElement = XmlUtil.getFirstNamedElement(rootElement, "REGISTRY", false);
      if (regElement != null)
      {
        Registry reg = new Registry();

        CourseRegistryEntry regEntry = null;
        int nLoop = 0;
        Element entry = null;
        // getElementsByTagName matches REGISTRYENTRY descendants at any depth, in document order.
        // The loop ends when item() returns null one past the last index.
        NodeList entryList = regElement.getElementsByTagName("REGISTRYENTRY");
        while ((entry = (Element) entryList.item(nLoop++)) != null)
        {
          regEntry = new CourseRegistryEntry(entry.getAttribute("key"), entry.getAttribute("value"));
          // Each entry gets a new id built from a fresh key. It is linked to the course id set at
          // the top of this method, so the id must be loaded before this step.
          regEntry.setId(_pm.generateId(CourseRegistryEntry.DATA_TYPE, XmlUtil.createKey()));
          regEntry.setCourseId(obj.getId());
          reg.addEntry(regEntry);
        }

        obj.setRegistry(reg);
      }
    }
    
    String uuid = XmlUtil.getValueElementValue(rootElement, "UUID");
    
    // A UUID that fails isPotentiallyValidUuid is not set; an error naming the course id is logged
    // and loading continues.
    if (UuidFactory.isPotentiallyValidUuid(uuid))
    {
      obj.setUuid(uuid);
    }
    else
    {
      LogServiceFactory.getInstance().logError("Not setting UUID on Course id:" + obj.getId() + 
          " because it is invalid in the archive: " + uuid);
    }

    return obj;
  }

  public Course load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // The parsed document's root element must be COURSE for the element overload to accept it.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      // The catch takes any Exception, so the IllegalArgumentException for a wrong root also
      // arrives as a PersistenceException, with the original kept as the cause.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }
}
