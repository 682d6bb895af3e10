package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Implementation of {@link IGpTokenParameter}.
 */
public class GpToken implements IGpTokenParameter {
   private static final long serialVersionUID = -5005444563545512232L;

   /**
    * <code>GpToken</code> XML definitions.
    */
   public interface Xml {
      public static final XmlElementName ElementName = new XmlElementName("Token");
   }
   
	/**
	 * Never null after the Bytes constructor, which rejects null.
	 */
	Bytes _tokenData;

	/**
    * Constructs a <code>GpToken</code> using the passed <code>tokenData</code>.
	 * 
    * @param tokenData the token data
	 * @throws NullPointerException if <code>tokenData</code> is <code>null</code>.
	 */
	public GpToken(Bytes tokenData) {
      if (tokenData == null) {
         throw new NullPointerException("token data must not be null");
      }
      _tokenData = tokenData;
	}

   /**
    * Creates a new instance loading the instance data from the passed <code>element</code>.
    */
   public GpToken(Element element) throws XmlLoadException {
      loadXml(element);
   }
   
   /**
    * {@inheritDoc}
    * 
    * @throws XmlLoadException
    */
   public void loadXml(Element element) throws XmlLoadException {
      try {
         // Unlike the Bytes constructor, this path has no explicit null check on the loaded data.
         _tokenData = new Bytes(element);
      }
      catch (XmlLoadException ex) {
         throw ex;
      }
      catch (Exception ex) {
         throw new XmlLoadException(this, ex);
      }
   }
   
	/**
    * Saves the instance data as XML content to the passed <code>parentElement</code>.
    * 
    * @throws XmlSaveException
    * @see IXmlNsSerializable#saveXml(Element, String, String, String)
	 */
	public Element saveXml(Element parentElement) throws XmlSaveException {
		// Passes null namespace, prefix and element name. The four-argument method hands the name
		// to Util.assign together with the local name "Token".
		return saveXml(parentElement, null, null, null);
	}

	/**
    * {@inheritDoc}
    * 
    * @throws XmlSaveException
	 */
   public Element saveXml(Element parentElement, String elementName) throws XmlSaveException {
		return saveXml(parentElement, null, null, elementName);
	}

	/**
    * {@inheritDoc}
    * 
    * @throws XmlSaveException
	 */
   public Element saveXml(Element parentElement, String namespaceUri, String prefix, String elementName) 
      throws XmlSaveException {
      
		try {
         return _tokenData.saveXml(
            parentElement, namespaceUri, prefix, Util.assign(elementName, Xml.ElementName.getLocalName()));
      }
      catch (XmlSaveException ex) {
         throw ex;
      }
		catch (Exception ex) {
         throw new XmlSaveException(this, ex);
		}
	}

   /**
    * Returns the token data.
    */
   public Bytes toBytes() {
      // Returns the stored reference itself, so callers share it with this token.
      return _tokenData;
   }
      
   /**
    * @see ICodeGeneratable#toSourceCode
    */
	public void toSourceCode(ICodeGenerationContext gen) {
      String var = gen.addImport(getClass());
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(var).append(" ").append(gen.getVariable()).append(" = new ").append(var);
		buffer.append("(");
		// The generated code uses the single-argument Bytes constructor.
		buffer.append(_tokenData.toSourceCode(gen)).append(");\r\n");

		gen.addCodeFragment(buffer.toString());
	}
   
   /**
    * {@inheritDoc}
    * <p>
    * Note, that the informations in the output may be confidential.
    * Protect this information in an appropriate way.
    */
   public String toString() {
      return _tokenData.toString();
   }
}
