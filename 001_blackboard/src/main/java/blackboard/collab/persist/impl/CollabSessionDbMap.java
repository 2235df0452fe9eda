/*
 * Defines the one shared map between CollabSession properties and the collab_session table, filled
 * once in a static initializer. Each mapping pairs a logical name such as CourseId or GroupId with
 * a column, and the loaders use those names in where clauses and to look up column names. Besides
 * column mappings, the map holds DateCheck, a boolean-valued call to is_date_in_range over the
 * start date, end date and current time, which lets a query filter on it as if it were a column.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.data.CollabTool;
import blackboard.collab.vc.data.VcServer;
import blackboard.data.BbAttribute;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Describes the mapping of the attributes of a CollabSession to corresponding
 * columns in the database.
 *
 */
public class CollabSessionDbMap {

	public static final DbObjectMap MAP = new DbBbObjectMap(CollabSession.class,
			"collab_session");

	public static final FunctionMapping DATE_CHECK_FN_MAP;

	static {
		MAP.addMapping(new IdMapping("id", CollabSession.DATA_TYPE, "pk1",
				Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

		MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT,
				Mapping.Use.INPUT, false, true));

		MAP.addMapping(new CalendarMapping("StartDate", "scheduled_start_date",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		MAP.addMapping(new CalendarMapping("EndDate", "scheduled_end_date",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		MAP.addMapping(new BooleanMapping("IsAvailable", "is_available",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		MAP.addMapping(new IdMapping("ToolTypeId", CollabTool.DATA_TYPE,
				"collab_tool_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		
		MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, 
				"crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		
		MAP.addMapping(new IdMapping("GroupId", Group.DATA_TYPE, "groups_pk1",
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		// Id mapping to the VC server
		MAP.addMapping(new IdMapping("VcServerId", VcServer.DATA_TYPE,
							"vc_server_pk1", Mapping.Use.INPUT,
							Mapping.Use.INPUT, false));

		// MAP's initializer comes before this static block in the class, so it already exists when
		// every addMapping here runs.
		DATE_CHECK_FN_MAP = new FunctionMapping("DateCheck", "is_date_in_range",
				Mapping.Use.NONE, Mapping.Use.NONE);
		DATE_CHECK_FN_MAP.setResultType(BbAttribute.Type.BOOLEAN);
		DATE_CHECK_FN_MAP.addLiteralParameter("scheduled_start_date");
		DATE_CHECK_FN_MAP.addLiteralParameter("scheduled_end_date");
		// {fn now()} is the JDBC escape for the current time, passed as literal SQL text rather
		// than a bound value.
		DATE_CHECK_FN_MAP.addLiteralParameter("{fn now()}");
		MAP.addMapping(DATE_CHECK_FN_MAP);
	}
}
