/*
 * Represents one node of a boolean query tree: an ordered list of child operations plus leaf
 * operators, with the AND and OR subclasses producing the SQL. Adding a child of the same AND/OR
 * kind merges it in. normalize turns an AND over an OR into an OR of ANDs by cloning. The
 * operators split into standard and inline-view properties. The OR subclass casts each child to
 * AND when building SQL, so normalization comes first.
 */
package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;
import com.bridelin.webdav.dasl.operator.PropertyOperator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LogicalOperation implements Cloneable
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/operation/LogicalOperation.java#17 $");
  }

  /**
   * Same-kind pairs (OR into OR, AND into AND) are flattened by copying the child's operators and
   * children, recursing so that nested chains collapse; any other pairing is kept as a child.
   */
  public void addOperation(LogicalOperation p_operation)
  {
    if ((this instanceof OrOperation && p_operation instanceof OrOperation) ||
        (this instanceof AndOperation && p_operation instanceof AndOperation))
    {
      addOperators(p_operation.getOperators());
      addOperations(p_operation.getOperations());
    }
    else
    {
      m_operations.add(p_operation);
    }
  }

  public void addOperations(LogicalOperation[] p_operations)
  {
    for (int i = 0; i < p_operations.length; i++)
    {
      addOperation(p_operations[i]);
    }
  }

  public void addOperator(Operator p_operator)
  {
    m_operators.add(p_operator);
  }

  public void addOperators(Operator[] p_operators)
  {
    m_operators.addAll(Arrays.asList(p_operators));
  }

  public LogicalOperation[] getOperations()
  {
    return m_operations.toArray(new LogicalOperation[0]);
  }

  public Operator[] getOperators()
  {
    return m_operators.toArray(new Operator[0]);
  }

  public Object[] getNodes()
  {
    List<Object> l_ret = new ArrayList<>();
    l_ret.addAll(m_operations);
    l_ret.addAll(m_operators);
    return l_ret.toArray(new Object[0]);
  }

  /**
   * Anything other than an Operator or a LogicalOperation, including null, throws.
   */
  public void addNode(Object p_node)
  {
    if (p_node instanceof Operator)
    {
      addOperator((Operator)p_node);
    }
    else if (p_node instanceof LogicalOperation)
    {
      addOperation((LogicalOperation)p_node);
    }
    else
    {
      throw new IllegalStateException("invalid object");
    }
  }

  public void resetOperators()
  {
    m_operators = new ArrayList<>();
  }

  public void reset()
  {
    m_operators = new ArrayList<>();
    m_operations = new ArrayList<>();
  }

  /**
   * super.clone shares the lists, so reset gives the copy fresh ones before the deep clones are
   * re-added.
   */
  public Object clone() throws CloneNotSupportedException
  {
    LogicalOperation l_op = (LogicalOperation)super.clone();
    l_op.reset();

    Operator[] l_opr = getOperators();
    for (int i = 0; i < l_opr.length; i++)
    {
      l_op.addOperator((Operator)l_opr[i].clone());
    }

    LogicalOperation[] l_opn = getOperations();
    for (int i = 0; i < l_opn.length; i++)
    {
      l_op.addOperation((LogicalOperation)l_opn[i].clone());
    }

    return l_op;
  }

  /**
   * Multiplies the existing children by p_nodes: each node after the first goes into a clone of
   * every child, and the first node goes into the originals. Children A and B with nodes [x, y, z]
   * become A+x, B+x, A+y, B+y, A+z, B+z. The final check throws if a clone was merged rather than
   * appended.
   */
  public void cloneChildOperationsAddList(Object[] p_nodes) throws CloneNotSupportedException
  {
    List<LogicalOperation> l_existingOps = new ArrayList<>(m_operations);
    LogicalOperation l_operation = null;
    for (int i = 1; i < p_nodes.length; i++)
    {
      for (int j = 0; j < l_existingOps.size(); j++)
      {
        l_operation = (LogicalOperation)l_existingOps.get(j).clone();
        l_operation.addNode(p_nodes[i]);
        addOperation(l_operation);
      }
    }

    // The originals still hold the first indices, because the clones were appended after them.
    for (int i = 0; i < l_existingOps.size(); i++)
    {
      l_operation = m_operations.get(i);
      l_operation.addNode(p_nodes[0]);
    }

    LogicalOperation[] l_newOps = getOperations();
    if (l_newOps.length != p_nodes.length*l_existingOps.size())
    {
      throw new IllegalStateException("length mismatch");
    }
  }

  public boolean removeOperation(LogicalOperation p_child)
  {
    return m_operations.remove(p_child);
  }

  /**
   * Only returns standard (ie. non-custom) properties
   *
   * @return an array of standard properties
   */
  public Operator[] getStandardProperties()
  {
    List<Operator> l_ret = new ArrayList<>(m_operators.size());
    for (int i = 0; i < m_operators.size(); i++)
    {
      Operator l_op = m_operators.get(i);
      // Non-property operators always count as standard; property operators count only when they
      // are not allowed in an inline view.
      if (l_op instanceof PropertyOperator)
      {
        if (((PropertyOperator)l_op).allowedInInlineView())
        {
          continue;
        }
        l_ret.add(m_operators.get(i));
      }
      else
      {
        l_ret.add(m_operators.get(i));
      }
    }
    return l_ret.toArray(new Operator[0]);
  }

  /**
   * Only Returns properties allowed in an inline view
   *
   * @return an array of custom (ie. in an inline view) properties
   */
  public PropertyOperator[] getInlineViewProperties()
  {
    // Inline-view properties are the operators left out of the standard set; the cast holds
    // because every non-property operator is in that set.
    Set<Operator> l_standardProperties = new HashSet<>(Arrays.asList(getStandardProperties()));

    List<PropertyOperator> l_ret = new ArrayList<>(m_operators.size());

    for (int i = 0; i < m_operators.size(); i++)
    {
      Operator l_op = m_operators.get(i);
      if (!l_standardProperties.contains(l_op))
      {
        l_ret.add((PropertyOperator)m_operators.get(i));
      }
    }
    return l_ret.toArray(new PropertyOperator[0]);
  }

  protected abstract void getSql(DaslSqlConstructor p_cons)
    throws InternalException, BadRequestException, ParseException;

  /**
   * Returns true only when this AND replaced itself in p_parent, which tells the caller to rescan.
   */
  protected boolean normalize(LogicalOperation p_parent)
  {
    boolean l_changed = false;
    LogicalOperation[] l_ops = getOperations();

    int i = 0;
    while (i < l_ops.length)
    {
      // Distributes this AND over its OR child: AND(a, OR(b, c)) becomes OR(AND(a, b), AND(a, c)).
      // A new AND is seeded with this node's operators, and every child is multiplied in.
      if (this instanceof AndOperation && l_ops[i] instanceof OrOperation)
      {
        LogicalOperation l_newOr = new OrOperation();
        LogicalOperation l_newAnd = new AndOperation();
        l_newOr.addOperation(l_newAnd);

        // move my operators to new left subtree
        l_newAnd.addOperators(getOperators());
        LogicalOperation[] l_formerOrs = getOperations();

        // patch this node up by copying nodes
        try
        {
          for (int j = 0; j < l_formerOrs.length; j++)
          {
            l_newOr.cloneChildOperationsAddList(l_formerOrs[j].getNodes());
          }
        }
        catch (CloneNotSupportedException l_cnse)
        {
          throw new IllegalStateException("LogicalOperation:133 CloneNotSupported");
        }
        // This node leaves the tree here, so the loop stops and the parent rescans.
        p_parent.removeOperation(this);
        p_parent.addOperation(l_newOr);
        l_changed = true;
        break;
      }

      if (l_ops[i].normalize(this))
      {
        l_ops = getOperations();
        // A child rewrote itself, so the list is reread, and i of -1 becomes 0 after the
        // increment.
        i = -1;
      }
      i++;
    }
    return l_changed;
  }

  private List<LogicalOperation> m_operations = new ArrayList<>();

  private List<Operator> m_operators = new ArrayList<>();
}
