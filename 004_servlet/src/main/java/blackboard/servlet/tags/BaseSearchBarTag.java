package blackboard.servlet.tags;

import blackboard.persist.SearchOperator;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.data.SearchOption;
import blackboard.servlet.renderer.ngui.SearchBarRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the search bar tags: a "search by" select filled by the search option tags of the body,
 * an optional operator select (the text operators), a text field and the go button.
 */
public abstract class BaseSearchBarTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * The operators offered, in this order. NotBlank is the only one passed false as the last
   * SearchOption argument.
   */
  private static final SearchOperator[] TEXT_OPERATORS = { SearchOperator.Contains, SearchOperator.Equals,
                                                           SearchOperator.StartsWith, SearchOperator.NotBlank };

  protected String _textfieldName;
  protected String _textfieldValue;
  protected String _selectName;
  protected String _selectValue;
  protected String _selectLabel;
  protected String _operatorName;
  protected String _operatorValue;
  protected String _operatorLabel;
  protected boolean _renderBodyContentInLine = false;
  protected String _okOnClick;
  protected String _searchLabel;
  protected List<SearchOption> _searchByOptions = new ArrayList<SearchOption>();

  @Override
  public int doStartTag() throws JspException
  {
    // Each use starts with a fresh list, so options from an earlier use of a reused handler are
    // dropped. The body's option tags then fill it.
    _searchByOptions = new ArrayList<SearchOption>();
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "tags" );
      List<SearchOption> operatorOptions = null;
      // The operator select is built only when it has a name. Otherwise operatorOptions stays null
      // for the renderer.
      if ( StringUtil.notEmpty( _operatorName ) )
      {
        operatorOptions = new ArrayList<SearchOption>();
        for ( SearchOperator op : TEXT_OPERATORS )
        {
          // The label key is "searchbar.operator." plus the enum name, e.g.
          // "searchbar.operator.Contains". The option is selected only when _operatorValue equals
          // that name exactly.
          operatorOptions.add( new SearchOption( bundle.getString( "searchbar.operator." + op.name() ), op.name(),
                                                 op.name().equals( _operatorValue ),
                                                 op != SearchOperator.NotBlank ) );
        }
      }
      // Body content is null when the body was empty, and an empty string is passed then.
      BodyContent body = getBodyContent();
      String searchLabel = StringUtil.isEmpty( _searchLabel ) ? bundle.getString( "button.label.go" ) : _searchLabel;
      SearchBarRenderer renderer = new SearchBarRenderer( _searchByOptions, operatorOptions, _selectName, _selectLabel,
                                                          _selectValue, _operatorName, _operatorLabel, _operatorValue,
                                                          _textfieldName, _textfieldValue, _okOnClick, searchLabel,
                                                          body == null ? "" : body.getString(),
                                                          _renderBodyContentInLine, true );
      renderer.render( pageContext.getOut() );
    }
    catch ( IOException e )
    {
      throw new JspException( e );
    }
    finally
    {
      // Runs in finally, so the fields are cleared even when rendering throws.
      reset();
    }
    return EVAL_PAGE;
  }

  protected void reset()
  {
    _textfieldName = null;
    _textfieldValue = null;
    _selectName = null;
    _selectValue = null;
    _selectLabel = null;
    _operatorName = null;
    _operatorValue = null;
    _operatorLabel = null;
    _renderBodyContentInLine = false;
    _okOnClick = null;
    _searchLabel = null;
    _searchByOptions = new ArrayList<SearchOption>();
  }

  /**
   * Called by the search option tags of the body.
   */
  public void addSearchByOption( SearchOption option )
  {
    // Options keep the order in which their tags appear in the body.
    _searchByOptions.add( option );
  }

  public void setOkOnClick( String okOnClick )
  {
    _okOnClick = okOnClick;
  }

  public void setSearchLabel( String searchLabel )
  {
    _searchLabel = searchLabel;
  }
}
