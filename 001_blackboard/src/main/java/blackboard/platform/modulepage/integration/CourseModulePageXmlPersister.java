/*
 * Serializes course module pages into a DOM tree. persistList wraps each page built by persist
 * under one root and adds a single module-reference section, while persist assembles a page from
 * its tab, layout family, layouts, module layouts and required modules through the per-type
 * methods. Each per-type method returns a detached element that its caller appends, and all nodes
 * are created from the passed Document, so the result can only be appended within that same
 * document. Ids are written through the inherited persistId and persistMappedId. Several methods
 * store the value returned by persistMappedId back onto the source object, so serializing also
 * changes the layout family, layouts and module layouts.
 */
package blackboard.platform.modulepage.integration;

import blackboard.base.FormattedText;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.data.LayoutFamilyRequiredModule;
import blackboard.portal.data.ModuleLayout;
import blackboard.xml.XmlUtil;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CourseModulePageXmlPersister extends BaseXmlPersister implements CourseModulePageXmlDef
{
public Element persistList(List<CourseModulePage> cmps, Document doc) throws PersistenceException
{
  Element rootElement = XmlUtil.buildElement(doc, "COURSEMODULEPAGES", null);

  // Null means no reference map has been taken yet. Only the first non-null map returned while
  // walking the pages is written, and maps from later pages are ignored. If the list is empty or
  // every page returns null, no MODULEREFS element is produced.
  Map<String, Id> modRefs = null;

  for(CourseModulePage cmp : cmps)
  {
    // Pages are appended as they are visited, so page order in the output follows the list order.
    rootElement.appendChild(persist(cmp, doc));

    if(modRefs == null)
      modRefs = cmp.getModRefs();
  }

  // MODULEREFS is appended after all COURSEMODULEPAGE elements, as the last child of the root.
  if(modRefs != null)
    rootElement.appendChild(persistModRefs(modRefs, doc));

  return rootElement;
}

public Element persistModRefs(Map<String, Id> modRefs, Document doc)
{
  Element rootElement = XmlUtil.buildElement(doc, "MODULEREFS", null);

  // Each map entry becomes one MODULE element, in the map's iteration order. The key goes to
  // EXTREF and the Id's external string goes to id, so every value must be non-null or
  // toExternalString throws.
  for(Map.Entry<String, Id> entry : modRefs.entrySet())
  {
    Element moduleElement = XmlUtil.buildChildElement(doc, rootElement, "MODULE", null);

    XmlUtil.buildChildValueElement(doc, moduleElement, "id", entry.getValue().toExternalString());
    XmlUtil.buildChildValueElement(doc, moduleElement, "EXTREF", entry.getKey());
  }

  return rootElement;
}

public Element persistLayoutFamilyRequiredModules(List<LayoutFamilyRequiredModule> reqMods, Document doc)
  throws PersistenceException
{
  Element rootElement = XmlUtil.buildElement(doc, "REQUIREDMODS", null);

  for(LayoutFamilyRequiredModule reqMod : reqMods)
  {
    Element reqModElement = XmlUtil.buildChildElement(doc, rootElement, "REQUIREDMOD", null);

    Element modIdElement = XmlUtil.buildChildElement(doc, reqModElement, "MODULEID", null);

    // The return value of persistMappedId is discarded here, so unlike the other methods this one
    // leaves the required-module object unchanged.
    persistMappedId(reqMod.getModuleId(), modIdElement, "value");

    Element layoutFamilyIdElement = XmlUtil.buildChildElement(doc, reqModElement, "LAYOUTFAMILYID", null);

    persistMappedId(reqMod.getLayoutFamilyId(), layoutFamilyIdElement, "value");
  }

  return rootElement;
}

public Element persist(CourseModulePage cmp, Document doc) throws PersistenceException
{
  Element rootElement = XmlUtil.buildElement(doc, "COURSEMODULEPAGE", null);

  // Children are written in a fixed order: TAB, LAYOUTFAMILY, LAYOUTS, MODULELAYOUTS, then
  // REQUIREDMODS.
  rootElement.appendChild(persistTab(cmp.getTab(), doc));
  rootElement.appendChild(persistLayoutFamily(cmp.getLayoutFamily(), doc));

  // LAYOUTS and MODULELAYOUTS are created before their loops, so they appear even when the page
  // has no layouts or module layouts.
  Element layoutsElement = XmlUtil.buildChildElement(doc, rootElement, "LAYOUTS", null);

  for(Layout layout : cmp.getLayouts())
    layoutsElement.appendChild(persistLayout(layout, doc));

  Element moduleLayoutsElement = XmlUtil.buildChildElement(doc, rootElement, "MODULELAYOUTS", null);

  for(ModuleLayout modLayout : cmp.getModLayouts())
    moduleLayoutsElement.appendChild(persistModuleLayout(modLayout, doc));

  // REQUIREDMODS is always present; an empty list yields an element with no REQUIREDMOD children.
  rootElement.appendChild(persistLayoutFamilyRequiredModules(cmp.getReqMods(), doc));

  return rootElement;
}

public Element persistTab(Tab obj, Document doc) throws PersistenceException
{
  Element rootElement = XmlUtil.buildElement(doc, "TAB", null);

  // The tab's id is written first, before the value elements, via the base-class helper.
  persistId(obj, rootElement);

  XmlUtil.buildChildValueElement(doc, rootElement, "COURSESEARCHLABEL", obj.getCourseSearchLabel());
  XmlUtil.buildChildValueElement(doc, rootElement, "EXTREF", obj.getExtRef());
  XmlUtil.buildChildValueElement(doc, rootElement, "LINKSLABEL", obj.getLinksLabel());
  XmlUtil.buildChildValueElement(doc, rootElement, "INTERNALHANDLE", obj.getNavigationItemHandle());
  XmlUtil.buildChildValueElement(doc, rootElement, "LABEL", obj.getPersistentLabel());
  XmlUtil.buildChildValueElement(doc, rootElement, "SCOPE", XmlUtil.writeEnum(obj.getScope()));

  FormattedText pageHeader = obj.getPageHeader();
  // A page header is optional. PAGEHEADER and PAGEHEADER_FORMAT_TYPE are written together or not
  // at all, so a null header leaves both out.
  if(pageHeader != null)
  {
    XmlUtil.buildChildValueElement(doc, rootElement, "PAGEHEADER", pageHeader.getText());
    XmlUtil.buildChildValueElement(doc, rootElement, "PAGEHEADER_FORMAT_TYPE", pageHeader.getType().toFieldName());
  }

  XmlUtil.buildChildValueElement(doc, rootElement, "TITLETYPE", XmlUtil.writeEnum(obj.getTitleType()));
  XmlUtil.buildChildValueElement(doc, rootElement, "SEARCHLABEL", obj.getSearchLabel());
  XmlUtil.buildChildValueElement(doc, rootElement, "SHORTNAME", obj.getShortName());
  XmlUtil.buildChildValueElement(doc, rootElement, "SPONSORSLABEL", obj.getSponsorsLabel());
  XmlUtil.buildChildValueElement(doc, rootElement, "TYPE", XmlUtil.writeEnum(obj.getType()));
  XmlUtil.buildChildValueElement(doc, rootElement, "TOOLSLABEL", obj.getToolsLabel());
  XmlUtil.buildChildValueElement(doc, rootElement, "URL", obj.getUrl());

  // Boolean settings are grouped under FLAGS as the strings true or false produced by
  // String.valueOf.
  Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);

  XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOWDELETE", String.valueOf(obj.getAllowDelete()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOWDISABLE", String.valueOf(obj.getAllowDisable()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISCOURSESEARCHAVAILABLE", String.valueOf(obj.getIsCourseSearchAvailable()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISENABLED", String.valueOf(obj.getIsEnabled()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISLINKSAVAILABLE", String.valueOf(obj.getIsLinksAvailable()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISSEARCHAVAILABLE", String.valueOf(obj.getIsSearchAvailable()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISSPONSORSAVAILABLE", String.valueOf(obj.getIsSponsorsAvailable()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISTOOLSAVAILABLE", String.valueOf(obj.getIsToolsAvailable()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "RESTRICTTOROLES", String.valueOf(obj.getRestrictToRoles()));

  return rootElement;
}

public Element persistLayoutFamily(LayoutFamily obj, Document doc) throws PersistenceException
{
  Element rootElement = doc.createElement("LAYOUTFAMILY");

  persistId(obj, rootElement);

  XmlUtil.buildChildValueElement(doc, rootElement, "FOOTERWIDTH", XmlUtil.writeEnum(obj.getFooterWidth()));
  XmlUtil.buildChildValueElement(doc, rootElement, "HEADERWIDTH", XmlUtil.writeEnum(obj.getHeaderWidth()));
  XmlUtil.buildChildValueElement(doc, rootElement, "LAYOUTFAMILYTYPE", XmlUtil.writeEnum(obj.getLayoutFamilyType()));

  Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);

  XmlUtil.buildChildValueElement(doc, flagsElement, "ISCUSTOMIZABLE", String.valueOf(obj.getCustomizableInd()));

  Element tabElement = XmlUtil.buildChildElement(doc, rootElement, "TABID", null);

  // The mapped id returned for the tab is stored back on the layout family, so after this call the
  // object carries the same id that TABID records.
  obj.setTabId(persistMappedId(obj.getTabId(), tabElement, "value"));

   return rootElement;
}

public Element persistLayout(Layout obj, Document doc) throws PersistenceException
{
  Element rootElement = doc.createElement("LAYOUT");

  persistId(obj, rootElement);

  XmlUtil.buildChildValueElement(doc, rootElement, "CONTENTCOLUMN1", String.valueOf(obj.getContentColumn1()));
  XmlUtil.buildChildValueElement(doc, rootElement, "CONTENTCOLUMN2", String.valueOf(obj.getContentColumn2()));
  XmlUtil.buildChildValueElement(doc, rootElement, "CONTENTCOLUMN3", String.valueOf(obj.getContentColumn3()));

  Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);

  XmlUtil.buildChildValueElement(doc, flagsElement, "ISDEFAULT", String.valueOf(obj.getDefaultInd()));

  // Layout type and menu column width type go through writeBbEnum, while the layout family's enums
  // use writeEnum.
  XmlUtil.buildChildValueElement(doc, rootElement, "LAYOUTTYPE", XmlUtil.writeBbEnum(obj.getLayoutType()));

  Element layoutFamilyElement = XmlUtil.buildChildElement(doc, rootElement, "LAYOUTFAMILYID", null);

  // The layout family id and, below, the user id are both replaced on the layout by their mapped
  // values as they are written.
  obj.setLayoutFamilyId(persistMappedId(obj.getLayoutFamilyId(), layoutFamilyElement, "value"));

  XmlUtil.buildChildValueElement(doc, rootElement, "LAYOUTUISTYLE", obj.getUIStyle());
  XmlUtil.buildChildValueElement(doc, rootElement, "MENUCOLUMNWIDTH", String.valueOf(obj.getMenuColumnWidth()));
  XmlUtil.buildChildValueElement(doc, rootElement, "MENUCOLUMNWIDTHTYPE", XmlUtil.writeBbEnum(obj.getMenuColumnWidthType()));

  Element userElement = XmlUtil.buildChildElement(doc, rootElement, "USERID", null);

  obj.setUserId(persistMappedId(obj.getUserId(), userElement, "value"));

  return rootElement;
}

public Element persistModuleLayout(ModuleLayout obj, Document doc) throws PersistenceException
{
  Element rootElement = doc.createElement("MODULELAYOUT");

  // The module layout's own id is written first, then its column and position, which
  // String.valueOf renders as text.
  persistId(obj, rootElement);

  XmlUtil.buildChildValueElement(doc, rootElement, "COLUMNNUMBER", String.valueOf(obj.getColumnNumber()));
  XmlUtil.buildChildValueElement(doc, rootElement, "POSITION", String.valueOf(obj.getPosition()));

  Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);

  XmlUtil.buildChildValueElement(doc, flagsElement, "ISMANUALLYADDED", String.valueOf(obj.getManuallyAddedInd()));
  XmlUtil.buildChildValueElement(doc, flagsElement, "ISMINIMIZED", String.valueOf(obj.getMinimizedInd()));

  Element layoutElement = XmlUtil.buildChildElement(doc, rootElement, "LAYOUTID", null);

  // Both the layout id and the module id on the module layout are overwritten with the values
  // persistMappedId returns, matching the LAYOUTID and MODULEID elements.
  obj.setLayoutId(persistMappedId(obj.getLayoutId(), layoutElement, "value"));

  Element moduleElement = XmlUtil.buildChildElement(doc, rootElement, "MODULEID", null);

  obj.setModuleId(persistMappedId(obj.getModuleId(), moduleElement, "value"));

  return rootElement;
}
}
