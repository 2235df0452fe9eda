/*
 * Describes one typed set of objects belonging to a Domain, with availability, list and inclusion
 * settings. It recalculates its membership by running a stored procedure chosen from its type. The
 * owning Domain must be set first, since calculate reads the domain's id and manual flag through
 * it. Type maps each kind to its collection class, display label and procedure stub, and Include
 * names the inclusion modes.
 */
package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.sql.Connection;

public class DomainCollection
{
  /**
   * Back-reference set by Domain's collection getters; while it is null, getDomainId returns null
   * and isDomainManual returns false.
   */
  private Domain _domain;
  private boolean _checkAvailability;
  private boolean _availabilityValue;
  private boolean _checkList;
  private Include _includeObjects = Include.None;
  private final Type _type;

  public DomainCollection(DomainCollection.Type type)
  {
    _type = type;
  }

  public Id getDomainId()
  {
    return (null == _domain ? null : _domain.getId());
  }

  public boolean isDomainManual()
  {
    return (null == _domain ? false : _domain.isManual());
  }

  public Domain getDomain()
  {
    return (_domain);
  }

  public void setDomain(Domain domain)
  {
    _domain = domain;
  }

  public boolean getAvailabilityValue()
  {
    return (_availabilityValue);
  }

  public void setAvailabilityValue(boolean availabilityValue)
  {
    _availabilityValue = availabilityValue;
  }

  public boolean getCheckAvailability()
  {
    return (_checkAvailability);
  }

  public void setCheckAvailability(boolean checkAvailability)
  {
    _checkAvailability = checkAvailability;
  }

  public boolean getCheckList()
  {
    return (_checkList);
  }

  public void setCheckList(boolean checkList)
  {
    _checkList = checkList;
  }

  public DomainCollection.Type getType()
  {
    return (_type);
  }

  public DomainCollection.Include getIncludeObjects()
  {
    return (_includeObjects);
  }

  public void setIncludeObjects(DomainCollection.Include includeObjects)
  {
    _includeObjects = includeObjects;
  }

  /**
   * Builds the procedure name from the type stub, so Course gives pop_domain_course_coll and
   * Organization gives pop_domain_organization_coll. It binds the domain id as the one input and
   * runs the procedure. A ValidationException from the id check is rewrapped as
   * PersistenceException, so callers see a single exception type.
   */
  public void calculate() throws PersistenceException
  {
    // Returns without running the procedure when the owning domain is manual;
    // Domain.calculateCollections makes the same check before calling here.
    if (isDomainManual())
    {
      return;
    }
    
    try {
      String proc = String.format("pop_domain_%s_coll", DomainCollection.Type.getProcStub(_type));
      SimpleProcedureQuery query = new SimpleProcedureQuery(proc);
      query.addInputParameter(new IdMapping("domainId", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.NONE, Mapping.Use.NONE, false), getDomainId());
      runQuery(query, null);
    } catch (ValidationException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Refuses to run unless getDomainId passes Id.isValidPkId, throwing ValidationException
   * otherwise. The connection is handed to the query unchanged, and calculate passes null.
   */
  protected void runQuery(Query query, Connection con) throws ValidationException, PersistenceException
  {
    if(!Id.isValidPkId(getDomainId()))
    {
      throw new ValidationException("illegal domainId");
    }

    query.run(con);
  }

  /**
   * Seven codes are listed for the seven constants, in the same order.
   */
  @EnumValueMapping(
    values = {"U", "C", "O", "T", "G", "M", "-"}
  )
  public static enum Type
  {
    User,
    Course,
    Organization,
    Tab,
    TabGroup,
    Module,
    Other;

    // Creates an empty collection for a type. Course and Organization both use CourseCollection
    // with the type passed through, and Other falls to a plain DomainCollection typed Other.
    public static DomainCollection getCollectionInstance(Type type)
    {
      switch (type)
      {
        case User:
          return new UserCollection();

        case Course:
          return new CourseCollection(Course);

        case Organization:
          return new CourseCollection(Organization);

        case Tab:
          return new TabCollection();

        case TabGroup:
          return new TabGroupCollection();
          
        case Module:
          return new ModuleCollection();

        default:
          return new DomainCollection(Other);
      }
    }

    // Looks up the label in the domain bundle; TabGroup and Other have no key here and return an
    // empty string.
    public static String getDisplayName(Type type)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("domain");
      String name = "";

      switch (type)
      {
        case User:
          name = bundle.getString("managecollections.colltype.user");
          break;

        case Course:
          name = bundle.getString("managecollections.colltype.course");
          break;

        case Organization:
          name = bundle.getString("managecollections.colltype.org");
          break;

        case Tab:
          name = bundle.getString("managecollections.colltype.tab");
          break;

        case Module:
          name = bundle.getString("managecollections.colltype.module");
          break;

        default:
          break;
      }

      return (name);
    }

    // TabGroup and Other get an empty stub, so only the five types held by Domain get a named
    // procedure.
    public static String getProcStub(Type type)
    {
      String stub = "";
      switch (type)
      {
        case User:
          stub = "user";
          break;

        case Course:
          stub = "course";
          break;

        case Organization:
          stub = "organization";
          break;

        case Tab:
          stub = "tab";
          break;

        case Module:
          stub = "module";
          break;
          
        default:
          break;
      }

      return (stub);
    }
  }

  @EnumValueMapping(
    values = {"A", "N", "C"}
  )
  public static enum Include
  {
    All,
    None,
    ByCriteria;
  }
}
