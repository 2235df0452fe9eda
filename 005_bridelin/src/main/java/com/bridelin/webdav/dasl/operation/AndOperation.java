package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import com.bridelin.webdav.dasl.CustomPropertyInlineViewComponent;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;
import com.bridelin.webdav.dasl.operator.PropertyOperator;

import java.text.ParseException;

/**
 * A conjunction of operators. After normalization its children are plain operators, which getSql
 * joins with AND.
 */
public class AndOperation extends LogicalOperation
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operation/AndOperation.java#19 $");
  }

  public AndOperation()
  {
  }

  public CustomPropertyInlineViewComponent getCustomPropertyInlineViewSql()
  {
    return m_cpiv;
  }

  /**
   * Appends the SQL for this operation to p_cons. Iff the inline views are
   * enabled, the custom properties are built as an inline view component.
   * If there are no standard properties, that component is kept and returned by
   * getCustomPropertyInlineViewSql(); otherwise it is added to p_cons as an
   * inline view. If inline views are not enabled, the custom properties are
   * handled like standard properties.
   *
   * @param p_cons the DaslSqlConstructor used to build the SQL for this operation
   * @throws InternalException thrown by internal method
   * @throws BadRequestException thrown by internal method
   * @throws ParseException thrown by internal method
   */
  public void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException
  {
    Operator[] l_standardProperties = getStandardProperties();
    PropertyOperator[] l_viewProperties = getInlineViewProperties();

    // Without inline views, custom properties are appended to the standard ones and emitted the
    // same way.
    if (!p_cons.areInlineViewsEnabled() && l_viewProperties.length > 0)
    {
      Operator[] l_newStandardProperties = new Operator[l_standardProperties.length + l_viewProperties.length];
      System.arraycopy(l_standardProperties, 0, l_newStandardProperties, 0, l_standardProperties.length);
      System.arraycopy(l_viewProperties, 0, l_newStandardProperties, l_standardProperties.length, l_viewProperties.length);
      l_standardProperties = l_newStandardProperties;
      l_viewProperties = new PropertyOperator[0];
    }

    // Parentheses are needed only when more than one condition goes into the outer WHERE. A
    // component that stays in m_cpiv adds nothing there.
    boolean l_needWhereParens = l_standardProperties.length > 1 || (l_standardProperties.length > 0 && l_viewProperties.length > 0);

    if (l_needWhereParens)
    {
      p_cons.getWhere().append("(");
    }

    if (l_viewProperties.length > 0)
    {
      CustomPropertyInlineViewComponent l_cpiv = new CustomPropertyInlineViewComponent(p_cons);
      boolean l_MultiValuePropSeen = false;
      for (int i = 0; i < l_viewProperties.length; i++)
      {
        if (i > 0)
        {
          l_cpiv.getDaslSqlConstructor().getWhere().append(" AND ");
        }
        l_viewProperties[i].resetTableDef();
        l_viewProperties[i].getSql(l_cpiv.getDaslSqlConstructor());
        if (!l_MultiValuePropSeen && l_viewProperties[i].isMultiValueProperty())
        {
          l_MultiValuePropSeen = true;
        }
      }

      l_cpiv.setContainsMultiValueProperties(l_MultiValuePropSeen);
      l_cpiv.sqlAdditionsCompleted();

      if (l_standardProperties.length > 0)
      {
        CustomPropertyInlineView l_view = new CustomPropertyInlineView(p_cons, l_cpiv);
        p_cons.getInlineViews().add(l_view);
        p_cons.getInlineViewsBinds().addAll(l_view.getInlineViewsBinds());

        p_cons.getWhere().append(l_view.getWhereSql());
      }
      else
      {
        // This happens only when no standard properties exist; OrOperation picks up the kept
        // component and merges it into its own view.
        m_cpiv = l_cpiv;
      }
    }

    for (int i = 0; i < l_standardProperties.length; i++)
    {
      // When the inline view's WHERE text was emitted first, the first standard property also
      // needs a leading AND.
      if (i > 0 || (l_viewProperties.length > 0 && m_cpiv == null))
      {
        p_cons.getWhere().append(" AND ");
      }
      l_standardProperties[i].getSql(p_cons);
    }

    if (l_needWhereParens)
    {
      p_cons.getWhere().append(")");
    }
  }

  private CustomPropertyInlineViewComponent m_cpiv = null;
}
