package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface must be implemented in order to customize the XML elements
 * contained in a GlobalPlatform card report.
 * <para>
 * The method <code>getParentElement()</code> supplies the element into which
 * the report elements are inserted.
 * </para>
 * 
 */
public interface IReportFormatter {

	/**
	 * Access the parent element the report should be generated from.
	 * 
	 * @return The root element to use.
	 */
	public Element getParentElement();

	/**
	 * Store the report constructed from the parent element.
	 * 
	 * @param document The report document.
	 * @param fileSpecification The target file for the report.
	 * @param clcData CLC-data of the card instance the report has been generated from.
	 * @return The effective name of the saved report file.
	 * @throws XmlSaveException If anything goes wrong.
	 */
	public String save(Document document, String fileSpecification, GpCardProductionLifeCycleData clcData) throws XmlSaveException;
}
