/*
 * Builds the SQL for an OR of AND children. When normalizing, it wraps each bare operator in its
 * own AND, so that every child is an AND for getSql. Direct SQL from the children is joined with
 * OR inside a group opened by "AND (". Children that hand back an inline-view component are
 * gathered into one shared view, which is appended at the end.
 */
package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;

import java.text.ParseException;

public class OrOperation extends LogicalOperation
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operation/OrOperation.java#15 $");
  }

  public void getSql(DaslSqlConstructor p_cons) throws BadRequestException, InternalException, ParseException
  {
    CustomPropertyInlineView l_view = new CustomPropertyInlineView(p_cons);
    p_cons.getWhere().append("AND (");
    boolean l_needOr = false;
    LogicalOperation[] l_ops = getOperations();

    for (int i = 0; i < l_ops.length; i++)
    {
      AndOperation l_op = (AndOperation)l_ops[i];
      // OR is written only after a child that emitted direct SQL. It is skipped for a child with
      // no standard properties when inline views are on, because that child writes no direct SQL.
      if (i > 0 && l_needOr)
      {
        if (!p_cons.areInlineViewsEnabled() || l_op.getStandardProperties().length > 0)
        {
          p_cons.getWhere().append(" OR ");
        }
      }
      l_op.getSql(p_cons);
      if (l_op.getCustomPropertyInlineViewSql() != null)
      {
        l_view.add(l_op.getCustomPropertyInlineViewSql());
      }
      else
      {
        l_needOr = true;
      }
    }
    if (l_view.size() > 0)
    {
      p_cons.getInlineViews().add(l_view);
      p_cons.getInlineViewsBinds().addAll(l_view.getInlineViewsBinds());
      if (l_needOr)
      {
        p_cons.getWhere().append(" OR ");
      }
      p_cons.getWhere().append(l_view.getWhereSql());
    }
    p_cons.getWhere().append(") ");
  }

  public boolean normalize(LogicalOperation p_parent)
  {
    // false is always returned because this node never replaces itself in p_parent.
    super.normalize(p_parent);

    Operator[] l_ops = getOperators();
    if (l_ops.length > 0)
    {
      for (int i = 0; i < l_ops.length; i++)
      {
        AndOperation l_and = new AndOperation();
        l_and.addOperator(l_ops[i]);
        addOperation(l_and);
      }
      resetOperators();
    }
    return false;
  }
}
