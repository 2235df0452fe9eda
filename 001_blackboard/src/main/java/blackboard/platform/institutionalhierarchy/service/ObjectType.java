package blackboard.platform.institutionalhierarchy.service;

/**
 * The kinds of object that can be associated with nodes of the institutional hierarchy.
 */
public enum ObjectType
{
  /**
   * Each constant selects its own association table and object column in
   * NodeAssociationManagerImpl.
   */
  Course, Organization, Module, User, Tab
}
