/*
 * Renders an inventory list (column headers, rows, sort, paging, option and action bars, active
 * filter and card view) by copying its state into a Velocity template. The first constructor
 * builds a header-only renderer that uses the default template; the second delegates to it, then
 * supplies table metadata, a custom template and the shopping-cart and bulk-action settings. The
 * setters change the markup classes, bar visibility and dynamic flag, and they affect output only
 * when called before render. Option and action-bar HTML that contains nothing but HTML comments
 * and whitespace is reduced to an empty string at construction, so render leaves it out.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

public class InventoryListRenderer extends BaseRenderer
{
 private final String                _listId;
 private final String                _emptyMsg;
 private final String                _emptyMsgCustomClass;
 private final String                _description;
 private final boolean               _showDescriptionAsHeader;
 private final String                _sortCol;
 private final String                _sortDir;
 private final String                _sortUrl;
 private final String                _reorderType;
 private final String                _listOptionsTopHtml;
 private final String                _listOptionsBotHtml;
 private final String                _listActionBarTopHtml;
 private final String                _listActionBarBottomHtml;
 private final String                _listOptionHeaderTopHtml;
 private final String                _listOptionHeaderBotHtml;
 private final String                _selectAllOptionHtml;
 private final String                _editPagingHtml;
 private final String                _editPagingTopHtml;
 private final List<ListElementMetadata>     _columnMetadataList;
 /**
  * Not final because only the second constructor assigns it; render reads it only when _headerOnly
  * is false.
  */
 private List<List<ListElementMetadata>>     _tableMetadataList;
 private final List<List<String>>    _listData;
 private final boolean               _reorderable;
 private final boolean               _alwaysShowHeaders;
 /**
  * The first constructor sets this to true and the second resets it to false.
  */
 private boolean               _headerOnly;
 private boolean showTopBottomBars;
 private String outerDivClass;
 private String mainTableClass;
 /**
  * Default template; the second constructor replaces it with its velocityTemplate argument.
  */
 private String                _velocityTemplate = "/list/inventoryList.vm";
 private final String                _activeFilter;
 private final String                _scXml;
 private boolean               _shoppingCart;
 /**
  * Defaults to true for the first constructor, but render still forces it to false in card view
  * when the card checkboxes are hidden.
  */
 private boolean               _containsBulkActions = true;
 private boolean               _isDynamic = false;
 private String                 _listGeneratorUrl;
 /**
  * (?s) lets the dot match newlines, and the reluctant .*? removes each comment separately instead
  * of everything from the first <!-- to the last -->.
  */
 private String                 _htmlStripStr = "(?s)<!--.*?-->";
 /**
  * Field initializers run before the constructor body, so this pattern already exists when the
  * constructor calls checkForEmptyHtml.
  */
 private Pattern                _htmlStrip = Pattern.compile( _htmlStripStr ); 
 private boolean               _showCardView = false;
 private boolean               _canShowCardView = false;
 
 /**
  * Stays null unless setWrappingTableClass is called, and render passes it only when it is
  * non-null.
  */
 private String _wrappingTableClass = null;
 private boolean               _showCheckboxesOnCards = true;
 //this is defaulted to false; when true, the checkbox/radio buttons will not be rendered in a checked state
 private boolean               _disableCheckboxRadioOnInitialRendering = false;
 
 /**
  * Each of these static getters looks the message up in the ng_tags bundle on every call, and
  * render calls all four of them.
  */
 public static String getInlineAddReceipt(){
   return BundleManagerFactory.getInstance().getBundle("ng_tags").getString("list.inventory.shoppingCart.inline.receipt");
 }
 
 public static String getInlineRemoveReceipt(){
   return BundleManagerFactory.getInstance().getBundle("ng_tags").getString("list.inventory.shoppingCart.inline.remove.receipt");
 }
 
 public static String getInlineAddAllReceipt(){
   return BundleManagerFactory.getInstance().getBundle("ng_tags").getString("list.inventory.shoppingCart.inline.receipt.add.all");
 }
 
 public static String getInlineRemoveAllReceipt(){
   return BundleManagerFactory.getInstance().getBundle("ng_tags").getString("list.inventory.shoppingCart.inline.remove.receipt.remove.all");
 }

 
 /**
  * Only the two option HTML pieces and the two action-bar HTML pieces are passed through
  * checkForEmptyHtml; the paging, option-header and select-all HTML are stored unchanged.
  */
 public InventoryListRenderer (
     String listId, String emptyMsg,
     String description,
     String sortCol,
     String sortDir,
     String sortUrl,
     boolean reorderable,
     String reorderType,
     String listOptionsTopHtml,
     String listOptionsBotHtml,
     String editPagingHtml,
     String editPagingTopHtml,
     String listActionBarTopHtml,
     String listActionBarBottomHtml,  
     String listOptionHeaderTopHtml,
     String listOptionHeaderBotHtml,
     List<ListElementMetadata> columnMetadataList,
     List<List<String>> listData,
     boolean alwaysShowHeaders,
     String activeFilter,
     String scXml,
     boolean showDescriptionAsHeader,
     String emptyMsgCustomClass,
     String selectAllOptionHtml,
     boolean showCardView,
     boolean canShowCardView,
     boolean disableCheckboxRadioOnInitialRendering
 )
 {
   _listId = listId;
   _emptyMsg = emptyMsg;
   _emptyMsgCustomClass = emptyMsgCustomClass; 
   _description = description;
   _showDescriptionAsHeader = showDescriptionAsHeader;
   _sortCol = sortCol;
   _sortDir = sortDir;
   _sortUrl = sortUrl;
   _reorderable = reorderable;
   _reorderType = reorderType;
   _alwaysShowHeaders = alwaysShowHeaders;
   _listOptionsTopHtml = checkForEmptyHtml( listOptionsTopHtml );
   _listOptionsBotHtml = checkForEmptyHtml( listOptionsBotHtml );
   _listActionBarTopHtml = checkForEmptyHtml( listActionBarTopHtml );
   _listActionBarBottomHtml = checkForEmptyHtml( listActionBarBottomHtml );
   _editPagingHtml = editPagingHtml;
   _editPagingTopHtml = editPagingTopHtml;
   _listOptionHeaderTopHtml = listOptionHeaderTopHtml;
   _listOptionHeaderBotHtml = listOptionHeaderBotHtml;
   _columnMetadataList = columnMetadataList;
   _listData = listData;
   // Header-only is the default here, so tableMetaDataList is never sent to the template for
   // renderers built with this constructor alone.
   _headerOnly = true;
   showTopBottomBars = true;
   outerDivClass = "inventoryListContainerDiv";
   
   // A reorderable list gets the extra reorderable class; setMainTableClass can later replace
   // either value.
   if (_reorderable)
   {
     mainTableClass = "inventory sortable reorderable";
   }
   else
   {
     mainTableClass = "inventory sortable";
   }
   
   _activeFilter = activeFilter;
   _scXml = scXml;
   
   _selectAllOptionHtml = selectAllOptionHtml;
   _showCardView = showCardView;
   _canShowCardView = canShowCardView;
   _disableCheckboxRadioOnInitialRendering = disableCheckboxRadioOnInitialRendering;
 }
 
 public InventoryListRenderer (
     String listId, String emptyMsg,
     String description,
     String sortCol,
     String sortDir,
     String sortUrl,
     boolean reorderable,
     String reorderType,
     String listOptionsTopHtml,
     String listOptionsBotHtml,
     String editPagingHtml,
     String editPagingTop,
     String listActionBarTopHtml,
     String listActionBarBottomHtml,
     String listOptionHeaderTopHtml,
     String listOptionHeaderBotHtml,
     List<ListElementMetadata> columnMetadataList,
     List<List<ListElementMetadata>> tableMetadataList,
     List<List<String>> listData,
     boolean alwaysShowHeaders,
     String velocityTemplate,
     String activeFilter,
     String scXml,
     boolean shoppingCart,
     boolean containsBulkActions,
     boolean showDescriptionAsHeader,
     String emptyMsgCustomClass,
     String selectAllOptionHtml,
     boolean showCardView,
     boolean canShowCardView,     
     boolean showCheckboxesOnCards,
     boolean disableCheckboxRadioOnInitialRendering
 )
 {
   // Delegation first runs the shared assignments and the HTML normalization; the lines below then
   // override the fields that differ from the header-only defaults.
   this(listId, emptyMsg, description, sortCol, sortDir, sortUrl, reorderable, reorderType, listOptionsTopHtml, 
       listOptionsBotHtml, editPagingHtml, editPagingTop, listActionBarTopHtml, listActionBarBottomHtml, 
       listOptionHeaderTopHtml, listOptionHeaderBotHtml, columnMetadataList, listData, alwaysShowHeaders,
       activeFilter, scXml, showDescriptionAsHeader, emptyMsgCustomClass, selectAllOptionHtml, showCardView, canShowCardView,
       disableCheckboxRadioOnInitialRendering);  
   _velocityTemplate = velocityTemplate;
   _tableMetadataList = tableMetadataList;
   _headerOnly = false;
   _shoppingCart = shoppingCart;
   _containsBulkActions = containsBulkActions;
   _showCheckboxesOnCards = showCheckboxesOnCards;
 }
 
 public void render(Writer w)
 {
   // The template path comes from the field, so a renderer built with the second constructor uses
   // its own template.
   RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(_velocityTemplate);
   JspResourceIncludeUtil resourceUtil = JspResourceIncludeUtil.getThreadInstance();
   //if we wrapped the table by a specific class, pass that to the template
   if(_wrappingTableClass != null)
   {
     template.setParameter("wrappingTableClass", _wrappingTableClass);
   }
  template.setParameter("canShowCardView", _canShowCardView);
  template.setParameter("showCardView", _showCardView);
  
  //in the card view, tell the template whether to show the checkboxes on cards
  if(_showCardView)
  {
    // showCheckboxOnCard is set only in card view, so list views leave it unset.
    template.setParameter("showCheckboxOnCard", _showCheckboxesOnCards);
  }
   template.setParameter("id", _listId );
   template.setParameter("emptyMsg", _emptyMsg);
   
   //receipt labels used by the shopping cart
   template.setParameter("inlineAddReceipt", getInlineAddReceipt());
   template.setParameter("inlineRemoveReceipt", getInlineRemoveReceipt());
   template.setParameter("inlineAddAllReceipt", getInlineAddAllReceipt());
   template.setParameter("inlineRemoveAllReceipt", getInlineRemoveAllReceipt());
   
   template.setParameter("description", _description );
   template.setParameter("sortCol", _sortCol );
   template.setParameter("sortDir", _sortDir );
   template.setParameter("sortUrl", _sortUrl );
   template.setParameter("reorderable", _reorderable );
   template.setParameter("reorderType", _reorderType );
   template.setParameter("alwaysShowHeaders", _alwaysShowHeaders);
   if (_showDescriptionAsHeader)
   {
     template.setParameter("listHeaderText", _description);
   }
   if (_emptyMsgCustomClass !=null )
   {
     template.setParameter("emptyMsgCustomClass", _emptyMsgCustomClass);
   }
   
   // The marquee delimiters are passed as parameters instead of appearing literally in the
   // template.
   template.setParameter("startMarqueeText", "<!--START");
   template.setParameter("endMarqueeText", "<!--END");
   template.setParameter("suffix", "TEXT-->");
   
   template.setParameter("activeFilter", _activeFilter);
   
   if (StringUtil.notEmpty(_scXml))
   {
     // The criteria XML is URL-encoded with the alternate space option and sent only when it is
     // non-empty, so null or empty XML leaves scXml unset.
     template.setParameter("scXml", URLUTF8Encoder.encode(_scXml, URLUTF8Encoder.Option.ALTERNATE_SPACE));
   }
   
   template.setParameter("shoppingCart", _shoppingCart);
   
   //js snippets for lists rendered as a result of an ajax request, and for removing dom objects on load
   template.setParameter("ajaxLoadJsSnippets", resourceUtil.getAjaxRequestJsSnippets(_listId));
   // The remove-object snippets are fetched with the "onLoad" key, while the ajax snippets above
   // are keyed by this list's id.
   template.setParameter("removeObjectJsSnippetsOnLoad", resourceUtil.getOnRemoveObjectJsSnippets("onLoad"));
   
   // Because of checkForEmptyHtml, HTML made only of comments is empty at this point and the
   // parameter is skipped.
   if (StringUtil.notEmpty(_listOptionsTopHtml))
   {
     template.setParameter("topListOptionsHtml", _listOptionsTopHtml);
   }
   //do not show the action bar on the top if we are not showing the checkboxes in the card view
   if (StringUtil.notEmpty(_listActionBarTopHtml) && (_showCheckboxesOnCards || !_showCardView))
   {
     template.setParameter("topListActionBarHtml", _listActionBarTopHtml);
   }
   if (StringUtil.notEmpty(_listOptionsBotHtml))
   {
     template.setParameter("bottomListOptionsHtml", _listOptionsBotHtml);
   }
   //do not show the action bar at the bottom if we are not showing the checkboxes in the card view
   template.setParameter("containsBulkActions", 
       (!_showCheckboxesOnCards
           && _showCardView)?false:_containsBulkActions);
   // In card view with the checkboxes hidden, both action bars are dropped and containsBulkActions
   // is sent as false; in every other combination, non-empty bars are passed and
   // containsBulkActions keeps its field value.
   if (StringUtil.notEmpty(_listActionBarBottomHtml) && (_showCheckboxesOnCards || !_showCardView))
   {
     template.setParameter("bottomListActionBarHtml", _listActionBarBottomHtml);
   }
   if (StringUtil.notEmpty(_listOptionHeaderTopHtml))
   {
     template.setParameter("listOptionHeaderTopHtml", _listOptionHeaderTopHtml);
   }
   if (StringUtil.notEmpty(_listOptionHeaderBotHtml))
   {
     template.setParameter("listOptionHeaderBotHtml", _listOptionHeaderBotHtml);
   }
   
   if(StringUtil.notEmpty(_selectAllOptionHtml))
   {
     template.setParameter("selectAllOptionHtml", _selectAllOptionHtml);
   }
   
   // The paging HTML is passed unconditionally, so the template may receive null here.
   template.setParameter("editPagingHtml", _editPagingHtml);
   template.setParameter("editPagingTopHtml", _editPagingTopHtml);
   template.setParameter("columnMetaDataList", _columnMetadataList);
   template.setParameter("listData", _listData);
   template.setParameter("onlyHeader", _headerOnly);
 
   // Only a renderer built with the second constructor sends its table metadata.
   if (!_headerOnly)
   {
     template.setParameter("tableMetaDataList", _tableMetadataList);
   }
   //toggles on/off the top and bottom bars which have the sort, page and refresh buttons and text
   template.setParameter("showTopBottomBars", showTopBottomBars);
   template.setParameter("outerDivClass", outerDivClass);
   template.setParameter("mainTableClass", mainTableClass);
   
   // isDynamic is set only when true, so a non-dynamic list leaves the parameter unset instead of
   // sending false.
   if (_isDynamic)
   {
     template.setParameter("isDynamic", _isDynamic);
   }
   template.setParameter("disableCheckboxRadioOnInitialRendering", _disableCheckboxRadioOnInitialRendering);
   template.evaluate(w);
 }
 
 /**
  * Like the other setters below, this changes only what a later render call writes.
  */
 public void setShowTopBottomBars(boolean showTopBottomBars) {
   this.showTopBottomBars = showTopBottomBars;
 }
 
 public void setOuterDivClass(String outerDivClass) {
   this.outerDivClass = outerDivClass;
 }
 
 public void setMainTableClass(String mainTableClass) {
   this.mainTableClass = mainTableClass;
 }
 
 public boolean isDynamic()
 {
   return _isDynamic;
 }
 
 public void setIsDynamic(boolean isDynamic)
 {
   _isDynamic = isDynamic;
 }
 
 public String getListGeneratorUrl()
 {
   return _listGeneratorUrl;
 }
 
 public void setListGeneratorUrl( String listGeneratorUrl )
 {
   _listGeneratorUrl = listGeneratorUrl;
 }
 
 private String stripHtmlComments( String s )
 {
   return _htmlStrip.matcher( s ).replaceAll( "" );
 }
 
 /**
  * Null or empty input is returned unchanged. When the text left after removing comments and
  * trimming is empty, that empty string is returned; otherwise the original string is returned,
  * comments included. For example, "<!-- a --> <!-- b -->" becomes "", and "<b>x</b><!-- c -->"
  * comes back unchanged.
  */
 private String checkForEmptyHtml( String s )
 {
   if ( StringUtil.isEmpty( s ) )
     return s;
   String r = StringUtil.trim( stripHtmlComments( s ) );
   return ( StringUtil.isEmpty( r ) ? r : s );
 }

 /**
  * Set it before render, which passes the class only when it is non-null.
  */
 public void setWrappingTableClass(String _wrappingTableClass) {
   this._wrappingTableClass = _wrappingTableClass;
 }
}
