package blackboard.db;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.util.ExceptionUtil;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Helper to render functions. Separates functions into system functions and user functions. System functions, such as {@code MAX} and
 * {@code CEIL}, are the built in functions that are provided by the data base. In addition you can have user defined functions. Users
 * can define their own functions as a part of the data base, sometimes these are called stored procedures. To avoid ambiguity, the
 * functions are partitioned into two types.
 * <p>
 * The system function is for the built in functions. There is no schema name for a system function. The system is responsible for
 * determining which function will run based on the {@link DbType}.
 * <p>
 * A user function is a function that is defined outside of the system functions. User functions might result in the schema name being
 * added to the final name.
 */
public final class SQLFunctionHelper {

  /** The character to mark the start of the function arguments. */
  private static final char LEFT_PAREN = '(';

  /** The character to mark the end of the function arguments. */
  private static final char RIGHT_PAREN = ')';

  /** Quoting character. */
  private static final char QUOTE = '\'';

  /** Quoting character. */
  private static final char DQUOTE = '"';

  /** The suffix appended to the function name when the function fails to render. */
  private static final String FUNCTION_ERROR = "_function_error";

  /** The message to render when there are no matching parentheses. */
  private static final String NON_MATCHING_ERROR = "Non matching parentheses for function arguments '%s'. Left: %s Right: %s";

  /**
   * The type of functions that are handled by this helper.
   */
  private static enum FunctionType {

    /**
     * A system defined function. This is referring to data base system function.
     */
    SYSTEM,

    /**
     * A user defined function. This could be the user defined function, the pl/sql function or any other user defined data base
     * function.
     */
    USER;
  }

  /**
   * The type defining what data base the SQL is for.
   */
  private final DbType _type;

  /**
   * Constructs the helper for the given {@code type}. The {@code type} that defines the rendering version of the SQL.
   * <p>
   * @param type The type of data base we are rendering the SQL for.
   */
  public SQLFunctionHelper(final DbType type) {
    _type = checkNotNull(type);
  }

  /**
   * Renders a system function.
   * <p>
   * @param functionName The function to render. Can not be {@code null}.
   * @param args Any arguments the function takes.
   * @return The SQL string for the function.
   * @throws NullPointerException If either {@code functionName} or {@code args} is {@code null}.
   */
  public String renderSystem(final String functionName, final String args) {
    return renderFunction(functionName, FunctionType.SYSTEM, false, splitFunctionArguments(args));
  }

  /**
   * Renders a user function. Delegates to the method {@link #renderUser(String, boolean, String)} with the {@code omitParentheses}
   * parameter being {@code false}.
   * @param functionName The function to render. Can not be {@code null}.
   * @param args Any arguments the function takes.
   * @return The SQL string for the function.
   * @throws NullPointerException If either {@code functionName} or {@code args} is {@code null}.
   * @see #renderUser(String, boolean, String)
   */
  public String renderUser(final String functionName, final String args) {
    return renderUser(functionName, false, args);
  }

  /**
   * Renders a user function with the ability to omit parentheses for when there are no arguments.
   * @param functionName The function to render. Can not be {@code null}.
   * @param omitParentheses When {@code true} does not render the parentheses to the function. This can only be used when there are no
   *          arguments to the function.
   * @param args Any arguments the function takes.
   * @return The SQL string for the function.
   * @throws NullPointerException If either {@code functionName} or {@code args} is {@code null}.
   */
  public String renderUser(final String functionName, final boolean omitParentheses, final String args) {
    return renderFunction(functionName, FunctionType.USER, omitParentheses, splitFunctionArguments(args));
  }

  /**
   * Renders the function based on the function information. Generates a SQL string for the function.
   * <p>
   * On failure returns the function name followed by {@link #FUNCTION_ERROR}, with the exception message passed as a quoted argument.
   * @param functionName The function name to be rendered. Must not be {@code null}.
   * @param functionType The type of function that is being rendered.
   * @param omitParentheses Whether the parentheses should be omitted. Often done for user defined functions when there are no arguments
   *          to pass into the function.
   * @param args The arguments to used for the function. Must not be {@code null}.
   * @return The string for SQL.
   * @throws NullPointerException If {@code functionName} is {@code null}.
   */
  private String renderFunction(final String functionName, final FunctionType functionType, final boolean omitParentheses,
      final String... args) {
    String renderedFunction = functionName.trim() + FUNCTION_ERROR;

    try {
      checkNotNull(functionName);
      checkNotNull(functionType);
      checkNotNull(args);

      switch (functionType) {
        case SYSTEM:
          renderedFunction = renderSystemFunction(functionName, args);
          break;
        case USER:
          renderedFunction = renderUserFunction(functionName, omitParentheses, args);
          break;
        default:
          throw new UnsupportedOperationException("Unimplemented function type " + functionType);
      }
    } catch (final Throwable t) {
      ExceptionUtil.checkForThreadDeath(t);

      // Format is <name of the function>_function_error('<reason for the failure>').
      // Single quotes in the message are doubled so it stays a valid SQL string literal.
      renderedFunction = String.format("%s('%s')", renderedFunction, t.getMessage().replace("'", "''"));
    }

    return renderedFunction;
  }

  /**
   * Renders the system function based on the function information. Generates a SQL string for the function.
   * @param functionName The function name to be rendered. Must not be {@code null}.
   * @param args The arguments to used for the function. Must not be {@code null}.
   * @return The string for SQL.
   */
  private String renderSystemFunction(final String functionName, final String... args) {

    final SQLFunction function = _type.getFunctions().getFunction(functionName);

    return function.render((Object[]) args);
  }

  /**
   * Renders a user defined function. Adds the parentheses unless {@code omitParentheses} is {@code true}, and prefixes the schema name
   * when the data base type requires it.
   * @param functionName The function name to be rendered. Must not be {@code null}.
   * @param omitParentheses Whether the parentheses should be omitted. Often done for user defined function when there are no arguments
   *          to pass into the function.
   * @param args The arguments to used for the function. Must not be {@code null}.
   * @return The string for SQL.
   * @throws NullPointerException If {@code args} is {@code null}.
   * @throws IllegalArgumentException When {@code omitParentheses} is true and there are arguments.
   */
  private String renderUserFunction(final String functionName, final boolean omitParentheses, final String... args) {
    checkArgument(args.length <= 0 || !omitParentheses, "Cannot omit parentheses when there are parameters");

    final DbTypeFunctions typeFunctions = _type.getFunctions();

    final String renderedFunctionName;

    if (typeFunctions.requiresSchemaNameForUserFunctions())
      renderedFunctionName = String.format("%s.%s", typeFunctions.getSchemaNameForUserFunctions(), functionName);
    else
      renderedFunctionName = functionName;

    return omitParentheses ? renderedFunctionName : String.format("%s(%s)", renderedFunctionName, Joiner.on(", ").join(args));
  }

  /**
   * Splits up function arguments on commas that are outside of parentheses and quotes.
   * <p>
   * @param functionArgs The function arguments to be split up.
   * @return The string split up. If there is not function arguments then an empty array is returned.
   * @throws NullPointerException If {@code functionArgs} is null.
   * @throws IllegalArgumentException When there is no matching for parentheses in the string.
   */
  @SuppressWarnings("boxing")
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DefaultPackage", justification = "Default package visibility required for unit test")
  String[] splitFunctionArguments(final String functionArgs) {
    checkNotNull(functionArgs);

    final List<String> arguments = Lists.newArrayList();

    int nextStart = 0;
    int leftCount = 0;
    int rightCount = 0;
    boolean insideQuote = false;
    char openingQuote = '\u0000';

    for (int i = 0; i < functionArgs.length(); i++) {
      final char c = functionArgs.charAt(i);

      switch (c) {
        case DQUOTE:
        case QUOTE:
          if (insideQuote && c == openingQuote) {
            openingQuote = '\u0000';
            insideQuote = false;
          } else if (!insideQuote) {
            openingQuote = c;
            insideQuote = true;
          }
          break;

        case LEFT_PAREN:
          if (!insideQuote)
            leftCount += 1;
          break;

        case RIGHT_PAREN:
          if (!insideQuote)
            checkArgument(leftCount >= ++rightCount, NON_MATCHING_ERROR, functionArgs, leftCount, rightCount);
          break;
      }

      if (leftCount == rightCount && functionArgs.charAt(i) == ',' && !insideQuote) {
        arguments.add(functionArgs.substring(nextStart, i).trim());
        // Move to the next position, since we do no want to keep the comma.
        nextStart = i + 1;
      } else if (i == functionArgs.length() - 1) {
        arguments.add(functionArgs.substring(nextStart).trim());
      }
    }

    checkArgument(leftCount == rightCount, NON_MATCHING_ERROR, functionArgs, leftCount, rightCount);

    final FluentIterable<String> iterable = FluentIterable.from(arguments);

    // Strips surrounding double quotes from each argument.
    return iterable.transform(new Function<String, String>() {

      /**
       * {@inheritDoc}
       */
      @Override
      @Nullable
      public String apply(@Nullable final String input) {
        final String dQuote = String.valueOf(DQUOTE);

        if (input.startsWith(dQuote) && input.endsWith(dQuote)) {
          return input.substring(1, input.length() - 1);
        }

        return input;
      }
    }).toArray(String.class);
  }
}
