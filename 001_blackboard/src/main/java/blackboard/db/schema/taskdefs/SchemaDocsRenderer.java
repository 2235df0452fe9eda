/*
 * Renders Velocity templates into new files under an output directory. The constructor fails
 * unless the Velocity properties file exists under rootDir, points the template loader at rootDir,
 * and builds the engine. generateFile then loads a template, applies the parameters and writes a
 * file that must not already exist.
 */
package blackboard.db.schema.taskdefs;

import blackboard.platform.resource.TemplateFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;

public class SchemaDocsRenderer
{
  private VelocityEngine _engine = null;
  private File           _outputDir = null;
  
  
  protected SchemaDocsRenderer(File rootDir, File outputDir) throws InstantiationException
  {
    File velocityConfig = new File(rootDir, "base/config/internal/velocity-schemadocs.properties");
    if(!velocityConfig.exists())
      throw new InstantiationException("Unable to find Velocity configuration: " + velocityConfig);
    
    // The loader holds its directory in a static field, so this setting is shared by every
    // renderer and must happen before any template is loaded.
    SchemaTemplateLoader.setRootDir(rootDir);
    _engine = TemplateFactoryUtil.createVelocityEngine(velocityConfig, "schematemplate");
    _outputDir = outputDir;
  }

  
  public SchemaTemplate loadTemplate(String templateName)
  {
    return(new SchemaTemplate(templateName, _engine));
  }
  
  
  public void generateFile(String templateName, String filename, Map<String, Object> params) throws IOException
  {
    SchemaTemplate template = loadTemplate(templateName);
    template.setParameters(params);
    
    File outputFile = new File(_outputDir, filename);
    if(outputFile.exists())
      throw new IOException("File " + outputFile + " already exists -- duplicate table definition?");
    
    PrintWriter writer = AbstractFilesetTask.getFileWriter(outputFile);
    try
    {
      template.evaluate(writer);
    }
    finally
    {
      // Closing in finally releases the file even when template evaluation throws.
      writer.close();
    }
  }
}
