<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,blackboard.base.FormattedText,blackboard.util.TextFormat,blackboard.platform.servlet.JspResourceIncludeUtil,blackboard.platform.tinymce.*,blackboard.servlet.tags.TextboxParameters,blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag"
%><%--
  The editor's text box page (served at execute/textbox/textbox under the editor's base URL): the text box of the
  request attributes that BaseTextboxTinyMceRenderer sets - textboxParam (its settings), helpText, isDisplayOnly
  (the text alone) and isLegacy (a plain text area, no editor). The text goes in the field "<name>text", its format
  code in "<name>type", as WysiwygText reads them.
--%><%!
  private static String escape( String s )
  {
    if ( s == null ) return "";
    StringBuilder sb = new StringBuilder();
    for ( char c : s.toCharArray() )
    {
      switch ( c )
      {
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '&': sb.append( "&amp;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }
%><%
  TextboxParameters box = (TextboxParameters) request.getAttribute( "textboxParam" );
  String helpText = (String) request.getAttribute( "helpText" );
  boolean displayOnly = Boolean.TRUE.equals( request.getAttribute( "isDisplayOnly" ) );
  boolean legacy = Boolean.TRUE.equals( request.getAttribute( "isLegacy" ) );
  FormattedText ftext = box.getFormattedText();
  String text = box instanceof TextboxTag ? ( (TextboxTag) box ).getDisplayText()
                                          : ( ftext == null || ftext.getText() == null ? "" : ftext.getText() );
  String format = ftext != null ? TextFormat.getFormatTypeAsString( ftext.getType() ) : box.getFormat();
  String name = box.getName();
  if ( displayOnly )
  {
%><div class="vtbeDisplay" id="<%= escape( name ) %>_display"><%= ftext != null && ftext.getType() == FormattedText.Type.PLAIN_TEXT ? escape( text ) : text %></div><%
  }
  else
  {
%><div class="vtbeTextbox<%= legacy ? " legacy" : "" %>"><% if ( box.getLabel() != null ) { %><label for="<%= escape( name ) %>text" class="hideoff"><%= escape( box.getLabel() ) %></label><% } %><textarea name="<%= escape( name ) %>text" id="<%= escape( name ) %>text" rows="<%= escape( box.getRows() ) %>" cols="<%= escape( box.getCols() ) %>"<% if ( box.getAncestorDataElementIsRequired() ) { %> aria-required="true"<% } %><% if ( box.getIsSpellcheck() ) { %> spellcheck="true"<% } %>><%= escape( text ) %></textarea>
<input type="hidden" name="<%= escape( name ) %>type" id="<%= escape( name ) %>type" value="<%= escape( format == null ? "H" : format ) %>"></div><%
    if ( !legacy && box.getIsAutoInitialize() )
    {
      TinyMceService service = TinyMceServiceFactory.getInstance();
      JspResourceIncludeUtil.getThreadInstance().addJsFile( service.getBaseUrl() + "tiny_mce/tiny_mce.js" );
      Map<String, Object> param = new HashMap<String, Object>();
      param.put( "TINYMCE_SETTING", box );
      Properties editorConfig = service.generateTinyMceConfig( param );
      StringBuilder options = new StringBuilder();
      for ( String key : new TreeSet<String>( editorConfig.stringPropertyNames() ) )
      {
        options.append( options.length() > 0 ? "," : "" ).append( key ).append( ':' ).append( editorConfig.getProperty( key ) );
      }
%>
<script type="text/javascript">tinyMCE.init({<%= options %>});</script><%
    }
  }
  if ( helpText != null && helpText.length() > 0 )
  {
%><p class="stepHelp"><%= helpText %></p><%
  }
%>
