/*
 * Keys for the text items kept per test description, such as name, IDs and phase descriptions.
 */
package com.melnerio.offcard.trex.core.documentation;

public enum DescriptionType
{
	NAME,
	ID,
	TEST_CASE,
	TEST_SCENARIO,
	PREPROCESSING,
	PREPROCESSING_PER_CHILD,
	FOCUS,
	VERIFICATION,
	POSTPROCESSING_PER_CHILD,
	POSTPROCESSING,
	SHORT_ID,
	TEST_PREPARATION;
}
