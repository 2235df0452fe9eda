/*
 * Provides one shared factory that holds a single Velocity engine. The engine is built from the
 * velocity.properties file under the Blackboard directory and uses the "platformtemplate" resource
 * loader. Each loadTemplate call pairs the template name with that shared engine in a new
 * Template.
 */
package blackboard.platform.resource;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;

import org.apache.velocity.app.VelocityEngine;

public final class TemplateFactory
{
  private TemplateFactory()
  {
    final ConfigurationService service = ConfigurationServiceFactory.getInstance();
    final File config = new File(service.getBlackboardDir(), "config/internal/velocity.properties");
    this._engine = TemplateFactoryUtil.createVelocityEngine(config, "platformtemplate");
  }

  public static TemplateFactory getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  public Template loadTemplate(final String templateName)
  {
    return new Template(templateName, this._engine);
  }

  private final VelocityEngine _engine;

  /**
   * Suppliers.memoize builds the factory on the first getInstance call and returns that same
   * instance on every later call, thread-safely.
   */
  private static final Supplier<TemplateFactory> CACHE_SUPPLIER = Suppliers.memoize(
      new Supplier<TemplateFactory>()
      {
        @Override
        public TemplateFactory get()
        {
          return new TemplateFactory();
        }
      });
}
