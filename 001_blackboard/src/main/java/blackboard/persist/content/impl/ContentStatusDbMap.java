/*
 * Defines the single mapping of ContentStatus to course_contents_reviewed, including a computed
 * PassesRule value taken from the content_is_available function. The static block finishes FN_MAP
 * before building MAP, because the private constructor adds FN_MAP to the map.
 */
package blackboard.persist.content.impl;

import blackboard.data.BbAttribute;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

public final class ContentStatusDbMap extends DbBbObjectMap
{

    static ContentStatusDbMap MAP;

    /**
     * PassesRule is not a column. It is the boolean result of content_is_available, called with
     * the row's key, a bound user id of type ID, the availability flag, the start and end dates,
     * and the JDBC now() escape.
     */
    static FunctionMapping FN_MAP = new FunctionMapping("PassesRule", "content_is_available",
            Mapping.Use.NONE, Mapping.Use.NONE);

    static
    {
        FN_MAP.addLiteralParameter("pk1");
        FN_MAP.addBoundParameter("users_pk1", BbAttribute.Type.ID);
        FN_MAP.addLiteralParameter("available_ind");
        FN_MAP.addLiteralParameter("start_date");
        FN_MAP.addLiteralParameter("end_date");
        FN_MAP.addLiteralParameter("{fn now()}");
        FN_MAP.setResultType(BbAttribute.Type.BOOLEAN);

        // Built last, once FN_MAP has all its parameters; the constructor is private, so this is
        // the only instance.
        MAP = new ContentStatusDbMap();
    }

    private ContentStatusDbMap()
    {
        super(ContentStatus.class, "course_contents_reviewed");

        addMapping(FN_MAP);

        addMapping(new IdMapping("id", ContentStatus.DATA_TYPE, "pk1",
                Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        addMapping(new IdMapping("ContentId", Content.DATA_TYPE,
                "course_contents_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The column name AvailGroup matches the alias computed in the loader's SQL. Both uses are
        // NONE, so it is only read back.
        addMapping(new BooleanMapping("AvailGroup", "AvailGroup", Mapping.Use.NONE,
                Mapping.Use.NONE, false));

        addMapping(new CalendarMapping("ReviewedDate", "review_date", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));
    }
}
