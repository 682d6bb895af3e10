/*
 * Models the UICC system specific part of an install parameter set: toolkit application values, an
 * optional toolkit DAP, and two ordered lists of file system access data sets, one for normal and
 * one for administrative access. Content can be filled through setters, parsed from TLV bytes by
 * assign, or read from XML by loadXml, and written back by toBytes or saveXml. Both of the readers
 * call clear first, so a new read fully replaces the old state. Each DAP is either held as fixed
 * bytes or computed from an EtsiDesDapKeySet for a given AID. The computed DAP is either produced
 * at encode time by toBytes(Aid) or stored by updateDaps so the plain toBytes emits it.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class UiccSystemSpecificInstallParameters
    extends EtsiSpecificInstallParameters
    implements IBytesSerializable
{
    /**
     * One access entry: an optional ADF AID, a required access domain, and a DAP held either as
     * fixed bytes or as a key set. Its binary form is the AID length byte and the AID bytes, then
     * the access domain encoding, then the DAP length byte and the DAP bytes. An absent AID or DAP
     * is written as a single zero length byte.
     */
    public static class UiccAccessDataSet
        implements Serializable
    {
        /**
         * Element names used by the XML constructor and saveXml. AdfAccess or UiccFileSystemAccess
         * is chosen per entry by saveXml, depending on whether an ADF AID is present.
         */
        public static interface Xml
        {
            static final String UiccFileSystemAccessElementName = "UiccFileSystemAccess";
            static final String AdfAccessElementName = "AdfAccess";
            static final String AdfAidElementName = "AdfAid";
            static final String AccessDomainElementName = "AccessDomain";
            static final String AccessDomainDapElementName = "AccessDomainDap";
            static final String EtsiDesDapKeySetElementName = "EtsiDesDapKeySet";
        }
    
        private static final long serialVersionUID = 2724962242995128262L;
        /**
         * Null means no ADF addressing. It is encoded as a zero length byte, and a zero length on
         * parsing sets it back to null.
         */
        private Aid               _aid;
        private AccessDomain      _accessDomain;
        /**
         * Fixed DAP bytes. When _dapKeySet is also set, saveXml and appendTo(Bytes, Aid) use the
         * key set, while appendTo(Bytes) and getAccessDomainDap() use these bytes.
         */
        private Bytes             _dap;
        /**
         * Key set used to compute the DAP on demand for a given DAP AID. It is not part of the
         * binary form, so from() clears it.
         */
        private EtsiDesDapKeySet  _dapKeySet;

        /**
         * Entry with no AID and no DAP. assign uses this form as a placeholder, because from()
         * parses the access domain into the object given here.
         */
        public UiccAccessDataSet(AccessDomain accessDomain)
        {
            Util.assertParameter(accessDomain);
            _accessDomain = accessDomain; 
        }
        
        /**
         * The DAP is computed at once as a retail DES MAC with ISO 9797-1 method 2 padding. Its
         * input is the length and bytes of adfAid, a zero byte, and the access domain encoding.
         * For example, a 5 byte AID gives 05, the five AID bytes, 00, then the domain bytes.
         * adfAid is dereferenced, so it must be non-null here. It is not stored, so _aid stays
         * null and the entry is encoded with a zero length AID.
         */
        public UiccAccessDataSet(AccessDomain accessDomain, Aid adfAid, Bytes dapKey)
        {
            Util.assertParameter(accessDomain);
            Bytes data = new Bytes();
            // DAP input: given AID, empty ADF AID, access domain
            data.append(adfAid.getLength()).append(adfAid);
            data.append(0);
            accessDomain.appendTo(data);
            _dap = Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", dapKey, null, data);
            _accessDomain = accessDomain;
        }
        
        public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain)
        {
            Util.assertParameter(accessDomain);
            _aid          = adfAid;
            _accessDomain = accessDomain;
        }
        
        public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain, Bytes dap)
        {
            Util.assertParameter(accessDomain);
            _aid          = adfAid;
            _accessDomain = accessDomain;
            _dap          = dap;
        }
        
        /**
         * The DAP is not fixed here. It is computed from dapKeySet each time an encoding or getter
         * is given the DAP AID.
         */
        public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain, EtsiDesDapKeySet dapKeySet)
        {
            Util.assertParameter(accessDomain);
            _aid          = adfAid;
            _accessDomain = accessDomain;
            _dapKeySet    = dapKeySet;
        }

        /**
         * The DAP MAC input is the caller AID length and bytes, then the ADF AID length (0 when
         * null) and bytes, then the access domain. For example, a 7 byte caller AID and a 16 byte
         * ADF AID give 07, seven bytes, 10, sixteen bytes, then the domain bytes. Unlike the other
         * MAC constructor, the ADF AID is kept in _aid and is encoded.
         */
        public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain, Aid callerAid, Bytes dapKey)
        {
            Util.assertParameter(accessDomain);
            Bytes data = new Bytes();
            // DAP input: caller AID, ADF AID (length 0 if absent), access domain
            data.append(callerAid.getLength()).append(callerAid);
            data.append(adfAid != null ? adfAid.getLength() : 0).append(adfAid);
            accessDomain.appendTo(data);
            _dap = Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", dapKey, null, data);
            _aid          = adfAid;
            _accessDomain = accessDomain;
        }
        
        /**
         * AdfAid is optional and AccessDomain is required through the asserted lookup. When an
         * EtsiDesDapKeySet element is present, any AccessDomainDap element is not read, so an
         * entry loads either a key set or fixed DAP bytes, never both.
         */
        public UiccAccessDataSet(Element xmlDataSet)
            throws XmlLoadException
        {
            Element elem;
            
            if ((elem = Util.Dom.getElementByTagNameNs(xmlDataSet, Xml.AdfAidElementName)) != null) _aid = new Aid(elem);
            
            _accessDomain = new AccessDomain(Util.Dom.getElementByTagNameNsAsserted(xmlDataSet, Xml.AccessDomainElementName));
            
            if ((elem = Util.Dom.getElementByTagNameNs(xmlDataSet, Xml.EtsiDesDapKeySetElementName)) != null) _dapKeySet = new EtsiDesDapKeySet(elem);
              else
                if ((elem = Util.Dom.getElementByTagNameNs(xmlDataSet, Xml.AccessDomainDapElementName)) != null) _dap = new Bytes(elem);
        }
        
        /**
         * Writes the binary form with the stored DAP only, and ignores any key set. For example,
         * an entry with no AID and no DAP gives 00, the domain bytes, 00.
         */
        void appendTo(Bytes byteBuffer)
        {
            byteBuffer.append((_aid != null) ? _aid.getLength() : 0);
            byteBuffer.append(_aid);
            _accessDomain.appendTo(byteBuffer);
            byteBuffer.append((_dap != null) ? _dap.getLength() : 0);
            byteBuffer.append(_dap);
        }

        /**
         * Same layout as appendTo(Bytes), but a configured key set replaces the stored DAP with
         * one freshly computed for dapAid. The computed value is only written out and is not
         * stored in _dap.
         */
        void appendTo(Bytes byteBuffer,
                      Aid   dapAid)
        {
            byteBuffer.append((_aid != null) ? _aid.getLength() : 0);
            byteBuffer.append(_aid);
            _accessDomain.appendTo(byteBuffer);
            
            Bytes dap = _dap;
            if (_dapKeySet != null) dap = _dapKeySet.createAccessDomainDap(dapAid, _aid, _accessDomain);
            
            byteBuffer.append((dap != null) ? dap.getLength() : 0);
            byteBuffer.append(dap);
        }
        
        /**
         * Parses one entry at offset and returns the offset just after it, so callers can loop
         * over a concatenated list. All fields are overwritten, and the access domain is parsed in
         * place into the existing object. Failures other than IllegalArgumentException, such as
         * reading past the end, are rethrown as IllegalArgumentException with the same message.
         */
        public int from(Bytes bytes, int offset)
        {
            try
            {
                int index = offset;
                
                // AID
                int aidLength = bytes.get(index++);
                // The first byte is the AID length. For example, 00 leaves _aid null and moves
                // index forward by one, while 05 takes the next five bytes as the AID and moves
                // index forward by six.
                if (aidLength > 0)
                {
                    _aid   = new Aid(bytes.getMid(index, aidLength));
                    index += aidLength;
                  }
                  else
                    _aid = null;
                
                // AccessDomain
                index = _accessDomain.from(bytes, index);
                
                // AccessDomainDap
                int dapLength = bytes.get(index++);
                // A zero DAP length means no DAP, so the entry re-encodes with a single 00 byte.
                if (dapLength > 0)
                {
                    _dap   = bytes.getMid(index, dapLength);
                    index += dapLength;
                  }
                  else
                    _dap = null;
                
                // The binary form carries no key set, so any earlier key set is dropped. This
                // keeps the parsed DAP bytes from being replaced on the next encoding.
                _dapKeySet = null;
                
                return index;
            }
            catch(IllegalArgumentException e) { throw e;                                }
            catch(Exception e)                { throw new IllegalArgumentException(e.getMessage()); }
        }

        /**
         * @return The access domain.
         */
        public AccessDomain getAccessDomain()
        {
            return _accessDomain;
        }

        /**
         * Returns only the stored bytes and computes nothing, so it can be null even when a key
         * set is configured.
         */
        public Bytes getAccessDomainDap()
        {
            return _dap;
        }
        
        /**
         * Computes a fresh DAP from the key set, the entry AID and the access domain on each call.
         * It returns null without a key set, even when fixed DAP bytes are stored.
         */
        public Bytes getAccessDomainDap(Aid dapAid)
        {
            return (_dapKeySet == null) ? null : _dapKeySet.createAccessDomainDap(dapAid, _aid, _accessDomain);
        }

        public EtsiDesDapKeySet getAccessDomainDapKeySet()
        {
            return _dapKeySet;
        }

        public Aid getAid()
        {
            return _aid;
        }
        
        /**
         * Writes the AID, the access domain, and then either the key set or the DAP bytes into a
         * new child element. The child is attached to xmlParent only after it is complete. Other
         * failures are wrapped in XmlSaveException.
         */
        public Element saveXml(Element xmlParent, String namespaceUri, String prefix, String elementName)
            throws XmlSaveException
        {
            try
            {
                // An empty AID counts as no ADF addressing, so it is not written, and after
                // reloading, _aid is null instead of empty.
                boolean isAdfAddressing = ((_aid != null) && !_aid.isEmpty());
                
                // The fallback name given to Util.assign is AdfAccess for an ADF addressed entry
                // and UiccFileSystemAccess otherwise. The nested access parameter lists pass null
                // as elementName.
                Element xmlDataSet = Util.Dom.createElementNs(xmlParent, namespaceUri, prefix,
                  Util.assign(elementName, isAdfAddressing ? Xml.AdfAccessElementName
                                                           : Xml.UiccFileSystemAccessElementName ));
                
                // AID
                if (isAdfAddressing)
                {
                    // ADF addressing
                    new Bytes(_aid).saveXml(xmlDataSet, namespaceUri, prefix, Xml.AdfAidElementName);
                }
                
                // AccessDomain
                _accessDomain.saveXml(xmlDataSet, namespaceUri, prefix, Xml.AccessDomainElementName);
                
                // AccessDomainDap
                if (_dapKeySet != null)
                  _dapKeySet.saveXml(xmlDataSet, namespaceUri, prefix, Xml.EtsiDesDapKeySetElementName);
                  else
                    if (_dap != null)
                      new Bytes(_dap).saveXml(xmlDataSet, namespaceUri, prefix, Xml.AccessDomainDapElementName);

                xmlParent.appendChild(xmlDataSet);
                
                return xmlDataSet;
            }
            catch(XmlSaveException e) { throw e;                                }
            catch(Exception e)        { throw new XmlSaveException(this, e); }
        }
        
        /**
         * Sets the access domain DAP for this access data set.
         *
         * @param accessDomainDap The access domain DAP for this access data set.
         */
        public void setAccessDomainDap(Bytes accessDomainDap)
        {
            _dap = accessDomainDap;
        }

        public void setAccessDomainDapKeySet(EtsiDesDapKeySet keySet)
        {
            _dapKeySet = keySet;
        }
        
        /**
         * Replaces the stored DAP with one computed for dapAid. Without a key set it clears the
         * stored DAP, so this call also removes DAP bytes set by hand through setAccessDomainDap.
         */
        public void updateAccessDomainDap(Aid dapAid)
        {
            if (_dapKeySet != null) 
              _dap = _dapKeySet.createAccessDomainDap(dapAid, _aid, _accessDomain);
              else
                _dap = null;
        }
    }

    private static final long serialVersionUID = 5448695644637535687L;

    /**
     * Element names for the parameter set as a whole. The toolkit values are nested in the
     * UiccToolkitParameters element.
     */
    public static interface Xml
    {
        static final XmlElementName ElementName                                = new XmlElementName("UiccSystemSpecificParameterSet");
        static final String         UiccToolkitParametersElementName           = "UiccToolkitParameters";
        static final String         ToolkitDapElementName                      = "ToolkitDap";
        static final String         UiccAccessParametersElementName            = "UiccAccessParameters";
        static final String         UiccAdministrativeAccessParametersElementName = "UiccAdministrativeAccessParameters";
        static final String         EtsiDesDapKeySetElementName                = "EtsiDesDapKeySet";
    	static final String			PriorityLevelName						   = "PriorityLevel";
    	static final String			MaxNumberOfTimersElementName			   = "MaxNumberOfTimers";
    	static final String			MaxMenuTextLengthElementName			   = "MaxMenuTextLength";
    	static final String			MenuEntriesElementName					   = "MenuEntries";
    	static final String			MaxNumberOfChannelsElementName			   = "MaxNumberOfChannels";
    	static final String			TarValuesElementName					   = "TarValues";
    	static final String			MaxNumberOfServicesElementName			   = "MaxNumberOfServices";
    }
    
    /**
     * Written as the last byte of the toolkit parameters, after the bytes built by the inherited
     * appendToBytes. It is 0 after clear.
     */
    private int _maxNumberOfServices = 0;
    
    /**
     * The TLV tags handled by this class. toBytes writes them in the order 80, C3, 81, 82, and
     * assign ignores any other tag.
     */
    public static final Tag UiccAccessParametersTag              = new Tag("81");
    public static final Tag UiccAdministrativeAccessParametersTag = new Tag("82");
    public static final Tag UiccToolkitParametersDapTag          = new Tag("C3");
    public static final Tag UiccToolkitParametersTag             = new Tag("80");
    
    /**
     * Fixed toolkit DAP bytes. saveXml and toBytes(Aid) prefer _toolkitParametersDapKeySet when it
     * is set, while toBytes() uses these bytes.
     */
    private Bytes       _toolkitParametersDap      = null;
    private EtsiDesDapKeySet _toolkitParametersDapKeySet   = null;
    /**
     * Decides whether the toolkit TLV and its DAP are emitted by toBytes() and toBytes(Aid), and
     * whether saveXml writes the toolkit element. It is set by parsing tag 80, by a
     * UiccToolkitParameters element, or by setToolkitField.
     */
    private boolean     _hasToolkitField           = false;
    /**
     * Raw lists of UiccAccessDataSet. The list order is the order in which entries are encoded and
     * saved.
     */
    private ArrayList   _uiccAccessParameters      = new ArrayList();
    private ArrayList   _uiccAdministrativeAccessParameters = new ArrayList();
    
    /**
     * The inherited channel count is set to 0, the same value clear() uses.
     */
    public UiccSystemSpecificInstallParameters()
    {
        super();
        _maxNumberOfChannels  = 0;
    }
    
    public UiccSystemSpecificInstallParameters(Bytes parameters)
    {
        super();
        assign(parameters);
    }
    
    public UiccSystemSpecificInstallParameters(Element parameterSet)
        throws XmlLoadException
    {
        super();
        loadXml(parameterSet);
    }
    
    /**
     * Duplicates are allowed, and each added entry is encoded after the existing ones.
     */
    public void addUiccAccessDataSet(UiccAccessDataSet accessDataSet)
    {
        Util.assertParameter(accessDataSet);
        
        _uiccAccessParameters.add(accessDataSet);
    }
    
    public void addUiccAdministrativeAccessDataSet(UiccAccessDataSet accessDataSet)
    {
        Util.assertParameter(accessDataSet);
        
        _uiccAdministrativeAccessParameters.add(accessDataSet);
    }
    
    /**
     * Parses the parameters in the given TLV coded byte array and stores them in this object. 
     * 
     * @param parameters The TLV coded parameters.
     * 
     * @throws IllegalArgumentException Invalid parameters.
     */
    public void assign(Bytes parameters)
    {
        clear();
        
        try
        {
            Tlv[] tlvs = Tlv.createTlvs(parameters);
            int i;
            for(i=0; i<tlvs.length; i++)
              assign(tlvs[i]);
        }
        catch(IllegalArgumentException e) { throw e;                                    }
        catch(Exception e)                { throw new IllegalArgumentException(e.getMessage()); }
    }
    
    /**
     * Matches the tag against each known tag in turn. Because the tags differ, at most one branch
     * runs per TLV.
     */
    private void assign(Tlv parameterTlv)
    {
        int     i;
        Bytes value = parameterTlv.getValue();
        
        if      (UiccToolkitParametersTag.equals(parameterTlv.getTag()))
        {   // UICC toolkit application specific parameters
        	// The inherited from() parses the toolkit values that precede the services byte and
        	// returns the offset after them. For example, a return value of 6 makes value.get(6)
        	// the maximum number of services.
        	i = from(value, 0, true); // Save the offset

            // UICC specific: maximum number of services
            _maxNumberOfServices = value.get(i);
               
            _hasToolkitField = true;
        }
           
        // Only the fixed DAP bytes are set. The key set stays null after the clear() in assign, so
        // a later toBytes() emits these bytes.
        if (UiccToolkitParametersDapTag.equals(parameterTlv.getTag()))
           _toolkitParametersDap = value;
        
        if (UiccAccessParametersTag.equals(parameterTlv.getTag()))
        {   // UICC access application specific parameters (optional tag)
            // Each call to from() returns the start of the next entry. The loop stops once the
            // whole value of tag 81 has been consumed.
            for(i=0; i<value.getLength();)
            {
            	// The constructor rejects a null access domain, and from() parses into this
            	// placeholder domain in place, so each entry needs its own new AccessDomain.
            	UiccAccessDataSet uiccAccessDataSet = new UiccAccessDataSet(new AccessDomain(0, null)); // Dummy
            	
                i = uiccAccessDataSet.from(value, i);
                
                _uiccAccessParameters.add(uiccAccessDataSet);
            }
        }
           
        if (UiccAdministrativeAccessParametersTag.equals(parameterTlv.getTag()))
        {   // UICC administrative access application specific parameters (optional tag)
            for(i=0; i<value.getLength();)
            {
            	UiccAccessDataSet uiccAdministrativeAccessDataSet = new UiccAccessDataSet(new AccessDomain(0, null)); // Dummy
            	
                i = uiccAdministrativeAccessDataSet.from(value, i);
                
                _uiccAdministrativeAccessParameters.add(uiccAdministrativeAccessDataSet);
            }
        }
    }
    
    /**
     * Resets the inherited toolkit state through super.clear(), then the channel and service
     * counts, the toolkit flag, both DAP forms and both access lists. assign and loadXml call it
     * before reading.
     */
    public void clear()
    {
        super.clear();
        
		_maxNumberOfChannels  = 0;
		_maxNumberOfServices  = 0;

        _hasToolkitField               = false;
        _toolkitParametersDap          = null;
        _toolkitParametersDapKeySet    = null;

        _uiccAccessParameters.clear();
        _uiccAdministrativeAccessParameters.clear();
    }
    
    public int getMaxNumberOfChannels()
    {
        return _maxNumberOfChannels;
    }
    
    public int getMaxNumberOfServices()
    {
        return _maxNumberOfServices;
    }
    
    /**
     * Built freshly on each call, so the TLV 80 value and the DAP input come from the same current
     * values. The DAP therefore matches the encoded bytes only if nothing changes between
     * computing and encoding.
     */
    private Bytes getToolkitParameters()
    {
        Bytes toolkitParameters = new Bytes();
    	
        // Priority level, maximum number of timers and menu entries and maximum menu text length
        appendToBytes(toolkitParameters, true);
        
        // UICC specific: maximum number of services
        toolkitParameters.append(_maxNumberOfServices);
        
        return toolkitParameters;
    }
    
    public Bytes getToolkitParametersDap()
    {
        return _toolkitParametersDap;
    }

    /**
     * Computes a DAP for dapAid over the current toolkit parameters, and returns null without a
     * key set. The stored _toolkitParametersDap is neither read nor updated.
     */
    public Bytes getToolkitParametersDap(Aid dapAid)
    {
    	if (_toolkitParametersDapKeySet == null) return null;
    	
    	Bytes toolkitParameters = getToolkitParameters();
    	
        return _toolkitParametersDapKeySet.createToolkitDap(dapAid, toolkitParameters);
    }

    public EtsiDesDapKeySet getToolkitParametersDapKeySet()
    {
        return _toolkitParametersDapKeySet;
    }

    /**
     * @return All file system specific access data sets stored by this install
     *         parameter set.
     */
    public UiccAccessDataSet[] getUiccAccessParameters()
    {
        // Returns a new array. Replacing its slots does not change the list, but the entries are
        // the same objects the list holds.
        return (UiccAccessDataSet[])_uiccAccessParameters.toArray(new UiccAccessDataSet[_uiccAccessParameters.size()]);
    }

    /**
     * @return All administrative access data sets stored by this install
     *         parameter set.
     */
    public UiccAccessDataSet[] getUiccAdministrativeAccessParameters()
    {
        return (UiccAccessDataSet[])_uiccAdministrativeAccessParameters.toArray(new UiccAccessDataSet[_uiccAdministrativeAccessParameters.size()]);
    }

    public boolean hasToolkitField()
    {
        return _hasToolkitField;
    }
       
    /**
     * Reads the toolkit values only when a UiccToolkitParameters element exists. Priority level,
     * timers and menu text length are required, and menu entries, channels and services are
     * optional. Fields not present keep the values set by clear(). Failures other than
     * XmlLoadException are wrapped in it.
     */
    public void loadXml(Element parameterSet)
        throws XmlLoadException
    {
        try
        {
            int    i;
            Element elem, child, elems[];
            
            clear();
            
            if ((elem = Util.Dom.getElementByTagNameNs(parameterSet, Xml.UiccToolkitParametersElementName)) != null)
            {
                _hasToolkitField = true;
                
                _toolkitPriorityLevel = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.PriorityLevelName)).toInt();
            	
            	_maxNumberOfTimers = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.MaxNumberOfTimersElementName)).toInt();
            	
            	_maxMenuTextLength = new Bytes(Util.Dom.getElementByTagNameNsAsserted(elem, Xml.MaxMenuTextLengthElementName)).toInt();
            	
            	if ((child = Util.Dom.getElementByTagNameNs(elem, Xml.MenuEntriesElementName)) != null)
            	{
            		elems = Util.Dom.getChildElements(child);
            		for(i=0; i<elems.length; i++)
            			_menuEntries.add(new MenuEntry(elems[i]));
            	}
            	
            	if ((child = Util.Dom.getElementByTagNameNs(elem, Xml.MaxNumberOfChannelsElementName)) != null) _maxNumberOfChannels = new Bytes(child).toInt();
            	
            	// MinimumSecurityLevel and TarValues are looked up from parameterSet, while the
            	// other toolkit values are looked up within the toolkit element. Both are read
            	// only when the toolkit element exists.
            	if ((child = Util.Dom.getElementByTagNameNs(parameterSet, "MinimumSecurityLevel")) != null) _msl = new MinimumSecurityLevel(child);
            	
            	if ((child = Util.Dom.getElementByTagNameNs(parameterSet, Xml.TarValuesElementName)) != null)
            	{
            		elems = Util.Dom.getChildElements(child);
            		for(i=0; i<elems.length; i++)
            			_tarValues.add(new TarValue(elems[i]));
            	}
            	
            	if ((child = Util.Dom.getElementByTagNameNs(elem, Xml.MaxNumberOfServicesElementName)) != null) _maxNumberOfServices = new Bytes(child).toInt();
            	
                // A toolkit key set in XML takes precedence, and ToolkitDap is read only when no
                // key set element is present.
                if ((child = Util.Dom.getElementByTagNameNs(elem, Xml.EtsiDesDapKeySetElementName)) != null)
                  _toolkitParametersDapKeySet = new EtsiDesDapKeySet(child);
                  else
                    if ((child = Util.Dom.getElementByTagNameNs(elem, Xml.ToolkitDapElementName)) != null) _toolkitParametersDap = new Bytes(child);
            }
            
            // Each child element becomes one access entry in document order. The same holds for
            // the administrative list below.
            if ((elem = Util.Dom.getElementByTagNameNs(parameterSet, Xml.UiccAccessParametersElementName)) != null)
            {
                elems = Util.Dom.getChildElements(elem);
                for(i=0; i<elems.length; i++) _uiccAccessParameters.add(new UiccAccessDataSet(elems[i]));
            }
            
            if ((elem = Util.Dom.getElementByTagNameNs(parameterSet, Xml.UiccAdministrativeAccessParametersElementName)) != null)
            {
                elems = Util.Dom.getChildElements(elem);
                for(i=0; i<elems.length; i++) _uiccAdministrativeAccessParameters.add(new UiccAccessDataSet(elems[i]));
            }
        }
        catch(XmlLoadException e) { throw e;                                }
        catch(Exception e)        { throw new XmlLoadException(this, e); }
    }
    
    /**
     * Saves the install parameters as a XML description in the given XML parent
     * node.
     * 
     * @param xmlParent The XML node to store the internal state in.
     * @param elementName The name of the element to save the internal state
     *        into.
     * 
     * @return Newly created XML element with the stored data of this object.
     */
    public Element saveXml(Element xmlParent, String namespaceUri, String prefix, String elementName)
        throws XmlSaveException
    {
        // The toolkit element is written only when _hasToolkitField is set. Each access list
        // element is written only when its list is non-empty. Single values are stored as one byte
        // through Bytes.set.
        Element xmlParameterSet, xml, xmlArray;
        
        try
        {
            xmlParameterSet = Util.Dom.createElementNs(xmlParent, namespaceUri, prefix, elementName, Xml.ElementName);
            
            if (_hasToolkitField)
            {
                xml = Util.Dom.createElementNs(xmlParameterSet, namespaceUri, prefix, Xml.UiccToolkitParametersElementName);

                new Bytes(1).set(0, _toolkitPriorityLevel).saveXml(xml, namespaceUri, prefix, Xml.PriorityLevelName);
                new Bytes(1).set(0, _maxNumberOfTimers   ).saveXml(xml, namespaceUri, prefix, Xml.MaxNumberOfTimersElementName);
                new Bytes(1).set(0, _maxMenuTextLength   ).saveXml(xml, namespaceUri, prefix, Xml.MaxMenuTextLengthElementName);

                if (_menuEntries.size() > 0)
                {
                	xmlArray = Util.Dom.createElementNs(xml, namespaceUri, prefix, Xml.MenuEntriesElementName);
                	for(int i=0; i<_menuEntries.size(); i++) ((MenuEntry)_menuEntries.get(i)).saveXml(xmlArray, namespaceUri, prefix, null);
                	xml.appendChild(xmlArray);
                }
                
                // The block runs when either count is zero or more, or when an MSL or TAR values
                // exist. Whenever the block runs, the channel count is written.
                if ((_maxNumberOfChannels >= 0) || (_msl != null) || (_tarValues.size() > 0) || (_maxNumberOfServices >= 0))
                {
                	new Bytes(1).set(0, _maxNumberOfChannels).saveXml(xml, namespaceUri, prefix, Xml.MaxNumberOfChannelsElementName);

                	if (_msl != null) _msl.saveXml(xml, namespaceUri, prefix, null);
                	
                	if (_tarValues.size() > 0)
                	{
                    	xmlArray = Util.Dom.createElementNs(xml, namespaceUri, prefix, Xml.TarValuesElementName);
                    	for(int i=0; i<_tarValues.size(); i++) ((TarValue)_tarValues.get(i)).saveXml(xmlArray, namespaceUri, prefix, null);
                    	xml.appendChild(xmlArray);
                	}
                	
                	if (_maxNumberOfServices >= 0) new Bytes(1).set(0, _maxNumberOfServices).saveXml(xml, namespaceUri, prefix, Xml.MaxNumberOfServicesElementName);
                }
                
                // When a key set is configured, only the key set is saved and any fixed toolkit
                // DAP bytes are left out of the XML.
                if (_toolkitParametersDapKeySet != null)
                  _toolkitParametersDapKeySet.saveXml(xml, namespaceUri, prefix, Xml.EtsiDesDapKeySetElementName);
                  else
                    if (_toolkitParametersDap != null)
                      new Bytes(_toolkitParametersDap).saveXml(xml, namespaceUri, prefix, Xml.ToolkitDapElementName);
                  
                xmlParameterSet.appendChild(xml);
            }
            
            if (_uiccAccessParameters.size() > 0)
            {
                xml = Util.Dom.createElementNs(xmlParameterSet, namespaceUri, prefix,
                                               Xml.UiccAccessParametersElementName);
                
                for(int i=0; i<_uiccAccessParameters.size(); i++)
                  ((UiccAccessDataSet)_uiccAccessParameters.get(i)).saveXml(xml, namespaceUri, prefix, null);

                xmlParameterSet.appendChild(xml);
            }
            
            if (_uiccAdministrativeAccessParameters.size() > 0)
            {
                xml = Util.Dom.createElementNs(xmlParameterSet, namespaceUri, prefix,
                                               Xml.UiccAdministrativeAccessParametersElementName);
               
                for(int i=0; i<_uiccAdministrativeAccessParameters.size(); i++)
                  ((UiccAccessDataSet)_uiccAdministrativeAccessParameters.get(i)).saveXml(xml, namespaceUri, prefix, null);
 
                xmlParameterSet.appendChild(xml);
            }
           
            xmlParent.appendChild(xmlParameterSet);

            return xmlParameterSet;
        }
        catch(XmlSaveException e) { throw e;                                }
        catch(Exception e)        { throw new XmlSaveException(this, e); }
    }
    
    /**
     * Bytes.assertByte checks that the value fits one byte, because it is encoded and saved as a
     * single byte.
     */
    public void setMaxNumberOfChannels(int maxNumberOfChannels)
    {
        Bytes.assertByte(maxNumberOfChannels);
        
        _maxNumberOfChannels = maxNumberOfChannels;
    }
    
    public void setMaxNumberOfServices(int maxNumberOfServices)
    {
        Bytes.assertByte(maxNumberOfServices);
        
        _maxNumberOfServices = maxNumberOfServices;
    }
    
    /**
     * Turning this off suppresses the toolkit TLV and its DAP in toBytes() and toBytes(Aid). It
     * does not clear the toolkit values.
     */
    public void setToolkitField(boolean hasToolkitField)
    {
        _hasToolkitField = hasToolkitField;
    }

    /**
     * Sets the toolkit application parameter DAP for this install parameter set.
     * 
     * @param toolkitParametersDap The toolkit application parameter DAP for
     *        this install parameter set.
     */
    public void setToolkitParametersDap(Bytes toolkitParametersDap)
    {
        _toolkitParametersDap = toolkitParametersDap;
    }

    public void setToolkitParametersDapKeySet(EtsiDesDapKeySet keySet )
    {
        _toolkitParametersDapKeySet = keySet;
    }
    
    /**
     * Replaces the whole list with the given entries in array order.
     */
    public void setUiccAccessParameters(UiccAccessDataSet[] uiccAccessParameters)
    {
        _uiccAccessParameters.clear();
        Util.append(_uiccAccessParameters, uiccAccessParameters);
    }
    
    public void setUiccAdministrativeAccessParameters(UiccAccessDataSet[] uiccAdministrativeAccessParameters)
    {
        _uiccAdministrativeAccessParameters.clear();
        Util.append(_uiccAdministrativeAccessParameters, uiccAdministrativeAccessParameters);
    }
    
    /**
     * @return The install parameters coded in a TLV format.
     */
    @Override
	public Bytes toBytes()
    {
        Bytes result = new Bytes();
        int   i;
        Bytes file;
         
        if (_hasToolkitField)
           result.append(Tlv.create(UiccToolkitParametersTag, getToolkitParameters()).toBytes());
        
        if (_hasToolkitField && (_toolkitParametersDap != null))
           result.append(Tlv.create(UiccToolkitParametersDapTag, _toolkitParametersDap).toBytes());
        
        if (_uiccAccessParameters.size() > 0)
        {
            file = new Bytes();
            for(i=0; i<_uiccAccessParameters.size(); i++)
              ((UiccAccessDataSet)_uiccAccessParameters.get(i)).appendTo(file);

            result.append(Tlv.create(UiccAccessParametersTag, file).toBytes());
        }
        
        if (_uiccAdministrativeAccessParameters.size() > 0)
        {
            file = new Bytes();
            for(i=0; i<_uiccAdministrativeAccessParameters.size(); i++)
              ((UiccAccessDataSet)_uiccAdministrativeAccessParameters.get(i)).appendTo(file);

            result.append(Tlv.create(UiccAdministrativeAccessParametersTag, file).toBytes());        }
        
        return result;
    }

    /**
     * Returns the install parameters coded in a TLV format, with the DAPs
     * calculated from the configured key sets for the given application ID.
     * 
     * @param loadedAppId The AID used for the DAP calculation.
     * 
     * @return TLV encoded install parameters.
     */
    public Bytes toBytes(Aid loadedAppId)
    {
        Bytes result = new Bytes();
        int i;
        Bytes file;
        
        if (_hasToolkitField)
        {
            Bytes toolkitParameters = getToolkitParameters();
            
            result.append(Tlv.create(UiccToolkitParametersTag, toolkitParameters).toBytes());
            
            if (_toolkitParametersDapKeySet != null)
            {
                // The DAP is computed over exactly the toolkitParameters bytes just encoded in tag
                // 80, so both are built from the same snapshot.
                Bytes dap = _toolkitParametersDapKeySet.createToolkitDap(loadedAppId, toolkitParameters);
                result.append(Tlv.create(UiccToolkitParametersDapTag, dap).toBytes());                
            }
            else
            {
                if (_toolkitParametersDap != null)
                    result.append(Tlv.create(UiccToolkitParametersDapTag, _toolkitParametersDap).toBytes());
            }
        }
        
        if (_uiccAccessParameters.size() > 0)
        {
            file = new Bytes();
            for(i=0; i<_uiccAccessParameters.size(); i++)
                ((UiccAccessDataSet)_uiccAccessParameters.get(i)).appendTo(file, loadedAppId);

            result.append(Tlv.create(UiccAccessParametersTag, file).toBytes());
        }
        
        if (_uiccAdministrativeAccessParameters.size() > 0)
        {
            file = new Bytes();
            for(i=0; i<_uiccAdministrativeAccessParameters.size(); i++)
                ((UiccAccessDataSet)_uiccAdministrativeAccessParameters.get(i)).appendTo(file, loadedAppId);

            result.append(Tlv.create(UiccAdministrativeAccessParametersTag, file).toBytes());
        }
        
        return result;
    }
    
    /**
     * Returns the install parameters for the given list of tags coded in a
     * TLV format.
     * 
     * @param tags List of tags that should be encoded in the install parameter
     *             byte array.
     * 
     * @return TLV encoded install parameters.
     */
    public Bytes toBytes(Tag[] tags)
    {
        Set tagList = new HashSet();
        int i;

        Util.append(tagList, tags);
        Bytes result = new Bytes();
        
        if (tagList.contains(UiccToolkitParametersTag))
           result.append(Tlv.create(UiccToolkitParametersTag, getToolkitParameters()).toBytes());
        
        if (tagList.contains(UiccToolkitParametersDapTag))
           result.append(Tlv.create(UiccToolkitParametersDapTag, _toolkitParametersDap).toBytes());
        
        if (tagList.contains(UiccAccessParametersTag))
        {
            Bytes file = new Bytes();
            for(i=0; i<_uiccAccessParameters.size(); i++)
              ((UiccAccessDataSet)_uiccAccessParameters.get(i)).appendTo(file);

            result.append(Tlv.create(UiccAccessParametersTag, file).toBytes());
        }
        
        if (tagList.contains(UiccAdministrativeAccessParametersTag))
        {
            Bytes file = new Bytes();
            for(i=0; i<_uiccAdministrativeAccessParameters.size(); i++)
              ((UiccAccessDataSet)_uiccAdministrativeAccessParameters.get(i)).appendTo(file);

            result.append(Tlv.create(UiccAdministrativeAccessParametersTag, file).toBytes());
        }
        
        return result;
    }
    
    /**
     * Code generation support: Adds a code fragment that creates an instance
     * with all values that are stored in this instance.
     * 
     * @param codeGenerationContext The code generation context for generating
     *                              the source code.
     */
	public void toSourceCode(ICodeGenerationContext codeGenerationContext)
    {
        String importName = codeGenerationContext.addImport(getClass());
        
        StringBuffer codeFragment = new StringBuffer();
        
        codeFragment.append(importName).append(" ").append(codeGenerationContext.getVariable()).append(" = new ").append(importName);
        codeFragment.append("(").append(toBytes().toSourceCode(codeGenerationContext)).append(");\r\n");

        codeGenerationContext.addCodeFragment(codeFragment.toString());
    }
    
    /**
     * Shows the toBytes() encoding, so key sets and computed DAPs are not shown.
     */
    public String toString()
    {
        StringBuffer strB = new StringBuffer("UICC system specific parameters:\r\n");

        strB.append(toBytes().toString());
        
        return strB.toString();
    }
    
    /**
     * Update all associated DAPs (if applicable) for this parameter set. The
     * DAPs are calculated using the given DAP AID.
     * 
     * @param dapAid The AID of the DAP application, which must be the same AID,
     *               which will be later on used during the download and install
     *               process.
     */
    public void updateDaps(Aid dapAid)
    {
        int i;
        
        updateToolkitParametersDap(dapAid);
        
        for(i=0; i<_uiccAccessParameters.size(); i++)
          ((UiccAccessDataSet)_uiccAccessParameters.get(i)).updateAccessDomainDap(dapAid);
        
        for(i=0; i<_uiccAdministrativeAccessParameters.size(); i++)
          ((UiccAccessDataSet)_uiccAdministrativeAccessParameters.get(i)).updateAccessDomainDap(dapAid);
    }

    /**
     * The DAP covers the current toolkit values, so after changing any of them this must run again
     * or the stored DAP no longer matches tag 80. Without a key set the stored DAP is cleared.
     */
    public void updateToolkitParametersDap(Aid dapAid)
    {
        if (_toolkitParametersDapKeySet != null)
        {
        	Bytes toolkitParameters = getToolkitParameters();
        	
            _toolkitParametersDap = _toolkitParametersDapKeySet.createToolkitDap(dapAid, toolkitParameters);
        }
        else
        {
            _toolkitParametersDap = null;
        }
    }

}
