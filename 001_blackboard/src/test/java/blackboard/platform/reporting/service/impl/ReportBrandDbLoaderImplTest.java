package blackboard.platform.reporting.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.service.ReportBrandDbLoader;
import blackboard.platform.reporting.service.ReportBrandDbPersister;
import blackboard.platform.reporting.service.ReportBrandDefaultManager;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Report brands of a work context as the brand pickers and the default brand lookup read them.
 */
public class ReportBrandDbLoaderImplTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_services");
  }

  private static ReportBrand newBrand(String name, Id workCtxId, boolean isDefault) throws Exception
  {
    ReportBrand brand = new ReportBrand();
    brand.setName(name);
    brand.setWorkCtxId(workCtxId);
    brand.setDefault(isDefault);
    ReportBrandDbPersister.Default.getInstance().persist(brand);
    return brand;
  }

  @Test
  public void workContextSeesItsOwnAndTheSystemBrandsAndItsDefault() throws Exception
  {
    // Ids 4711 and 4712 of the null data type give two distinct work contexts without stored
    // objects.
    Id ctx = Id.generateId(DataType.NULL_DATA_TYPE, 4711);
    Id otherCtx = Id.generateId(DataType.NULL_DATA_TYPE, 4712);
    ReportBrand local = newBrand("local", ctx, true);
    // A default brand of another context; it must not reach ctx's list or ctx's default.
    newBrand("other", otherCtx, true);
    // A null work context makes a system brand, visible to every context.
    ReportBrand system = newBrand("system", null, false);

    ReportBrandDbLoader loader = ReportBrandDbLoader.Default.getInstance();
    List<ReportBrand> brands = loader.loadAllForWorkContext(ctx);
    assertEquals(2, brands.size());
    // The context's own brand comes before the system brand.
    assertEquals(local.getId(), brands.get(0).getId());
    assertEquals(system.getId(), brands.get(1).getId());
    assertEquals(1, loader.loadSystemBrands().size());

    assertEquals(local.getId(), ReportBrandDefaultManager.Factory.getInstance().retrieveReportBrandDefaultFor(ctx).getReportBrandId());
    ReportBrandDbPersister.Default.getInstance().deleteById(local.getId());
    // Deleting the default brand leaves ctx with no default; the other context's default is not
    // used.
    assertNull(ReportBrandDefaultManager.Factory.getInstance().retrieveReportBrandDefaultFor(ctx));
  }
}
