package blackboard.platform.deployment;

/**
 * Something that can be deployed to users for a response (e.g. an evidence area template).
 */
public interface Instrument
{
  /**
   * The type plus getInstrumentKey identify the instrument; InstrumentManager looks an instrument
   * up by key within one type.
   */
  InstrumentType getInstrumentType();

  /**
   * @return the key that identifies the instrument within its type
   */
  String getInstrumentKey();

  String getName();

  String getDescription();

  /**
   * @return whether the instrument is open to everyone rather than to its owners only
   */
  boolean getIsPublic();

  /*
   * Completion status of each authoring step of the instrument.
   */
  String getTagStatusBuild();

  /**
   * Only the step statuses have setters; the other properties are read-only through this
   * interface.
   */
  void setTagStatusBuild( String tagStatusBuild );

  String getTagStatusBenchmark();

  void setTagStatusBenchmark( String tagStatusBenchmark );

  String getTagStatusRubric();

  void setTagStatusRubric( String tagStatusRubric );

  String getTagStatusSettings();

  void setTagStatusSettings( String tagStatusSettings );

  String getTagStatusStyle();

  void setTagStatusStyle( String tagStatusStyle );
}
