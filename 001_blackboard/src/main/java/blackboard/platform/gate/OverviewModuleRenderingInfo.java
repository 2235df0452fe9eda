package blackboard.platform.gate;

import blackboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * An instance of OverviewModuleRenderingInfo is associated with an OverviewModulePage,
 * and provides information on how that OverviewModulePage should be rendered, such
 * as which javascript should be used on the page to render it.
 */
public class OverviewModuleRenderingInfo {

   /**
    * Insertion-ordered set: the first script added stays first and duplicates are dropped.
    */
   private Collection<URI> _javascripts;
   private final String _renderer;
   private Map<String, String> _rendererParameters;
   /**
    * Unordered set, so style order is not kept; duplicates collapse.
    */
   private Collection<URI> _styles;

   /**
    * Constructor taking the javascript as a string.
    * @param javascript
    * @param renderer
    * @throws URISyntaxException 
    */
   public OverviewModuleRenderingInfo(String javascript, String renderer) throws URISyntaxException{
      // Throws URISyntaxException for an unparsable string before any field is set.
      this(new URI(javascript), renderer);
   }
   
   /**
    * Constructor to be used by plugins to provide LightWeightWidget Javascript.
    * 
    * @param javascript Javascript that contains the LightWeightWidget needed to
    *        render the module.
    * @param renderer The name of the renderer/LightWeightWidget that should be
    *        used as the module renderer.
    */
   public OverviewModuleRenderingInfo(URI javascript, String renderer) {
      _javascripts = new LinkedHashSet<URI>();
      _javascripts.add(javascript);
      _renderer = renderer;
      _rendererParameters = new HashMap<String, String>();

      _styles = new HashSet<URI>();
   }

   /**
    * Constructor to be used by plugins to provide LightWeightWidget Javascript.
    * 
    * @param javascripts Javascripts that contains the LightWeightWidget needed to
    *        render the module.
    * @param renderer The name of the renderer/LightWeightWidget that should be
    *        used as the module renderer.
    */
   public OverviewModuleRenderingInfo(Collection<URI> javascripts, String renderer, Collection<URI> styles) {
      // The given collections are copied, so later changes to them do not reach this object.
      _javascripts = new LinkedHashSet<URI>();
      _javascripts.addAll(javascripts);
      _renderer = renderer;
      _rendererParameters = new HashMap<String, String>();
      _styles = new HashSet<URI>();
      _styles.addAll(styles);
   }

   /**
    * Adds more Javascript to the collection associated with the module. This
    * will generally only be needed by module developers that are using the 
    * default renderer.
    * @param javascript Javascript that contains the LightWeightWidget needed to
    *        render the module.
    */
   public void addJavascript(URI javascript){
      _javascripts.add(javascript);
   }
   
   /**
    * Gets the collection of javascripts that are needed by the module to render 
    * properly. A module generally has a set of javascript files that are needed
    * by the main javascript file to render the module, such as LESS/CSS files,
    * INamespace files, and dependencies. This collection is an ordered set, so
    * the first file in the collection is the file that should be included.
    * 
    * @return Collection of javascripts that are needed by the module.
    */
   public Collection<URI> getJavascripts() {
      // Read-only view over the live set, so later addJavascript calls show through to holders of
      // the view.
      return Collections.unmodifiableCollection(_javascripts);
   }

   /**
    * Gets the name of the renderer/LightWeightWidget that should be used as the
    * module renderer.
    * 
    * @return the name of the renderer/LightWeightWidget that should be used as
    *         the module renderer.
    */
   public String getRenderer() {
      return _renderer;
   }

   /**
    * Gets the styles specific to this module.
    * 
    * @return a collection of style sheets specific to this module.
    */
   public Collection<URI> getStyles() {
      return Collections.unmodifiableCollection(_styles);
   }

   /**
    * Adds additional module style sheets. These style sheets will be included
    * when this module is rendered.
    * 
    * @param styles varargs of style sheet urls to add.
    * @throws URISyntaxException when a style sheet url cannot be converted to a
    *         URI.
    */
   public void addStyle(String... styles) throws URISyntaxException {
      // Null or empty varargs are a no-op; null or empty entries are skipped, but a malformed
      // entry throws and leaves earlier entries already added.
      if (null == styles || 0 == styles.length) {
         return;
      }
      for (String style : styles) {
         if (StringUtil.notEmpty(style)) {
            _styles.add(new URI(style));
         }
      }
   }

   /**
    * Adds additional module style sheets. These style sheets will be included 
    * when this module is rendered.
    * 
    * @param styles varargs of style sheet urls to add.
    */
   public void addModuleStyle(URI ... styles){
      // Unlike addStyle, entries are not filtered, so a null URI is stored as given.
      if(null == styles || 0 == styles.length) return;
      _styles.addAll(Arrays.asList(styles));
   }

   /**
    * Add the specified key and value as a renderer parameter.
    */
   public void addRendererParameter(String key, String value){
      _rendererParameters.put(key, value);
   }

   /**
    * Set the renderer parameters that this module needs when rendering.
    * 
    * @param parameters Map of key value pairs that needed by the module when
    *        rendering.
    */
   public void setRendererParameters(Map<String, String> parameters){
     // Merges into the existing map; keys already present are overwritten, others kept.
     if(null != parameters && !parameters.isEmpty())
         _rendererParameters.putAll(parameters);
   }

   /**
    * Return a Map of the renderer parameters.
    * @return Map of the renderer parameters.
    */
   public Map<String, String> getRendererParameters(){
      // Read-only view over the live map, so later additions are visible through it.
      return Collections.unmodifiableMap(_rendererParameters);
   }
}
