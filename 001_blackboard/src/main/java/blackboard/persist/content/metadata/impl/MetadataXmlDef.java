/*
 * Gathers the XML tag and attribute names for metadata so that the XML loader and persister share
 * one spelling; the constants of CommonXmlDef are reachable through this interface as well.
 */
package blackboard.persist.content.metadata.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Metadata XML data store definition interface. Contains the string constants
 * used by Metadata XML persistence objects.
 */
public interface MetadataXmlDef extends CommonXmlDef
{
  public static final String STR_XML_ATTR_SOURCE        = "source";
  public static final String STR_XML_CATALOG            = "CATALOG";
  /**
   * CONTRIBUTORS and CONTRIBUTOR differ by a single trailing letter.
   */
  public static final String STR_XML_CONTRIBUTOR        = "CONTRIBUTOR";
  public static final String STR_XML_CONTRIBUTORS       = "CONTRIBUTORS";
  public static final String STR_XML_DATE               = "DATE";
  /**
   * DESCRIPTION, LANGUAGE, ISNOCOST, HASRESTRICTIONS and RESTRICTIONDESCRIPTION spell the
   * MetadataDbMap property names in upper case, as NAME, ROLE, ORGANIZATION and DATE do for
   * ContributorDbMap.
   */
  public static final String STR_XML_DESCRIPTION        = "DESCRIPTION";
  public static final String STR_XML_FORMAT             = "FORMAT";
  public static final String STR_XML_HASRESTRICTIONS    = "HASRESTRICTIONS";
  public static final String STR_XML_ISNOCOST           = "ISNOCOST";
  public static final String STR_XML_LANGUAGE           = "LANGUAGE";
  public static final String STR_XML_METADATA           = "METADATA";
  public static final String STR_XML_NAME               = "NAME";
  public static final String STR_XML_ORGANIZATION       = "ORGANIZATION";
  public static final String STR_XML_RESTRICTIONDESCRIPTION = "RESTRICTIONDESCRIPTION";
  public static final String STR_XML_ROLE               = "ROLE";
}
