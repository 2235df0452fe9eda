/*
 * Builds one static map from CourseMembership bean properties to columns of the course_users
 * table, filled once by a static initializer when the class loads. Each addMapping call pairs a
 * property name with one or more columns and two Mapping.Use values. MAP is a single shared
 * object, so code that needs extra mappings for one call clones it first, as CourseDbPersisterImpl
 * does with CourseDbMap, rather than adding to it.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BbLinkMapping;
import blackboard.persist.impl.mapping.BbListMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * CourseMembership DbMap
 * 
 */
public class CourseMembershipDbMap
	{
	/**
	 * The map is tied to the CourseMembership class and the course_users table; the field is final
	 * but the map stays mutable, so any later addMapping would change it for every user of MAP.
	 */
	public static final DbObjectMap MAP = new DbBbObjectMap(CourseMembership.class, "course_users");

	static
		{
		// id maps to pk1 with Use.OUTPUT and then Use.NONE, and it is the only mapping here whose
		// final flag is true.
		MAP.addMapping(new IdMapping("id", CourseMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
				true));
		MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));

		// Each IdMapping ties a foreign-key column to the data type of the object it refers to,
		// e.g. users_pk1 to User.DATA_TYPE.
		MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
				false));
		MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false));
		MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false));

		MAP.addMapping(new StringMapping("Role", "role", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

		// Three link mappings, each spread over name, url and description columns with suffix 1 to
		// 3, are grouped under the single FavoriteLinks list property.
		List<Mapping> list = new ArrayList<Mapping>();
		list.add(new BbLinkMapping("Link #1", "link_name_1", "link_url_1", "link_desc_1", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false));
		list.add(new BbLinkMapping("Link #2", "link_name_2", "link_url_2", "link_desc_2", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false));
		list.add(new BbLinkMapping("Link #3", "link_name_3", "link_url_3", "link_desc_3", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false));
		MAP.addMapping(new BbListMapping("FavoriteLinks", list, Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		// photo_link holds the image file; the third argument is left null.
		MAP.addMapping(new BbFileMapping("ImageFile", "photo_link", null, Mapping.Use.INPUT, Mapping.Use.INPUT, false,
				true));

		// The three free-text fields use ClobMapping rather than StringMapping.
		MAP.addMapping(new ClobMapping("Introduction", "intro", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new ClobMapping("Notes", "note", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new ClobMapping("PersonalInfo", "pinfo", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new BooleanMapping("HasCartridgeAccess", "cartridge_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
				false));
		MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("ReceiveEmail", "receive_email_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
				false));
		MAP.addMapping(new BooleanMapping("IncludedInRoster", "roster_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("IsLimitedGrader", "limited_grader_ind", Mapping.Use.INPUT, Mapping.Use.INPUT,
				false));
		MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		// RowStatusCache and RowStatusCrsDisable use Use.NONE twice, like modifiedDate, unlike
		// RowStatus, which uses Use.INPUT.
		MAP.addMapping(new IntegerMapping("RowStatusCache", "row_status_cache", Mapping.Use.NONE, Mapping.Use.NONE,
				false));
		MAP.addMapping(new IntegerMapping("RowStatusCrsDisable", "row_status_crs_disable", Mapping.Use.NONE,
				Mapping.Use.NONE, false));
		MAP.addMapping(new CalendarMapping("EnrollmentDate", "enrollment_date", Mapping.Use.INPUT, Mapping.Use.INPUT,
				false));
		MAP.addMapping(new CalendarMapping("LastAccessDate", "last_access_date", Mapping.Use.INPUT, Mapping.Use.INPUT,
				false));
		// ChildCourseId refers to Course.DATA_TYPE like CourseId, but through the
		// child_crsmain_pk1 column.
		MAP.addMapping(new IdMapping("ChildCourseId", Course.DATA_TYPE, "child_crsmain_pk1", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false));
		}
	}
