/*
 * Immutable pair of an integration id and its source. Equality and hashCode use both parts, so two
 * objects with the same id but a different source are different keys in a map.
 */
package blackboard.admin.integration;

/**
 * manage integration ids as in the LisPersonSourcedId.
 * these ids are made of an id *and* a source.
 */
public class SourcedId {

  String _id;
  String _source;

  public SourcedId(String id, String source){
    _id = id;
    _source = source;
  }

  public String getId(){
    return _id;
  }

  public String getSource(){
    return _source;
  }

  public boolean equals(Object inSourcedId){
      if ( this == inSourcedId ) return true;
      if ( inSourcedId == null ) return false;
      if ( !(inSourcedId instanceof SourcedId) ) return false;
      final SourcedId that = (SourcedId)inSourcedId;
      // Both parts must match; the same id from another source is unequal.
      if (!_id.equals(that._id)) return false;
      return _source.equals( that._source );
  }

  public int hashCode(){
    int result;
    // hash = 29 * (29 * id.hashCode()) + source.hashCode().
    result = 29 * _id.hashCode();
    result = 29 * result + _source.hashCode();
    return result;
  }

  /**
   * Gives e.g. "(source=S; id=I)", source first.
   */
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append('(');
    sb.append("source=").append(_source);
    sb.append("; id=").append(_id);
    sb.append(')');
    return sb.toString();
  }

 
}//class
