package blackboard.servlet.renderer.external;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.resource.TemplateFactoryUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;

import org.apache.velocity.app.VelocityEngine;

/**
 * Loads the renderers' {@link RendererTemplate}s.
 */
public final class RendererTemplateFactory
{
  /**
   * Reads velocity.properties under the configured install directory. This runs only through the
   * memoizing supplier.
   */
  private RendererTemplateFactory()
  {
    final ConfigurationService service = ConfigurationServiceFactory.getInstance();
    final File config = new File(service.getBlackboardDir(), "config/internal/velocity.properties");
    // Renderer templates are read through their own "renderertemplate" resource loader.
    this._engine = TemplateFactoryUtil.createVelocityEngine(config, "renderertemplate");
  }

  public static RendererTemplateFactory getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Each call builds a new template object; only the engine is shared between them.
   */
  public RendererTemplate loadTemplate(final String templateName)
  {
    return new RendererTemplate(templateName, this._engine);
  }

  private final VelocityEngine _engine;

  /**
   * Guava's memoizing supplier builds the factory on the first get and hands the same instance to
   * later callers, across threads. A constructor that throws is not cached, so the next call tries
   * again.
   */
  private static final Supplier<RendererTemplateFactory> CACHE_SUPPLIER = Suppliers.memoize(
      new Supplier<RendererTemplateFactory>()
      {
        @Override
        public RendererTemplateFactory get()
        {
          return new RendererTemplateFactory();
        }
      });
}
