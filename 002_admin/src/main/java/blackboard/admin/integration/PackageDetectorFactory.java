/*
 * Maps LMS type names to LMSType constants and builds the package detector for a type; CE4 and
 * Vista have detectors, AS9 has none.
 */
package blackboard.admin.integration;

import blackboard.admin.integration.extension.ce.CE4PackageDetectorImpl;
import blackboard.admin.integration.extension.vista.VistaPackageDetectorImpl;

import java.util.HashMap;

public class PackageDetectorFactory
{
  public enum LMSType
  {
    CE4_PACKAGE("CE4"),
    VISTA_PACKAGE("CE6", "VISTA"),
    AS9_PACKAGE("AS9");

    /**
     * Each constant puts all its names into the shared typeMap as the enum is initialized, so
     * several names can lead to one constant.
     */
    LMSType(String... type)
    {
      for (String aType : type)
      {
        typeMap.put(aType, this);
      }
    }

    public static LMSType getInstance(String type)
    {
      // Upper-cases before lookup, so "vista", "Vista" and "CE6" all give VISTA_PACKAGE; an
      // unknown name gives null.
      return typeMap.get(type.toUpperCase());
    }

  };

  public static PackageDetector getDetector(PackageDetectorFactory.LMSType lmsType, String packagesFolder)
  {
    switch (lmsType)
    {
      case CE4_PACKAGE: return new CE4PackageDetectorImpl(packagesFolder);
      case VISTA_PACKAGE: return new VistaPackageDetectorImpl(packagesFolder);
      // AS9_PACKAGE reaches here, so callers get null for it.
      default: return null;
    }
  }

  private final static HashMap<String, LMSType> typeMap = new HashMap<String, LMSType>();

}
