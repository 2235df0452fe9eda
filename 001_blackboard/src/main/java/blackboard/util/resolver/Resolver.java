package blackboard.util.resolver;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides an extensible way of resolving tokens that appear in Strings.
 * It attempts to distinguish the string with tokens from a normal string by looking
 * for a unique pattern. If found, the Resolver attempts to replace the token with
 * appropriate object information, using the resolver component registered for the
 * token's object name. Tokens without a matching component are left as they are.
 */

public final class Resolver {
	private static final int NO_ESCAPING    = 0;
	private static final int URL_ESCAPING   = 1;

	/**
	 * The pattern that accepts both token delimiters, @X@ ... @X@ and [__ ... __].
	 */
	public final static String PATTERN_NEW              = "(<!-- COMMENT BLOCK FOR EMBEDDED FILE:[^@]*@X@([^@]*)@X@[^@]*END OF BLOCK ON NEXT LINE\\s*-->)|(\\[__([^\\[]*)__\\])|(@X@([^@]*)@X@)";
	private static final String PATTERN_EXISTING        = "(<!-- COMMENT BLOCK FOR EMBEDDED FILE:[^@]*@X@([^@]*)@X@[^@]*END OF BLOCK ON NEXT LINE\\s*-->)|(@X@([^@]*)@X@)";
	/**
	 * These escaped forms are turned back into literal token delimiters after resolution. Because
	 * that happens last, their output is never resolved in the same pass.
	 */
	private static final Pattern PATTERN_DEVARIABLE_OLD = Pattern.compile("(@Y@([^@]*)@Y@)");
	private static final Pattern PATTERN_DEVARIABLE_NEW = Pattern.compile("\\[##([^\\[]*)##\\]");
	private static final String URL_ESCAPE              = "url_escape:";
	private static final String CONTEXT_KEY             = "util.resolver.Resolver.list";

	private final Map<String, ResolverComponent> _resolverComponents;

	private Resolver ( ) {
		_resolverComponents = new HashMap<String, ResolverComponent>();
	}

	public void registerResolverComponent ( ResolverComponent resolverComp ) {
		String[] keys = resolverComp.getKeys();
		for ( String key : keys ) {
			// Keys are stored in lower case, and lookup lowercases the object name, so matching
			// ignores case. A later component with the same key replaces an earlier one.
			_resolverComponents.put(key.toLowerCase(), resolverComp);
		}
	}

	public FormattedText resolve ( FormattedText original ) {
		String text = original.getText();
		text = resolve(text);

		FormattedText newFT = new FormattedText(text, original.getType());
		return newFT;

	}

	public String resolve ( String original ) {
		return resolve(original, false);
	}

	/**
	 * Use this method to make sure all old and new style tokens are replaced.
	 *
	 * @param original
	 *           String
	 * @param isBothDelimiter
	 *           boolean
	 * @return String
	 */
	public String resolve ( String original, boolean isBothDelimiter ) {
		return resolve(original, isBothDelimiter, false);
	}

	/**
	 * Give true for {@code isBothDelimiter} in order to allow both types of tokens to be replaced. If
	 * {@code fillEmpty} is set, tokens that cannot be resolved are replaced with an empty string
	 * instead of being kept.
	 *
	 * @param original
	 *           String
	 * @param isBothDelimiter
	 *           boolean
	 * @param fillEmpty
	 *           boolean
	 * @return String
	 */
	public String resolve ( String original, boolean isBothDelimiter, boolean fillEmpty ) {
		// Null and empty input are returned as they are.
		if ( StringUtil.isEmpty(original) ) {
			return original;
		}

		Pattern p;
		// The pattern is compiled on every call.
		if ( isBothDelimiter )
			p = Pattern.compile(PATTERN_NEW);
		else
			p = Pattern.compile(PATTERN_EXISTING);
		Matcher m = p.matcher(original);
		// Sized at twice the input length, with room for replacements that are longer than the
		// tokens.
		StringBuffer sb = new StringBuffer(original.length() * 2);

		while ( m.find() ) {
			final String strOrigGroup = m.group(); // the whole string identified by the pattern.
			String copyOrigGroup = strOrigGroup;

			// Remove the 3 leading and 3 trailing delimiter characters.
			String insidePart = getInsidePart(strOrigGroup);

			int escapeMode = NO_ESCAPING;

			String objName = "";
			String methodName = "";

			// look for url_escape: special format before preprocessing
			if ( insidePart.toLowerCase().startsWith(URL_ESCAPE) ) {
				insidePart = insidePart.substring(URL_ESCAPE.length());
				escapeMode = URL_ESCAPING;
			}

			int firstDot = insidePart.indexOf(".");
			int firstParen = insidePart.indexOf("(");
			int lastParen = insidePart.lastIndexOf(")");
			int firstUnderscore = insidePart.indexOf("_");
			int firstSlash = insidePart.indexOf("/");

			// A dot before any parenthesis marks object.method. For example, "course.id(a,b)"
			// gives object "course", method "id" and attributes a, b.
			if ( firstDot > 0 && ( firstParen < 0 || firstDot < firstParen ) ) { // object.method
				objName = insidePart.substring(0, firstDot);
				if ( firstParen > 0 ) {
					methodName = insidePart.substring(firstDot + 1, firstParen);
				} else

				{
					methodName = insidePart.substring(firstDot + 1);
				}
			}

			else
			if ( firstParen > 0 ) { // The attributes
				objName = insidePart.substring(0, firstParen);
			} else
			if ( firstUnderscore > 0 ) {
				objName = insidePart.substring(0, firstUnderscore);
				methodName = insidePart.substring(firstUnderscore + 1);
			} else {
				objName = insidePart;
			}

			String[] atts = null;
			// Attributes are built only when non-empty parentheses are present, or for an artifact
			// token containing a slash. Otherwise atts stays null.
			if ( ( firstParen > 0 && firstParen < lastParen ) ||
					( objName.equals("artifact") && firstSlash > 0 ) ) { // The attributes
				List<String> attsList = new ArrayList<String>();

				if ( firstParen > 0 && firstParen < lastParen ) { // The attributes
					String attributes = insidePart.substring(firstParen + 1, lastParen);
					// StringTokenizer drops empty fields, so "(a,,b)" gives only a and b. The
					// whitespace around each value is kept.
					StringTokenizer st = new StringTokenizer(attributes, ",");
					while ( st.hasMoreTokens() ) {
						attsList.add(st.nextToken());
					}
				}

				// The method is recomputed here as the text between the first underscore and the
				// first slash. For example, "artifact_x/y" gives method "x" and attribute "y".
				// With no underscore, it starts at index 0.
				if ( objName.equals("artifact") && firstSlash > 0 ) { // SL Artifact
					methodName = insidePart.substring(firstUnderscore + 1, firstSlash);
					attsList.add(insidePart.substring(firstSlash + 1));
				}

				atts = new String[attsList.size()];

				for ( int i = 0; i < attsList.size(); i++ ) {
					atts[i] = attsList.get(i);
				}
			}

			ResolverComponent ec = _resolverComponents.get(objName.toLowerCase());
			String replaceValue = null;

			if ( ec != null ) {
				replaceValue = ec.resolve(methodName, atts);
			}

			if ( replaceValue != null ) {
				if ( escapeMode == URL_ESCAPING ) {
					replaceValue = URLUTF8Encoder.encode(replaceValue);
				}
				// Quoting is needed because appendReplacement treats $ and \ as group references
				// or escapes.
				replaceValue = Matcher.quoteReplacement(replaceValue);
				m.appendReplacement(sb, replaceValue);
			} else {
				// An unknown object, or a component that returns null, keeps the token unless
				// fillEmpty is set.
				m.appendReplacement(sb, fillEmpty ? "" : Matcher.quoteReplacement(copyOrigGroup));
			}
		}

		m.appendTail(sb);

		sb = reWriteVariableLikeString(PATTERN_DEVARIABLE_OLD, sb, "@X@", "@X@");
		sb = reWriteVariableLikeString(PATTERN_DEVARIABLE_NEW, sb, "[__", "__]");

		return sb.toString();
	}

	private StringBuffer reWriteVariableLikeString ( Pattern pattern, StringBuffer sb, String prexiStr, String postfixSt ) {
		Matcher matcher = pattern.matcher(sb);

		while ( matcher.find() ) {
			String strOrigGroup = matcher.group(); // the whole string identified

			String replaceValue = prexiStr + getInsidePart(strOrigGroup) + postfixSt;

			// This replaces the first occurrence of the text, not necessarily the matched
			// position. It is only correct because earlier occurrences have already been
			// rewritten.
			int startIndex = sb.indexOf(strOrigGroup);

			sb.replace(startIndex, startIndex + strOrigGroup.length(), replaceValue);
		}

		return sb;
	}

	/**
	 * Resolve the given string using the resolver returned by {@link #getDefaultResolver()}.
	 *
	 * @param original
	 *           String
	 * @return String
	 */
	public static String defaultResolving ( String original ) {
		Resolver res = getDefaultResolver();
		return res.resolve(original);
	}

	/**
	 * Extract a basic/empty Resolver object that can be used for customized resolving.
	 *
	 * @return a basic Resolver object which does not include any registered
	 *         resolvers, but can be used to register any resolver you like.
	 */
	public static Resolver getBaseResolver ( ) {
		Resolver res = new Resolver();
		return res;
	}

	/**
	 * Attempt to return a resolver with all applicable resolver components registered. Exact
	 * resolvers available depend on the contents of the context at the time. Additionally,
	 * you can attach some custom resolver to the context to add to the resolver returned in this
	 * method, even if you did not create the resolver to which the data belongs.
	 *
	 * @return Resolver
	 */
	public static Resolver getDefaultResolver ( ) {
		ContextManager cm = ContextManagerFactory.getInstance();
		Context ctx = cm.getContext();

		Resolver res = getBaseResolver();

		// Components are registered by key in this order. The context-attached ones come last, so
		// they override built-in components that share a key.
		if ( ctx.getUser() != null ) {
			// register resolver components for use on this string
			res.registerResolverComponent(new UserResolver(ctx.getUser()));
		}

		if ( ctx.getCourseMembership() != null && ctx.getCourse() != null ) {
			// register resolver components for use on this string
			res.registerResolverComponent(new CourseResolver(ctx.getCourse(), ctx.getCourseMembership()));
		} else
		if ( ctx.getCourse() != null ) {
			res.registerResolverComponent(new CourseResolver(ctx.getCourse()));
		}

		if ( ctx.getGroup() != null ) {
			res.registerResolverComponent(new GroupResolver(ctx.getGroup()));
		}

		if ( ctx.getContent() != null ) {
			res.registerResolverComponent(new ContentResolver(ctx.getCourse(), ctx.getContent()));
		}

		res.registerResolverComponent(new SystemRegistryResolver());
		res.registerResolverComponent(new SessionResolver());
		res.registerResolverComponent(new TargetUserResolver());

		// Further resolvers are added by attaching them to the context.
		res.registerResolverComponent(new ArtifactResolver());

		List<ResolverComponent> additionalResolvers = retrieveResolversFromContext();
		for ( ResolverComponent rc : additionalResolvers ) {
			res.registerResolverComponent(rc);
		}

		return res;
	}

	/**
	 * Attach a resolver to the context so that it is registered with every resolver created by
	 * {@link #getDefaultResolver()} afterwards.
	 * <i>IMPORTANT:</i> This should be combined with a call to {@link #removeResolversFromContext()},
	 * preferably in a finally block.
	 *
	 * @param obj
	 *           ResolverComponent
	 */
	public static void attachResolverToContext ( ResolverComponent obj ) {
		// This adds to the shared per-context list and does not check for duplicates.
		List<ResolverComponent> resolvers = retrieveResolversFromContext();
		resolvers.add(obj);
	}

	/**
	 * Extract all resolvers registered with the context, creating the (empty) list if it does not exist yet.
	 *
	 * @return List of ResolverComponent objects registered with the context.
	 */
	public static List<ResolverComponent> retrieveResolversFromContext ( ) {
		ContextManager cm = ContextManagerFactory.getInstance();
		Context ctx = cm.getContext();
		List<ResolverComponent> resolvers = (List<ResolverComponent>) ctx.getAttribute(CONTEXT_KEY);
		if ( null == resolvers ) {
			resolvers = new ArrayList<ResolverComponent>();
			ctx.setAttribute(CONTEXT_KEY, resolvers);
		}
		return resolvers;
	}

	/**
	 * Simply remove all resolvers in the context, including any attached by other callers.
	 */
	public static void removeResolversFromContext ( ) {
		ContextManager cm = ContextManagerFactory.getInstance();
		Context ctx = cm.getContext();
		// Drops the whole list, including the ReportParameterResolver instance, so the next
		// getContextInstance creates a fresh one.
		ctx.removeAttribute(CONTEXT_KEY);
	}

	/**
	 * Find a resolver by its exact class in the list of resolvers attached to the context.
	 *
	 * @param cl
	 *           The exact class you are seeking
	 * @return The first resolver of that class found, or {@code null} if not found.
	 */
	public static final <T extends ResolverComponent> T findResolverInContext ( Class<T> cl ) {
		for ( ResolverComponent rc : retrieveResolversFromContext() ) {
			// Matches the exact class only; subclasses are not found.
			if ( cl.equals(rc.getClass()) ) {
				return (T) rc;
			}
		}
		return null;
	}

	/**
	 * A targeted removal method, to go with the targeted finder method.
	 *
	 * @param cl
	 *           Class<T> The exact class you want to remove
	 */
	public static final <T extends ResolverComponent> void removeResolversFromContext ( Class<T> cl ) {
		// Uses the iterator's remove, which avoids ConcurrentModificationException during the
		// loop.
		for ( Iterator<ResolverComponent> i = retrieveResolversFromContext().iterator(); i.hasNext(); ) {
			if ( cl.equals(i.next().getClass()) ) {
				i.remove();
			}
		}
	}

	/**
	 * This differs from the primary {@link #getDefaultResolver()} method in that it takes a
	 * Content parameter, and registers only the user, course, group, content and artifact resolvers.
	 *
	 * @param cnt
	 *           Content
	 * @return Resolver
	 */
	public static Resolver getDefaultResolver ( Content cnt ) {
		// No membership-aware course resolver, and no system, session or context-attached
		// components, are registered here.
		ContextManager cm = ContextManagerFactory.getInstance();
		Context ctx = cm.getContext();

		Resolver res = getBaseResolver();

		if ( ctx.getUser() != null ) {
			// register resolver components for use on this string
			res.registerResolverComponent(new UserResolver(ctx.getUser()));
		}

		if ( ctx.getCourse() != null ) {
			res.registerResolverComponent(new CourseResolver(ctx.getCourse()));

		}

		if ( ctx.getGroup() != null ) {
			res.registerResolverComponent(new GroupResolver(ctx.getGroup()));
		}

		if ( cnt != null ) {
			res.registerResolverComponent(new ContentResolver(ctx.getCourse(), cnt));

		}

		res.registerResolverComponent(new ArtifactResolver());

		return res;
	}

	/**
	 * Assumes the match is at least six characters long, which every pattern alternative
	 * guarantees.
	 */
	private String getInsidePart ( String strOrigGroup ) {
		return strOrigGroup.substring(3, strOrigGroup.length() - 3);
	}

}
