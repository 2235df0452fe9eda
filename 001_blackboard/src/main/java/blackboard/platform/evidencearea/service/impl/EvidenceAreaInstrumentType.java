package blackboard.platform.evidencearea.service.impl;

import blackboard.platform.deployment.InstrumentType;

/**
 * The deployment instrument type of evidence area templates.
 */
public class EvidenceAreaInstrumentType
{
  private EvidenceAreaInstrumentType()
  {
  }

  /**
   * Always returns the same constant, EVIDENCE_AREA.
   */
  public static InstrumentType getInstrumentType()
  {
    return InstrumentType.EVIDENCE_AREA;
  }
}
