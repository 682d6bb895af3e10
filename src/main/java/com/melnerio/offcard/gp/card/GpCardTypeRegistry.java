package com.melnerio.offcard.gp.card;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The type <code>GpCardTypeRegistry</code> provides the encapsulation of the global {@link com.melnerio.offcard.gp.card.GpCardType GlobalPlatform card type} set.
 *
 */
public class GpCardTypeRegistry
{
    /**
     * Tells where the file GpCardTypes.xml resides
     * or where it was saved by {@link com.melnerio.offcard.gp.card.GpCardTypeRegistry#save()}.
     * It is saved in the resource path configured in OffcardConfig.
     */
    public static final String InstanceFilename = "GpCardTypes.xml";
    /**
     * Tells the namespace uri of the schema for card types
     */
    public static final String NamespaceUri = "http://www.gi-de.com/offcard/gpcardtypes/1.0";
    /** Tells the filename of the resource schema for card types
     *
     */
    public static final String SchemaFilename = "GpCardTypes.xsd";

    /**
     * Created lazily by getInstance. The constructor fills it from the bundled resource, not from
     * the file in the resource path; load() has to be called for that.
     */
    private static GpCardTypeRegistry _instance = null;
    /**
     * Empty root element that save starts from. It carries the namespace and a schema location
     * pointing at SchemaFilename, so a saved file refers to the same schema that load validates
     * against.
     */
    private static final String InstanceFileContent;

    /**
     * Built once at class initialisation. The root element is self-closing, so a registry without
     * card types still saves a well-formed document.
     */
    static
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<CardTypes xmlns=\"");
        buffer.append(NamespaceUri);
        buffer.append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"");
        buffer.append(NamespaceUri);
        buffer.append(" ");
        buffer.append(SchemaFilename);
        buffer.append("\"/>");
        InstanceFileContent = buffer.toString();
    }

    /**
     * Returns the singelton instance of the registry which shall be used for any operation on card types.
     *
     * @return the registry instance
     */
    public static GpCardTypeRegistry getInstance()
    {
        // The first call creates the instance, which runs reset() and therefore fills the registry
        // from the bundled resource.
        if (_instance == null)
        {
            _instance = new GpCardTypeRegistry();
        }
        return _instance;
    }
    
    
    /**
     * The list fixes the order used for matching, naming and saving, and the map indexes the same
     * objects by name. Every mutator updates both, so each name occurs once in the list.
     */
    private List _cardTypes = new ArrayList();
    private Map _name2CardTypeMap = new HashMap();
    /**
     * Built on the first load and then reused.
     */
    private XmlSchema _schema = null;
    /**
     * Class used by reset to locate the bundled GpCardTypes.xml. Null means this class.
     */
    private Class _resourceLoaderClass = null;

    private GpCardTypeRegistry() 
    {
    	super();
    	// At this point _resourceLoaderClass is still null, so the initial set always comes from
    	// this class's resources.
    	reset();
    }
    
    /**
     * Removes all card types.
     */   
    public void clear()
    {
        _cardTypes.clear();
        _name2CardTypeMap.clear();
    }
    
   
    /**
     * Returns whether the given card type is registered.
     *
     * @param cardType the card type
     * @return true if contained in the registry, false otherwise
     */   
    public boolean contains(GpCardType cardType)
    {
        return _cardTypes.contains(cardType);
    }
    
    /**
     * Returns whether the given card type is registered.
     *
     * @param name the card type name
     * @return true if contained in the registry, false otherwise
     */   
    public boolean contains(String name)
    {
        return _name2CardTypeMap.containsKey(name);
    }
    
    /**
     * Finds the registered card type matching the given card data provided in the production life cycle data.
     *
     * @param lifeCycleData card data
     * @return the first matching card type definition in the order of the list of card type definitions,
     *         or null if no matching card type is found
     * @see GpCardType#match(GpCardProductionLifeCycleData)
     */
    public GpCardType getCardType(GpCardProductionLifeCycleData lifeCycleData)
    {
        // The first match wins, so list order decides between card types whose patterns overlap.
        Iterator iterator = _cardTypes.iterator();
        GpCardType cardType = null;
        while(null == cardType && iterator.hasNext())
        {
            cardType = (GpCardType)iterator.next();
            if (!cardType.match(lifeCycleData))
            {
                cardType = null;
            }
        }
        return cardType;
    }

    /**
     * Finds the registered card type with the specified name.
     *
     * @param name card type name
     * @return the card type,
     *         or null if no such a card type is found
     */
    public GpCardType getCardType(String name)
    {
        return (GpCardType)_name2CardTypeMap.get(name);
    }

    /**
     * Finds the registered card type with the specified name and ID.
     *
     * @param name card type name
     * @param id card type ID
     * @return the card type,
     *         or null if no such a card type is found
     */
    public GpCardType getCardType(String name, String id)
    {
        // The name lookup is a shortcut. If the name is unknown or its ID differs, the first card
        // type in list order with the given ID is returned, whatever its name.
        GpCardType cardType = (GpCardType)_name2CardTypeMap.get(name);
        if (cardType != null && cardType.getId().equals(id))
        {
            return cardType;
        }
        Iterator iterator = _cardTypes.iterator();
        while(iterator.hasNext())
        {
            cardType = (GpCardType)iterator.next();
            if (cardType.getId().equals(id))
            {
                return cardType;
            }
        }
        return null;
    }

    /**
     * Returns the registered card type names in the order of the list of card type definitions.
     *
     * @return an array of card type names
     */
    public String[] getCardTypeNames()
    {
        String[] result = new String[_cardTypes.size()];
        for (int i = 0;i < result.length;i++)
        {
            result[i] = ((GpCardType)_cardTypes.get(i)).getName();
        }
        return result;
    }
    
    /**
     * Patterns of all card types in list order. A pattern held by two card types appears twice.
     */
    private List getCardTypePatterns()
    {
        ArrayList result = new ArrayList();
        Iterator iterator = _cardTypes.iterator();
        while(iterator.hasNext())
        {
            Util.append(result, ((GpCardType)iterator.next()).getCplcPatterns());
        }
        return result;
    }

    /**
     * Returns the registered card types in the order of the list of card type definitions.
     *
     * @return an array of card types
     */
    public GpCardType[] getCardTypes()
    {
        return (GpCardType[])_cardTypes.toArray(new GpCardType[_cardTypes.size()]);
    }
    
    /**
     * Returns an array of all unique default AIDs
     * occurring in the card type definitions.
     *
     * @return array
     */
    public Aid[] getDefaultAids()
    {
        // The set drops duplicate AIDs according to Aid equality. The array order is therefore
        // unspecified, and it can be shorter than the number of card types.
        Set aids = new HashSet();
        Iterator iterator = _cardTypes.iterator();
        while (iterator.hasNext())
        {
            GpCardType cardType = (GpCardType)iterator.next();
            aids.add(cardType.getDefaultAid());
        }
        return (Aid[])aids.toArray(new Aid[aids.size()]);
    }

    private XmlSchema getSchema() throws XmlLoadException
    {
        if (_schema == null)
        {
            XmlSchemaBuilder builder = new XmlSchemaBuilder();
            try
            {
                builder.add(OffcardConfig.class, "CommonTypes.xsd");
                builder.add(getClass(), GpCardTypeRegistry.SchemaFilename);
            }
            catch(XmlLoadException e)
            {
                builder.clear();
                throw e;
            }
            _schema = builder.createSchema();
        }
        return _schema;
    }
    
    /**
     * Tells whether the set of registered card types is distinctive wrt the given array of ICP patterns
     * and the ICP patterns contained in the card type definitions.
     *
     * This test is required to ensure the unique association of a given card type definition
     * for a given ICP and might be used in context with the registration of a new card type
     * or the modification of an already registered card type definition (for example,
     * if a new ICP to be added).
     * 
     * @param patterns list of ICP patterns to be tested
     * @return true if unification exists.
     */
    public boolean isDistinct(String[] patterns)
    {
        // Registry patterns that also appear in the given array are skipped. Every other registry
        // pattern must be matched by exactly one card type. Example: given {"A"}, with A in two
        // types and B in one, A is skipped and B is unique, so the result is true.
        Set uniquePatterns = new HashSet();
        Util.append(uniquePatterns, patterns);
        String[] registryPatterns = (String[])getCardTypePatterns().toArray(new String[0]);
        for (int i = 0;i < registryPatterns.length;i++)
        {
            String pattern = registryPatterns[i];
            if (!uniquePatterns.contains(pattern))
            {
                if (!isUnique(pattern))
                {
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * True only if exactly one card type matches. Zero matches leave it false, and a second match
     * resets it to false and stops the loop.
     */
    boolean isUnique(String pattern)
    {
        boolean result = false;
        Iterator iterator = _cardTypes.iterator();
        while (iterator.hasNext())
        {
            GpCardType cardType = (GpCardType)iterator.next();
            if (cardType.matchPattern(pattern))
            {
                if (result == true)
                {
                    result = false;
                    break;
                }
                result = true;
            }
        }
        return result;
    }

    
    /**
     * Loads the card types from the card type definition file.
     */
    public void load() throws XmlLoadException
    {
        String instanceFilename = InstanceFilename;
        boolean exists;
        // The editable copy in the configured resource path, as opposed to the bundled resource
        // used by reset.
        File instanceFile = new File(OffcardConfig.getInstance().getResourcePath(), instanceFilename);
        try
        {
            exists = instanceFile.exists();
        }
        catch(Exception e)
        {
            throw new XmlLoadException("failed accessing " + instanceFile.getPath(), e);
        }

        if (exists)
        {
            // Cleared only after the file is known to exist, so an access failure leaves the
            // current card types in place.
            clear();

            try
            {
                Document document = Util.Dom.loadDocument(instanceFile.getAbsolutePath(), getSchema());
                NodeList cardTypeNodes = document.getElementsByTagName("CardType");
                for (int i = 0;i < cardTypeNodes.getLength();i++)
                {
                    // register replaces on a duplicate name. A later CardType element with the
                    // same name therefore overwrites the earlier one and takes over its position.
                    register(new GpCardType((Element)cardTypeNodes.item(i)));
                }
            }
            catch(XmlLoadException e)
            {
                // A load or validation failure restores the bundled set rather than keeping a
                // partial load, then rethrows.
                reset();
                throw e;
            }
        }
        else
        {
            // A missing file is created from the bundled set, so the next load reads it from the
            // resource path. If saving fails, the registry still holds the bundled set.
            reset();
            try
            {
                save();
            }
            catch(XmlSaveException e)
            {
                throw new XmlLoadException("failed to create " + instanceFile.getPath(), e);
            }
        }
    }


    /**
     * Registers a new card type at the end of the list of card types or replaces a card type if a card type with the same name already exists.
     *
     * @param cardType the card type
     */
    public void register(GpCardType cardType)
    {
        // A replacement keeps the position of the existing entry. The map entry is overwritten in
        // both cases.
        GpCardType registered = (GpCardType)_name2CardTypeMap.get(cardType.getName());
        if (registered != null)
        {
            _cardTypes.set(_cardTypes.indexOf(registered), cardType);
        }
        else
        {
            _cardTypes.add(cardType);
        }
        _name2CardTypeMap.put(cardType.getName(), cardType);
    }
    
    /**
     * Registers a new card type at the specified position in the list of card types or replaces a card type if a card type with the same name already exists.
     *
     * @param index the position in the list of card types
     * @param cardType the card type
     */
    public void register(int index, GpCardType cardType)
    {
        // The existing entry is removed first, so the index applies to the list after that
        // removal. It must lie within 0..size of that list, or ArrayList.add throws
        // IndexOutOfBoundsException.
        GpCardType registered = (GpCardType)_name2CardTypeMap.get(cardType.getName());
        if (registered != null)
        {
            _cardTypes.remove(registered);
            _name2CardTypeMap.remove(registered.getName());
        }
        _cardTypes.add(index, cardType);
        _name2CardTypeMap.put(cardType.getName(), cardType);
    }
    
    /**
     * Removes the given card type.
     *
     * @param cardType the card type
     * @return true if a card type was removed, false otherwise.
     */
    public boolean remove(GpCardType cardType)
    {
        // The map entry is removed only when the list actually held an equal card type.
        boolean result = _cardTypes.remove(cardType);
        if (result == true)
        {
            _name2CardTypeMap.remove(cardType.getName());
        }
        return result;
    }
    
    /**
     * Removes the card type at the specified position.
     *
     * @param index the position in the list of card types
     * @return the removed card type,
     *         or null if no card type was removed
     */
    public GpCardType remove(int index)
    {
        // The index must lie within 0..size-1. ArrayList.remove throws IndexOutOfBoundsException
        // otherwise.
        GpCardType cardType = (GpCardType)_cardTypes.remove(index);
        if (cardType != null)
        {
            _name2CardTypeMap.remove(cardType.getName());
        }
        return cardType;
    }

    /**
     * Removes the card type with the specified name.
     *
     * @param name card type name
     * @return the removed card type,
     *         or null if no card type was removed
     */
    public GpCardType remove(String name)
    {
        GpCardType cardType = (GpCardType)_name2CardTypeMap.remove(name);
        if (cardType != null)
        {
            _cardTypes.remove(cardType);
        }
        return cardType;
    }

    /**
     * Resets the card types to the initial set defined as resource.
     */
    public void reset()
    {
        // reset never throws. Unreadable entries are skipped, and an unreadable resource leaves
        // the registry empty.
        clear();
        try
        {
            // The bundled resource, found through the resource loader class if one was set.
            Document document = Legacy.getResourceDocument(_resourceLoaderClass != null ? _resourceLoaderClass : getClass(), GpCardTypeRegistry.InstanceFilename);
            NodeList cardTypeNodes = document.getElementsByTagName("CardType");
            for (int i = 0;i < cardTypeNodes.getLength();i++)
            {
                try
                {
                    register(new GpCardType((Element)cardTypeNodes.item(i)));
                }
                catch (Exception ignored)
                {
                    // card types that cannot be read are skipped
                }
            }
        }
        catch (Exception ignored)
        {
            // the registry stays empty if the resource cannot be read
        }
    }
    
    /**
     * Saves the card types to the card type definition file.
     */
    public void save() throws XmlSaveException
    {
        // Same location that load reads from.
        File instanceFile = new File(OffcardConfig.getInstance().getResourcePath(), InstanceFilename);
        try
        {
            // The file is rebuilt from the empty template each time, with the card types written
            // in list order.
            Document document = Util.Dom.createDocument(InstanceFileContent);
            Element documentElement = document.getDocumentElement();
            Iterator iterator = _cardTypes.iterator();
            while(iterator.hasNext())
            {
                ((GpCardType)iterator.next()).saveXml(documentElement, NamespaceUri, null, "CardType");
            }
            Util.Dom.saveDocument(document, instanceFile.getAbsolutePath());
        }
        catch(XmlLoadException e)
        {
            throw new XmlSaveException("failed to create " + instanceFile.getPath(), e);
        }
    }

    /**
     * Affects only later reset calls, including those that load makes on failure or on a missing
     * file.
     */
    public void setResourceLoaderClass(Class resourceLoaderClass)
    {
        _resourceLoaderClass = resourceLoaderClass;
    }

}
