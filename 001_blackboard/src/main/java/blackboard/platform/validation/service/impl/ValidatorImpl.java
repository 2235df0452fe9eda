package blackboard.platform.validation.service.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotEmpty;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.platform.validation.service.Validator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Validates @Length, @NotNull and @NotEmpty on the getters and fields of an object.
 */
public class ValidatorImpl implements Validator
{
  public ConstraintViolation[] validate(Object target)
  {
    List<ConstraintViolation> violations = new ArrayList<ConstraintViolation>();
    // A null target has no members and gives no violations.
    if (target == null)
    {
      return new ConstraintViolation[0];
    }
    // Members come from the per-class cache, subclass members before superclass ones.
    for (ConstrainedClass.Member member : ConstrainedClass.forClass(target.getClass()).getMembers())
    {
      Object value;
      try
      {
        value = member.getValue(target);
      }
      catch (ReflectiveOperationException e)
      {
        // An unreadable member is logged and skipped, so it never adds a violation.
        LogServiceFactory.getInstance().logWarning("Cannot read " + member.getName() + " for validation", e);
        continue;
      }
      NotNull notNull = member.getAnnotation(NotNull.class);
      // A null value on a member with both @NotNull and @NotEmpty gives two violations, one per
      // annotation.
      if (notNull != null && value == null)
      {
        violations.add(new ConstraintViolation(member.getName(), null, notNull.bundle(), notNull.message()));
      }
      NotEmpty notEmpty = member.getAnnotation(NotEmpty.class);
      if (notEmpty != null && isEmpty(value))
      {
        violations.add(new ConstraintViolation(member.getName(), value, notEmpty.bundle(), notEmpty.message()));
      }
      Length length = member.getAnnotation(Length.class);
      // Null passes @Length; add @NotNull to require a value.
      if (length != null && value != null)
      {
        // Any type is measured through toString: an Integer 12345 has length 5.
        int len = value.toString().length();
        if (len < length.min() || len > length.max())
        {
          // min and max become the message's two arguments, in that order.
          violations.add(new ConstraintViolation(member.getName(), value, length.bundle(), length.message(),
                                                 String.valueOf(length.min()), String.valueOf(length.max())));
        }
      }
    }
    return violations.toArray(new ConstraintViolation[violations.size()]);
  }

  private static boolean isEmpty(Object value)
  {
    if (value == null)
    {
      return true;
    }
    if (value instanceof CharSequence)
    {
      // Whitespace-only text counts as empty: "  " fails.
      return value.toString().trim().length() == 0;
    }
    if (value instanceof Collection)
    {
      return ((Collection<?>) value).isEmpty();
    }
    if (value instanceof Map)
    {
      return ((Map<?, ?>) value).isEmpty();
    }
    // Any other non-null value, numbers included, is never empty unless it is a zero-length array.
    return value.getClass().isArray() && Array.getLength(value) == 0;
  }
}
