/*
 * Holds one triple-DES key and produces ETSI DAP values as retail-DES MACs under it. One DAP
 * covers confirmation data; the others cover length-prefixed AIDs and access domain bytes. The
 * class also saves to and loads from XML, emits Java source that rebuilds it and passes itself to
 * a PUT KEY encoder. Version, index and the shared XML and source parts come from GpKeySet.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.util.EtsiSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class EtsiDesDapKeySet extends GpKeySet
{

  public interface Xml
  {
    public static final XmlElementName ElementName = new XmlElementName(
        "EtsiDesDapKeySet");
    public final static String DapKeyElementName = "DapKey";
  }

  private static final long serialVersionUID = 2921630936435186182L;

  /**
   * Set by either constructor or by loadXml; every DAP method and getKeyValue read it.
   */
  DesEdeKey _dapKey;

  public EtsiDesDapKeySet(Element element) throws XmlLoadException
  {
    loadXml(element);
  }

  public EtsiDesDapKeySet(Bytes dapKey)
  {
    _dapKey = new DesEdeKey(dapKey);
    // A key set built from a raw key gets version 0x11 and index 0x02.
    _keySetVersion = 0x11;
    _keyIndex = 0x02;
  }

  public Object clone()
  {
    EtsiDesDapKeySet retVal = (EtsiDesDapKeySet) super.clone();
    // Copies the key object as well, so the clone holds its own DesEdeKey.
    retVal._dapKey = (DesEdeKey) _dapKey.clone();
    return retVal;
  }

  public Bytes createDap(Bytes confirmationData)
  {
    return Cryptography.getInstance().mac(
        "RetailDES/CBC/ISO9797-1M2Padding",
        _dapKey.getValue(), null, confirmationData);
  }

  public Bytes createToolkitDap(Aid loadedFileAid, Bytes securityDomainAid)
  {
    Bytes mac = new Bytes();
    // Each value is preceded by its length. For a 7-byte file AID and a 9-byte domain AID the
    // input is 07, the file AID, 09, the domain AID.
    mac.append(loadedFileAid.getLength()).append(loadedFileAid);
    mac.append(securityDomainAid.getLength()).append(securityDomainAid);
    return Cryptography.getInstance().mac(
        "RetailDES/CBC/ISO9797-1M2Padding",
        _dapKey.getValue(), null, mac);
  }

  public Bytes createAccessDomainDap(Aid securityDomainAid,
      Aid applicationProviderAid, EtsiSpecificInstallParameters.AccessDomain accessDomain)
  {
    Bytes mac = new Bytes();
    mac.append(securityDomainAid.getLength()).append(securityDomainAid);
    int length = 0;
    // Without a provider AID, the length written is 0.
    if (applicationProviderAid != null)
      length = applicationProviderAid.getLength();
    mac.append(length).append(applicationProviderAid);
    // The access domain's encoded bytes follow their own length.
    Bytes accessDomainBytes = accessDomain.toBytes();
    mac.append(accessDomainBytes.getLength());
    mac.append(accessDomainBytes);
    return Cryptography.getInstance().mac(
        "RetailDES/CBC/ISO9797-1M2Padding",
        _dapKey.getValue(), null, mac);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.melnerio.offcard.gp.keysets.IGpKeySet#getEncoded(com.melnerio.offcard.gp.card.apdu
   * .IPutKeyDataEncoder)
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
  {
    // Both encoding variants make the same encoder call.
    return encoder.encodeEtsiDesDapKeySet(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.melnerio.offcard.gp.keysets.IGpKeySet#getEncodedNoChaining(com.melnerio.offcard.gp
   * .card.apdu.IPutKeyDataEncoder)
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
  {
    return encoder.encodeEtsiDesDapKeySet(this);
  }

  public Bytes getKeyValue()
  {
    return _dapKey.getValue();
  }

  public void loadXml(Element element) throws XmlLoadException
  {
    try
    {
      super.loadXml(element);
      // The DapKey child is required, and the key is read from its first child element. Other
      // exceptions are wrapped in XmlLoadException; an XmlLoadException is rethrown unchanged.
      Element dapKeyElement = Util.Dom.getElementByTagNameNsAsserted(element,
          Xml.DapKeyElementName);
      _dapKey = new DesEdeKey(Util.Dom.getFirstChildElement(dapKeyElement));
    }
    catch (XmlLoadException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new XmlLoadException(this, e);
    }
  }

  public Element saveXml(Element parentElement, String namespace, String prefix,
      String tagName) throws XmlSaveException
  {
    try
    {
      Element element = super.saveXml(parentElement, namespace, prefix, tagName,
          Xml.ElementName);
      // Same name as Xml.DapKeyElementName, which loadXml looks for, so saved sets load back.
      Element dapKeyElement = Util.Dom.createElementNs(element, namespace, prefix,
          "DapKey");
      _dapKey.saveXml(dapKeyElement, namespace, prefix, null);
      element.appendChild(dapKeyElement);
      parentElement.appendChild(element);
      return element;
    }
    catch (XmlSaveException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new XmlSaveException(this, e);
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
        _dapKey.getValue().toSourceCode(context)).append(");\r\n");
    context.addCodeFragment(code.toString());
    super.toSourceCode(context);
  }

  public String toString()
  {
    // Confidential sets show only the base description, without the key.
    if (isConfidential()) return super.toString();
    StringBuffer displ = new StringBuffer("ETSI DAP key set\r\n").append(
        super.toString());
    displ.append("DAP key:").append(Util.indent(_dapKey.toString(), " "));
    return displ.toString();
  }

}
