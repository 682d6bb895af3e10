package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Macros in insertion order. Null is never stored, but the same macro may be added more than once.
 */
public class MacroCollection implements IXmlNsSerializable
{

	/** 
	 * Constructor 
	 */	
	public MacroCollection ()
	{
		_macroList = new ArrayList ();
	}


	/**
	 * Adds an Update Handler to each task.
	 * @param updateHandler handler that should be added for each task.
	 */
	public void acceptUpdateHandler (ITaskUpdateHandler updateHandler)
	{
		Macro [] macros = getMacros ();
		for (int i=0; i<macros.length; i++)
		{
			macros [i].acceptUpdateHandler (updateHandler);
		}
	}

	/** 
	 * Adds a single macro.
	 * @param macro the macro to add. If macro is <code>null</code>, this is a no-op.
	 */
	public void add (Macro macro)
	{		
		if (macro != null)
		{
			_macroList.add (macro);
		}
	}

	/** 
	 * Adds all macros within a given array to the macros.
	 * @param macros array with macros to add.
	 */
	public void add (Macro [] macros)
	{
		for (int i=0; i<macros.length; i++)
		{
			add (macros [i]);
		}
	}

	/** 
	 * Adds all macros of a given macro collection to the management.
	 * @param moreMacros Collection to add.
	 */
	public void add (MacroCollection moreMacros)
	{
		add (moreMacros.getMacros ());
	}

	/** 
	 * Clears internal macro list.
	 */
	public void clear ()
	{
		_macroList.clear ();
	}

	/** 
	 * Checks if a certain macro is managed.
	 * @param macro macro to check.
	 */
	public boolean contains (Macro macro)
	{		
		return _macroList.contains (macro);
	}

	/** 
	 * Checks if a macro with a given name is managed.
	 * @param name name of the macro to search.
	 */
	public boolean contains (String name)
	{		
		return getMacro (name) != null;
	}

	/**
	 * Retrieves a macro with a given name.
	 * @return macro with requested name or <code>null</code> if no such macro was found. 
	 */
	public Macro getMacro (String name)
	{
		Macro [] macros = getMacros ();
		for (int i=0; i<macros.length; i++)
		{
			// The first macro with an equal name wins, so later macros with the same name are
			// hidden from getMacro and remove(String). Every stored macro needs a non-null name
			// here.
			if (macros [i].getName ().equals (name))
			{
				return macros [i];
			}
		}
		return null;
	}

	/**
	 * Gives an array with all macros.
	 * @return macros in management
	 */
	public Macro [] getMacros ()
	{
		// Returns a new array each call, so callers may add or remove while looping over it, and
		// writes to the array do not reach the list.
		return (Macro []) _macroList.toArray (new Macro [_macroList.size ()]);
	}

	/**
	 * Indicates whether this collection has no macros in.
	 * @return <code>true</code> if this collection is empty.
	 */
	public boolean isEmpty ()
	{
		return _macroList.isEmpty ();
	}

	/**
	 * @see IXmlNsSerializable
	 */
	public void loadXml (Element node) throws XmlLoadException
	{
		try
		{
			// Loading replaces the contents. If a child fails, the macros read before it remain
			// and the exception propagates.
			clear ();

			Element [] macros = Util.Dom.getChildElements (node);		
			for (int i=0; i<macros.length; i++)
			{
				// Every child element is read as a Macro, whatever its tag.
				this.add (new Macro (macros [i]));
			}
		}
		catch (XmlLoadException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new XmlLoadException (this, ex);
		}
	}

	/** 
	 * Removes a single macro.
	 * @param macro macro to remove.
	 * @return <code>true</code> if macro was in repository.
	 */
	public boolean remove (Macro macro)
	{
		if (macro == null)
		{
			return false;
		}
		// Removes only the first equal entry; a macro added twice stays once.
		return _macroList.remove (macro);
	}

	/** Removes a single macro.
	 * @param name name of the macro to remove.
	 * @return removed macro or <code>null</code> if no macro with given name was contained.
	 */
	public Macro remove (String name)
	{
		Macro macro = getMacro (name);
		// An unknown name gives null here, and remove(null) returns false, so nothing changes.
		this.remove (macro);
		return macro;
	}

	/**
	 * @see IXmlNsSerializable
	 */
	public Element saveXml (Element target) throws XmlSaveException
	{
		// Uses the same namespace and prefix as Xml.ElementName.
		return saveXml (target,  "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", null);
	}

	/**
	 * @see IXmlNsSerializable
	 */
	public Element saveXml (Element target, String elementName) throws XmlSaveException
	{
		return saveXml (target,  "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", elementName);
	}

	/**
	 * @see IXmlNsSerializable
	 */
	public Element saveXml (Element target, String nsUri, String nsPrefix, String elementName)
			throws XmlSaveException
	{
		try
		{
			Element element = Util.Dom.createElementNs (target, nsUri, nsPrefix, elementName, Xml.ElementName);
			Macro [] macros = getMacros ();
			for (int i=0; i<macros.length; i++)
			{
				macros [i].saveXml (element, nsUri, nsPrefix, null);
			}
			target.appendChild (element);
			return element;
		}
		catch (XmlSaveException ex)
		{
			throw ex;
		}		
		catch (Exception ex)
		{
			throw new XmlSaveException (this, ex);
		}
	}

	List _macroList;

	public interface Xml 
	{
		XmlElementName ElementName = new XmlElementName ("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "Macros");
	}
}
