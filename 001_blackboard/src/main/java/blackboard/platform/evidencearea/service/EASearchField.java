package blackboard.platform.evidencearea.service;

/**
 * The fields evidence areas can be searched by.
 */
public enum EASearchField
{
  TITLE, DESCRIPTION, OWNER, TEMPLATE
}
