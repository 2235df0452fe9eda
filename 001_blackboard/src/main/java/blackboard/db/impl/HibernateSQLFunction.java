package blackboard.db.impl;

import blackboard.db.SQLFunction;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.QueryException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StringType;

/**
 ***************************************************************************************
 * Platform wrapper for Hibernate's SQLFunction class.
 *
 * The key function is render(), which takes a list of arguments and returns
 * a string-ized version of the SQL template for that function.
 *
 */
public final class HibernateSQLFunction
implements SQLFunction
{
	/**
	 * Names of the functions supported by this wrapper.
	 */
	public static final List<String> SUPPORTED_FUNCTIONS;
	static
	{
		// Only these names pass supportedFunctions(); lookup is case-sensitive, so "LOWER" is
		// rejected.
		SUPPORTED_FUNCTIONS =
			ImmutableList.of(
				"atan", "lower", "second", "count", "cos", "round",
				"abs", "substring", "year", "avg", "coalesce", "mod", "log", "extract", "sign", "exp", "cast", "str",
				"floor", "current_date", "month", "day", "tan", "asin", "sum", "ascii", "minute",
				"upper", "nullif", "length", "trim", "locate", "acos", "min", "max", "sqrt", "current_time",
				"bit_length", "hour", "concat", "current_timestamp", "sin", "user"
				);
	}

	private final String _name;
	private final org.hibernate.dialect.function.SQLFunction _function;

	/**
	 * Passed to Hibernate when rendering the function.
	 */
	private final SessionFactoryImplementor _sessionFactory;

	/**
	 ***************************************************************************************
	 * Creates a new instance of the wrapper class.
	 *
	 * @param name Name of the function.
	 * @param function Hibernate's function definition.
	 * @param sessionFactory The SessionFactory.
	 */
	public HibernateSQLFunction(String name,
	                            org.hibernate.dialect.function.SQLFunction function,
	                            SessionFactoryImplementor sessionFactory)
	{
		_name = Preconditions.checkNotNull(name);
		_function = Preconditions.checkNotNull(function);
		_sessionFactory = Preconditions.checkNotNull(sessionFactory);
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public String toString()
	{
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass());

		return helper
			.add("name", _name)
			.add("function", _function)
			.toString();
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (obj instanceof HibernateSQLFunction)
		{
			HibernateSQLFunction that = (HibernateSQLFunction) obj;

			// Equality compares the name and the Hibernate function's class only, so two instances
			// of the same function class are equal regardless of their state or session factory.
			return java.util.Objects.equals(_name, that._name)
				&& java.util.Objects.equals(_function.getClass(), that._function.getClass());
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields as equals to keep the two consistent.
		return java.util.Objects.hash(_name, _function.getClass());
	}

	@Override
	public String render(Object... args)
	throws IllegalArgumentException
	{
		// The varargs array itself must not be null; a single null element is allowed.
		Preconditions.checkNotNull(args);

		List<String> argList = Lists.newArrayList();
		for (Object arg : args)
		{
			// Null arguments are accepted and are rendered as "null".
			argList.add(String.valueOf(arg));
		}

		String functionString = null;
		try
		{
			// Every call renders with StringType as the first argument type regardless of the
			// actual argument types.
			functionString = _function.render(StringType.INSTANCE, argList, _sessionFactory);
			// A null render result becomes an IllegalArgumentException, matching the declared
			// contract.
			Preconditions.checkArgument(functionString != null, "Null string returned for function '%s' with arguments %s", _name, argList);
		}
		catch (QueryException e)
		{
			// QueryException is rethrown as IllegalArgumentException, keeping the cause and naming
			// the function and arguments.
			throw new IllegalArgumentException(String.format("Hibernate error for function '%s' with arguments %s: %s",
				_name, argList, e.getMessage()), e);
		}

		return functionString;
	}

	/**
	 ***************************************************************************************
	 * Creates an {@link Maps.EntryTransformer} for turning Hibernate's internal SQLFunctions
	 * into our external-facing interface.
	 *
	 * @param sessionFactory The SessionFactory.
	 * @return An entry transformer appropriate for passing into
	 * {@link Maps#transformEntries(java.util.Map, Maps.EntryTransformer)}.
	 */
	public static Maps.EntryTransformer<String, org.hibernate.dialect.function.SQLFunction, SQLFunction> entryTransformer(
	final SessionFactoryImplementor sessionFactory)
	{
		Preconditions.checkNotNull(sessionFactory);

		return new Maps.EntryTransformer<String, org.hibernate.dialect.function.SQLFunction, SQLFunction>(){
			@Override
			public SQLFunction transformEntry(@Nullable String functionName,
			                                  @Nullable org.hibernate.dialect.function.SQLFunction function)
			{
				// Despite the Nullable markers, a null name or function fails the constructor's
				// checkNotNull.
				return new HibernateSQLFunction(functionName, function, sessionFactory);
			}};
	}

	/**
	 ***************************************************************************************
	 * Predicate for filtering Hibernate's available functions to just the ones we support.
	 *
	 * @return True if the incoming function is one that we support
	 */
	public static Predicate<String> supportedFunctions()
	{
		return new Predicate<String>()
		{
			@Override
			public boolean apply(@Nullable String functionName)
			{
				// A null name is simply not contained and yields false.
				return SUPPORTED_FUNCTIONS.contains(functionName);
			}
		};
	}
}
