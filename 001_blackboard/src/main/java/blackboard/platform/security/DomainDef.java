/*
 * Attribute keys under which Domain and DomainStatistics store their values in the inherited
 * attribute map; renaming one changes the key that every matching getter and setter reads.
 */
package blackboard.platform.security;

import blackboard.data.BbObjectDef;

public interface DomainDef extends BbObjectDef
{

  String NAME = "name";
  String BATCH_UID = "batchUid";
  String DESCRIPTION = "description";
  String IS_DEFAULT = "isDefault";
  String IS_MANUAL = "isManual";
  String ADMIN_COUNT = "adminCount";  
  String COURSE_COLLECTION = "courseCollection";
  String ORG_COLLECTION = "orgCollection";
  String USER_COLLECTION = "userCollection";
  String TAB_COLLECTION = "tabCollection";
  String MODULE_COLLECTION = "moduleCollection";
}
