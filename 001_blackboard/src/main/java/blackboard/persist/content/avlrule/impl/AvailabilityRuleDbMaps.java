package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps the adaptive release rules of content items to avl_rule and their criteria to
 * avl_criteria (the ACL criteria's members are in the avl_crit_acl_* tables). Types are stored by
 * their field names.
 */
public class AvailabilityRuleDbMaps
{
  public static final DbObjectMap RULE_MAP = new DbBbObjectMap(AvailabilityRule.class, "avl_rule");
  public static final DbObjectMap CRITERIA_MAP = new DbBbObjectMap(AvailabilityCriteria.class, "avl_criteria");

  static
  {
    // These map field names are the property names the loaders filter on: id, ContentId and Type.
    RULE_MAP.addMapping(new IdMapping("id", AvailabilityRule.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    RULE_MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Use.INPUT, Use.INPUT,
                                      false));
    RULE_MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    // The type is stored by field name, so renaming an enum field changes what is written to
    // rule_type.
    BbEnumMapping type = new BbEnumMapping("Type", "rule_type", Use.INPUT, Use.INPUT, false);
    type.bind(AvailabilityRule.Type.USER_DEFINED, AvailabilityRule.Type.USER_DEFINED.toFieldName());
    type.bind(AvailabilityRule.Type.SYSTEM_DEFINED, AvailabilityRule.Type.SYSTEM_DEFINED.toFieldName());
    // DEFAULT is not bound to a stored name. It is only the mapping's default.
    type.setDefault(AvailabilityRule.Type.DEFAULT);
    RULE_MAP.addMapping(type);

    CRITERIA_MAP.addMapping(new IdMapping("id", AvailabilityCriteria.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // RuleId links a criterion to avl_rule.pk1. The join in loadCountByContentIdAndType depends on
    // this property name.
    CRITERIA_MAP.addMapping(new IdMapping("RuleId", AvailabilityRule.DATA_TYPE, "avl_rule_pk1", Use.INPUT, Use.INPUT,
                                          false));
    CRITERIA_MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    CRITERIA_MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    CRITERIA_MAP.addMapping(new IdMapping("GradebookColumnId", OutcomeDefinition.DATA_TYPE, "gradebook_main_pk1",
                                          Use.INPUT, Use.INPUT, false));
    // loadCountByReviewedContentId filters on this property.
    CRITERIA_MAP.addMapping(new IdMapping("ReviewedContentId", Content.DATA_TYPE, "reviewed_content_pk1", Use.INPUT,
                                          Use.INPUT, false));
    BbEnumMapping ruleType = new BbEnumMapping("RuleType", "criteria_type", Use.INPUT, Use.INPUT, false);
    // Only the types listed here get a stored name. A new RuleType must be added to this array.
    for (AvailabilityCriteria.RuleType t : new AvailabilityCriteria.RuleType[] { AvailabilityCriteria.RuleType.DATE_RANGE,
        AvailabilityCriteria.RuleType.ACL, AvailabilityCriteria.RuleType.GRADE_RANGE,
        AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT, AvailabilityCriteria.RuleType.GRADE_COMPLETED,
        AvailabilityCriteria.RuleType.CONTENT_REVIEWED })
    {
      ruleType.bind(t, t.toFieldName());
    }
    ruleType.setDefault(AvailabilityCriteria.RuleType.DEFAULT);
    CRITERIA_MAP.addMapping(ruleType);
  }
}
