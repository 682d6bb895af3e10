/*
 * Holds an OTA key set: the cipher key, the check key and an optional data encryption key,
 * together with the KIc, KID, SPI, TAR, counter, CC length, key type and an optional card
 * component type. Constructors and setters check the lengths of what they receive; the
 * constructors store the Bytes values with a read-only restriction. loadXml and saveXml write and
 * read the same element names from the nested Xml interface. The writeObject/readObject pair adds
 * the transient type and the key type to default serialization. toSourceCode emits Java that
 * rebuilds the set, and the static getReplacementKeys picks KIC, KID and DEK values out of another
 * key set whose version matches.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.w3c.dom.Element;

//-----------------------------------------------------------------------------

/**
 *  OTA key set holding cipher, check and optional data encryption keys together with KIc, KID, SPI, TAR,
 *  counter and CC length.
 */
public class OtaKeySet
    extends GpKeySet
    {
    /**
     * Serialized streams carry this value, so changing it makes streams written earlier
     * unreadable.
     */
    private static final long serialVersionUID = 2302573993811797292L;

    /**
     *  Get KIC, KID and DATA keys that are referenced by an OTA key set
     */
    public static Bytes[] getReplacementKeys(IGpKeySet keyset, OtaKeySet otaKeyset, Bytes keyVersions)
        {
        // Slot 0 takes the cipher (KIC) key, slot 1 the check (KID) key and slot 2 the data
        // encryption key; a slot stays null when its key is not found in the given key set.
        Bytes[] replacementKeys = new Bytes[3]; 

        // only OTA key sets and generic key sets can provide replacement keys
        if ((keyset instanceof OtaKeySet) 
         || (keyset instanceof GpGenericKeySet))
            {
            // Get KIC, KID, DEK components of referenced key sets
            int kicIndex = (otaKeyset.getKic().toInt() >> 4) & 0x0f;
            // The high nibble of the KIc and KID bytes is used as an index into keyVersions. For
            // example, KIc 0x25 gives index 2, so the KIC version is keyVersions.get(2).
            int kidIndex = (otaKeyset.getKid().toInt() >> 4) & 0x0f;
            // When the nibble points past the end of keyVersions, a fixed negative placeholder
            // takes the place of a version. For example, with a two-byte keyVersions and KID 0x35,
            // index 3 is out of range, so kid becomes -4711.
            int kic = kicIndex < keyVersions.getLength() ? keyVersions.get(kicIndex) : -4711;
            int kid = kidIndex < keyVersions.getLength() ? keyVersions.get(kidIndex) : -4711;
            // A single version of the candidate key set is compared with both looked-up versions,
            // so one key set can supply the KIC, the KID or both.
            int keysetVersion = keyset.getKeySetVersion();
            // handle OTA key sets
            if (keyset instanceof OtaKeySet) 
                {
                OtaKeySet sourceOta = (OtaKeySet) keyset; 
                if (keysetVersion == kic) 
                    {
                    replacementKeys[0] = sourceOta.getCipherKeyValue();
                    }
                if (keysetVersion == kid) 
                    {
                    replacementKeys[1] = sourceOta.getCheckKeyValue();
                    }
                // The DEK is taken only when at least one of KIC or KID matched. With no match the
                // method returns null rather than an all-null array, so callers can tell "not this
                // key set" apart from a partial match.
                if ((replacementKeys[0] != null) || (replacementKeys[1] != null)) 
                    {
                    // collect DEK only when KIC or KID has been detected 
                    replacementKeys[2] = sourceOta.getDataEncKeyValue();
                    }
                else
                    {
                    // nothing found -> neither KIC nor KID found in this key set
                    return null;
                    }
                }
            // handle generic key sets
            if (keyset instanceof GpGenericKeySet) 
                {
                // For generic key sets, key types 1, 2 and 3 stand for KIC, KID and DEK, and
                // getGenericOtaKey turns each type into a position in the key list.
                GpGenericKeySet sourceKeySet = (GpGenericKeySet) keyset;
                if (keysetVersion == kic)
                    {
                    replacementKeys[0] = getGenericOtaKey(sourceKeySet, 1);
                    }
                if (keysetVersion == kid)
                    {
                    replacementKeys[1] = getGenericOtaKey(sourceKeySet, 2);
                    }
                if ((replacementKeys[0] != null) || (replacementKeys[1] != null))
                    {
                    // collect DEK only when KIC or KID has been detected
                    replacementKeys[2] = getGenericOtaKey(sourceKeySet, 3);
                    }
                else
                    {
                    // nothing found -> neither KIC nor KID found in this key set
                    return null;
                    }
                }
            }
        // invalid key set type
        else
            {
            // Key sets that are neither OTA nor generic never provide replacement keys.
            return null;
            }

        // success
        return replacementKeys;
        }

    /**
     *  Get value of generic OTA key with specified key type.
     */
    private static Bytes getGenericOtaKey(GpGenericKeySet otaGenericKeySet, int keyType)
        {
        GpGenericKey key;
        GpGenericKeyComponent[] keyComponents;
        int keyValueLength;
        Bytes keyContent;
        // The position is relative to the generic set's own key index. For example, a set with key
        // index 1 and keyType 3 gives position 2 in keyList, while a set with key index 4 gives
        // -2, which the range check rejects.
        int keyIndex = keyType - otaGenericKeySet.getKeyIndex();
        GpGenericKey[] keyList = otaGenericKeySet.getKeys();

        // A type outside the list yields null, the same result as a key with an unusable shape, so
        // the caller just sees "no key".
        if ((keyIndex < 0)
         || (keyIndex >= keyList.length))
            {
            return null;
            }

        // any key of the following types has to be of type 'DES' (single, double or triple)
        key = keyList[keyIndex];
        keyComponents = key.getComponents();
        // The key must have exactly one component; multi-component keys give null.
        if (keyComponents.length != 1)
            {
            return null;
            }
        keyContent = keyComponents[0].getValue();
        keyValueLength = keyContent.getLength();
        // Only 8, 16 or 24 byte values are returned here. assertOtaKeyValue also accepts 32, so a
        // 32-byte generic key yields null from this method.
        if ((keyValueLength != 8)
         && (keyValueLength != 16)
         && (keyValueLength != 24))
            {
            return null;
            }

        // success
        return keyContent;
        }

// variables -----------------------------------------------------------------

    private Bytes _checkKeyValue;
    private Bytes _cipherKeyValue;
    /**
     * Length of the cryptographic checksum. The constructors start it at 4, but loadXml falls back
     * to 8 when the CcLength element is absent.
     */
    private int _ccLength;
    private Bytes _counter;
    /**
     * Data encryption key; null means the key set has none, and saveXml, toSourceCode, toString
     * and clone all skip it in that case.
     */
    private Bytes _dataEncKeyValue;
    /**
     * The key type set here is replaced in readObject by the value that writeObject stores as an
     * Integer after the default fields.
     */
    private GpKeyInformation.KeyType _keyType = null;
    private Bytes _kic;
    private Bytes _kid;
    private Bytes _spi;
    private Bytes _tar;
    /**
     * Transient, so default serialization skips it; writeObject stores it as its string form, with
     * an empty string for null.
     */
    private transient ICardComponent.Type _type;

//-----------------------------------------------------------------------------

    /**
     *  Default constructor.
     */
    public OtaKeySet()
        {
        // KIc, KID, SPI, TAR and counter start as read-only Bytes of their fixed lengths 1, 1, 2,
        // 3 and 5. Both keys start as 16-byte Bytes, and there is no data encryption key.
        _kic = new Bytes(1).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _cipherKeyValue = new Bytes(16);
        _kid = new Bytes(1).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _checkKeyValue = new Bytes(16);
        _dataEncKeyValue = null;
        _spi = new Bytes(2).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _tar = new Bytes(3).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _counter = new Bytes(5).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _ccLength = 4;
        _keyType = GpKeyInformation.KeyType.Des;    // default key type
        }

    /**
     *  Constructor taking SPI and keys.
     */
    public OtaKeySet(Bytes kic, Bytes cipherKeyValue, Bytes kid, Bytes checkKeyValue, Bytes dataEncKeyValue, Bytes spi)
        {
        // KIc and KID must be exactly one byte and SPI exactly two; otherwise
        // IllegalArgumentException is thrown before any field is assigned.
        if (kic.getLength() != 1)
            {
            throw new IllegalArgumentException("Illegal KIc");
            }
        if (kid.getLength() != 1)
            {
            throw new IllegalArgumentException("Illegal KID");
            }
        if (spi.getLength() != 2)
            {
            throw new IllegalArgumentException("Illegal SPI");
            }

        _kic = new Bytes(kic).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        // assertOtaKeyValue both checks the key length and returns the read-only Bytes that is
        // stored.
        _cipherKeyValue = assertOtaKeyValue(cipherKeyValue);
        _kid = new Bytes(kid).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _checkKeyValue = assertOtaKeyValue(checkKeyValue);

        // A null data encryption key is allowed and leaves the field null.
        if (dataEncKeyValue != null)
            _dataEncKeyValue = assertOtaKeyValue(dataEncKeyValue);

        _spi = new Bytes(spi).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        // TAR and counter are not constructor parameters, so they start at their default lengths;
        // toSourceCode therefore emits setTar and setCounter calls after the constructor.
        _tar = new Bytes(3).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _counter = new Bytes(5).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        _ccLength = 4;
        _keyType = GpKeyInformation.KeyType.Des;    // default key type
        }

    /**
     *  Constructor taking key type, SPI and keys.
     */
    public OtaKeySet(Bytes kic, Bytes cipherKeyValue, Bytes kid, Bytes checkKeyValue, Bytes dataEncKeyValue,
                     Bytes spi, GpKeyInformation.KeyType keyType)
        {
        // The six-argument constructor does all the validation; only the key type is replaced
        // afterwards, with null falling back to Des.
        this(kic, cipherKeyValue, kid, checkKeyValue, dataEncKeyValue, spi);
        if (keyType == null)
            {
            _keyType = GpKeyInformation.KeyType.Des;    // default key type
            }
        else
            {
            _keyType = keyType;
            }
        }

    /**
     *  Constructor to create OTA key set from XML representation.
     */
    public OtaKeySet(Element xmlKeySet)
        throws XmlLoadException
        {
        // Every field comes from the XML element; any parse or validation failure reaches the
        // caller as XmlLoadException.
        loadXml(xmlKeySet);
        }

    /**
     *  Assert validity of OTA key
     */
    private Bytes assertOtaKeyValue(Bytes value)
        {
        int len = value.getLength();
        // A cipher, check or data encryption key must be 8, 16, 24 or 32 bytes long; for example,
        // a 20-byte value throws IllegalArgumentException.
        if ((len == 8) || (len == 16) || (len == 24) || (len == 32))
            {
            return (new Bytes(value).setRestriction(BytesReadOnlyRestriction.getInstance(true)));
            }
        else
            {
            throw new IllegalArgumentException("Illegal OTA key length");
            }
        }

    /**
     *  The object clones itself and sets all cloned bytes objects to read-only.
     */
    @Override
    public Object clone()
        {
        // super.clone gives a shallow copy, so every Bytes field is then replaced by its own clone
        // with a read-only restriction. _type and _ccLength are carried over by the shallow copy.
        OtaKeySet cloneKeySet = (OtaKeySet) super.clone();
        cloneKeySet._kic =
            ((Bytes)_kic.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        cloneKeySet._cipherKeyValue =
            ((Bytes)_cipherKeyValue.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        cloneKeySet._kid =
            ((Bytes)_kid.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        cloneKeySet._checkKeyValue =
            ((Bytes)_checkKeyValue.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        cloneKeySet._keyType = _keyType;

        // A null DEK needs no work, since the shallow copy already left the clone's field null.
        if (_dataEncKeyValue != null)
            cloneKeySet._dataEncKeyValue =
                ((Bytes)_dataEncKeyValue.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));

        cloneKeySet._spi = ((Bytes)_spi.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        cloneKeySet._tar = ((Bytes)_tar.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        cloneKeySet._counter = ((Bytes)_counter.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));

        return (cloneKeySet);
        }

    /**
     *  Get check key value.
     */
    public Bytes getCheckKeyValue()
        {
        return (_checkKeyValue);
        }

    public Bytes getCipherKeyValue()
        {
        return (_cipherKeyValue);
        }

    public int getCcLength()
        {
        return (_ccLength);
        }

    public Bytes getCounter() 
        {
        return (_counter);
        }

    /**
     *  Get data encryption key.
     *
     *  @return data encryption key, may be null
     */
    public Bytes getDataEncKeyValue()
        {
        return (_dataEncKeyValue);
        }

    public GpKeyInformation.KeyType getKeyType()
        {
        return _keyType;
        }

    /**
     *  @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncoded
     */
    @Override
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
        {
        return (encoder.encodeOtaKeySet(this));
        }

    /** 
     *  Encode this key set without chaining; same encoding as getEncoded.
     */
    @Override
    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
        {
        return (encoder.encodeOtaKeySet(this));
        }

    public Bytes getKic()
        {
        return (_kic);
        }

    public Bytes getKid()
        {
        return (_kid);
        }

    public Bytes getSpi()
        {
        return (_spi);
        }

    public Bytes getTar() 
        {
        return (_tar);
        }

    /**
     * Null when no type was set or the XML had no Type attribute.
     */
    public ICardComponent.Type getType()
        {
        return (_type);
        }

    /**
     *  Load data from XML representation. The key type is optional and defaults to DES.
     */
    @Override
    public void loadXml(Element keySetElement)
        throws XmlLoadException
        {
        try
            {
            // The superclass reads its common attributes before the OTA-specific parts are parsed.
            super.loadXml(keySetElement);

			// load optional key type
			String keyTypeTxt = keySetElement.getAttribute(Xml.keyTypeAttributeName);
			// saveXml writes the key type as uppercase hex of its encoded value, for example 0x8A
			// as "8A". Here that text is parsed into Bytes and byte 0 goes to KeyType.from; a
			// missing or empty attribute falls back to Des.
			if ((keyTypeTxt != null) && (keyTypeTxt.length() > 0))
                {
				_keyType = GpKeyInformation.KeyType.from((new Bytes(keyTypeTxt)).get(0));
				}
			else
			    {
			    // default key type
			    _keyType = GpKeyInformation.KeyType.Des;
			    }

            // type attribute is optional
            String typeAttr = keySetElement.getAttribute(Xml.TypeAttributeName);

            // DOM getAttribute returns an empty string for a missing attribute, which becomes a
            // null type.
            _type = (typeAttr.length() > 0) ? ICardComponent.Type.from(typeAttr) : null;

            // CipherKey and CheckKey are required through the asserted lookup. Each element's Kic
            // or Kid attribute gives the identifier byte, and its first child element gives the
            // key value, which must pass assertOtaKeyValue.
            Element element = Util.Dom.getElementByTagNameNsAsserted(keySetElement, Xml.CipherKeyElementName);

            _kic = new Bytes().assign(Util.Dom.getAttributeValue(element, Xml.KicAttributeName, 16, 0)).setRestriction(BytesReadOnlyRestriction.getInstance(true));
            _cipherKeyValue = assertOtaKeyValue(new Bytes(Util.Dom.getFirstChildElement(element)));

            element = Util.Dom.getElementByTagNameNsAsserted(keySetElement, Xml.CheckKeyElementName);

            _kid = new Bytes().assign(Util.Dom.getAttributeValue(element, Xml.KidAttributeName, 16, 0)).setRestriction(BytesReadOnlyRestriction.getInstance(true));
            _checkKeyValue = assertOtaKeyValue(new Bytes(Util.Dom.getFirstChildElement(element)));

            // The data encryption key is optional; the non-asserted lookup returns null when it is
            // absent, and the field is then cleared.
            element = Util.Dom.getElementByTagNameNs(keySetElement, Xml.DataEncKeyElementName);

            if (element != null)
                _dataEncKeyValue = assertOtaKeyValue(new Bytes(Util.Dom.getFirstChildElement(element)));
            else
                _dataEncKeyValue = null;

            // SPI is required.
            element = Util.Dom.getElementByTagNameNsAsserted(keySetElement, Xml.SpiElementName);

            _spi = new Bytes(element).setRestriction(BytesReadOnlyRestriction.getInstance(true));

            // TAR is optional
            element = Util.Dom.getElementByTagNameNs(keySetElement, Xml.TarElementName);
            // A missing TAR falls back to a 3-byte read-only value, the same as in the
            // constructors.
            if (element != null)
                _tar = new Bytes(element).setRestriction(BytesReadOnlyRestriction.getInstance(true));
            else
                _tar = new Bytes(3).setRestriction(BytesReadOnlyRestriction.getInstance(true));

            // counter is optional
            element = Util.Dom.getElementByTagNameNs(keySetElement, Xml.CounterElementName);
            // A missing counter falls back to a 5-byte read-only value.
            if (element != null)
                _counter = new Bytes(element).setRestriction(BytesReadOnlyRestriction.getInstance(true));
            else
                _counter = new Bytes(5).setRestriction(BytesReadOnlyRestriction.getInstance(true));

            // CC length is optional
            element = Util.Dom.getElementByTagNameNs(keySetElement, Xml.CcLengthElementName);
            // A missing CC length gives 8, unlike the default of 4 set by the constructors.
            if (element != null)
                _ccLength = (new Bytes(element)).toInt();
            else
                _ccLength = 8;
            }
        catch (XmlLoadException e)
            {
            // XmlLoadException is passed on unchanged. Any other exception, such as
            // IllegalArgumentException from assertOtaKeyValue, is wrapped with this object in the
            // next handler.
            throw (e);
            }
        catch (Exception e)
            {
            throw (new XmlLoadException(this, e));
            }
        }

    /**
     * The reads must match writeObject exactly: first the type as a String, where an empty string
     * means null, then the key type as its encoded Integer.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
        {
        s.defaultReadObject();

        // type is stored as String, key type as Integer
        Object tmpKeyTypeName = s.readObject();
        _type = (((String)tmpKeyTypeName).length() > 0) ? ICardComponent.Type.from((String)tmpKeyTypeName) : null;

        Object tmpKeyType = s.readObject();
        _keyType = GpKeyInformation.KeyType.from(((Integer)tmpKeyType).intValue());
        }

    /**
     *  Save this key set as XML element below the parent element.
     */
    @Override
    public Element saveXml(Element parentElement, String nsUri, String nsPrefix, String localName) throws XmlSaveException
        {
        try
            {
            // The superclass creates the element named by Xml.ElementName and fills in the common
            // data; the OTA-specific attributes and children are added to it here.
            Element keySetElement = super.saveXml(parentElement, nsUri, nsPrefix, localName, Xml.ElementName);

            // The key type is written as uppercase hex of its encoded value; loadXml reads it back
            // from the first parsed byte.
            Util.Dom.setAttribute(keySetElement, Xml.keyTypeAttributeName,
                                  Integer.toHexString(_keyType.getEncoded()).toUpperCase());

            if (_type != null)
                keySetElement.setAttribute(Xml.TypeAttributeName, _type.toString());

            Element element = Util.Dom.createElementNs(keySetElement, nsUri, nsPrefix, Xml.CipherKeyElementName);

            // Each key value becomes a KeyValue child of its container element, and KIc and KID
            // become attributes of the cipher and check key elements, the places loadXml reads
            // them from.
            _cipherKeyValue.saveXml(element, nsUri, nsPrefix, Xml.KeyValueElementName);
            element.setAttribute(Xml.KicAttributeName, _kic.toString());

            keySetElement.appendChild(element);

            element = Util.Dom.createElementNs(keySetElement, nsUri, nsPrefix, Xml.CheckKeyElementName);

            _checkKeyValue.saveXml(element, nsUri, nsPrefix, Xml.KeyValueElementName);
            element.setAttribute(Xml.KidAttributeName, _kid.toString());
            keySetElement.appendChild(element);

            // The DataEncryptionKey element is written only when a DEK exists, which matches the
            // optional lookup in loadXml.
            if (_dataEncKeyValue != null)
                {
                element = Util.Dom.createElementNs(keySetElement, nsUri, nsPrefix, Xml.DataEncKeyElementName);
                _dataEncKeyValue.saveXml(element, nsUri, nsPrefix, Xml.KeyValueElementName);
                keySetElement.appendChild(element);
                }

            _spi.saveXml(keySetElement, nsUri, nsPrefix, Xml.SpiElementName);

            _tar.saveXml(keySetElement, nsUri, nsPrefix, Xml.TarElementName);

            _counter.saveXml(keySetElement, nsUri, nsPrefix, Xml.CounterElementName);

            (new Bytes(1)).set(0, _ccLength).saveXml(keySetElement, nsUri, nsPrefix, Xml.CcLengthElementName);

            // CC length was written above as a one-byte element, so setCcLength restricts it to a
            // byte. The finished element is attached to the parent only after all its children are
            // in place.
            parentElement.appendChild(keySetElement);
            return (keySetElement);
            }
        catch (XmlSaveException e)
            {
            throw (e);
            }
        catch (Exception e)
            {
            // Failures other than XmlSaveException are wrapped together with this object.
            throw (new XmlSaveException(this, e));
            }
        }

//-----------------------------------------------------------------------------

    /**
     * Set check key value.
     */
    public void setCheckKeyValue(Bytes keyValue)
        {
        // The value goes through the same length check as in the constructors and is stored
        // read-only.
        _checkKeyValue = assertOtaKeyValue(keyValue);
        }

    public void setCipherKeyValue(Bytes keyValue)
        {
        _cipherKeyValue = assertOtaKeyValue(keyValue);
        }

    /**
     *  Set data encryption key.
     */
    public void setDataEncKeyValue(Bytes dataEncKeyValue)
        {
        // Null removes the data encryption key; any other value must pass the OTA key length
        // check.
        if (dataEncKeyValue != null)
            _dataEncKeyValue = assertOtaKeyValue(dataEncKeyValue);
        else
            _dataEncKeyValue = null;
        }

    public void setKic(Bytes kic)
        {
        if (kic.getLength() != 1)
            throw (new IllegalArgumentException("Illegal KIc"));

        // Only the length is checked; the passed object is stored as given.
        _kic = kic;
        }

    public void setKid(Bytes kid)
        {
        if (kid.getLength() != 1)
            throw (new IllegalArgumentException("Illegal KID"));

        // Same rule as setKic: exactly one byte, stored as given.
        _kid = kid;
        }

    public void setKeyType(GpKeyInformation.KeyType keyType)
        {
        _keyType = keyType;
        }

    public void setSpi(Bytes spi)
        {
        // SPI must be exactly two bytes and is stored as a new read-only Bytes.
        if (spi.getLength() != 2)
            {
            throw (new IllegalArgumentException("Illegal SPI"));
            }
        _spi = new Bytes(spi).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        }

    /**
     *  Set TAR of the OTA key set.
     */
    public void setTar(Bytes tar)
        {
        // TAR must be exactly three bytes.
        if (tar.getLength() != 3)
            {
            throw (new IllegalArgumentException("Illegal TAR"));
            }
        _tar = new Bytes(tar).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        }

    /**
     *  Set counter of the OTA key set.
     */
    public void setCounter(Bytes counter)
        {
        // The counter must be exactly five bytes.
        if (counter.getLength() != 5)
            {
            throw (new IllegalArgumentException("Illegal counter"));
            }
        _counter = new Bytes(counter).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        }

    /**
     *  Set CC length of the OTA key set.
     */
    public void setCcLength(int ccLength)
        {
        // The value is checked against the byte range before it is stored, since saveXml writes it
        // into a single byte.
        Bytes.assertByte(ccLength);
        _ccLength = ccLength;
        }

    public void setType(ICardComponent.Type type)
        {
        _type = type;
        }

    /**
     *  Generate source code that recreates this key set.
     */
    @Override
    public void toSourceCode(ICodeGenerationContext sourceCodeGenerationContext)
        {
        // addImport returns the class name to use in the generated code.
        String className = sourceCodeGenerationContext.addImport(getClass());
        StringBuffer code = new StringBuffer();

        // Builds a statement such as "OtaKeySet v = new OtaKeySet(", with the arguments in the
        // order of the seven-argument constructor, one per indented line.
        code.append(className).append(" ").append(sourceCodeGenerationContext.getVariable()).append(" = new ");
        code.append(className).append("(\r\n");
        code.append(sourceCodeGenerationContext.getIndent(1)).append(_kic.toSourceCode(
            sourceCodeGenerationContext)).append(",\r\n");
        code.append(sourceCodeGenerationContext.getIndent(1)).append(_cipherKeyValue.toSourceCode(
            sourceCodeGenerationContext)).append(",\r\n");
        code.append(sourceCodeGenerationContext.getIndent(1)).append(_kid.toSourceCode(
            sourceCodeGenerationContext)).append(",\r\n");
        code.append(sourceCodeGenerationContext.getIndent(1)).append(_checkKeyValue.toSourceCode(
            sourceCodeGenerationContext)).append(",\r\n");
        if (_dataEncKeyValue != null) 
            {
            code.append(sourceCodeGenerationContext.getIndent(1)).append(_dataEncKeyValue.toSourceCode(
                sourceCodeGenerationContext)).append(",\r\n");
            } 
        else 
            {
            // A literal null keeps the data encryption key argument in its position.
            code.append(sourceCodeGenerationContext.getIndent(1)).append("null,\r\n");
            }
        code.append(sourceCodeGenerationContext.getIndent(1)).append(_spi.toSourceCode(
            sourceCodeGenerationContext)).append(",\r\n");
        code.append(sourceCodeGenerationContext.getIndent(1)).append(_keyType.toSourceCode(
            sourceCodeGenerationContext));
        code.append(");\r\n");

        // Counter, CC length and TAR are not constructor arguments, so the generated code sets
        // them on the new variable afterwards.
        code.append(sourceCodeGenerationContext.getVariable()).append(".setCounter(").append(_counter.toSourceCode(
            sourceCodeGenerationContext)).append(");\r\n");
        code.append(sourceCodeGenerationContext.getVariable()).append(".setCcLength(").append(_ccLength).append(
            ");\r\n");

        code.append(sourceCodeGenerationContext.getVariable()).append(".setTar(").append(_tar.toSourceCode(
            sourceCodeGenerationContext)).append(");\r\n");

        // The type is emitted only when set, as a constant of ICardComponent.Type named by its
        // toString value.
        if (_type != null)
            {
            String typeClassName = sourceCodeGenerationContext.addImport(ICardComponent.Type.class);
            code.append(sourceCodeGenerationContext.getVariable()).append(".setType(").append(typeClassName).append(
                ".").append(_type.toString()).append(");\r\n");
            }

        // This class adds its code fragment before the superclass adds its own.
        sourceCodeGenerationContext.addCodeFragment(code.toString());

        super.toSourceCode(sourceCodeGenerationContext);
        }

    /**
     *  Get text representation of object.
     */
    @Override
    public String toString()
        {
        // For confidential key sets only the superclass text is returned, so no key values appear.
        if (isConfidential())
            {
            return (super.toString());
            }

        // Otherwise the text starts with a header and the superclass text, followed by one line
        // per field.
        StringBuffer textBuf = new StringBuffer("OTA key set\r\n").append(super.toString());

        textBuf.append("Cipher key: ").append(_cipherKeyValue.toString()).append("\r\n");
        textBuf.append("Check key: ").append(_checkKeyValue.toString()).append("\r\n");

        if (_dataEncKeyValue != null)
            textBuf.append("Data encryption key: ").append(_dataEncKeyValue.toString()).append("\r\n");

        textBuf.append("KeyType: ").append(_keyType.toString()).append("\r\n");

        textBuf.append("KIc: ").append(_kic.toString()).append("\r\n");
        textBuf.append("KID: ").append(_kid.toString()).append("\r\n");

        textBuf.append("SPI: ").append(_spi.toString()).append("\r\n");
        textBuf.append("Counter: ").append(_counter.toString()).append("\r\n");
        textBuf.append("CC length: ").append(_ccLength).append("\r\n");

        textBuf.append("TAR: ").append(_tar.toString()).append("\r\n");

        if (_type != null)
            textBuf.append("Type: ").append(_type.toString()).append("\r\n");
        return (textBuf.toString());
        }

    private void writeObject(ObjectOutputStream s)
        throws IOException
        {
        // Default serialization is followed by the two values that readObject expects, in the same
        // order.
        s.defaultWriteObject();

        // type is stored as String, key type as Integer
        s.writeObject((_type != null) ? _type.toString() : "");
        // The key type is written as its encoded Integer so that readObject can rebuild it with
        // KeyType.from.
        s.writeObject(new Integer(_keyType.getEncoded()));
        }

//-----------------------------------------------------------------------------

    public static interface Xml
        {
        /**
         * These names are shared by loadXml and saveXml, so changing any of them changes the XML
         * format on both sides.
         */
        public static final XmlElementName ElementName = new XmlElementName("OtaKeySet");

        public static final String keyTypeAttributeName = "KeyType";
        public static final String TypeAttributeName = "Type";

        public static final String KidAttributeName = "Kid";
        public static final String KicAttributeName = "Kic";

        public static final String CcLengthElementName = "CcLength";
        public static final String CounterElementName = "Counter";
        public static final String TarElementName = "Tar";
        public static final String SpiElementName = "Spi";
        public static final String KeyValueElementName = "KeyValue";
        public static final String CheckKeyElementName = "CheckKey";
        public static final String CipherKeyElementName = "CipherKey";
        public static final String DataEncKeyElementName = "DataEncryptionKey";
        }
    }

//-----------------------------------------------------------------------------
