package blackboard.platform.security;

/**
 * The portal modules of a domain.
 */
public class ModuleCollection extends DomainCollection
{
  public ModuleCollection()
  {
    // The type is fixed to Module; a module collection cannot be built with any other type.
    super(DomainCollection.Type.Module);
  }
}
