/*
 * Converts a whole TestDescription to D, or one named item to I, failing with FormattingException.
 */
package com.melnerio.offcard.trex.core.documentation;

public interface DescriptionFormatter<D, I>
{

	D format(TestDescription descriptions) throws FormattingException;
	
	I format(String qualifiedName, DescriptionType desType) throws FormattingException;
	
}
