package blackboard.data.syllabus;

import blackboard.base.FormattedText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class that hold's info about the Course Syllabus and provides methods to modify that data
 */
public class CourseSyllabus
{
    //-------------------------------------
    //    Syllabus Styles
    //-------------------------------------
    public enum Style
    {
        Paper("paper"),  //$NON-NLS-1$
        Modern("modern"),  //$NON-NLS-1$
        DocumentImage("documentImage"),  //$NON-NLS-1$
        Contemporary("contemporary"),  //$NON-NLS-1$
        Classic("classic"),  //$NON-NLS-1$
        None("none");  //$NON-NLS-1$  

        /** The default syllabus style */
        public static final Style DEFAULT = DocumentImage;

        /**
         * Holds the external name of the style, which is what fromExternalString matches against;
         * it is set once by the constructor.
         */
        private String _xslFilename;

        Style(String xslFilename)
        {
            this._xslFilename = xslFilename;
        }

        public String toExternalString()
        {
            return _xslFilename;
        }

        /**
         * Matches the stored external name exactly and case-sensitively; an unknown or null name
         * gives null rather than DEFAULT, so callers must handle a null style.
         */
        public static Style fromExternalString(String name)
        {
            Style[] styles = Style.values();
            for(int i = 0; i < styles.length; i++)
            {
                Style style = styles[i];
                if(style.toExternalString().equals(name))
                {
                    return style;
                }
            }

            return null;
        }
    }

    private String _strTitle = "";  //$NON-NLS-1$
    /**
     * Lessons are keyed by their position string, and the linked map keeps insertion order, so
     * getLessonList returns lessons in the order they were added, not sorted by position.
     */
    private Map<String, SyllabusLesson> _lessonMap;

    private String _descriptionTitle;
    private FormattedText _description = new FormattedText();
    private String _learningObjectivesTitle;
    private FormattedText _learningObjectives = new FormattedText();
    private String _requiredMaterialsTitle;
    private FormattedText _requiredMaterials = new FormattedText();

    /**
     * A null style may still be stored through setStyle; getStyle puts DEFAULT back in place when
     * it reads one.
     */
    private Style _style = Style.DEFAULT;
    private String _headerColor = "";
    private String _textColor = "";
    private String _frameColor = "";
    private String _background = "";
    private String _backgroundColor = "";
    private String _patternDesign = "";

    /**
     * Constructor
     */
    public CourseSyllabus()
    {
        this._lessonMap = new LinkedHashMap<String, SyllabusLesson>();
    }

    /**
     * Get the number of lessons
     *
     * @return  The number of lessons
     */
    public String getNumberOfLessons()
    {
        // The count is returned as a string, for example "3" for three lessons, not as a number.
        return String.valueOf(this._lessonMap.size());
    }

    /**
     * Get the Course Syllabus title
     *
     * @return  The Course Syllabus title
     */
    public String getTitle()
    {
        return this._strTitle;
    }

    /**
     * Set the Course Syllabus title
     *
     * @param strTitle  The Course Syllabus title
     */
    public void setTitle(String strTitle)
    {
        this._strTitle = strTitle;
    }

    /**
     * Get syllabus style
     *
     * @return syllabus style
     */
    public Style getStyle()
    {
        // Restores DEFAULT here so that callers never see a null style, even after setStyle(null).
        if(null == this._style)
        {
            this._style = Style.DEFAULT;
        }
        return this._style;
    }

    /**
     * Set syllabus style
     *
     * @param style syllabus style
     */
    public void setStyle(Style style)
    {
        this._style = style;
    }

    /**
     * Get the Course Syllabus description
     *  Note: This is a WYSIWYG FormattedText object
     * @return  The description
     */
    public FormattedText getDescription()
    {
        return this._description;
    }

    /**
     * Set the Course Syllabus description
     * @param strDescription The description
     */
    public void setDescription(FormattedText strDescription)
    {
        this._description = strDescription;
    }

    /**
     * Get the learning objectives

     * @return The learning objectives
     */
    public FormattedText getLearningObjectives()
    {
        return this._learningObjectives;
    }

    /**
     * Set the learning objectives
     *
     * @param strLearningObjectives The learning objectives
     */
    public void setLearningObjectives(FormattedText strLearningObjectives)
    {
        this._learningObjectives = strLearningObjectives;
    }

    /**
     * Get the required materials
     *
     * @return The required materials
     */
    public FormattedText getRequiredMaterials()
    {
        return this._requiredMaterials;
    }
    
    /**
     * Set the required materials
     *
     * @param strRequiredMaterials The required materials
     */
    public void setRequiredMaterials(FormattedText strRequiredMaterials)
    {
        this._requiredMaterials = strRequiredMaterials;
    }

    /**
     * Get the list of lessons
     *
     * @return The lesson list
     */
    public List<SyllabusLesson> getLessonList()
    {
        // Returns a new list each time, so adding or removing entries in it does not change the
        // syllabus.
        return new ArrayList<SyllabusLesson>(_lessonMap.values());
    }

    /**
     * Set the lesson list
     *
     * @param lessonList The new Lesson list
     */
    public void setLessonList(List<SyllabusLesson> lessonList)
    {
        // Replaces the whole map rather than clearing it, so a list taken earlier from
        // getLessonList is left as it was.
        this._lessonMap = new LinkedHashMap<String, SyllabusLesson>();

        for(SyllabusLesson lesson : lessonList)
        {
            // Lessons that share a position overwrite one another, and the last one wins while
            // keeping the first one's place in the order; a null list throws.
            this._lessonMap.put(lesson.getPosition(), lesson);
        }
    }

    /**
     * Remove the Lesson that's in the given position
     * @param position The position
     */
    public void removeLesson(String position)
    {
        this._lessonMap.remove(position);
    }

    /**
     * Add the given lesson
     * @param lesson The lesson
     */
    public void addLesson(SyllabusLesson lesson)
    {
        // A lesson whose position is not yet a key is renumbered to the current lesson count, so
        // with three lessons at "0", "1" and "2" a new one becomes "3". If a key was removed first
        // and that count is already in use, the next higher unused number is taken instead.
        if(!this._lessonMap.containsKey(lesson.getPosition()))
        {
            int next = this._lessonMap.size();
            while(this._lessonMap.containsKey(String.valueOf(next)))
            {
                next++;
            }
            lesson.setPosition(String.valueOf(next));
        }

        // When the position is already a key, this replaces the lesson there in place and leaves
        // the map order unchanged.
        this._lessonMap.put(lesson.getPosition(), lesson);
    }

    /**
     * Get the lesson in the given position
     * @param position The position
     * @return The lesson
     */
    public SyllabusLesson getLesson(String position)
    {
        return this._lessonMap.get(position);
    }


    /**
     * Get the pattern design
     * @return String
     */
    public String getPatternDesign()
    {
        return this._patternDesign;
    }

    /**
     * Set the pattern design
     * @param val String
     */
    public void setPatternDesign(String val)
    {
        this._patternDesign = val;
    }

    /**
     * Get the header color
     * @return String
     */
    public String getHeaderColor()
    {
        return this._headerColor;
    }

    /**
     * Set the header color
     * @param val String
     */
    public void setHeaderColor(String val)
    {
        this._headerColor = val;
    }

    /**
     * Get the text color
     * @return String
     */
    public String getTextColor()
    {
        return this._textColor;
    }

    /**
     * Set the text color
     * @param val String
     */
    public void setTextColor(String val)
    {
        this._textColor = val;
    }

    /**
     * Get the background color
     * @return String
     */
    public String getBackgroundColor()
    {
        return this._backgroundColor;
    }

    /**
     * Set the background color
     * @param val String
     */
    public void setBackgroundColor(String val)
    {
        this._backgroundColor = val;
    }

    /**
     * Get the background
     * @return String
     */
    public String getBackground()
    {
        return this._background;
    }

    /**
     * Set the background
     * @param val String
     */
    public void setBackground(String val)
    {
        // Selecting a background mode clears the setting of the other mode: "bgColor" drops the
        // pattern design and "bgPattern" drops the background color. Any other value leaves both
        // settings as they are.
        if("bgColor".equals(val))
        {
            this._patternDesign = "";
        }
        else if("bgPattern".equals(val))
        {
            this._backgroundColor = "";
        }

        this._background = val;
    }

    /**
     * Get the frame color
     * @return String
     */
    public String getFrameColor()
    {
        return this._frameColor;
    }

    /**
     * Set the frame color
     * @param val String
     */
    public void setFrameColor(String val)
    {
        this._frameColor = val;
    }

    /**
     * Get the title of the description field
     *
     * @return The title
     */
    public String getDescriptionTitle()
    {
        return this._descriptionTitle;
    }

    /**
     * Set the title of the description field
     *
     * @param descriptionTitle The title
     */
    public void setDescriptionTitle(String descriptionTitle)
    {
        this._descriptionTitle = descriptionTitle;
    }

    /**
     * Get the title of the learning objectives field
     *
     * @return The title
     */
    public String getLearningObjectivesTitle()
    {
        return _learningObjectivesTitle;
    }

    /**
     * Set the title of the Learning Objectives field
     *
     * @param learningObjectivesTitle The title
     */
    public void setLearningObjectivesTitle(String learningObjectivesTitle)
    {
        this._learningObjectivesTitle = learningObjectivesTitle;
    }

    /**
     * Get the title of the required materials field
     *
     * @return The title
     */
    public String getRequiredMaterialsTitle()
    {
        return _requiredMaterialsTitle;
    }


    /**
     * Set the title of the required materials field
     *
     * @param requiredMaterialTitle The title
     */
    public void setRequiredMaterialsTitle(String requiredMaterialTitle)
    {
        this._requiredMaterialsTitle = requiredMaterialTitle;
    }
}
