/*
 * Carries one tag's display data for a tag cloud or tag list: its value, an id, a click URL, a
 * numeric weight and a CSS font-size class. Equality, hashing and natural ordering all depend only
 * on the value, so two tags with the same text count as equal and sort together whatever their ids
 * or weights. Static helpers convert to and from the platform Tag type, copying only the value.
 */
package blackboard.servlet.data.ngui;

import blackboard.platform.tagging.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagData implements Comparable<TagData> {

    // value is tag
    private String _value;
    // set data layer id for onclick this will be usually the repository id
    private String _id;

    // set on click URL
    private String _onClickUrl;

    // weight of the tag for keywords tag cloud , etc. you can set to 0 if you
    // dont have one to be displayed
    private Double _weight;
    
    // font size CSS class:
    private String _fontSize;

    

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public TagData(String value) {
        this._value = value;
        _id = null;
        _onClickUrl = null;
        // The first three constructors start the weight at zero; the four-argument one takes the
        // caller's weight as given, which may be null.
        _weight = new Double(0);
    }

    public TagData(String value, String id) {
        this._value = value;
        this._id = id;
        _onClickUrl = null;
        _weight = new Double(0);
    }

    public TagData(String id, String value, String url) {
        this._id = id;
        this._value = value;
        this._onClickUrl = url;
        _weight = new Double(0);
    }

    public TagData(String id, String value, String url, Double weight) {
        this._id = id;
        this._onClickUrl = url;
        this._value = value;
        this._weight = weight;
    }

    public String getOnClickUrl() {
        return _onClickUrl;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        this._value = value;
    }

    public void setOnClickUrl(String url) {
        this._onClickUrl = url;
    }

    public Double getWeight() {
        return _weight;
    }

    
    public String getFontSize() {
        return _fontSize;
    }

    public void setFontSize(String fontSize) {
        this._fontSize = fontSize;
    }

    
    public void setWeight(Double weight) {
        this._weight = weight;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof TagData) {
            // Throws NullPointerException if this tag's value is null; a null value on the other
            // object only gives false.
            return this.getValue().equals(((TagData) obj).getValue());
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only the value, matching equals; a null value hashes to 31 (31 * 1 + 0).
        result = prime * result + ((_value == null) ? 0 : _value.hashCode());
        return result;
    }

    public final static List<TagData> convertTagToTagData(List<Tag> tags) {
        List<TagData> tagDataList = new ArrayList<TagData>();
        if (tags == null) {
            return tagDataList;
        }
        for (Tag tag : tags) {
            TagData dataTag = new TagData(tag.getValue());
            tagDataList.add(dataTag);
        }
        // Orders by value exactly as compareTo does; any tag with a null value makes the sort
        // throw NullPointerException.
        Collections.sort(tagDataList, new Comparator<TagData>() {
            @Override
            public int compare(TagData tag1, TagData tag2) {
                return tag1.getValue().compareTo(tag2.getValue());
            }
        });
        return tagDataList;
    }
    
    public final static List<Tag> convertTagDataToTag(List<TagData> tags) {
        List<Tag> tagList = new ArrayList<Tag>();
        if (tags == null) {
            return tagList;
        }
        for (TagData tagData : tags) {
            // Only the value is carried over; id, click URL, weight and font size are lost.
            Tag tag = new Tag(tagData.getValue());
            tagList.add(tag);
        }        
        return tagList;
    }
    
    public int compareTo(TagData o){
        return this.getValue().compareTo(o.getValue());
    }

    public Double getSqdWeight()
    {
        if(_weight != null)
        {
            // Squares the weight, e.g. 3.0 gives 9.0; a null weight yields 0.
            return _weight * _weight;
        }
        else
            return new Double(0);
    }
}
