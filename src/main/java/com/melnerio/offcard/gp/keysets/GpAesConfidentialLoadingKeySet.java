/*
 * Holds an AES key and enciphers load file data with it. encipherLoadFile reads the load file as
 * the body of a constructed TLV, enciphers the value of its C4 child and puts a D4 child holding
 * the ciphertext in its place. encipherLoadFileDataBlock does the raw encryption. Cloning, XML
 * load and save, Java source generation and PUT KEY encoding follow the GpKeySet pattern.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.CryptoProviderException;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpAesConfidentialLoadingKeySet extends GpKeySet implements
    IGpConfidentialLoadingKeySet
{
  public interface Xml
  {
    public static final XmlElementName ElementName = new XmlElementName(
        "GpAesConfidentialLoadingKeySet");
    public static final String ConfidentialLoadingKeyElementName = "AesConfidentialLoadingKey";
  }

  private static final long serialVersionUID = 3130098311145488693L;
  /**
   * Set by either constructor or by loadXml, and used for every encryption.
   */
  AesKey _confidentialLoadingKey;

  public GpAesConfidentialLoadingKeySet(Element element)
      throws XmlLoadException
  {
    loadXml(element);
  }

  public GpAesConfidentialLoadingKeySet(Bytes confidentialLoadingKey)
  {
    // Only the key is set; version and index keep whatever GpKeySet gives them.
    _confidentialLoadingKey = new AesKey(confidentialLoadingKey);
  }

  public Object clone()
  {
    GpAesConfidentialLoadingKeySet retVal = (GpAesConfidentialLoadingKeySet) super.clone();
    // Copies the key object as well, so the clone holds its own AesKey.
    retVal._confidentialLoadingKey = (AesKey) _confidentialLoadingKey.clone();
    return retVal;
  }

  public Bytes encipherLoadFileDataBlock(Bytes dataBlock)
  {
    // AES in CBC mode with ISO 9797-1 method 2 padding. The padding always adds at least one byte,
    // so 100 bytes become 112 and 32 bytes become 48.
    return Cryptography.getInstance().encipher(
        "AES/CBC/ISO9797-1M2Padding",
        _confidentialLoadingKey.getValue(), null, dataBlock);
  }

  /*
   * Replaces the C4 load file data block with its enciphered D4 form.
   */
  public Bytes encipherLoadFile(Bytes capFile)
  {
    try
    {
      ConstructedTlv c0 = new ConstructedTlv();
      // The input becomes the value of a C0 container, so it must be a sequence of TLVs.
      c0.setValue(capFile);
      Tlv c4 = c0.findChild("C4", false);
      // The enciphered C4 value goes under tag D4 and replaces the C4 child.
      Tlv d4 = Tlv.create("D4", encipherLoadFileDataBlock(c4.getValue()));
      c0.replaceChild(c4, d4);
      // Returns the container's value bytes, without a C0 header.
      return c0.getValue().toBytes();
    }
    catch (CryptoProviderException cryptoProviderException)
    {
      // Crypto provider errors pass through unchanged. Any other failure, such as a missing C4
      // child, becomes an IllegalArgumentException carrying only the cause's message.
      throw cryptoProviderException;
    }
    catch (Exception cause)
    {
      throw new IllegalArgumentException(cause.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.melnerio.offcard.gp.keysets.IGpKeySet#getEncoded(com.melnerio.offcard.gp.card.apdu
   * .IPutKeyDataEncoder)
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
  {
    return encoder.encodeAesConfidentialLoadingKeySet(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.melnerio.offcard.gp.keysets.IGpKeySet#getEncodedNoChaining(com.melnerio.offcard.gp
   * .card.apdu.IPutKeyDataEncoder)
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
  {
    return encoder.encodeAesConfidentialLoadingKeySet(this);
  }

  public Bytes getKeyValue()
  {
    return _confidentialLoadingKey.getValue();
  }

  public void loadXml(Element element) throws XmlLoadException
  {
    try
    {
      super.loadXml(element);
      // The key element is required, and the key is read from its first child element. Other
      // exceptions are wrapped in XmlLoadException.
      Element confidentialLoadingKeyElement = Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.ConfidentialLoadingKeyElementName);
      _confidentialLoadingKey = new AesKey(Util.Dom.getFirstChildElement(confidentialLoadingKeyElement));
    }
    catch (XmlLoadException e)
    {
      throw e;
    }
    catch (Exception cause)
    {
      throw new XmlLoadException(this, cause);
    }
  }

  public Element saveXml(Element parentElement, String namespace, String prefix,
      String tagName) throws XmlSaveException
  {
    try
    {
      Element element = super.saveXml(parentElement, namespace, prefix, tagName,
          Xml.ElementName);
      // Uses the same constant loadXml looks for, so saved sets load back.
      Element confidentialLoadingKeyElement = Util.Dom.createElementNs(element,
          namespace, prefix, Xml.ConfidentialLoadingKeyElementName);
      _confidentialLoadingKey.saveXml(confidentialLoadingKeyElement, namespace,
          prefix, null);
      element.appendChild(confidentialLoadingKeyElement);
      parentElement.appendChild(element);
      return element;
    }
    catch (XmlSaveException e)
    {
      throw e;
    }
    catch (Exception cause)
    {
      throw new XmlSaveException(this, cause);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.melnerio.offcard.util.ISourceSerializable#toSourceCode(com.melnerio.offcard.util
   * .ICodeGenerationContext)
   */
  public void toSourceCode(ICodeGenerationContext context)
  {
    String factoryClass = context.addImport(getClass());
    StringBuffer code = new StringBuffer();
    code.append(factoryClass).append(" ").append(context.getVariable()).append(
        " = new ").append(factoryClass);
    code.append("(\r\n");
    // Emits a constructor call with the key bytes as its argument, followed by whatever the base
    // class adds.
    code.append(context.getIndent(1)).append(
        _confidentialLoadingKey.getValue().toSourceCode(context)).append(
        ");\r\n");
    context.addCodeFragment(code.toString());
    super.toSourceCode(context);
  }

  public String toString()
  {
    // Confidential sets show only the base description, without the key.
    if (isConfidential()) return super.toString();
    StringBuffer displ = new StringBuffer(
        "GlobalPlatform confidential loading key set\r\n").append(super.toString());
    displ.append("AES confidential loading key:").append(
        Util.indent(_confidentialLoadingKey.toString(), " "));
    return displ.toString();
  }

}
