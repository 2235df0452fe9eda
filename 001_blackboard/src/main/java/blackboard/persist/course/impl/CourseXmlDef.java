/*
 * Names the XML tags used for course data, adding to those inherited from CommonXmlDef; as
 * interface fields they are implicitly public static final. Several constant names differ from
 * their tag strings, so files should be read by the string value.
 */
package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseXmlDef extends CommonXmlDef
{
    String STR_XML_BATCHUID = "BATCHUID";
    String STR_XML_UUID = "UUID";
    String STR_XML_COURSE = "COURSE";
    String STR_XML_COURSEID = "COURSEID";
    String STR_XML_TITLE = "TITLE";
    String STR_XML_DESCRIPTION = "DESCRIPTION";
    /**
     * The tag is ISDESCRIBED, not HASDESCRIPTIONPAGE.
     */
    String STR_XML_HASDESCRIPTIONPAGE = "ISDESCRIBED";
    String STR_XML_ALLOWGUESTS = "ALLOWGUESTS";
    String STR_XML_ALLOWOBSERVERS = "ALLOWOBSERVERS";
    String STR_XML_ENROLLACCESSCODE = "ENROLLACCESSCODE";
    String STR_XML_REQUIREACCOUNTTOENROLL = "REQUIREACCOUNTTOENROLL";

    /**
     * The enrollment type is read from and written to the ALLOWENROLL tag.
     */
    String STR_XML_ENROLLMENTTYPE = "ALLOWENROLL";

    String STR_XML_SHOWEMAILINSR = "SHOWEMAILINSR";
    String STR_XML_SHOWLASTNAMEINSR = "SHOWLASTNAMEINSR";
    String STR_XML_SHOWSTUDENTIDINSR = "SHOWSTUDENTIDINSR";
    String STR_XML_SHOWFIRSTNAMEINSR = "SHOWFIRSTNAMEINSR";
    String STR_XML_SHOWPHONE1INSR = "SHOWPHONE1INSR";
    /**
     * The catalog flag uses the tag INCATALOG.
     */
    String STR_XML_SHOWINCATALOG = "INCATALOG";
    String STR_XML_ISLOCKEDOUT = "ISLOCKEDOUT";
    String STR_XML_ISCOLLAPSIBLE = "ISCOLLAPSIBLE";
    /**
     * This tag, unlike its neighbours, contains an underscore: ENFORCE_LOCALE.
     */
    String STR_XML_ENFORCELOCALE = "ENFORCE_LOCALE";

    String STR_XML_ENROLLEND = "ENROLLEND";

    String STR_XML_ENROLLSTART = "ENROLLSTART";
    String STR_XML_LOCALE = "LOCALE";
    String STR_XML_PACE = "PACING";

    String STR_XML_DURATION = "DURATION";

    String STR_XML_COURSESTART = "COURSESTART";
    String STR_XML_COURSEEND = "COURSEEND";
    String STR_XML_DAYSOFUSE = "DAYSOFUSE";
    String STR_XML_STORAGELIMITS = "STORAGELIMITS";
    String STR_XML_FEE = "FEE";
    String STR_XML_UPLOAD = "UPLOAD";
    String STR_XML_SERVICELEVEL = "SERVICELEVEL";
    /**
     * The navigation style tag is just STYLE.
     */
    String STR_XML_NAVSTYLE = "STYLE";
    String STR_XML_COLORBG = "COLORBG";
    String STR_XML_COLORFG = "COLORFG";
    String STR_XML_NAVIGATION = "NAVIGATION";
    String STR_XML_REGISTRY = "REGISTRY";
    String STR_XML_REGISTRYENTRY = "REGISTRYENTRY";
    String STR_XML_COURSETHEME = "COURSETHEME";
    String STR_XML_DEFAULTCONTENTVIEW = "DEFAULTCONTENTVIEW";
    String STR_XML_INSTITUTIONNAME = "INSTITUTIONNAME";
    /**
     * The banner tag is BANNER, without URL.
     */
    String STR_XML_BANNERURL = "BANNER";
    String STR_XML_HONORTERMAVAILABILITY = "HONORTERMAVAILABILITY";
    String STR_XML_SOFT = "SOFT";
    /**
     * The absolute constant maps to the tag HARD, paired with SOFT above.
     */
    String STR_XML_ABSOLUTE = "HARD";
    /**
     * Email enrollment requests use the tag EMAILENROLL.
     */
    String STR_XML_ALLOWEMAILENROLLREQUESTS = "EMAILENROLL";
}
