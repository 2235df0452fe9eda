package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Records Vital Record Cycle property, validated as a time period
 */
public class VitalRecordCyclePropertyDefinitionValidator
    extends TimePeriodValidator
{

	/**
	 * All validation and conversion come from TimePeriodValidator; this subclass only records its
	 * version.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/VitalRecordCyclePropertyDefinitionValidator.java#12 $");
	}
}
