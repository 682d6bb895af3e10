package com.melnerio.offcard.trex.core.logging;

/**
 * Form describes how an object has to be formatted when composing a log record
 * with annotation logging. This enum defines the valid formatting options.
 */
public enum Form {

	/**
	 * Use the default formatter which is specific to the data type at hand
	 */
	DEFAULT,

	/**
	 * Format a value as 64 bit hex number
	 */
	HEX_16_DIGIT,
	/**
	 * Format a value as 32 bit hex number
	 */
	HEX_8_DIGIT,
	/**
	 * Format a value as 16 bit hex number
	 */
	HEX_4_DIGIT,
	/**
	 * Format a value as 8 bit hex number
	 */
	HEX_2_DIGIT,
	/**
	 * Format a value as hex number which uses the necessary number of digits
	 */
	HEX,
	/**
	 * Format a value using char format
	 */
	CHAR,
	/**
	 * Format a value using boolean format ("true" and "false")
	 */
	BOOL,

	/**
	 * Use this for 'varArgs' to format each array entry according to this formatting option.
	 */
	VAR_ARGS,

	/**
	 * Format the class name
	 */
	CLASS_NAME,

	/**
	 * Format the simple class name
	 */
	SIMPLE_CLASS_NAME,

	/**
	 * Format a class constant
	 */
	CLASS_CONSTANT,

	/**
	 * The format is taken from the configuration
	 */
	CONFIGURABLE,

}
