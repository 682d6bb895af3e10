package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.open.CardComponentSubset;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Task for executing the GetStatus in a GP card.
 * <p>
 * After the execution of a GetStatus-Task with the IssuerSecurityDomain as selected context the card component
 * properties of all requested applications are available in the TaskEngine. The properties can be obtained via
 * the method getCardComponentProperties().
 */
public class GetStatusTask extends Task  {
  /**
   * XML namespace information of the GetStatusTask element.
   */
  public interface Xml {
    /**
     * The XML element name.
     */
    XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "GetStatusTask");
    /**
     * The XML attribute for the subset.
     */
    String SubsetAttributeName = "Subset";
    /**
     * The XML element referencing the AID of the applet.
     */
    String AidElementName = "Aid";
    /**
     * The XML element referencing the SearchCriteria BER-TLV structure for constraining the responded
     * applets.
     */
    String SearchCriteriaElementName = "SearchCriteria";
    /**
     * The task name.
     */
    String NameAttributeName = "Name";
  }

  private Aid _aid = null;
  /**
   * Transient, so it is left out of Java serialization. A restored task returns null from
   * getCardComponentProperties until it is executed again.
   */
  private transient ICardComponentProperties[] _properties = null;
  private Bytes _searchCriteria = null;
  private ICardComponent.IStatusSubset _subset = null;

  /**
   * Creates a GpGetStatus task based on a XML input.
   *
   * @param element The XML element that describes the task
   * @throws com.melnerio.offcard.util.XmlLoadException if the parsing of the XML structure terminates with errors.
   */
  public GetStatusTask(Element element) throws XmlLoadException {
    super();
    loadXml(element);
  }


  /**
   * Creates an instance of the GetStatusTask.
   *
   * @param aSubset A subset of loaded applets and markup splines that is concerned by the GetStatusTask.
   */
  public GetStatusTask(ICardComponent.IStatusSubset aSubset) {
    super();
    // The subset is mandatory. AID and search criteria stay null here and mean "not restricted".
    Util.assertParameter(aSubset);

    _subset = aSubset;
  }


  /**
   * Creates an instance of the GetStatusTask.
   *
   * @param aSubset A subset of loaded applets and markup splines that is concerned by the GetSatusTask.
   * @param aAid    A single AID that identifies the applet or markup spline of interest.
   */
  public GetStatusTask(ICardComponent.IStatusSubset aSubset, Aid aAid) {
    super();
    Util.assertParameter(aSubset);

    _subset = aSubset;
    _aid    = aAid;
  }


  /**
   * Creates an instance of the GetStatusTask.
   *
   * @param aSubset         A subset of loaded applets and markup splines that is concerned by the GetSatusTask.
   * @param aAid            A single AID that identifies the applet or markup spline of interest.
   * @param aSearchCriteria The search criteria
   */
  public GetStatusTask(ICardComponent.IStatusSubset aSubset, Aid aAid, Bytes aSearchCriteria) {
    super();
    Util.assertParameter(aSubset);

    _subset         = aSubset;
    _aid            = aAid;
    _searchCriteria = aSearchCriteria;
  }


  /**
   * Returns the AID.
   *
   * @return the AID
   */
  public Aid getAid() {
    return _aid;
  }


  /**
   * Returns the BER-TLV structure for constraining the responded applets.
   *
   * @return the search criteria
   */
  public Bytes getSearchCriteria() {
    return _searchCriteria;
  }


  /**
   * Returns the StatusSubset.
   *
   * @return the StatusSubset
   */
  public ICardComponent.IStatusSubset getStatusSubset() {
    return _subset;
  }


  /**
   * {@inheritDoc}
   */
  protected void internalExecute(ITaskEngine aTaskEngine, GpChannelState aCardChannelState) throws TerminalException {
    ICardComponentProperties[] aCardProperties;
    IGpSecurityDomain aSecurityDomain;

    // Falls back to the issuer security domain when the engine throws TaskEngineException for the
    // selected domain. Without this, a task run before any SELECT would fail.
    try {
      aSecurityDomain = aTaskEngine.getSelectedSecurityDomain();
    }
    catch(TaskEngineException e) {
      aSecurityDomain = aTaskEngine.getIssuerSecurityDomain();
    }

    // A null or empty AID both mean "all components of the subset" and return an array. A
    // non-empty AID yields a single-entry array. The search criteria choose which engine update is
    // used.
    if (_aid == null || _aid.isEmpty()) {
      if (_searchCriteria == null || _searchCriteria.isEmpty()) {
        // The result is stored in _properties before the engine is updated. The getter therefore
        // still returns the card response if the engine update throws.
        _properties     = aSecurityDomain.getCardComponentProperties(_subset);
        aCardProperties = _properties;
        aTaskEngine.updateCardComponents(aCardProperties, _subset, aSecurityDomain.getAid());
      } // if
      else {
        _properties     = aSecurityDomain.getCardComponentProperties(_searchCriteria, _subset);
        aCardProperties = _properties;
        aTaskEngine.updateCardComponentProperties(aCardProperties, _subset, aSecurityDomain.getAid());
      }
    } // if
    else {
      // A one-element array is installed before the card is queried. If that query throws, the
      // getter returns an array holding null rather than the previous result.
      _properties = new ICardComponentProperties[1];
      if (_searchCriteria == null || _searchCriteria.isEmpty()) {
        _properties[0] = aSecurityDomain.getCardComponentProperties(_subset, _aid);
        aTaskEngine.updateCardComponent(_properties[0], _subset, aSecurityDomain.getAid());
      } // if
      else {
        _properties[0] = aSecurityDomain.getCardComponentProperties(_searchCriteria, _subset, _aid);
        aTaskEngine.updateCardComponentProperties(_properties[0], _subset, aSecurityDomain.getAid());
      }
    }
  }


  /**
   * Returns the card component properties if getStatus was executed before with the IssuerSecurityDomain as
   * selected security domain.
   *
   * @return The card component properties the GetStatusTask response or null if getStatus was not executed
   *         before or an error occurred.
   */
  public ICardComponentProperties[] getCardComponentProperties() {
    return _properties;
  }


  /**
   * {@inheritDoc}
   */
  public void loadXml(Element aElement) throws XmlLoadException {
    try {
      _name = aElement.getAttribute(Xml.NameAttributeName);
      // Only the first status subset of the parsed attribute is kept. If there is none, the
      // resulting exception is wrapped as an XmlLoadException below.
      _subset = CardComponentSubset.from(aElement.getAttribute(Xml.SubsetAttributeName)).getStatusSubsets()[0];

      Element ence = Util.Dom.getElementByTagNameNs(aElement, Xml.AidElementName);
      if (ence == null) {
        _aid = null;
      }
      else {
        _aid = new Aid(ence);
      }

      Element encsc = Util.Dom.getElementByTagNameNs(aElement, Xml.SearchCriteriaElementName);
      if (encsc == null) {
        _searchCriteria = null;
      }
      else {
        _searchCriteria = new Bytes(encsc);
      }
    }
    catch(XmlLoadException e) {
      throw e;
    }
    catch(Exception e) {
      throw new XmlLoadException(this, e);
    }
  }


  /**
   * {@inheritDoc}
   */
  public Element saveXml(Element aParent, String aDefaultNamespace, String aDefaultPrefix, String aElementName) throws XmlSaveException {
    try {
      Element element = Util.Dom.createElementNs(aParent,
        aDefaultNamespace, aDefaultPrefix, aElementName, Xml.ElementName);

      if (_name.length() > 0) {
        element.setAttribute(Xml.NameAttributeName, _name);
      }
      element.setAttribute(Xml.SubsetAttributeName, CardComponentSubset.from(_subset).toString());
      // A null or empty AID and empty search criteria are not written. loadXml then reads them
      // back as null, which internalExecute treats the same as empty.
      if (_aid != null && !_aid.isEmpty()) {
        new Bytes(_aid).saveXml(element, aDefaultNamespace, aDefaultPrefix, Xml.AidElementName);
      }
      if (_searchCriteria != null && !_searchCriteria.isEmpty()) {
        new Bytes(_searchCriteria).saveXml(element, aDefaultNamespace, aDefaultPrefix, Xml.SearchCriteriaElementName);
      }

      aParent.appendChild(element);

      return element;
    }
    catch(Exception e) {
      throw new XmlSaveException(this, e);
    }
  }


  /**
   * {@inheritDoc}
   */
  public void toSourceCode(ITaskCodeGenerationContext aCodeGenerationContext) {
    String idr;

    // Nothing is generated unless the context accepts a task that runs on a security domain.
    if (!aCodeGenerationContext.checkState(ICardComponent.Type.SecurityDomain, this)) {
      return;
    }

    idr = aCodeGenerationContext.addImport(ICardComponentProperties.class);
    String idr2 = aCodeGenerationContext.addImport(ICardComponent.Subset.class);
    StringBuffer buffer = new StringBuffer();

    // The generated call mirrors internalExecute, with arguments in the order criteria, subset,
    // AID. For task number 3 without an AID it reads: <type>[] properties3 =
    // <applet>.getCardComponentProperties(<subset field>);
    if (_aid == null || _aid.isEmpty()) {
      buffer.append(idr).append("[] properties").append(aCodeGenerationContext.getTaskNumber()).append(" = ");
      buffer.append(aCodeGenerationContext.getApplet()).append(".getCardComponentProperties(");
      if (_searchCriteria != null && !_searchCriteria.isEmpty()) {
        buffer.append(_searchCriteria.toSourceCode(aCodeGenerationContext)).append(", ");
      }
      buffer.append(idr2).append(".").append(Util.getStaticFieldName(ICardComponent.Subset.class, _subset)).append(");");
    } // if
    else {
      buffer.append(idr).append(" properties").append(aCodeGenerationContext.getTaskNumber()).append(" = ");
      buffer.append(aCodeGenerationContext.getApplet()).append(".getCardComponentProperties(");
      if (_searchCriteria != null && !_searchCriteria.isEmpty()) {
        buffer.append(_searchCriteria.toSourceCode(aCodeGenerationContext)).append(", ");
      }
      buffer.append(idr2).append(".").append(Util.getStaticFieldName(ICardComponent.Subset.class, _subset));
      buffer.append(", ").append(_aid.toSourceCode(aCodeGenerationContext)).append(");");
    } // else
    aCodeGenerationContext.addTaskCode(buffer.toString());
  }


  /**
   * {@inheritDoc}
   */
  public String toString(boolean inclResult) {
    // The result form is always the empty string.
    if (inclResult) {
      return "";
    }
    StringBuffer buffer = new StringBuffer("Get Status, ");
    buffer.append("Subset: ").append(_subset.toString());
    // Only null is skipped here, so an empty AID or empty search criteria is still printed.
    if (_aid != null) {
      buffer.append("; ").append("Applet: ").append(_aid.toString());
    }
    if (_searchCriteria != null) {
      buffer.append("; ").append("Search Criteria: ").append(_searchCriteria.toString());
    }

    return buffer.toString();
  }
}
