/*
 * Holds a secure channel key set of three DES-EDE keys on top of the GpKeySet base attributes: an
 * encryption key, a MAC key and an optional data encryption key. Instances come from key values or
 * from XML, and can be written back as XML, as generated Java source or as text. An absent data
 * encryption key is kept as null, and every method that touches it checks for that. derive does
 * nothing and getDerivedKeySet returns a copy, so these keys are used exactly as given. PUT KEY
 * encoding is handed to the encoder's secure channel method.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Implementation of {@link IGpSecureChannelKeySet}.
 */
public class GpSecureChannelKeySet extends GpKeySet implements IGpSecureChannelKeySet {
   private static final long serialVersionUID = 2302573993811797292L;

   /**
    * <code>GpSecureChannelKeySet</code> XML definitions.
    */
   public interface Xml {
      public static final XmlElementName ElementName = new XmlElementName("GpSecureChannelKeySet");

      public static final String DataEncKeyElementName = "DataEncryptionKey";
      public static final String ScEncKeyElementName = "SecureChannelEncKey";
      public static final String ScMacKeyElementName = "SecureChannelMacKey";
   }

   /**
    * Null when the set has no data encryption key; each reader of this field checks for null
    * first.
    */
   private DesEdeKey _dataEncKey;
   private DesEdeKey _scEncKey;
   private DesEdeKey _scMacKey;
   
   /**
    * Constructor.
    */
   public GpSecureChannelKeySet(Bytes scEncKeyValue, Bytes scMacKeyValue, Bytes dataEncKeyValue) {
      _scEncKey = new DesEdeKey(scEncKeyValue);
      _scMacKey = new DesEdeKey(scMacKeyValue);
      // A null dataEncKeyValue leaves the data encryption key unset, and getDataEncKeyValue then
      // returns null.
      if (dataEncKeyValue != null) {
         _dataEncKey = new DesEdeKey(dataEncKeyValue);
      }
   }

   /**
    * Creates a new instance loading the instance data from the passed <code>element</code>.
    */
   public GpSecureChannelKeySet(Element element) throws XmlLoadException {
      // loadXml fills both the base attributes and all three key fields.
      loadXml(element);
   }

   /**
    * {@inheritDoc}
    * <p>
    * The keys are cloned as well.
    */
   public Object clone() {
      // super.clone copies the key references, so each key is replaced with its own clone and the
      // two instances do not share key objects.
      GpSecureChannelKeySet clone = (GpSecureChannelKeySet) super.clone();
      clone._scEncKey = (DesEdeKey) _scEncKey.clone();
      clone._scMacKey = (DesEdeKey) _scMacKey.clone();
      // If there is no data key, the copied null field is already correct.
      if (_dataEncKey != null) {
         clone._dataEncKey = (DesEdeKey) _dataEncKey.clone();
      }
      return clone;
   }

   /**
    * @see IGpSecureChannelKeySet
    */
   public void derive(Bytes staticDerivationData) {
      //NOP
   }

   /**
    * @see IGpSecureChannelKeySet
    */
   public Bytes getDataEncKeyValue() {
      if (_dataEncKey == null) {
         return null;
      }
      return _dataEncKey.getValue();
   }

   /**
    * @see IGpSecureChannelKeySet
    */
   public IGpSecureChannelKeySet getDerivedKeySet() {
      // Because derive is a no-op, the derived set is a new instance with the same key values and
      // the same base attributes.
      GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(getScEncKeyValue(), 
         getScMacKeyValue(), getDataEncKeyValue());
      keySet.setAid(getAid());
      keySet.setKeySetVersion(getKeySetVersion());
      keySet.setKeyIndex(getKeyIndex());
      // setConfidential takes no argument, so it is only called when the flag is set.
      if (isConfidential()) {
         keySet.setConfidential();
      }
      if (isDefault()) {
         keySet.setDefault(true);
      }
      keySet.setName(getName());
      return keySet;
   }

   /**
    * @see IGpKeySet
    */
   public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
      return encoder.encodeSecureChannelKeySet(this);
   }

   /**
    * @see IGpKeySet
    */
   public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
      // This gives the same result as getEncoded, because chaining makes no difference to this key
      // set's encoding.
      return encoder.encodeSecureChannelKeySet(this);
   }

   /**
    * @see IGpSecureChannelKeySet
    */
   public Bytes getScEncKeyValue() {
      return _scEncKey.getValue();
	}

   /**
    * @see IGpSecureChannelKeySet
    */
   public Bytes getScMacKeyValue() {
      return _scMacKey.getValue();
	}
   
   /**
    * @see IGpSecureChannelKeySet
    */
   public Bytes getStaticKeyDivData() {
      // There is no static diversification data, so this always returns null.
      return null;
   }

	/**
    * {@inheritDoc}
    * 
    * @throws XmlLoadException
	 */
	public void loadXml(Element element) throws XmlLoadException {
      try {
         // The base attributes are loaded first, then the key child elements.
         super.loadXml(element);
         // The asserted lookup makes the encryption and MAC key elements mandatory. The data key
         // below uses the plain lookup, which yields null when the element is absent.
         Element scEncKeyElement = Util.Dom.getElementByTagNameNsAsserted(
            element, Xml.ScEncKeyElementName);
			_scEncKey = new DesEdeKey(Util.Dom.getFirstChildElement(scEncKeyElement));
         Element scMacKeyElement = Util.Dom.getElementByTagNameNsAsserted(
            element, Xml.ScMacKeyElementName);
			_scMacKey = new DesEdeKey(Util.Dom.getFirstChildElement(scMacKeyElement));
         Element dataEncKeyElement = Util.Dom.getElementByTagNameNs(
            element, Xml.DataEncKeyElementName);
         if (dataEncKeyElement != null) {
            _dataEncKey = new DesEdeKey(Util.Dom.getFirstChildElement(dataEncKeyElement));
         }
         else {
            // Resetting to null means reloading into an existing instance does not keep an earlier
            // data key.
            _dataEncKey = null;
         }
      }
      catch (XmlLoadException ex) {
         // An XmlLoadException is rethrown as is, so only other exceptions get wrapped below.
         throw ex;
      }
		catch (Exception ex) {
         throw new XmlLoadException(this, ex);
		}
	}

	/**
    * {@inheritDoc}
    * 
    * @throws XmlSaveException
	 */
   public Element saveXml(Element parentElement, String namespaceUri, String prefix, String elementName) 
      throws XmlSaveException {
      
		try {
         Element element = super.saveXml(
            parentElement, namespaceUri, prefix, elementName, Xml.ElementName);
         Element scEncKeyElement = Util.Dom.createElementNs(element, namespaceUri, 
            prefix, Xml.ScEncKeyElementName);
         _scEncKey.saveXml(scEncKeyElement, namespaceUri, prefix, null);
         element.appendChild(scEncKeyElement);
         Element scMacKeyElement = Util.Dom.createElementNs(element, namespaceUri, 
            prefix, Xml.ScMacKeyElementName);
         _scMacKey.saveXml(scMacKeyElement, namespaceUri, prefix, null);
         element.appendChild(scMacKeyElement);
         if (_dataEncKey != null) {
            Element dataEncKeyElement = 
               Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.DataEncKeyElementName);
            _dataEncKey.saveXml(dataEncKeyElement, namespaceUri, prefix, null);
            element.appendChild(dataEncKeyElement);
         }
         // The element is attached to the parent only after all its key children are added.
         parentElement.appendChild(element);
			return element;
      }
      catch (XmlSaveException ex) {
         throw ex;
      }
		catch (Exception ex) {
         throw new XmlSaveException(this, ex);
		}
	}

   /**
    * @see ICodeGeneratable#toSourceCode
    */
	public void toSourceCode(ICodeGenerationContext gen) {
      String var = gen.addImport(getClass());
		
		StringBuffer buffer = new StringBuffer();
		
		// The emitted constructor call passes its arguments in the constructor's order: encryption
		// key, MAC key, then data key.
		buffer.append(var).append(" ").append(gen.getVariable()).append(" = new ").append(var);
		buffer.append("(\r\n");
		
		buffer.append(gen.getIndent(1)).append(_scEncKey.getValue().toSourceCode(gen)).append(",\r\n");
		buffer.append(gen.getIndent(1)).append(_scMacKey.getValue().toSourceCode(gen)).append(",\r\n");
      if (_dataEncKey != null) {
   		buffer.append(gen.getIndent(1)).append(_dataEncKey.getValue().toSourceCode(gen)).append(");\r\n");
      }
      else {
   		// An absent data key becomes a literal null argument, which the constructor accepts.
   		buffer.append(gen.getIndent(1)).append("null);\r\n");
      }

		gen.addCodeFragment(buffer.toString());
			
		// The base class's fragments are added after the constructor statement built here.
		super.toSourceCode(gen);
	}

	/**
    * {@inheritDoc}
    * <p>
    * If the instance is not confidential, the output contains the binary 
    * content.
    * Note, that the informations in the output may be confidential.
    * Protect this information in an appropriate way.
	 */
   public String toString() {
      // A confidential set prints only the base text and no key values.
      if (isConfidential()) {
         return super.toString();
      }

		StringBuffer buffer = new StringBuffer("GlobalPlatform secure channel key set\r\n");
      buffer.append(
         super.toString());
      buffer.append("Secure channel encryption key:").append(
         Util.indent(_scEncKey.toString(), " "));
      buffer.append("Secure channel MAC key:").append(
         Util.indent(_scMacKey.toString(), " "));
      // The data encryption key line is left out when there is no such key.
      if (_dataEncKey != null) {
         buffer.append("Secure channel data encryption key:").append(
            Util.indent(_dataEncKey.toString(), " "));
      }

      return buffer.toString();
   }
}
