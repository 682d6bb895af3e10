package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.BerLengthCodec;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.LengthCodec;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.Map;

/**
 * Implementation of the InstallParameters data object (Install Parameters
 * Field).
 * 
 * Install Parameters Field:
 *   - Application Specific Parameters (C9)
 *   - System Specific Parameters (EF)
 *      1. Volatile Memory Quota (C7)
 *      2. Non-Volatile Memory Quota (C8)
 *      3. Alias AID
 *      4. GSM specific parameters (CA)
 *      5. NFC application specific parameters (FE)
 *      6. Additional Contactless parameters OR OTA Security Context (B0)
 *      7. Register with BIP controller (B1)
 *      8. Contactless protocol parameters (A0) 
 *      9. User interaction parameters (A1) 
 *      10. Cumulative Granted Volatile Memory (82)
 *      11. Cumulative Granted Non-Volatile Memory (83)
 *   - UICC system specific parameters (EA)
 */
public class InstallParametersField implements IBytesSerializable {

    /**
     *  byte tags of the tlvs of the data object.
     */

    // first level:
    private final ITag c9Tag = new ByteTag(0xC9).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag efTag = new ByteTag(0xEF, true).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag eaTag = new ByteTag(0xEA).setLengthCodec(ByteLengthCodec.getInstance());
    // EF children:
    private final ITag c7Tag = new ByteTag(0xC7).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag c8Tag = new ByteTag(0xC8).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag caTag = new ByteTag(0xCA).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag feTag = new ByteTag(0xFE).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag b0Tag = new ByteTag(0xB0).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag b1Tag = new ByteTag(0xB1).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag a0Tag = new ByteTag(0xA0).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag a1Tag = new ByteTag(0xA1).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag tag82 = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());    
    private final ITag tag83 = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());

    /**
     * The parsers in assign and assignEfValue recognise only the tags listed here, so the array
     * holds both first-level and EF child tags. A new tag must be added here, in setBerLengthCodec
     * and in the dispatch branches.
     */
    private final ITag[] Tags = new ITag[]{ c9Tag, efTag, c7Tag, c8Tag, caTag, feTag, eaTag, b0Tag,
                                            b1Tag, a0Tag, a1Tag, tag82, tag83};

    /*
     * Internal data objects.
     */

    private Aid _appletInstanceAid;

    private IBytesSerializable _c9Data;
    private Bytes _c7Data;
    private IBytesSerializable _aliasAid;
    private Bytes _c8Data;
    private IBytesSerializable _caParameters;
    private IBytesSerializable _feParameters;
    private IBytesSerializable _eaParameters;
    private IBytesSerializable _b0Data;
    private boolean _b1Present;
    private IBytesSerializable _a0Parameters;
    private IBytesSerializable _a1Parameters;
    private Bytes _82Data;
    private Bytes _83Data;

    /**
     * Length check auxiliary method.
     * 
     * @param obj
     *          The object to be checked.
     * @param allowedLengths
     *          Array of possible allowed lengths of the object.
     * 
     * @return Exactly obj is returned.
     */
    private static Bytes checkValue(Bytes obj, final int[] allowedLengths) {
        // check if the object is of one of the allowed lengths:
        for(int i = 0; i < allowedLengths.length; i++) {
            // Parsed values must already have an allowed length. Unlike formatParameter, nothing
            // is padded or trimmed, and the same object is returned rather than a copy.
            if(allowedLengths[i] == obj.getLength())
                // return the unchanged object:
                return obj;
        }
        // if not, throw an exception:
        throw new IllegalArgumentException("unsupported length");
    }


    /**
     * Length check and conversion auxiliary action.
     * 
     * @param obj
     *          The object to be checked.
     * @param allowedLengths
     *          Array of allowed lengths of the object in ascending order.
     * 
     * @return A new Bytes object is returned of the correct length for the
     *          parameter.
     */
    private static Bytes formatParameter(Bytes obj, final int[] allowedLengths) {
        // Null passes through so the setters can clear a field with it.
        if(obj == null)
            return null;

        // check if the object is of one of the allowed lengths:
        for(int i = 0; i < allowedLengths.length; i++) {
            if(obj.getLength() == allowedLengths[i])
                // return a copy of the unchanged object:
                return new Bytes(obj);
        }

        // if not, look for the next larger length and format the result accordingly:
        for(int i = 0; i < allowedLengths.length; i++) {
            // A shorter value is left-padded with zeros to the next larger allowed length, so
            // allowedLengths must be ascending. With {2,4}, 05 becomes 00 05 and 01 02 03 becomes
            // 00 01 02 03.
            if(obj.getLength() < allowedLengths[i]) {
                // create the result of the correct size with leading zeros:
                Bytes result = new Bytes(allowedLengths[i]);
                result.set(allowedLengths[i] - obj.getLength(), obj);
                return result;
            }
        }

        // if the parameter is larger than allowed we check the value and raise an
        // exception if that does not fit into the a parameter of correct length:
        int replen = allowedLengths[allowedLengths.length - 1];
        // An overlong value is accepted only if its surplus leading bytes are all zero, and it is
        // cut to the largest allowed length. With {2,4}, 00 00 01 02 03 becomes 00 01 02 03, while
        // 01 00 00 00 00 throws.
        for(int i= 0; i< obj.getLength() - replen; i++)
            if(obj.get(i) != 0)
                throw new IllegalArgumentException("parameter too large.");

        // otherwise take the replen right bytes:
        return obj.getRight(replen);
    }


    public InstallParametersField() {
        // nothing to do here.
    }


    /**
     * Constructs a InstallParameterField object with provided properties.
     * 
     * @param properties
     *          Property set or null.
     */
    public InstallParametersField(Map properties) {
        if(properties != null) {
            // A value under this key that is not a Boolean causes a ClassCastException. A missing
            // key selects the one-byte length codec. With a null map, the codecs set by the field
            // initializers stay in place.
            Boolean val = (Boolean)properties.get("BER Length Codec");
            if(val != null) this.setBerLengthCodec(val.booleanValue());
            else this.setBerLengthCodec(false);
        }
    }


    /**
     * Constructs a InstallParametersField object. The provided data is parsed.
     * 
     * @param data
     *          Data to be parsed.
     */
    public InstallParametersField(Bytes data) {
        // This parses with the one-byte length codec set by the field initializers.
        assign(data);
    }


    /**
     * Constructs a InstallParametersField object. The provided data is parsed.
     * 
     * @param data
     *          Data to be parsed.
     * @param properties
     *          Property set or null.
     */
    public InstallParametersField(Bytes data, Map properties) {
        // The properties constructor must run first so the chosen length codec is on the tags
        // before assign parses data.
        this(properties);
        assign(data);
    }


    public void assign(final Bytes data) {

        clear();

        // Null or empty data leaves the object cleared instead of failing.
        if(data != null && !data.isEmpty()) {
            try {
                //check command data object:
                GenericTlv[] result = new PrototypeGenericTlvParser(Tags).createTlvs(data);
                GenericTlv tlv;
                for(int i = 0; i < result.length; i++){
                    tlv = result[i];
                    ITag tag = tlv.getTag();
                    //1. application specific parameters:
                    if(c9Tag.equals(tag)){
                        try{
                            // If the structured form cannot be parsed, the raw value is kept, so
                            // callers may get either Bytes or the parsed type back.
                            _c9Data = new ApplicationSpecificParameters(tlv.getValue());
                        } catch(Exception ex) {
                            _c9Data = tlv.getValue();
                        }
                    }
                    //2. system specific parameters - EF children:
                    else if(efTag.equals(tag)){
                        assignEfTlvs(tlv.getChildren());
                    }
                    //3. UICC system specific parameters:
                    else if(eaTag.equals(tag)){
                        Bytes value = tlv.getValue();
                        try{
                            _eaParameters = new UiccSystemSpecificInstallParameters(value);
                        } catch(Exception ex) {
                            _eaParameters = value;
                        }                        
                    }
                    else{
                        // Any tag other than C9, EF or EA at the first level rejects the whole
                        // field. Fields already parsed from earlier TLVs stay set.
                        throw new IllegalArgumentException("illegal install parameters field");
                    }
                }
            } catch(IllegalArgumentException ex) {
                // An IllegalArgumentException is rethrown unchanged to keep its message. Any other
                // failure, for example from the parser, becomes a generic
                // IllegalArgumentException.
                throw ex;
            } catch(Exception ex) {
                throw new IllegalArgumentException("illegal install parameter field");
            }
        }
    }


    public void assignEfValue(Bytes data) {

        // Unlike assign, this does not call clear first, so fields absent from data keep their
        // previous values. Parser exceptions also pass through without being wrapped.
        assignEfTlvs(new PrototypeGenericTlvParser(Tags).createTlvs(data));
    }


    protected void assignEfTlvs(GenericTlv[] tlvs) {

        GenericTlv tlv;
        for(int i = 0; i < tlvs.length; i++) {
            tlv = tlvs[i];
            ITag tag = tlv.getTag();
            //2.1. volatile memory quota:
            if(c7Tag.equals(tag))
                _c7Data = checkValue(tlv.getValue(), new int[]{2,4});
            //2.2. non-volatile memory quota:
            else if(c8Tag.equals(tag))
                _c8Data = checkValue(tlv.getValue(), new int[]{2,4});
            //2.3. GSM specific parameters:
            else if(caTag.equals(tag)) {
                Bytes value = tlv.getValue();
                try{
                    _caParameters = new GsmSpecificInstallParameters(value);
                }catch(Exception ex){
                    _caParameters = value;
                }                
            }
            // NFC specific parameters:            
            else if(feTag.equals(tag)) {
                Bytes value = tlv.getValue();                
                try{
                    _feParameters = new NfcSpecificInstallParameters(value);
                }catch(Exception ex){
                    _feParameters = value;
                }
            }
            //2.4. OTA Security context: or Additional Contactless Parameters:
            else if(b0Tag.equals(tag)) {
                // Assume that the OTA Security Context has only a one byte Length but more than one byte for the Additional Contactless Parameters
                if(tlv.getValueSize() == 1) {
                    // The getters, toBytesEfTlvs and toString tell the two B0 meanings apart only
                    // by the runtime type of _b0Data. Raw Bytes means OTA security context;
                    // AdditionalContactlessParameters means the contactless form.
                    _b0Data = tlv.getValue();
                } else {
                    Bytes value = tlv.getValue();
                    try{
                        _b0Data = new AdditionalContactlessParameters(value);
                    }catch(Exception ex){
                        _b0Data = value;
                    }                    
                }
            }
            //2.5. Register with BIP controller:
            else if(b1Tag.equals(tag)) {
                // B1 is a flag whose value must be empty. checkValue is called here only for its
                // exception.
                checkValue(tlv.getValue(), new int[]{0});
                _b1Present = true;
            }
            //2.6. Contactless protocol parameters:
            else if(a0Tag.equals(tag)) {
                Bytes value = tlv.getValue();                
                try{
                    _a0Parameters = new ContactlessProtocolParameters(value);
                }catch(Exception ex){
                    _a0Parameters = value;
                }
            }
            //2.7. User Interaction Parameters:
            else if(a1Tag.equals(tag)) {
                Bytes value = tlv.getValue();
                try{
                    _a1Parameters = new UserInteractionParameters(value);
                }catch(Exception ex){
                    _a1Parameters = value;
                }                
            }
            //2.8. Cumulative granted volatile memory:
            else if(tag82.equals(tag))
                _82Data = checkValue(tlv.getValue(), new int[]{2,4});
            //2.9. Cumulative granted non-volatile memory:
            else if(tag83.equals(tag))
                _83Data = checkValue(tlv.getValue(), new int[]{2,4});
            else
                throw new IllegalArgumentException("illegal install parameters field");
        }
    }


    /**
     * _appletInstanceAid is not reset here, so it survives both clear and assign.
     */
    public void clear() {
        _c7Data = null;
        _c8Data = null;
        _c9Data = null;
        _caParameters = null;
        _eaParameters = null;
        _feParameters = null;
        _b0Data = null;
        _b1Present = false;
        _a0Parameters = null;
        _a1Parameters = null;
        _82Data = null;
        _83Data = null;
        _aliasAid = null;
    }


    public Bytes getApplicationSpecificParameters() {
        // The encoded value is returned whichever of the two accepted types is stored.
        return _c9Data != null ? _c9Data.toBytes() : null;
    }


    public Bytes getCumulativeGrantedNonVolatileMemory() {
        return _83Data;
    }


    public Bytes getCumulativeGrantedVolatileMemory() {
        return _82Data;
    }


    public IBytesSerializable getGsmSpecificParameters() {
        return _caParameters;
    }


    public IBytesSerializable getNfcSpecificParameters() {
        return _feParameters;
    }


    public Bytes getNonVolatileMemoryQuota() {
        return _c8Data;
    }


    public IBytesSerializable getUiccSystemSpecificParameters() {
        return _eaParameters;
    }
    

    public Bytes getVolatileMemoryQuota() {
        return _c7Data;
    }


    public IBytesSerializable getAliasaliasAid() {
        return _aliasAid;
    }

    public IBytesSerializable getOtaSecurityContext() {
        // Any Bytes held in _b0Data counts as OTA security context. That includes a multi-byte B0
        // value which assignEfTlvs could not parse into AdditionalContactlessParameters.
        if(_b0Data instanceof Bytes) {
            return _b0Data;
        } else {
            return null;
        }
    }
    
    public IBytesSerializable getAdditionalContactlessParameters() {
        if(_b0Data instanceof AdditionalContactlessParameters) {
            return _b0Data;
        } else {
            return null;
        }
    }


    public boolean getRegisterWithBipController() {
        return _b1Present;
    }

    public IBytesSerializable getContactlessProtocolParameters() {
        return _a0Parameters;
    }

    public IBytesSerializable getUserInteractionParameters() {
        return _a1Parameters;
    }

    /**
     * _appletInstanceAid is not taken into account here.
     */
    public boolean isEmpty() {
        return _c7Data == null &&
            _aliasAid == null &&
            _c8Data == null &&
            _c9Data == null &&
            _caParameters == null &&
            _eaParameters == null &&
            _feParameters == null &&
            _b0Data == null &&
            !_b1Present &&
            _a0Parameters == null &&
            _a1Parameters == null &&
            _82Data == null &&
            _83Data == null;
    }


    /**
     * Adds application specific parameters to this install parameters field.
     *
     * @param applicationSpecificParameters
     *          The application specific parameters to be added.
     */
    public void setApplicationSpecificParameters(IBytesSerializable applicationSpecificParameters) {
        // Only Bytes or ApplicationSpecificParameters are accepted, because toString casts any
        // other non-null value to Bytes. Null clears the parameters.
        if(applicationSpecificParameters != null &&
           !(applicationSpecificParameters instanceof Bytes) &&
           !(applicationSpecificParameters instanceof ApplicationSpecificParameters))
            throw new IllegalArgumentException("wrong application specific parameters instance");
        _c9Data = applicationSpecificParameters;
    }


    /**
     * Sets the BER-TLV  encoding option.
     *
     * @param value
     *          true for activation of length codec BER length encoding, false for
     *          activation of a simple length codec.
     */
    public void setBerLengthCodec(boolean value) {

        // All thirteen tags get the same codec, so parsing and serialization never mix length
        // encodings between levels.
        LengthCodec lc = value ? BerLengthCodec.getInstance() : ByteLengthCodec.getInstance();

        c9Tag.setLengthCodec(lc);
        efTag.setLengthCodec(lc);
        c7Tag.setLengthCodec(lc);
        c8Tag.setLengthCodec(lc);
        caTag.setLengthCodec(lc);
        feTag.setLengthCodec(lc);
        eaTag.setLengthCodec(lc);
        b0Tag.setLengthCodec(lc);
        b1Tag.setLengthCodec(lc);
        a0Tag.setLengthCodec(lc);
        a1Tag.setLengthCodec(lc);
        tag82.setLengthCodec(lc);
        tag83.setLengthCodec(lc);
    }


    /**
     * Add cumulative granted non volatile memory to this install parameters
     * field.
     *
     * @param grantedNonVolatileMemory
     *          The non volatile memory to be added.
     */
    public void setCumulativeGrantedNonVolatileMemory(final Bytes grantedNonVolatileMemory) {
        // Null clears the value. Others are normalised to 2 or 4 bytes, for example 01 00 becomes
        // 01 00 and 10 becomes 00 10.
        _83Data = formatParameter(grantedNonVolatileMemory, new int[]{2,4});
    }


    /**
     * Add cumulative granted volatile memory to this install parameters field.
     * 
     * @param grantedVolatileMemory
     *          The volatile memory to be added.
     */
    public void setCumulativeGrantedVolatileMemory(final Bytes grantedVolatileMemory) {
        _82Data = formatParameter(grantedVolatileMemory, new int[]{2,4});
    }


    /**
     * Sets the non volatile memory quota for this install parameters field.
     * 
     * @param nonVolatileMemoryQuota
     *          The non volatile memory quota to be added.
     */
    public void setNonVolatileMemoryQuota(final Bytes nonVolatileMemoryQuota) {
        // As with the volatile quota, null clears the value and others are normalised to 2 or 4
        // bytes.
        _c8Data = formatParameter(nonVolatileMemoryQuota, new int[]{2,4});
    }


    /**
     * Sets the volatile memory quota for this install parameters field.
     * 
     * @param volatileMemoryQuota
     *          The volatile memory quota to be added.
     */
    public void setVolatileMemoryQuota(final Bytes volatileMemoryQuota) {
        // A null argument clears the quota. Other values are copied and padded or trimmed to 2 or
        // 4 bytes by formatParameter, which throws if they cannot fit.
        _c7Data = formatParameter(volatileMemoryQuota, new int[]{2,4});
    }


    /**
     * Adds the alias aid to this install parameters field.
     *
     * @param aliasAid
     *          The alias aid to be added.
     */
    public void setAliasAid(IBytesSerializable aliasAid) {
        _aliasAid = aliasAid;
    }


    /**
     * Adds the gsm specific parameters to this install parameters field.
     *
     * @param gsmSpecificParameters
     *          The gsm specific parameters to be added.
     */
    public void setGsmSpecificParameters(IBytesSerializable gsmSpecificParameters) {
        _caParameters = gsmSpecificParameters;
    }

    
    public void setUiccSystemSpecificParameters(IBytesSerializable uiccSystemSpecificInstallParameters){
        _eaParameters = uiccSystemSpecificInstallParameters;
    }

    
    /**
     * Adds the nfc specific parameters to this install parameters field.
     *
     * @param nfcSpecificParameters
     *          The NFC specific parameters to be added.
     */
    public void setNfcSpecificParameters(IBytesSerializable nfcSpecificParameters) {
        _feParameters = nfcSpecificParameters;
    }
    
    
    /**
     * Adds the OTA security context to this install parameters field.
     *
     * @param otaSecurityContext
     *          The ota security context to be added.
     */
    public void setOtaSecurityContext(final Bytes otaSecurityContext) {
        // Null or empty clears _b0Data. Because both meanings share the B0 field, this also
        // removes any additional contactless parameters. A non-empty value must be exactly one
        // byte.
        if(otaSecurityContext == null || otaSecurityContext.isEmpty()) {
            _b0Data = null;
        } else if(otaSecurityContext.getLength() != 1) {
            throw new IllegalArgumentException("illegal OTA security context length.");
        } else {
            _b0Data = new Bytes(otaSecurityContext);
        }
    }

    
    /**
     * Adds the additional contactless parameters to this install parameters field.
     *
     * @param additionalContactlessParameters
     *          The additional contactless parameters to be added.
     */
    public void setAdditionalContactlessParameters(IBytesSerializable additionalContactlessParameters) {
        // This shares _b0Data with the OTA security context, so setting one replaces the other.
        _b0Data = additionalContactlessParameters;
    }


    /**
     * Adds the Register with BIP controller to this install parameters field.
     *
     * @param registerWithBipController
     *          true for registering the new application instance with one or
     *          more BIP controllers.
     */
    public void setRegisterWithBipController(boolean registerWithBipController) {
        _b1Present = registerWithBipController;
    }

    public void setAppletInstanceAid(Aid appletInstanceAid){
        _appletInstanceAid = appletInstanceAid;
    }
    
    public void setContactlessProtocolParameters(IBytesSerializable contactlessProtocolParameters) {
        _a0Parameters = contactlessProtocolParameters;
    }

    public void setUserInteractionParameters(IBytesSerializable userInteractionParameters) {
        _a1Parameters = userInteractionParameters;
    }

    public Bytes toBytesEfValue() {

        // The EF TLV is built only to return its value, which is the concatenated child TLVs
        // without the EF tag and length.
        return new GenericTlv(efTag, toBytesEfTlvs()).getValue();
    }


    protected GenericTlv[] toBytesEfTlvs() {

        // Children are written in a fixed order: C7, C8, CA, A0, A1, B0, FE, B0, B1, 82, 83.
        // assignEfTlvs accepts them in any order. At most one of the two B0 branches writes, since
        // _b0Data holds a single value.
        GenericTlv result = new GenericTlv(efTag);

        //volatile memory quota:
        if(_c7Data != null)
            result.appendChild(new GenericTlv(c7Tag, _c7Data));
        //non volatile memory quota:
        if(_c8Data != null)
            result.appendChild(new GenericTlv(c8Tag, _c8Data));
        //gsm specific parameters:
        if(_caParameters != null)
            result.appendChild(new GenericTlv(caTag, _caParameters.toBytes()));
        //contatctless protocol parameters:
        if(_a0Parameters != null)
            result.appendChild(new GenericTlv(a0Tag, _a0Parameters.toBytes()));
        //user interaction parameters:
        if(_a1Parameters != null)
            result.appendChild(new GenericTlv(a1Tag, _a1Parameters.toBytes()));
        //additional contactless parameters:
        if(_b0Data != null && (_b0Data instanceof AdditionalContactlessParameters))
            result.appendChild(new GenericTlv(b0Tag, _b0Data.toBytes()));
        //nfc specific parameters:
        if(_feParameters != null)
            result.appendChild(new GenericTlv(feTag, _feParameters.toBytes()));
        //ota security context:
        if(_b0Data != null && (_b0Data instanceof Bytes))
            result.appendChild(new GenericTlv(b0Tag, _b0Data.toBytes()));
        //register with bip controller:
        if(_b1Present)
            result.appendChild(new GenericTlv(b1Tag, (Bytes) null));
        //cumulative granted volatile memory:
        if(_82Data != null)
            result.appendChild(new GenericTlv(tag82, _82Data.toBytes()));
        //cumulative granted non-volatile memory:
        if(_83Data != null)
            result.appendChild(new GenericTlv(tag83, _83Data.toBytes()));

        return result.getChildren();
    }


    public Bytes toBytes() {

        Bytes result = new Bytes();
        //application specific parameters:
        Bytes appSpecificParameters = (_c9Data != null) ? _c9Data.toBytes() : null;
        // C9 is appended even when no application specific parameters are set; in that case its
        // value is null.
        result.append(new GenericTlv(c9Tag, appSpecificParameters).toBytes());
        //sytem specific parameters:
        if(_c7Data != null || _c8Data != null
                || _aliasAid != null || _caParameters != null
                || _feParameters != null || _b0Data != null
                || _b1Present
                || _a0Parameters != null || _a1Parameters != null
                || _82Data != null || _83Data != null) {
            // EF is written only when at least one of its child fields is set. C9 and EA do not
            // count.
            result.append(new GenericTlv(efTag, toBytesEfTlvs()).toBytes());
        }
        // uicc system specific parameters:
        if(_eaParameters != null){
            Bytes uiccSystemSpecificParams = null;
            // The applet instance AID is passed only to UiccSystemSpecificInstallParameters, and
            // only once one has been set. Otherwise the plain encoding is used.
            if(_eaParameters instanceof UiccSystemSpecificInstallParameters && 
                    _appletInstanceAid != null){
                uiccSystemSpecificParams = ((UiccSystemSpecificInstallParameters)_eaParameters)
                    .toBytes(_appletInstanceAid);             
            }else{
                uiccSystemSpecificParams = _eaParameters.toBytes();
            }
            result.append(new GenericTlv(eaTag, uiccSystemSpecificParams).toBytes());
        }

        return result;
    }


    /**
     * Returns an english string representation of this Install Parameters Field
     * object.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        //first level:
        //application specific parameters:
        if(_c9Data != null) {
            // ApplicationSpecificParameters supplies its own label and layout. Raw bytes get the
            // C9 label here.
            if(_c9Data instanceof ApplicationSpecificParameters){
                b.append(_c9Data.toString());
            }else{
                b.append("Application specific parameters (C9): ").append(
                         ((Bytes)_c9Data).toString(true)).append("\r\n");
            }
        }
        //sytem specific parameters:
        if(_c7Data != null || _c8Data != null
                || _aliasAid != null || _caParameters != null
                || _feParameters != null || _b0Data != null
                || _b1Present
                || _a0Parameters != null || _a1Parameters != null
                || _82Data != null || _83Data != null) {
            b.append("System specific parameters (EF):\r\n");
            //volatile memory quota:
            if(_c7Data != null)
                b.append("   Volatile memory quota (C7): ").append(_c7Data.toString(true)).append("\r\n");
            //non volatile memory quota:
            if(_c8Data != null)
                b.append("   Non volatile memory quota (C8): ").append(_c8Data.toString(true)).append("\r\n");
            // The alias AID is printed here, although toBytesEfTlvs does not write it.
            if(_aliasAid != null)
                b.append("   Alias AID (F4): ").append(_aliasAid.toString()).append("\r\n");
            //gsm specific parameters:
            if(_caParameters != null)
                b.append("   GSM specific parameters (CA): ").append(_caParameters.toBytes().toString()).append("\r\n");
            //contatctless protocol parameters:
            if(_a0Parameters != null)
                b.append("   Contactless protocol parameters (A0): ").append(_a0Parameters.toBytes().toString()).append("\r\n");
            //user Interaction parameters:
            if(_a1Parameters != null)
                b.append("   User interaction parameters (A1): ").append(_a1Parameters.toBytes().toString()).append("\r\n");
            //additional contactless parameters:
            if(_b0Data != null && (_b0Data instanceof AdditionalContactlessParameters))
                b.append("   Additional contactless parameters (B0): ").append(_b0Data.toBytes().toString()).append("\r\n");
            //nfc specific parameters:
            if(_feParameters != null)
                b.append("   NFC parameters (FE): ").append(_feParameters.toBytes().toString()).append("\r\n");
            //ota security context:
            if(_b0Data != null && _b0Data instanceof Bytes)
                b.append("   OTA security context (B0): ").append(_b0Data.toString()).append("\r\n");
            //register with bip controller:
            if(_b1Present)
                b.append("   Register with BIP controller (B1)\r\n");
            //cumulative granted volatile memory
            if(_82Data != null)
                b.append("   Cumulative Granted Volatile Memory (82): ").append(_82Data.toBytes().toString()).append("\r\n");
            //cumulative granted non-volatile memory
            if(_83Data != null)
                b.append("   Cumulative Granted Non Volatile Memory (83): ").append(_83Data.toBytes().toString()).append("\r\n");
        }        
        // uicc system specific parameters:
        if(_eaParameters != null)
            b.append("UICC system specific parameters (EA): ").append(
                    _eaParameters.toBytes().toString()).append("\r\n");
        
        return b.toString();
    }

}
