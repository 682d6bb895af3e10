/*
 * Holds a named, optionally described, ordered list of tasks and acts as one task by passing
 * handler registration, execution and source generation to each child task in array order. loadXml
 * reads the Name attribute, an optional Description element and the Tasks element, and turns each
 * child element of Tasks into a task through ModelTransformer. saveXml writes the same layout back
 * and leaves out the Description element when the description is empty.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class Macro extends Task  
{
	/** 
	 * Constructor 
	 */	
	public Macro ()
	{		
		// An empty array rather than null lets the loops in execute, saveXml and toSourceCode run
		// zero times on a new macro.
		_tasks = new ITask [0];
		_name = "";	_description = ""; 		
	}

	/** 
	 * Constructor 
	 * @param element node describing the instance
	 */	
	public Macro (Element element) throws XmlLoadException
	{
		loadXml (element);
	}

	/** 
	 * Constructor 
	 * @param tasks array of tasks
	 * @param name macro name
	 * @param description macro description (may be empty)
	 */
	public Macro (ITask [] tasks, String name, String description)
	{
		Util.assertParameter (tasks);
		// The caller's array reference is stored without copying, so later changes to its elements
		// show up in this macro.
		_tasks = tasks;
		_name = Util.assign (name);
		_description = Util.assign (description);
	}

	/** 
	 * inherited from Task
	 */
	public void acceptUpdateHandler (ITaskUpdateHandler updateHandler)
	{
		for (int i=0; i<_tasks.length; i++)
		{
			_tasks [i].acceptUpdateHandler (updateHandler);
		}
	}

	/** 
	 * inherited from Task
	 */
	public void execute (ITaskEngine taskEngine) throws TerminalException
	{
		for (int i=0; i<_tasks.length; i++)
		{
			// Every child runs against the same engine; an exception from one child ends the loop,
			// so the tasks after it are not executed.
			_tasks [i].execute (taskEngine);	
		}
	}

	/**
	 * gets the macro description
	 * @return description (may be empty)
	 */
	public String getDescription ()
	{
		return _description;
	}

	/**
	 * gets an array of tasks
	 * @return tasks
	 */
	public ITask [] getTasks ()
	{
		// Returns the stored array itself, so callers share it with this macro.
		return _tasks;
	}

	/** 
	 * inherited from Task
	 */
	public void loadXml (Element element) throws XmlLoadException
	{
		try
		{
			_name = Util.Dom.getAttributeValue (element, Xml.NameAttributeName, "");

			Element descriptionNode = Util.Dom.getElementByTagNameNs (element, Xml.DescriptionElementName);
			if (descriptionNode != null)
			{
				// getTextContent joins all text below the element, so an empty Description element
				// gives an empty description.
				_description = descriptionNode.getTextContent ();
			}
			else
			{
				_description = "";
			}

			// The order of the child elements under Tasks becomes the execution order.
			Element [] children = Util.Dom.getChildElements (Util.Dom.getElementByTagNameNsAsserted (element, Xml.TasksElementName));
			_tasks = new ITask [children.length];
			for (int i=0; i<children.length; i++)
			{
				_tasks [i] = (ITask) ModelTransformer.createModelFromXmlNode (children [i]);
			}
		}		
		catch (XmlLoadException ex)
		{
			// Rethrown as is so failures from nested tasks are not wrapped a second time; any
			// other exception, such as a ClassCastException when a child element does not produce
			// an ITask, is wrapped with this macro as its source.
			throw ex;
		}		
		catch (Exception ex)
		{
			throw new XmlLoadException (this, ex);
		}
	}

	/** 
	 * inherited from Task
	 */
	public Element saveXml (Element target, String nsUri, String nsPrefix, String elementName) throws XmlSaveException
	{
		try
		{
			Element mainElement = Util.Dom.createElementNs (target, nsUri, nsPrefix, elementName, Xml.ElementName);
			Util.Dom.setAttribute (mainElement, Xml.NameAttributeName, _name);

			if (_description.length () > 0)
			{
				Element descriptionNode = Util.Dom.createElementNs (mainElement, nsUri, nsPrefix, Xml.DescriptionElementName);
				descriptionNode.setTextContent (_description);
				mainElement.appendChild (descriptionNode);
			}

			// Children are written into tasksNode before it is attached, which keeps their order.
			Element tasksNode = Util.Dom.createElementNs (mainElement, nsUri, nsPrefix, Xml.TasksElementName);
			for (int i=0; i<_tasks.length; i++)
			{
				_tasks [i].saveXml (tasksNode, nsUri, nsPrefix, null);
			}
			mainElement.appendChild (tasksNode);

			target.appendChild (mainElement);
			return mainElement;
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

	/**
	 * sets the macro description
	 * @param description (may be empty)
	 */
	public void setDescription (String description)
	{
		_description = Util.assign (description);
	}

	/**
	 * sets the array of tasks
	 * @param tasks
	 */
	public void setTasks (ITask [] tasks)
	{
		Util.assertParameter (tasks);
		_tasks = tasks;
	}

	/** 
	 * inherited from Task
	 */
	public void toSourceCode (ITaskCodeGenerationContext generationContext)
	{
		for (int i=0; i < _tasks.length; i++)
		{
			_tasks [i].toSourceCode (generationContext);
		}
	}

	/** 
	 * inherited from Task
	 */
	public String toString (boolean shortRepresentation)
	{	
		if (shortRepresentation)
		{
			// The short form is empty, so only the long form names the macro.
			return "";
		}
		StringBuffer buffer = new StringBuffer ("Macro");
		if (getName () != null)
		{
			 buffer.append (", ").append (getName ());
		}
		return buffer.toString ();
	}

	private ITask [] _tasks;
	private String _description;

	public interface Xml 
	{
		 XmlElementName ElementName = new XmlElementName ("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "Macro");
		 String NameAttributeName = "Name";
		 String TasksElementName = "Tasks";
		 String DescriptionElementName = "Description";
	}
}
