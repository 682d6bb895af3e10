/*
 * Derives three secure channel session keys (encryption, MAC, data encryption) from one master
 * key, and records which master key type, cipher transformation and derivation key type were used.
 * Each key comes from a 16-byte block built out of up to ten bytes of diversification data and
 * then enciphered under the master key. Data comes in through a constructor or loadXml, goes
 * through derive, and the derived values are read through the getters or handed to a PUT KEY
 * encoder. The type, derivation key type and transformation fields are transient, so custom
 * serialization hooks write them by name or code and map them back to the shared constants.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.SecretKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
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
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class VisaSecureChannelKeySet extends GpKeySet implements IGpSecureChannelKeySet
{

  private static final long serialVersionUID = -3996756454706887906L;

  /**
   * Sets no diversification data, so the three key getters throw IllegalStateException until
   * derive is called. The transformation keeps its field default of DESede.
   */
  public VisaSecureChannelKeySet(Bytes masterKeyValue, Type masterKeyType)
  {
    if (masterKeyType == null)
    {
      throw new IllegalArgumentException("key type must not be null");
    }
    _masterKeyType = masterKeyType;
    _masterKey = new DesEdeKey(masterKeyValue);
  }

  public VisaSecureChannelKeySet(Bytes masterKeyValue, Type masterKeyType, Bytes staticKeyDivData)
  {
    this(masterKeyValue, masterKeyType, staticKeyDivData, Transformation.DesEdeEcbNoPadding);
  }

  /**
   * Only the first 10 bytes of staticKeyDivData are kept, as read-only. setTransformation must run
   * before derive, because for AES it replaces the DESede master key with an AesKey, and derive
   * then enciphers with that key.
   */
  public VisaSecureChannelKeySet(Bytes masterKeyValue, Type masterKeyType, Bytes staticKeyDivData,
      Transformation transformation)
  {
    if (masterKeyType == null)
    {
      throw new IllegalArgumentException("key type must not be null");
    }
    if (staticKeyDivData.getLength() < 10)
    {
      throw new IllegalArgumentException("key diversification data too short");
    }
    _masterKeyType = masterKeyType;
    _masterKey = new DesEdeKey(masterKeyValue);
    _staticKeyDivData = staticKeyDivData.getLeft(10).setRestriction(BytesReadOnlyRestriction.getInstance(true));
    setTransformation(transformation);
    derive(_staticKeyDivData);
  }

  /**
   * Field initializers run before loadXml, so the DESede transformation and Des derivation key
   * type defaults apply until the XML overrides them.
   */
  public VisaSecureChannelKeySet(Element xmlConfiguration) throws XmlLoadException
  {
    loadXml(xmlConfiguration);
  }

  @Override
  public Object clone()
  {
    // super.clone copies fields shallowly, so each mutable key and byte field is cloned here to
    // keep the copy independent. The transient Type and Transformation values are shared constants
    // and stay shared.
    VisaSecureChannelKeySet clonedKey = (VisaSecureChannelKeySet)super.clone();

    if (_masterKey instanceof AesKey)
    {
      clonedKey._masterKey = (AesKey)_masterKey.clone();
    }
    else
    {
      clonedKey._masterKey = (DesEdeKey)_masterKey.clone();
    }
    if (_keyDivData != null)
    {
      clonedKey._keyDivData = (Bytes)_keyDivData.clone();
    }
    if (_staticKeyDivData != null)
    {
      clonedKey._staticKeyDivData = (Bytes)_staticKeyDivData.clone();
    }
    if (_scEncKey != null)
    {
      clonedKey._scEncKey = (DesEdeKey)_scEncKey.clone();
    }
    if (_scMacKey != null)
    {
      clonedKey._scMacKey = (DesEdeKey)_scMacKey.clone();
    }
    if (_dataEncKey != null)
    {
      clonedKey._dataEncKey = (DesEdeKey)_dataEncKey.clone();
    }
    return clonedKey;
  }

  @Override
  public void derive(Bytes keyDivData)
  {
    // Only the first 10 bytes are stored, but the loop below reads keyDivData directly. Every map
    // index is at most 9, so at least 10 bytes are needed.
    _keyDivData = keyDivData.getLeft(10).setRestriction(BytesReadOnlyRestriction.getInstance(true));
    int[] diversificationMap = _masterKeyType.getDiversificationMap();
    Bytes diversificationData = new Bytes(16);

    // Map entries 0 to 5 name the source byte for positions i and i+8, so both 8-byte halves
    // match. A negative entry skips that position, and it keeps the value it had after new
    // Bytes(16). For Kmc, positions 0 to 5 become div[0], div[1], div[4], div[5], div[6], div[7].
    for (int i = 0; i < 6; i++)
    {
      if (diversificationMap[i] >= 0)
      {
        int b = keyDivData.get(diversificationMap[i]);
        diversificationData.set(i, b);
        diversificationData.set(i + 8, b);
      }
    }
    // Byte 6 is 0xF0 and byte 14 is 0x0F in every block. Bytes 7 and 15 then take map entries 6, 7
    // and 8 in turn, one for each derived key. For Kmc and Cmk these are 1, 2 and 3. For Isk they
    // are 1, 1 and 1, so all three keys get identical input and identical values.
    diversificationData.set(6, 0xf0);
    diversificationData.set(14, 0x0f);
    diversificationData.set(7, diversificationMap[6]);
    diversificationData.set(15, diversificationMap[6]);
    // The same array is enciphered three times, with only bytes 7 and 15 changed between calls.
    // The derived keys are always wrapped as DesEdeKey, whatever the transformation.
    _scEncKey = new DesEdeKey(Cryptography.getInstance().encipher(_transformation.toString(), _masterKey.getValue(),
        null, diversificationData));
    diversificationData.set(7, diversificationMap[7]);
    diversificationData.set(15, diversificationMap[7]);
    _scMacKey = new DesEdeKey(Cryptography.getInstance().encipher(_transformation.toString(), _masterKey.getValue(),
        null, diversificationData));
    diversificationData.set(7, diversificationMap[8]);
    diversificationData.set(15, diversificationMap[8]);
    _dataEncKey = new DesEdeKey(Cryptography.getInstance().encipher(_transformation.toString(), _masterKey.getValue(),
        null, diversificationData));
  }

  @Override
  public Bytes getDataEncKeyValue()
  {
    if (_dataEncKey == null)
    {
      throw new IllegalStateException("key not yet derived");
    }
    return _dataEncKey.getValue();
  }

  @Override
  public IGpSecureChannelKeySet getDerivedKeySet()
  {
    // Rebuilds the set from the last data given to derive, which may differ from the static data,
    // and then copies the metadata across.
    VisaSecureChannelKeySet derivedKeySet = new VisaSecureChannelKeySet(getKeyValue(), getKeyType(), getKeyDivData(),
        getTransformation());

    derivedKeySet.setAid(getAid());
    derivedKeySet.setKeySetVersion(getKeySetVersion());
    derivedKeySet.setKeyIndex(getKeyIndex());
    if (isConfidential())
    {
      derivedKeySet.setConfidential();
    }
    if (isDefault())
    {
      derivedKeySet.setDefault(true);
    }
    derivedKeySet.setName(getName());
    derivedKeySet.setDerivationKeyType(getDerivationKeyType());
    return derivedKeySet;
  }

  /**
   * This overwrites this instance's derived keys and stored diversification data before returning
   * a plain GpSecureChannelKeySet that holds the three derived values.
   */
  public GpSecureChannelKeySet getDerivedKeySet(Bytes keyDivData)
  {
    if (keyDivData.getLength() < 10)
    {
      throw new IllegalArgumentException("key diversification data too short");
    }
    derive(keyDivData);
    return new GpSecureChannelKeySet(_scEncKey.getValue(), _scMacKey.getValue(), _dataEncKey.getValue());
  }

  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder keyDataEncoder)
  {
    // A Des derivation key type uses the encoder overload that takes no key type. Every other type
    // is passed explicitly so the encoded data matches its format.
    if (_derivationKeyType == GpKeyInformation.KeyType.Des)
    {
      return keyDataEncoder.encodeSecureChannelKeySet(this);
    }
    return keyDataEncoder.encodeSecureChannelKeySet(_derivationKeyType, this);
  }

  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder keyDataEncoder)
  {
    // Builds its result exactly as getEncoded does.
    if (_derivationKeyType == GpKeyInformation.KeyType.Des)
    {
      return keyDataEncoder.encodeSecureChannelKeySet(this);
    }
    return keyDataEncoder.encodeSecureChannelKeySet(_derivationKeyType, this);
  }

  /**
   * Holds the data from the most recent derive call, or null if nothing has been derived.
   */
  public Bytes getKeyDivData()
  {
    return _keyDivData;
  }

  public Type getKeyType()
  {
    return _masterKeyType;
  }

  public Bytes getKeyValue()
  {
    return _masterKey.getValue();
  }

  @Override
  public Bytes getScEncKeyValue()
  {
    if (_scEncKey == null)
    {
      throw new IllegalStateException("key not yet derived");
    }
    return _scEncKey.getValue();
  }

  @Override
  public Bytes getScMacKeyValue()
  {
    if (_scMacKey == null)
    {
      throw new IllegalStateException("key not yet derived");
    }
    return _scMacKey.getValue();
  }

  @Override
  public Bytes getStaticKeyDivData()
  {
    return _staticKeyDivData;
  }

  /**
   * Reads and writes the same field as getDerivationKeyType and setDerivationKeyType.
   */
  public GpKeyInformation.KeyType getAlgorithmKeyType()
  {
    return _derivationKeyType;
  }

  public void setAlgorithmKeyType(GpKeyInformation.KeyType keyType)
  {
    _derivationKeyType = keyType;
  }

  public GpKeyInformation.KeyType getDerivationKeyType()
  {
    return _derivationKeyType;
  }

  public void setDerivationKeyType(GpKeyInformation.KeyType derivationKeyType)
  {
    _derivationKeyType = derivationKeyType;
  }

  public Transformation getTransformation()
  {
    return _transformation;
  }

  /**
   * Only the AES case converts the master key. Selecting DESede afterwards leaves any existing
   * AesKey in place. No key is re-derived here.
   */
  public void setTransformation(Transformation transformation)
  {
    _transformation = transformation;
    if ((_transformation == Transformation.AesEcbNoPadding) && !(_masterKey instanceof AesKey))
    {
      _masterKey = new AesKey(_masterKey.getValue());
    }
  }

  @Override
  public void loadXml(Element xmlElement) throws XmlLoadException
  {
    // Derived state is cleared first, so reloading an element without KeyDivData leaves no keys
    // from an earlier load.
    _keyDivData = null;
    _staticKeyDivData = null;
    _scEncKey = null;
    _scMacKey = null;
    _dataEncKey = null;
    try
    {
      super.loadXml(xmlElement);
      // The derivation key type is stored as a hexadecimal attribute and defaults to the encoded
      // Des value when absent. The transformation defaults to DESede.
      _derivationKeyType = GpKeyInformation.KeyType.from(Util.Dom.getAttributeValue(xmlElement,
          Xml.DerivationKeyTypeAttributeName, 16, GpKeyInformation.KeyType.Des.getEncoded()));
      _transformation = Transformation.from(Util.Dom.getAttributeValue(xmlElement,
          Xml.TransformationAttributeName, Transformation.DesEdeEcbNoPadding.toString()));
      Element keyElement = Util.Dom.getElementByTagNameNsAsserted(xmlElement, Xml.MasterKeyElementName);
      String keyDivDataText = keyElement.getAttribute(Xml.KeyDivDataAttributeName);

      _masterKeyType = Type.from(keyElement.getAttribute(Xml.TypeAttributeName));
      // The master key class follows the loaded transformation, so any name other than DESede
      // yields an AesKey.
      if (_transformation == Transformation.DesEdeEcbNoPadding)
      {
        _masterKey = new DesEdeKey(Util.Dom.getFirstChildElement(keyElement));
      }
      else
      {
        _masterKey = new AesKey(Util.Dom.getFirstChildElement(keyElement));
      }
      // DOM returns an empty string for an absent attribute. In that case no static data is set
      // and no keys are derived.
      if (keyDivDataText.length() > 0)
      {
        _staticKeyDivData = new Bytes(keyDivDataText).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        derive(_staticKeyDivData);
      }
    }
    catch (XmlLoadException xmlLoadException)
    {
      throw xmlLoadException;
    }
    catch (Exception exception)
    {
      throw new XmlLoadException(this, exception);
    }
  }

  private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException
  {
    objectInputStream.defaultReadObject();
    // Both type fields and the transformation are transient. They are restored in the order
    // writeObject wrote them, through from(), so they map back to the shared constants.
    _masterKeyType = Type.from((String)objectInputStream.readObject());
    _derivationKeyType = GpKeyInformation.KeyType.from(((Integer)objectInputStream.readObject()).intValue());
    _transformation = Transformation.from((String)objectInputStream.readObject());
  }

  @Override
  public Element saveXml(Element parentXmlElement, String xmlNamespaceUri, String xmlNamespacePrefix,
      String xmlElementName) throws XmlSaveException
  {
    try
    {
      Element xmlConfiguration = super.saveXml(parentXmlElement, xmlNamespaceUri, xmlNamespacePrefix,
          xmlElementName, Xml.ElementName);

      // Written in hexadecimal to match the radix-16 read in loadXml.
      xmlConfiguration.setAttribute(Xml.DerivationKeyTypeAttributeName, Integer.toString(_derivationKeyType
          .getEncoded(), 16));
      xmlConfiguration.setAttribute(Xml.TransformationAttributeName, _transformation.toString());

      Element keyElement = Util.Dom.createElementNs(xmlConfiguration, xmlNamespaceUri, xmlNamespacePrefix,
          Xml.MasterKeyElementName);

      keyElement.setAttribute(Xml.TypeAttributeName, _masterKeyType.toString());
      // Only the static diversification data is saved, never data later passed to derive, so a
      // reload derives from the static data again.
      if (_staticKeyDivData != null)
      {
        keyElement.setAttribute(Xml.KeyDivDataAttributeName, _staticKeyDivData.toString());
      }
      // The master key is written inside the MasterKey element, where loadXml reads it back as the
      // first child element.
      _masterKey.saveXml(keyElement, xmlNamespaceUri, xmlNamespacePrefix, null);
      xmlConfiguration.appendChild(keyElement);
      parentXmlElement.appendChild(xmlConfiguration);
      return xmlConfiguration;
    }
    catch (XmlSaveException xmlSaveException)
    {
      throw xmlSaveException;
    }
    catch (Exception exception)
    {
      throw new XmlSaveException(this, exception);
    }
  }

  @Override
  public void toSourceCode(ICodeGenerationContext context)
  {
    String keyClassName = context.addImport(VisaSecureChannelKeySet.class);
    String keyTypeClassName = context.addImport(Type.class);
    StringBuffer setCodeFragment = new StringBuffer();

    // The constructor with div data derives with the transformation it is given, so the AES
    // transformation is passed to it. The AES settings are also emitted as separate calls after it.
    setCodeFragment.append(keyClassName).append(" ").append(context.getVariable()).append(" = new ").append(keyClassName)
        .append("(\r\n");
    setCodeFragment.append(context.getIndent(1)).append(_masterKey.getValue().toSourceCode(context)).append(",\r\n");
    setCodeFragment.append(context.getIndent(1)).append(keyTypeClassName).append(".").append(
        Util.getStaticFieldName(_masterKeyType));
    // Without static data the emitted code uses the two-argument constructor, which derives
    // nothing.
    if (_staticKeyDivData != null)
    {
      setCodeFragment.append(",\r\n");
      setCodeFragment.append(context.getIndent(1)).append(_staticKeyDivData.toSourceCode(context));
      if (getTransformation() == Transformation.AesEcbNoPadding)
      {
        setCodeFragment.append(",\r\n").append(context.getIndent(1)).append(context.addImport(Transformation.class))
            .append(".AesEcbNoPadding");
      }
    }
    setCodeFragment.append(");\r\n");

    // Des is the field default, so a setter call is emitted only for Aes.
    if (getDerivationKeyType() == GpKeyInformation.KeyType.Aes)
    {
      setCodeFragment.append(context.getVariable()).append(".setDerivationKeyType(").append(
          context.addImport(GpKeyInformation.KeyType.class)).append(".Aes);\r\n");
    }
    // Emitted after the constructor, this call converts the master key to AES. When div data was
    // given, the constructor already derived with the passed AES transformation.
    if (getTransformation() == Transformation.AesEcbNoPadding)
    {
      setCodeFragment.append(context.getVariable()).append(".setTransformation(").append(
          context.addImport(Transformation.class)).append(".AesEcbNoPadding);\r\n");
    }
    context.addCodeFragment(setCodeFragment.toString());
    super.toSourceCode(context);
  }

  @Override
  public String toString()
  {
    // For a confidential set, only the base description is returned, so no master key or
    // diversification data appears.
    if (isConfidential())
    {
      return super.toString();
    }
    StringBuffer asString = new StringBuffer("Secure channel master key set\r\n").append(super.toString());

    asString.append("Master key type: ").append(_masterKeyType.toString()).append("\r\n");
    asString.append("Master key:").append(Util.indent(_masterKey.toString(), " "));
    if (_staticKeyDivData != null)
    {
      asString.append("Key div data: ").append(_staticKeyDivData.toString()).append("\r\n");
    }
    asString.append("Transformation: ").append(_transformation.toString()).append("\r\n");
    asString.append("Derivation key type: ").append(_derivationKeyType.toString()).append("\r\n");
    return asString.toString();
  }

  private void writeObject(ObjectOutputStream objectOutputStream) throws IOException
  {
    objectOutputStream.defaultWriteObject();
    // This write order must match readObject: the master key type name first, then the encoded
    // derivation key type, then the transformation name.
    objectOutputStream.writeObject(_masterKeyType.toString());
    // Boxed so readObject can read it as an Integer and unbox it back to the encoded code.
    objectOutputStream.writeObject(new Integer(_derivationKeyType.getEncoded()));
    objectOutputStream.writeObject(_transformation.toString());
  }

  /**
   * The key type is recorded so that when the key set is encoded for a PUT KEY command, the resulting key set has
   * the correct format.
   */
  private transient GpKeyInformation.KeyType _derivationKeyType = GpKeyInformation.KeyType.Des;

  /**
   * Set by derive and holds the first 10 bytes it was given, marked read-only.
   */
  private Bytes _keyDivData;
  private DesEdeKey _dataEncKey;
  /**
   * Set by the constructor or loadXml, and the only diversification data that saveXml and
   * toSourceCode write out.
   */
  private Bytes _staticKeyDivData;
  /**
   * Declared as SecretKey because it holds a DesEdeKey or an AesKey, depending on the
   * transformation.
   */
  private SecretKey _masterKey;
  private transient Type _masterKeyType;
  private DesEdeKey _scEncKey;
  private DesEdeKey _scMacKey;
  /**
   * Its name is passed as the transformation string to Cryptography.encipher during derivation.
   */
  private transient Transformation _transformation = Transformation.DesEdeEcbNoPadding;

  /**
   * Element and attribute names shared by loadXml and saveXml, so the two stay symmetric.
   */
  public interface Xml
  {
    public static final XmlElementName ElementName = new XmlElementName("VisaSecureChannelKeySet");
    public static final String KeyDivDataAttributeName = "KeyDivData";
    public static final String MasterKeyElementName = "MasterKey";
    public static final String TypeAttributeName = "Type";
    public static final String DerivationKeyTypeAttributeName = "DerivationKeyType";
    public static final String TransformationAttributeName = "Transformation";
  }

  /**
   * Each constant registers itself by name in the constructor, and from returns that same
   * instance, so identity comparisons with == work after XML loading or deserialization.
   */
  public static class Transformation
  {
    // must be initialized before the constants below register themselves
    private static Map _nameMap = new HashMap();

    public static final Transformation DesEdeEcbNoPadding = new Transformation("DESede/ECB/NoPadding");
    public static final Transformation AesEcbNoPadding = new Transformation("AES/ECB/NoPadding");

    private Transformation(String name)
    {
      _name = name;
      _nameMap.put(name, this);
    }

    /**
     * Throws IllegalArgumentException for any name not registered.
     */
    public static Transformation from(String name)
    {
      Transformation transformation = (Transformation)_nameMap.get(name);

      if (transformation == null)
      {
        throw new IllegalArgumentException("invalid transformation name");
      }
      return transformation;
    }

    @Override
    public String toString()
    {
      return _name;
    }

    private String _name;
  }

  /**
   * Each map has nine entries. The first six give the diversification byte index for positions 0
   * to 5 of the derivation block, or -1 to skip. The last three are the values written to bytes 7
   * and 15 for the encryption, MAC and data encryption keys.
   */
  public static class Type
  {
    // must be initialized before the constants below register themselves
    private static Map _nameMap = new HashMap();

    /**
     * For Isk, positions 0 and 1 are skipped, and positions 2 to 5 take div[2], div[3], div[8] and
     * div[9].
     */
    public static final Type Isk = new Type("ISK", new int[] { -1, -1, 2, 3, 8, 9, 1, 1, 1 });
    public static final Type Kmc = new Type("KMC", new int[] { 0, 1, 4, 5, 6, 7, 1, 2, 3 });
    public static final Type Cmk = new Type("CMK/xMK", new int[] { 4, 5, 6, 7, 8, 9, 1, 2, 3 });

    /**
     * Looks up the names registered by the constructor and the static block, and throws
     * IllegalArgumentException for any other name.
     */
    public static Type from(String name)
    {
      Type type = (Type)_nameMap.get(name);

      if (type == null)
      {
        throw new IllegalArgumentException("invalid type name");
      }
      return type;
    }

    private Type(String name, int[] diversificationMap)
    {
      _name = name;
      _diversificationMap = diversificationMap;
      _nameMap.put(name, this);
    }

    /**
     * Package-private, and it returns the internal array itself, which derive reads directly.
     */
    int[] getDiversificationMap()
    {
      return _diversificationMap;
    }

    @Override
    public String toString()
    {
      return _name;
    }

    /**
     * Registers "CMK" as a second name for Cmk, so both names load as the same constant. toString
     * still gives "CMK/xMK", so saving writes the long name.
     */
    static
    {
      _nameMap.put("CMK", Cmk);
    }

    private int[] _diversificationMap;
    private String _name;
  }

}
