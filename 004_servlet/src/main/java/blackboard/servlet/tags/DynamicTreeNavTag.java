package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.util.TagUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;

/**
 * Renders a tree view whose child nodes are loaded by a JavaScript loader function.
 * The root node is loaded (or taken from the cache) when the page runs the generated script.
 */
public class DynamicTreeNavTag extends AbstractTreeNavTag {

    /** Path of the tree control script. */
    public static final String TREE_CONTROL_JS = "/webapps/taglibs/interfaces/standard/taglib/treeNav/tree_control.js";

    private String loaderFunctionName;
    private String _rootNodeName;
    
    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    @Override
    public int doEndTag() throws JspException {
      try {
          JspWriter out = pageContext.getOut();

          final StringBuilder html = new StringBuilder();
          html.append("<!-- Begin TreeNav -->");
          html.append(getIncludesHTML());
          html.append(getTreeHTML());
          html.append("<!-- End TreeNav -->");

          out.print(html);

          } catch (Exception e) {
              LogServiceFactory.getInstance().logError("Exception: ", e);
              throw new JspTagException("Exception in " + DynamicTreeNavTag.class.getSimpleName() + ": " + e);
          } finally {
              // Runs even on failure, so a pooled tag instance does not keep the loader and root
              // node from an earlier use.
              reset();
          }
          return EVAL_PAGE;
    }

    @Override
    protected void reset(){
        // The parent's reset must also run, or inherited fields leak across uses.
        super.reset();

        _rootNodeName = null;
        loaderFunctionName = null;
    }

    /**
     * Used to generate the JavaScript objects used in building a the dynamic tree control
     *
     * @return the script html
     */
    private StringBuilder getTreeHTML() {
      StringBuilder html = new StringBuilder();

      html.append("<SCRIPT type=\"text/javascript\">").append("\n"); //$NON-NLS-1$

      // The tree object is stored globally under the tag name, so two trees on one page need
      // different names.
      html.append("window.").append(getName()).append(" = new NlsTree('").append(getName()).append("');").append("\n");
      // The loader name is written as a bare JavaScript identifier; if it is unset, "null" is
      // emitted.
      html.append(getName()).append(".loadTreeNode = ").append(loaderFunctionName).append(";").append("\n"); //$NON-NLS-1$
      html.append(getName()).append(".treeOnExpand = ").append(getName()).append(".lazyOnExpandHandler;").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      html.append(getName()).append(".treeOnCollapse = ").append(getName()).append(".collapseHandler;").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      if (null != getTarget()) {
          html.append(getName()).append(".opt.trg = '").append(getTarget()).append("';").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      //If a context menu specified
      if(null != getContextMenuName()){
          //Set the global context menu
          html.append(getName()).append(".setGlobalCtxMenu(").append(getContextMenuName()).append(");").append(";").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      html.append(getTreeOptionsJS());
      // No semicolon is emitted here; the closing SCRIPT tag ends the statement. A null root name
      // becomes the string 'null'.
      html.append(getName()).append(".loadOrReplaceFromCache('").append(_rootNodeName).append("')");
      html.append("</SCRIPT>").append("\n"); //$NON-NLS-1$

      return html;
    }

    /**
     * Used to generate the includes for the dynamic javascript tree
     *
     * @return the includes html
     */
    private StringBuilder getIncludesHTML() {
      StringBuilder html = new StringBuilder();

      // The container div uses the tree name as its id, tying it to the global object of the same
      // name.
      html.append("<div id='").append(getName()).append("'></div>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      html.append("<link rel='StyleSheet' href='");
      html.append((null!=getTreeStyleSheet())?getTreeStyleSheet():"/webapps/taglibs/interfaces/standard/taglib/nlsTree/nlstree.css");
      html.append("' type='text/css' />").append("\n");

      html.append("<link rel='StyleSheet' href='");
      html.append("/webapps/taglibs/interfaces/standard/taglib").append("/ajax/dwr.css");
      html.append("' type='text/css' />").append("\n");

      if(!TagUtil.isLeftToRight()){
          html.append("\n<LINK REL='STYLESHEET' TYPE='text/css' HREF=\"/ui/styles/rtol.css\" />").append("\n"); //$NON-NLS-1$
      }
      html.append("<SCRIPT type=\"text/javascript\">"); //$NON-NLS-1$
      // Loads nlstree.js only when no nlsTree global exists yet, so it is not loaded twice when
      // several trees share a page.
      html.append("if(window.nlsTree == null){");
      html.append("  document.write('"); //$NON-NLS-1$
      html.append("<SCRIPT src=\"");//$NON-NLS-1$
      html.append("/webapps/taglibs/interfaces/standard/taglib/nlsTree/nlstree.js");
      // The slashes are escaped so the browser does not read the closing tag inside the string as
      // the end of the outer script block.
      html.append("\" type=\"text\\/javascript\" >").append("<\\/SCRIPT>"); //$NON-NLS-1$ //$NON-NLS-2$
      html.append("');");
      html.append("}");
      html.append("</SCRIPT>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

      html.append("<SCRIPT src=\"").append("/webapps/taglibs/interfaces/standard/taglib").append("/ajax/dynamic_tree.js").append("\" type=\"text/javascript\">").append("</SCRIPT>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      html.append("<SCRIPT src=\"").append("/webapps/taglibs/interfaces/standard/taglib").append("/ajax/json.js").append("\" type=\"text/javascript\">").append("</SCRIPT>"); //$NON-NLS-1$ //$NON-NLS-2$
      html.append("\n");

      return html;
    }

    /**
     * Setter method for the function that is used to load additional child nodes
     *
     * @param jsFunctionName
     */
    public void setLoaderFunctionName(String jsFunctionName) {
      loaderFunctionName = jsFunctionName;
    }

    /**
     * @param rootNodeName the rootNodeName to set
     */
    public void setRootNodeName(String rootNodeName) {
        this._rootNodeName = rootNodeName;
    }
}
