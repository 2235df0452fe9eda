/*
 * Writes a Course as a COURSE element built in the given Document, in the layout the loader reads.
 * The inclusions set, checked through CourseSettingCXHelper, decides which groups of settings are
 * written. These are enrollment, language, duration, availability, guests, observers, banner image
 * and navigation. Identity, title, description, catalog and email flags, service level,
 * institution name and storage limits are written in every case. Button style and classification
 * come from persisters fetched by interface simple name and are appended under the root element.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseSettingCXHelper;
import blackboard.data.registry.RegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ButtonStyleXmlPersister;
import blackboard.persist.course.ClassificationXmlPersister;
import blackboard.persist.course.CourseXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.course.CourseThemeManager;
import blackboard.xml.XmlUtil;

import java.util.Collection;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CourseXmlPersisterImpl extends BaseXmlPersister implements CourseXmlPersister, CourseXmlDef
{
  public Element persist(Course obj, Document doc, Set<String> inclusions) throws ValidationException, PersistenceException
  {
    Element rootElement = XmlUtil.buildElement(doc, "COURSE", null);

    persistId(obj, rootElement);
    
    // These four inclusion checks are computed once because each one gates fields in several
    // sections below.
    boolean includeEnrollment = CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.ENROLLMENT);
    boolean includeLanguage   = CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.LANGUAGE_PACK);
    boolean includeDuration   = CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.DURATION);
    boolean includeAvailability = CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.AVAILABILITY);

    XmlUtil.buildChildValueElement(doc, rootElement, "COURSEID", obj.getCourseId());
    if(includeLanguage) {
      String locale = obj.getLocale();
      // LOCALE is written only when language settings are included and the locale is non-empty,
      // which matches the loader skipping a blank value.
      if (locale != null && locale.length() > 0) 
      {
        XmlUtil.buildChildValueElement(doc, rootElement, "LOCALE", obj.getLocale());
      }
    } 
    // BATCHUID
    XmlUtil.buildChildValueElement(doc, rootElement, "BATCHUID", obj.getBatchUid());
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getTitle());
    XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", obj.getDescription());

    {
      // persistDates gives the parent element for the date children. Course dates need the
      // duration setting and enrollment dates need the enrollment setting.
      Element e = persistDates(obj, doc, rootElement);
      if(includeDuration) 
      {
        XmlUtil.buildChildValueElement(doc, e, "COURSESTART", XmlUtil.formatDate(obj.getStartDate(false)));
        XmlUtil.buildChildValueElement(doc, e, "COURSEEND", XmlUtil.formatDate(obj.getEndDate(false)));
      }
      if (includeEnrollment)
      {
        XmlUtil.buildChildValueElement(doc, e, "ENROLLSTART", XmlUtil.formatDate(obj
          .getEnrollmentStartDate()));
        XmlUtil.buildChildValueElement(doc, e, "ENROLLEND", XmlUtil.formatDate(obj
          .getEnrollmentEndDate()));
      }
    }

    {
      // FLAGS is always created, even when only the catalog, description and email flags go into
      // it. On load, any flag left out keeps the Course default.
      Element e = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
      if(includeAvailability)
      {
        XmlUtil.buildChildValueElement(doc, e, "ISAVAILABLE", String.valueOf(obj.getIsAvailable(false)));
        XmlUtil.buildChildValueElement(doc, e, "HONORTERMAVAILABILITY", String.valueOf(obj.getHonorTermAvailability()));
      }
      XmlUtil.buildChildValueElement(doc, e, "INCATALOG", String.valueOf(obj.getShowInCatalog()));
      XmlUtil.buildChildValueElement(doc, e, "ISDESCRIBED", String.valueOf(obj.getHasDescriptionPage()));
      // EMAILENROLL is written whatever the inclusions are, and is true exactly when the
      // enrollment type is EMAIL_ENROLLMENT.
      XmlUtil.buildChildValueElement(doc, e, "EMAILENROLL", String.valueOf(obj.getEnrollmentType() == Course.Enrollment.EMAIL_ENROLLMENT));
      if(includeAvailability)
      {
        XmlUtil.buildChildValueElement(doc, e, "ISLOCKEDOUT", String.valueOf(obj.getIsLockedOut()));
      }
      if(CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.ALLOW_GUESTS))
      {
        XmlUtil.buildChildValueElement(doc, e, "ALLOWGUESTS", String.valueOf(obj.getAllowGuests()));
      }
      if(CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.ALLOW_OBSERVERS))
      {
        XmlUtil.buildChildValueElement(doc, e, "ALLOWOBSERVERS", String.valueOf(obj.getAllowObservers()));
      }
      if(includeLanguage) 
      {
        XmlUtil.buildChildValueElement(doc, e, "ENFORCE_LOCALE", String.valueOf(obj.getIsLocaleEnforced()));
      }
    }

    // The mapped enrollment code is computed in every case but written only with the enrollment
    // setting. Without ALLOWENROLL, the loader sets Enrollment.DEFAULT.
    String strTemp = CourseDbMap.ENROLLMENT_TYPE_MAPPING.enumToString(obj.getEnrollmentType());
    if(includeEnrollment) 
    {
      XmlUtil.buildChildValueElement(doc, rootElement, "ALLOWENROLL", strTemp);
    }

    if(includeDuration)
    {
      // duration
      strTemp = CourseDbMap.DURATION_TYPE_MAPPING.enumToString(obj.getDurationType(false));
      XmlUtil.buildChildValueElement(doc, rootElement, "DURATION", strTemp);

      // pace
      strTemp = CourseDbMap.PACE_TYPE_MAPPING.enumToString(obj.getPaceType());
      XmlUtil.buildChildValueElement(doc, rootElement, "PACING", strTemp);
      
    }
    // service level
    strTemp = CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.enumToString(obj.getServiceLevelType());
    // The service level is written whatever the inclusions are.
    XmlUtil.buildChildValueElement(doc, rootElement, "SERVICELEVEL", strTemp);
    
    // NumDaysOfUse
    if (includeDuration)
    {
      // DAYSOFUSE belongs to the duration group. The loader turns a stored -1 into 0.
      XmlUtil.buildChildValueElement( doc, rootElement, "DAYSOFUSE",  Integer.toString(obj.getNumDaysOfUse(false)) );
    }
    if (includeEnrollment)
    {
      // Fee
      XmlUtil.buildChildValueElement( doc, rootElement, "FEE",  Float.toString(obj.getFee()) );
      
      // EnrollmentAccessCode
      XmlUtil.buildChildValueElement( doc, rootElement, "ENROLLACCESSCODE", obj.getEnrollmentAccessCode() );
    }

    // InstitutionName
    XmlUtil.buildChildValueElement(doc, rootElement, "INSTITUTIONNAME", obj.getInstitutionName());

    // storage limits
    {
      // The storage limits are written in every case, each as a decimal long.
      Element e = XmlUtil.buildChildElement(doc, rootElement, "STORAGELIMITS", null);
      XmlUtil.buildChildValueElement(doc, e, "HARD", Long.toString(obj.getAbsoluteLimit()));
      XmlUtil.buildChildValueElement(doc, e, "SOFT", Long.toString(obj.getSoftLimit()));
      XmlUtil.buildChildValueElement(doc, e, "UPLOAD", Long.toString(obj.getUploadLimit()));
    }

    // banner image
    if(CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.BANNER_IMAGE))
    {
      // A course without a banner file still gets an empty BANNER element, which the loader
      // ignores.
      if (obj.getBannerImageFile() != null)
      {
        XmlUtil.buildChildValueElement(doc, rootElement, "BANNER", obj.getBannerImageFile().getPath());
      } else {
        XmlUtil.buildChildValueElement(doc, rootElement, "BANNER", "");
      }
    }

    // navigation
    if(CourseSettingCXHelper.isSettingIncluded(inclusions, CourseSettingCXHelper.NAV_SETTINGS))
    {
      // The navigation group also controls the button style and DEFAULTCONTENTVIEW, but both are
      // attached to the root element rather than NAVIGATION, which is where the loader looks for
      // them.
      Element navElement = XmlUtil.buildChildElement(doc, rootElement, "NAVIGATION", null);
      strTemp = CourseDbMap.NAV_STYLE_MAPPING.enumToString(obj.getNavStyle());
      XmlUtil.buildChildValueElement(doc, navElement, "STYLE", strTemp);
      XmlUtil.buildChildValueElement(doc, navElement, "COLORFG", obj.getNavColorFg());
      XmlUtil.buildChildValueElement(doc, navElement, "COLORBG", obj.getNavColorBg());
      XmlUtil.buildChildValueElement(doc, navElement, "ISCOLLAPSIBLE", String.valueOf(obj
          .getIsNavCollapsible()));
      
      // button style
      if(obj.getButtonStyle() != null)
      {
        ButtonStyleXmlPersister bsPersister = (ButtonStyleXmlPersister) getPersister(ButtonStyleXmlPersister.class
            .getSimpleName());
        rootElement.appendChild(bsPersister.persist(obj.getButtonStyle(), doc));
      }
      
      Id themeId = obj.getCourseThemeId();
      // COURSETHEME is written only for a valid theme id, and it holds the theme's name key
      // instead of the id.
      if(Id.isValid(themeId))
      {
        String themeNameKey = CourseThemeManager.Factory.getInstance().getThemeNameKey(themeId);
        XmlUtil.buildChildValueElement(doc, navElement, "COURSETHEME", themeNameKey);
      }

      // default course view
      String strViewTemp = CourseDbMap.CONTENTVIEW_TYPE_MAPPING.enumToString(obj.getDefaultViewContent());
      // When navigation settings are excluded this element is absent, and the loader then uses
      // ContentView.DEFAULT.
      XmlUtil.buildChildValueElement(doc, rootElement, "DEFAULTCONTENTVIEW", strViewTemp);
    }

    // classification
    if (obj.getClassification() != null)
    {
      // The classification is written whenever it is set, whatever the inclusions are.
      ClassificationXmlPersister clsPersister = (ClassificationXmlPersister) getPersister(ClassificationXmlPersister.class
          .getSimpleName());
      rootElement.appendChild(clsPersister.persist(obj.getClassification(), doc));
    }

    // registry
    if (obj.getRegistry() != null)
    {
      // Entries keep only key and value as attributes; entry ids are not written because the
      // loader generates new ones.
      Element regElement = XmlUtil.buildChildElement(doc, rootElement, "REGISTRY", null);

      Collection<RegistryEntry> entries = obj.getRegistry().entries();
      for (RegistryEntry entry : entries)
      {
        Element entryElement = XmlUtil.buildChildElement(doc, regElement, "REGISTRYENTRY", null);
        entryElement.setAttribute("key", entry.getKey());
        entryElement.setAttribute("value", entry.getValue());
      }
    }
    
    // The raw UUID is written as stored. The loader keeps it only if isPotentiallyValidUuid
    // accepts it.
    XmlUtil.buildChildValueElement(doc, rootElement, "UUID", obj.getRawUuid());

    return rootElement;
  }

}
