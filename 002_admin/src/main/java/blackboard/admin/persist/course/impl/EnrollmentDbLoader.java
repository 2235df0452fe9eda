/*
 * Loads course enrollments from the database, either one by course and person batch uid or a list
 * matching a template Enrollment. For the template form, PersonalInfo, Notes and FavoriteLinks are
 * taken out of the query when set and checked afterwards in memory by MembershipFilter. That
 * filter's string match ignores case and treats "%" as a wildcard. The rest of the template is
 * passed to generateWhereClause.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.course.Membership;
import blackboard.admin.persist.course.EnrollmentLoader;
import blackboard.admin.persist.course.impl.mapping.EnrollmentLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.base.BbList;
import blackboard.base.ListFilter;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.FilteredList;
import blackboard.util.StringUtil;

import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

public class EnrollmentDbLoader
	extends AdminNewBaseDbLoader<Enrollment>
	implements EnrollmentLoader
{

	
	//////////////////////////////////////////////////////
	//	Public methods
	//////////////////////////////////////////////////////

	/**
	 * @see EnrollmentLoader#load(String, String)
	 */
	public Enrollment load( String crsBatchUid, String personBatchUid )
		throws KeyNotFoundException, PersistenceException
	{
		// The course batch uid is bound to "GroupBatchUid" and the person batch uid to
		// "PersonBatchUid", and loadObject returns the single resulting Enrollment.
		MembershipSelectQuery query = new MembershipSelectQuery( EnrollmentLoaderDbMap.MAP );
		query.addWhere( "GroupBatchUid", crsBatchUid );
		query.addWhere( "PersonBatchUid", personBatchUid );
		return super.loadObject(query, null);
	}
	
	
	/**
	 * @see EnrollmentLoader#load(Enrollment)
	 */
	public BbList<Enrollment> load( Enrollment template)
		throws PersistenceException
	{
		
		// attributes filtered in memory instead of in the query
		BitSet filterSet = new BitSet(2);
		if (template.getBbAttributes().getBbAttribute("PersonalInfo").getIsDirty())
		{
			// Clearing the flag keeps this attribute out of the query and bit 0 remembers it for
			// the filter; the caller's template stays changed after the call.
			template.getBbAttributes().getBbAttribute("PersonalInfo").setIsDirty(false);
			filterSet.set(0);
		}
		if (template.getBbAttributes().getBbAttribute("Notes").getIsDirty())
		{
			template.getBbAttributes().getBbAttribute("Notes").setIsDirty(false);
			filterSet.set(1);
		}
		if (template.getBbAttributes().getBbAttribute("FavoriteLinks").getIsDirty())
		{
			template.getBbAttributes().getBbAttribute("FavoriteLinks").setIsDirty(false);
			// BitSet grows as needed, so setting bit 2 on one created with size 2 works.
			filterSet.set(2);
		}
		
		// build query
		MembershipSelectQuery query = new MembershipSelectQuery( EnrollmentLoaderDbMap.MAP );
		initQuery( query );
		generateWhereClause( template, query );
		
		// Rows are fetched first; the in-memory filter then drops those failing the deferred
		// checks.
		List<Enrollment> list = super.loadList( query, null );
		
		// build result
		List<Enrollment> result =
			new FilteredList( list, new MembershipFilter(template,filterSet) ).apply();
		
		// For example, if only Notes was set on the template, only bit 1 is set and only notes are
		// compared for each row.
		return new BbList<Enrollment>( result );
		
	}
	
	
	//////////////////////////////////////////////////////
	//	Filter
	//////////////////////////////////////////////////////

	protected static class MembershipFilter
		extends ListFilter
	{
		
		/**
		 * Holds the template passed to load(Enrollment), used here through its Membership type.
		 */
		private final Membership _template;
		private final BitSet _filterSet;
		
		
		public MembershipFilter(Membership template, BitSet filterSet) {
			_template = template;
			_filterSet = filterSet;
		}
		
		
		@Override
		protected boolean passesFilter( Object listElement )
		{
			Membership obj = (Membership) listElement;
			
			// Each set bit adds one check, and a row passes only if every enabled check matches.
			if (_filterSet.get(0) && !compare( _template.getPersonalInfo(), obj.getPersonalInfo()))
				return false;
			
			if (_filterSet.get(1) && !compare( _template.getNotes(), obj.getNotes()))
				return false;
			
			// FavoriteLinks passes only when the name, description and URL of the links at
			// positions 1, 2 and 3 all match the template's.
			if (_filterSet.get(2) && !(
						compare(_template.getBbLinkAtPos(1).getName(), obj.getBbLinkAtPos(1).getName()) &&
						compare(_template.getBbLinkAtPos(1).getDescription(), obj.getBbLinkAtPos(1).getDescription()) &&
						compare(_template.getBbLinkAtPos(1).getUrl(), obj.getBbLinkAtPos(1).getUrl()) &&
						compare(_template.getBbLinkAtPos(2).getName(), obj.getBbLinkAtPos(2).getName()) &&
						compare(_template.getBbLinkAtPos(2).getDescription(), obj.getBbLinkAtPos(2).getDescription()) &&
						compare(_template.getBbLinkAtPos(2).getUrl(), obj.getBbLinkAtPos(2).getUrl()) &&
						compare(_template.getBbLinkAtPos(3).getName(), obj.getBbLinkAtPos(3).getName()) &&
						compare(_template.getBbLinkAtPos(3).getDescription(), obj.getBbLinkAtPos(3).getDescription()) &&
						compare(_template.getBbLinkAtPos(3).getUrl(), obj.getBbLinkAtPos(3).getUrl())) )
				return false;
			return true;
		}
		
		
		private boolean compare(String template, String obj) {
			
			// Both null match and exactly one null does not, so a null template value never acts
			// as "any".
			if (template == null && obj != null)
				return false;
			if (template != null && obj == null)
				return false;
			if (template == null && obj == null)
				return true;
			
			// Both sides are lowercased, so matching ignores case.
			template = StringUtil.valueOf(template, "").toLowerCase();
			obj = obj.toLowerCase();
			
			// In a template containing "%", each "%" stands for any run of characters, and the
			// whole value must match. A template without "%" must match the value exactly.
			int idx = template.indexOf("%");
			if (idx == -1)
				return template.equals(obj);
			String[] parts = template.split("%", -1);
			StringBuilder regex = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				if (i > 0)
					regex.append(".*");
				regex.append(Pattern.quote(parts[i]));
			}
			// Example: template "ab%d" against "ABCD" splits into "ab" and "d", builds quoted
			// "ab", then ".*", then quoted "d", and "abcd" matches. Split with -1 keeps a trailing
			// empty part, so "ab%" is a prefix match. Quoting makes only "%" special, and DOTALL
			// lets it span line breaks.
			return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(obj).matches();
		}
		
	}
	
}
