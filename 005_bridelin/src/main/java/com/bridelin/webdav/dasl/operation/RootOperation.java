package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;

import java.text.ParseException;

/**
 * Holds exactly one top node. After normalization that node is always an OrOperation.
 */
public class RootOperation extends LogicalOperation
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operation/RootOperation.java#15 $");
  }

  public RootOperation()
  {
  }

  /**
   * Normalizes the tree and appends the SQL of its top operation to p_cons.
   * Inline views are enabled if the top operation has a single child or
   * all of its children contain only custom properties.
   *
   * @param p_cons the DaslSqlConstructor used to build the SQL for this operation
   * @throws InternalException thrown by internal method
   * @throws BadRequestException thrown by internal method
   * @throws ParseException thrown by internal method
   */
  public void getSql(DaslSqlConstructor p_cons) throws InternalException, BadRequestException, ParseException
  {
    normalizeTree();

    // An empty query adds no SQL at all.
    if (getOperations().length + getOperators().length == 0)
    {
      return;
    }

    // Inline views are used when the OR has a single branch, or when every branch holds only
    // custom properties.
    if (getOperations()[0].getOperations().length == 1 || areAllCustomProperties())
    {
      p_cons.setInlineViewsEnabled();

      if (XSSLog.m_bWebDavTrace)
      {
       XSSLog.log(29, "RootOperation:48", "Inline Views enabled");
      }
    }

    getOperations()[0].getSql(p_cons);
  }

  private void normalizeTree()
  {
    LogicalOperation[] l_ops = getOperations();

    for (int i = 0; i < l_ops.length; i++)
    {
      // A normalized child may replace itself in this node, so the scan restarts.
      if (l_ops[i].normalize(this))
      {
        l_ops = getOperations();
        i = -1;
      }
    }

    LogicalOperation[] l_operations = getOperations();
    Operator[] l_operators = getOperators();

    // More than one top-level node cannot be turned into a single OR.
    if (l_operations.length + l_operators.length > 1)
    {
      // TODO: should be a client error
      throw new IllegalStateException("inavlid tree");
    }

    if (l_operators.length == 1)
    {
      OrOperation l_or = new OrOperation();
      AndOperation l_and = new AndOperation();
      l_or.addOperation(l_and);
      l_and.addOperator(l_operators[0]);
      addOperation(l_or);
    }

    // A top-level AND is wrapped in an OR, which matches what OrOperation.getSql and
    // areAllCustomProperties expect.
    if (l_operations.length == 1 && l_operations[0] instanceof AndOperation)
    {
      OrOperation l_or = new OrOperation();
      l_or.addOperation(l_operations[0]);
      addOperation(l_or);
      removeOperation(l_operations[0]);
    }
  }

  private boolean areAllCustomProperties()
  {
    LogicalOperation[] l_ands = getOperations()[0].getOperations();
    for (int i = 0; i < l_ands.length; i++)
    {
      if (l_ands[i].getStandardProperties().length > 0)
      {
        return false;
      }
    }
    return true;
  }
}
