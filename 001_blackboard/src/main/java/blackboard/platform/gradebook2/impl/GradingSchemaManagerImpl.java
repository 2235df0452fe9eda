/*
 * Implements the grading schema manager on top of GradingSchemaDAO and GradingSchemeSymbolDAO for
 * course schemas, and on separate DAOs for the default schema. Every public method except
 * getDefaultCustomGradingSchemaSymbols first runs a gradebook security check, passing the
 * _securityCheck flag fixed at construction. Reads attach symbol lists to tabular course schemas.
 * Writes store the schema before replacing its symbols, and removal deletes the symbols before the
 * schema.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaManager;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GradingSchemaManagerImpl implements GradingSchemaManager
{
  //~ Constructors
  GradingSchemaManagerImpl(boolean securityCheck)
  {
    // The flag is handed to each GradebookSecurityUtil check below.
    _securityCheck = securityCheck;
  }

  @Override
  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException
  {
    // This read needs only permission to view users' grades; the other methods need full gradebook
    // access.
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);
    List<GradingSchema> gradingSchemaLst = GradingSchemaDAO.get().getGradingSchemeForCourse(courseId, bookVersionNumber);
    // All symbols for the course are loaded in one query and split per schema below, instead of
    // one query per schema.
    List<GradingSchemaSymbol> gradingSchemaSymLst = GradingSchemeSymbolDAO.get().getSymbolForCourse(courseId);

    for (GradingSchema gradingSchema : gradingSchemaLst)
    {
      if (gradingSchema.getScaleType() == BaseGradingSchema.Type.TABULAR)
      {
        // getSymbols returns null when no symbol matches, so such a tabular schema gets null
        // symbols.
        gradingSchema.setSymbols(getSymbols(gradingSchemaSymLst, gradingSchema.getGradingSchemaId()));
      }
    }

    return gradingSchemaLst;
  }

  /**
   * A linear scan keeps the symbols whose schema id equals schemaId, in list order. The list is
   * created only on the first match, so no match returns null.
   */
  private List<GradingSchemaSymbol> getSymbols(List<GradingSchemaSymbol> gradingSchemaSymLst, Id schemaId)
  {
    List<GradingSchemaSymbol> gSymLst = null;
    for (GradingSchemaSymbol sym : gradingSchemaSymLst)
    {
      if (schemaId.equals(sym.getGradingSchemaId()))
      {
        if (gSymLst == null)
        {
          gSymLst = new ArrayList<GradingSchemaSymbol>();
        }
        gSymLst.add(sym);
      }
    }
    return gSymLst;
  }

  @Override
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Version 0 is passed as the gradebook version used for the inuse count.
    List<GradingSchema> schemas = GradingSchemaDAO.get().getGradingSchemeForCourse(courseId, 0);

    // Make score grading schemas first
    List<GradingSchema> schemasScoreFirst = new ArrayList<>();

    for (GradingSchema schema : schemas)
    {
      if (schema.getScaleType() == BaseGradingSchema.Type.SCORE)
      {
        // Inserting at index 0 reverses score schemas relative to query order. Example: S1(score),
        // T1, S2(score) gives [S1], then [S1, T1], then [S2, S1, T1].
        schemasScoreFirst.add(0, schema);
      }
      else
      {
        schemasScoreFirst.add(schema);
      }
    }

    return schemasScoreFirst;
  }

  @Override
  public void createGradingSchema(GradingSchema schema) throws BbSecurityException
  {
    // Symbols are processed by default.
    createGradingSchema(schema, true);
  }

  @Override
  public void createGradingSchema(GradingSchema schema, boolean processSymbols) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // Add Grading schema
    GradingSchemaDAO.get().persist(schema);
    
    // With processSymbols false, only the schema row is written and existing symbols are left
    // untouched.
    if (processSymbols)
    {
      GradingSchemeSymbolDAO symbolDAO = GradingSchemeSymbolDAO.get();
  
      // Remove symbols for this grading schema if any
      symbolDAO.deleteBySchemaId(schema.getId());
  
      // Insert any symbols belonging to the schema
      final List<GradingSchemaSymbol> symbols = schema.getSymbols();
      // A non-tabular schema ends with no symbols after the delete above.
      if (schema.isTabular() && symbols != null)
      {
        for (Iterator<GradingSchemaSymbol> it = symbols.iterator(); it.hasNext();)
        {
          final GradingSchemaSymbol s = it.next();
          // Clears any id the symbol carries, since the rows with its old id were just deleted.
          s.setId(Id.UNSET_ID);
          s.setGradingSchemaId(schema.getId());
          symbolDAO.persist(s);
        }
      }
    }
  }

  @Override
  public void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // Update the default grading schema title
    _defaultGradingSchemaDAO.updateTitle(schema.getTitle());

    // Remove symbols for this grading schema if any
    _defaultGradebookSymDAO.deleteDefaultSchema();

    // Insert any symbols belonging to the schema
    
    final List<DefaultGradingSchemaSymbol> symbols = schema.getSymbols();
    // The default symbols were deleted above, so a non-tabular default schema is left without any.
    if (schema.isTabular() && symbols != null)
    {
      for (Iterator<DefaultGradingSchemaSymbol> it = symbols.iterator(); it.hasNext();)
      {
        final DefaultGradingSchemaSymbol s = it.next();
        _defaultGradebookSymDAO.persist(s);
      }
    }
  }
  

  @Override
  public void removeGradingSchema(Id id) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Symbols are deleted first so no symbol row is left pointing at a removed schema.
    GradingSchemeSymbolDAO.get().deleteBySchemaId(id);
    GradingSchemaDAO.get().deleteById(id);
  }

  @Override
  public GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    final GradingSchema gradingSchema = GradingSchemaDAO.get().loadById(id);
    // Only tabular schemas get their symbols loaded; others are returned with none attached.
    if (gradingSchema.isTabular())
    {
      gradingSchema.setSymbols(GradingSchemeSymbolDAO.get().getSymbolsForSchema(id));
    }
    return gradingSchema;
  }

  @Override
  public DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    final DefaultGradingSchema gradingSchema = _defaultGradingSchemaDAO.getDefaultSchema();
    // The default schema always gets its symbols, whether it is tabular or not.
    gradingSchema.setSymbols(_defaultGradebookSymDAO.getDefaultSymbolsForSchema());
    return gradingSchema;
  }

  @Override
  public List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    List<String> titles = GradingSchemaDAO.get().getGradingSchemeForCourseByName(courseId, name);
    return titles;
  }

  @Override
  public void copyGradingSchema(Id srcSchemaId, String newTitle) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // Loads the source so its fields can be copied; its symbol rows are copied in the database
    // afterwards.
    GradingSchema srcSchema = GradingSchemaDAO.get().loadById(srcSchemaId);
    GradingSchema newSchema = new GradingSchema();
    newSchema.setTitle(newTitle);
    // The copy is always user-defined, whatever the source was.
    newSchema.setUserDefined(true);
    newSchema.setCourseId(srcSchema.getCourseId());
    newSchema.setDescription(srcSchema.getDescription());
    newSchema.setScaleType(srcSchema.getScaleType());
    newSchema.setTabular(srcSchema.isTabular());
    GradingSchemaDAO.get().persist(newSchema);
    // Runs after persist so the new schema's id can serve as the target key for the copied symbol
    // rows.
    GradingSchemeSymbolDAO.get().copySymbols(srcSchema.getId(), newSchema.getId());
  }
  
  @Override
  public List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols()
  {
    final List<GradingSchemaSymbol> symbols = new ArrayList<GradingSchemaSymbol>();
    // Two bands split at 50: scores from 50 to 100 map to A with absolute translation 75, and
    // scores from 0 to 50 map to F with 25, each the midpoint of its band. They are listed highest
    // band first and are not persisted here.
    symbols.add(_createGradingSchemaSymbol(50d, 100d,  75d, "A"));    
    symbols.add(_createGradingSchemaSymbol( 0d,  50d,  25d, "F"));    
    return symbols;    
  }
  
  /**
   * l, u and a are the lower bound, upper bound and absolute translation; s is the symbol text.
   */
  private GradingSchemaSymbol _createGradingSchemaSymbol(double l, double u, double a, String s)
  {
    final GradingSchemaSymbol symbol = new GradingSchemaSymbol();
    symbol.setAbsoluteTranslation(a);
    symbol.setLowerBound(l);
    symbol.setUpperBound(u);
    symbol.setSymbol(s);
    return symbol;
  }

  /**
   * The default-schema DAOs are created once per manager and shared by the default-schema methods.
   */
  private final DefaultGradingSchemaDAO _defaultGradingSchemaDAO = new DefaultGradingSchemaDAO();
  private final DefaultGradingSchemeSymbolDAO _defaultGradebookSymDAO = new DefaultGradingSchemeSymbolDAO();



  protected final boolean _securityCheck;


}
