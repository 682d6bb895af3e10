/*
 * Models GlobalPlatform-style privileges as fixed constants, each a bit within one byte of a
 * privilege encoding of up to three bytes, and converts between that encoding, XML elements,
 * readable text and generated Java source. Application privileges are held singly, in a sorted
 * set. Security domain privileges are held only as one of a fixed list of allowed combinations. A
 * GpVersion's "Privileges.Version" property chooses between the one-byte and three-byte layouts,
 * the bit pattern used for each combination, and the display name of some privileges. A
 * GpPrivileges object is filled by exactly one path: the byte constructor, the array constructors,
 * or loadXml. Its getEncoding, saveXml, toSourceCode and toString methods read it back out, each
 * in the comparator's order.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Holds at most one security domain combination and any number of application privileges; equality
 * and hashing use both but ignore the recorded encoding length.
 */
public class GpPrivileges implements IXmlNsSerializable, Serializable
{
    private static final long serialVersionUID = 1925300319761925682L;
    
    /**
     * Base for every privilege constant: a display name plus the byte index and bit mask that mark
     * the privilege in an encoding.
     */
    public static class GpPrivilege implements Serializable
    {
        private static final long serialVersionUID = -180242149933785869L;
        
        private String _name;
        /**
         * Per-version names, indexed 0 to 2; stays null for privileges built with a single name.
         */
        private String[] _names;
        /**
         * Bit mask inside byte _byteNumber, for example 0x10 for Card Lock in byte 0.
         */
        private int _byteEncoding;
        private int _byteNumber;
        
        /**
         * Single-name form; _names stays null, so toString(GpVersion) always returns this name.
         */
        private GpPrivilege(String name, int byteEncoding, int byteNumber)
        {
            _name = name;
            _byteEncoding = byteEncoding;
            _byteNumber = byteNumber;
        }
        
        /**
         * A null entry reuses the previous entry, so names[0] must not be null; the display name
         * joins only the non-null entries with "/".
         */
        private GpPrivilege(String[] names, int byteEncoding, int byteNumber)
        {
            StringBuffer strBuf = new StringBuffer(names[0]);
            _names = new String[names.length];
            _names[0] = names[0];
            
            // Example: {"Default Selected", null, "Card Reset"} gives _names {"Default Selected",
            // "Default Selected", "Card Reset"} and the name "Default Selected/Card Reset".
            for (int i = 1; i < names.length; i++)
            {
                if (names[i] != null)
                {
                    strBuf.append("/").append(names[i]);
                    _names[i] = names[i];
                }
                else
                    _names[i] = _names[i-1];
            }
            
            _name = strBuf.toString();
            _byteEncoding = byteEncoding;
            _byteNumber = byteNumber;
        }
        
        public int getByteEncoding()
        {
            return _byteEncoding;
        }

        public int getByteNumber()
        {
            return _byteNumber;
        }
        
        @Override
        public String toString()
        {
            return _name;
        }
        
        /**
         * Falls back to the joined name when there are no per-version names or no version is
         * given.
         */
        public String toString(GpVersion gpVersion)
        {
            if (_names == null || gpVersion == null)
                return _name;
            
            // The version defaults to 2010100 when the property is missing, which falls into the
            // middle range and selects _names[1].
            int version = gpVersion.getProperties().getIntProperty(
                  "Privileges.Version", 2010100);
            
            // Below 2010000 gives index 0, from 2010000 up to 2020000 gives index 1, and 2020000
            // or more gives index 2.
            if (version < 2010000)
                return _names[0];
            else if (version < 2020000)
                return _names[1];
            else if (version >= 2020000)
                return _names[2];
            else
                return _name;
        }
    }
    
    /**
     * Privileges that an application can hold; each constant also carries the local name of the
     * XML element that stands for it.
     */
    public static class ApplicationPrivilege extends GpPrivilege
    {
        private static final long serialVersionUID = 4251403128675094048L;
        
        /**
         * Registry filled by the constructors as the constants below are built. It must be
         * declared before them, or the first constructor would add to a field that is still null.
         * It is ordered by the shared comparator, so iteration runs by byte index and then from
         * the highest bit down.
         */
        private static final SortedSet _set = new TreeSet(_comparator);
        
        public static final ApplicationPrivilege 
            CardLock = new ApplicationPrivilege(
                "Card Lock", 
                0x10, 
                0, 
                "CardLock"
            );
        
        public static final ApplicationPrivilege 
            CardTerminate = new ApplicationPrivilege(
                "Card Terminate", 
                0x08, 
                0, 
                "CardTerminate"
            );
        
        /**
         * The third-range name differs and the second range reuses the first, so the display name
         * is "Default Selected/Card Reset".
         */
        public static final ApplicationPrivilege 
            DefaultSelected = new ApplicationPrivilege(
               new String[] {
                      "Default Selected", 
                      null, 
                      "Card Reset" }, 
               0x04, 
               0, 
               "DefaultSelected"
            );
        
        /**
         * Display name is "PIN Change/CVM Management"; from version 2020000 on, the second name is
         * repeated because the third entry is null.
         */
        public static final ApplicationPrivilege 
            CvmManagement = new ApplicationPrivilege(
               new String[] {
                      "PIN Change", 
                      "CVM Management", 
                      null }, 
               0x02, 
               0, 
               "PinChangeCvmManagement"
            );
        
        public static final ApplicationPrivilege 
            TrustedPath = new ApplicationPrivilege(
                "Trusted Path", 
                0x80, 
                1, 
                "TrustedPath"
            );
        
        public static final ApplicationPrivilege 
            TokenVerification = new ApplicationPrivilege(
                "Token Verification", 
                0x20, 
                1, 
                "TokenVerification"
            );
        
        public static final ApplicationPrivilege 
            GlobalDelete = new ApplicationPrivilege(
                "Global Delete", 
                0x10, 
                1, 
                "GlobalDelete"
            );
        
        public static final ApplicationPrivilege 
            GlobalLock = new ApplicationPrivilege(
                "Global Lock", 
                0x08, 
                1, 
                "GlobalLock"
            );
        
        public static final ApplicationPrivilege 
            GlobalRegistry = new ApplicationPrivilege(
                "Global Registry", 
                0x04, 
                1, 
                "GlobalRegistry"
            );
        
        public static final ApplicationPrivilege 
            FinalApplication = new ApplicationPrivilege(
                "Final Application", 
                0x02, 
                1, 
                "FinalApplication"
            );
        
        public static final ApplicationPrivilege 
            GlobalService = new ApplicationPrivilege(
                "Global Service", 
                0x01, 
                1, 
                "GlobalService"
            );
        
        public static final ApplicationPrivilege 
            ReceiptGeneration = new ApplicationPrivilege(
                "Receipt Generation", 
                0x80, 
                2, 
                "ReceiptGeneration"
            );
        
        public static final ApplicationPrivilege 
            GlobalActivation = new ApplicationPrivilege(
                "Ciphered Load File Data Block",
                0x40, 
                2,
                "GlobalActivation"
            );
        
        public static final ApplicationPrivilege 
            ContactlessActivation = new ApplicationPrivilege(
                "Contactless Activation", 
                0x20, 
                2, 
                "ContactlessActivation"
            );
        
        public static final ApplicationPrivilege 
            ContactlessSelfActivation = new ApplicationPrivilege(
                "Contactless Self Activation", 
                0x10, 
                2, 
                "ContactlessSelfActivation"
            );
        
        /**
         * Local name used when this privilege is written as an XML element and when one is read
         * back.
         */
        private String _xmlElementName;
        
        /**
         * Linear search of the registry by the element's local name; a name that matches no
         * constant raises XmlLoadException.
         */
        private static ApplicationPrivilege from(Element element)
                throws XmlLoadException
        {
            Iterator i = ApplicationPrivilege.iterator();
            
            while (i.hasNext())
            {
                ApplicationPrivilege applPrivilege = 
                      (ApplicationPrivilege) i.next();
                
                if (applPrivilege.getXmlElementName().equals(
                      Util.Dom.getLocalName(element)))
                    return applPrivilege;
            }
            
            throw new XmlLoadException(
                  "illegal application privilege element name: " + 
                  Util.Dom.getLocalName(element), 
                  null);
        }
        
        private static Iterator iterator()
        {
            return _set.iterator();                
        }
        
        /**
         * Both constructors register the new constant in _set, which is how iterator(),
         * from(Element) and the bit scans in GpPrivileges find it.
         */
        private ApplicationPrivilege(String name, int byteEncoding,
                int byteNumber, String xmlElementName)
        {
            super(name, byteEncoding, byteNumber);
            _xmlElementName = xmlElementName;
            _set.add(this);
        }
        
        private ApplicationPrivilege(String[] names, int byteEncoding,
                int byteNumber, String xmlElementName)
        {
            super(names, byteEncoding, byteNumber);
            _xmlElementName = xmlElementName;
            _set.add(this);
        }
        
        private String getXmlElementName()
        {
            return _xmlElementName;    
        }
        
        /**
         * Writes the privilege as an empty child element named after it, appends it to the given
         * parent and returns the child; any failure is wrapped in XmlSaveException.
         */
        private Element saveXml(Element element, String namespaceUri,
                String prefix) throws XmlSaveException
        {
            try
            {
                Element applPrivilegeElement = Util.Dom.createElementNs(element, 
                      namespaceUri, prefix, _xmlElementName);
                element.appendChild(applPrivilegeElement);

                return applPrivilegeElement;
            }
            catch (Exception e)
            {
                throw new XmlSaveException(this, e);
            }
        }
    }
    
    /**
     * Single security domain privilege bits. These are not stored on their own; they are grouped
     * into the SecurityDomainPrivileges combinations.
     */
    public static class SecurityDomainPrivilege extends GpPrivilege
    {
        private static final long serialVersionUID = 1579338646073912964L;
        
        public static final SecurityDomainPrivilege
            SecurityDomain = new SecurityDomainPrivilege(
                "Security Domain", 
                0x80, 
                0
            );
        
        public static final SecurityDomainPrivilege
            DapVerification = new SecurityDomainPrivilege(
                "DAP Verification", 
                0x40, 
                0
            );
        
        public static final SecurityDomainPrivilege
            MandatedDapVerification = new SecurityDomainPrivilege(
                "Mandated DAP Verification", 
                0x01,
                0
            );
        
        public static final SecurityDomainPrivilege
            DelegatedManagement = new SecurityDomainPrivilege(
                "Delegated Management", 
                0x20, 
                0
            );
        
        /**
         * The only one in byte 1; none of these bits overlap an application privilege bit in the
         * same byte, so merging both kinds into one comparator-ordered set loses nothing.
         */
        public static final SecurityDomainPrivilege
            AuthorizedManagement = new SecurityDomainPrivilege(
                "Authorized Management", 
                0x40, 
                1
            );
        
        private SecurityDomainPrivilege(String name, int byteEncoding,
                int byteNumber)
        {
            super(name, byteEncoding, byteNumber);
        }
    }

    /**
     * One allowed combination of security domain privileges. Each constant has its own three-byte
     * bit pattern for versions below 2010000 and one for later versions, plus an XML element name.
     */
    public static class SecurityDomainPrivileges implements Serializable
    {        
        private static final long serialVersionUID = 790661490656239412L;
        
        /**
         * Registry filled by the constructor, so it must be declared before the constants. Within
         * each version range, no two patterns are equal, so the unordered iteration of this
         * HashSet cannot change which constant a lookup finds.
         */
        private static final Set _set = new HashSet();
        
        /**
         * Covers every bit used by any combination pattern: 0x800000, 0x400000, 0x200000, 0x010000
         * and 0x004000. Application privilege bits are masked off before the lookup.
         */
        private static final int _encodingMask = 0xe14000;
        
        /**
         * Reads the "SecurityDomain" element written by saveXml. No child element means the plain
         * SecurityDomain combination; exactly one child is matched by local name.
         */
        private static SecurityDomainPrivileges from(Element element)
                throws XmlLoadException
        {
            Element[] elements = Util.Dom.getChildElements(element);
            
            if (elements.length == 0)
                return SecurityDomainPrivileges.SecurityDomain;
            
            // More than one child cannot come from saveXml, which writes at most one, so it is
            // rejected.
            if (elements.length > 1)
                throw new XmlLoadException(
                      "illegal security domain privileges", 
                      null);
            
            Iterator i = _set.iterator();
            
            while (i.hasNext())
            {
                SecurityDomainPrivileges sdPrivileges = 
                    (SecurityDomainPrivileges) i.next();
                      
                if (sdPrivileges.getXmlElementName().equals(
                        Util.Dom.getLocalName(elements[0])))
                    return sdPrivileges;
            }
            
            throw new XmlLoadException(
                  "illegal security domain privileges", 
                  null);
        }
        
        /**
         * Maps raw privilege bytes to a combination, or to null when no security domain bit is
         * set. Bits that match no allowed combination raise IllegalArgumentException.
         */
        private static SecurityDomainPrivileges from(Bytes bytes, 
                GpVersion gpVersion)
        {
            int encodingPattern = 0;
            int privBytes = 0;
            
            // A one-byte encoding is extended to three bytes on a copy, so the caller's Bytes is
            // not changed and the masks line up with a three-byte value.
            if (bytes.getLength() < 3)
            {
                Bytes pBytes = (Bytes) bytes.clone();
                pBytes.setLength(3);
                privBytes = pBytes.toInt();
            }
            else
                privBytes = bytes.toInt();
            
            // Example: with version 2010100, a three-byte value 0xA01000 (Card Lock plus
            // DelegatedManagement bits) masks to 0xA00000. That equals the later-version pattern
            // of SecurityDomainDelegatedManagement.
            encodingPattern = privBytes & SecurityDomainPrivileges._encodingMask;
            
            if (encodingPattern == 0)
                return null; // no security domain privileges
            
            Iterator i = _set.iterator();
            
            while (i.hasNext())
            {
                SecurityDomainPrivileges sdPrivileges = 
                    (SecurityDomainPrivileges) i.next();
                
                // The pattern is compared to the version-specific one. With a version below
                // 2010000, the same 0xA00000 would match nothing and throw, because that
                // combination's pattern there is 0x200000.
                if (sdPrivileges.getEncodingPattern(gpVersion) == encodingPattern)
                    return sdPrivileges;
            }
            
            throw new IllegalArgumentException(
                  "illegal security domain privilege encoding");
        }
        
        /**
         * The arguments after the element name are the pattern used from version 2010000 on, then
         * the pattern used below it. For this combination the two are the same.
         */
        public static final SecurityDomainPrivileges SecurityDomain =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain }, 
                "SecurityDomain", 
                0x800000, 
                0x800000);
        
        public static final SecurityDomainPrivileges SecurityDomainDapVerification =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain, 
                        SecurityDomainPrivilege.DapVerification }, 
                "DapVerification", 
                0xc00000, 
                0xc00000);
        
        public static final SecurityDomainPrivileges SecurityDomainMandatedDapVerification =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain, 
                        SecurityDomainPrivilege.MandatedDapVerification }, 
                "MandatedDapVerification", 
                0xc10000, 
                0x810000);
        
        /**
         * Below version 2010000 the delegated management combinations leave out the 0x800000 bit,
         * so the two patterns differ.
         */
        public static final SecurityDomainPrivileges SecurityDomainDelegatedManagement =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain,
                        SecurityDomainPrivilege.DelegatedManagement }, 
                "DelegatedManagement", 
                0xa00000, 
                0x200000);
        
        public static final SecurityDomainPrivileges SecurityDomainDelegatedManagementDapVerification =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain,
                        SecurityDomainPrivilege.DelegatedManagement,
                        SecurityDomainPrivilege.DapVerification }, 
                "DelegatedManagementDapVerification", 
                0xe00000, 
                0x600000);
        
        public static final SecurityDomainPrivileges SecurityDomainDelegatedManagementMandatedDapVerification =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain,
                        SecurityDomainPrivilege.DelegatedManagement,
                        SecurityDomainPrivilege.MandatedDapVerification }, 
                "DelegatedManagementMandatedDapVerification", 
                0xe10000, 
                0x210000);
        
        public static final SecurityDomainPrivileges SecurityDomainAuthorizedManagement =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain, 
                        SecurityDomainPrivilege.AuthorizedManagement }, 
                "AuthorizedManagement", 
                0x804000, 
                0x804000);
        
        public static final SecurityDomainPrivileges SecurityDomainAuthorizedManagementDapVerification =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain,
                        SecurityDomainPrivilege.AuthorizedManagement,
                        SecurityDomainPrivilege.DapVerification }, 
                "AuthorizedManagementDapVerification", 
                0xc04000, 
                0xc04000);
        
        public static final SecurityDomainPrivileges SecurityDomainAuthorizedManagementMandatedDapVerification =
            new SecurityDomainPrivileges(
                new SecurityDomainPrivilege[] { 
                        SecurityDomainPrivilege.SecurityDomain,
                        SecurityDomainPrivilege.AuthorizedManagement,
                        SecurityDomainPrivilege.MandatedDapVerification }, 
                "AuthorizedManagementMandatedDapVerification", 
                0xc14000, 
                0x814000);
        
        /**
         * Pattern used when the version is 2010000 or more; _encoding201 is used below that. See
         * getEncodingPattern.
         */
        private int _encoding211;
        private int _encoding201;
        
        /**
         * The first entry is always SecurityDomain in the constants; toString relies on index 0
         * existing.
         */
        private SecurityDomainPrivilege[] _privileges;
        private String _xmlElementName;
        
        private SecurityDomainPrivileges(SecurityDomainPrivilege[] privileges, 
                String xmlElementName, int encoding211, int encoding201)
        {
            _privileges = privileges;
            _xmlElementName = xmlElementName;
            _encoding211 = encoding211;
            _encoding201 = encoding201;
            _set.add(this);
        }
        
        /**
         * Three-byte form of the version-specific pattern, which GpPrivileges.getEncoding then ORs
         * application bits into.
         */
        private Bytes getEncoding(GpVersion gpVersion)
        {
            return new Bytes((long) getEncodingPattern(gpVersion), 3);
        }
        
        private int getEncodingPattern(GpVersion gpVersion)
        {
            int version = gpVersion.getProperties().getIntProperty(
                  "Privileges.Version",
                  2010100);
            
            // A missing version property defaults to 2010100, so _encoding211 is used.
            return (version < 2010000) ? _encoding201 : _encoding211;
        }
        
        private String getXmlElementName()
        {
            return _xmlElementName;        
        }
        
        /**
         * Folds the member privileges' hash codes in array order, starting from 17 and multiplying
         * by 37 each step.
         */
        public int hashCode()
        {
            int hash = 17;
            
            for (int i = 0; i < _privileges.length; i++)
                hash = 37 * hash + _privileges[i].hashCode();
            
            return hash;
        }

        /**
         * Checks membership by reference against the constants in this combination.
         */
        public boolean hasPrivilege(SecurityDomainPrivilege privilege)
        {
            for (int count = 0; count < _privileges.length; count++)
            {
                if (privilege == _privileges[count])
                    return true;
            }
            
            return false;
        }

        /**
         * Returns a copy of the array, so callers cannot reorder or replace this constant's
         * members.
         */
        public SecurityDomainPrivilege[] getPrivileges()
        {
            return (SecurityDomainPrivilege[]) _privileges.clone();
        }

        /**
         * Always writes an element named "SecurityDomain". A child named after the combination is
         * added only when it has more than one member, which from(Element) reads back as the same
         * constant.
         */
        private Element saveXml(Element element, String namespaceUri, 
                String prefix) throws XmlSaveException
        {
            try
            {
                Element domainPrivilegesElement = Util.Dom.createElementNs(
                      element, 
                      namespaceUri, 
                      prefix, 
                      SecurityDomain.getXmlElementName());
                
                if (_privileges.length > 1)
                    domainPrivilegesElement.appendChild(
                          Util.Dom.createElementNs(domainPrivilegesElement, 
                                namespaceUri, prefix, _xmlElementName));
                
                element.appendChild(domainPrivilegesElement);
                
                return domainPrivilegesElement;
            }
            catch (Exception e)
            {
                throw new XmlSaveException(this, e);
            }        
        }

        /**
         * Example: SecurityDomain, DelegatedManagement and DapVerification give "Security Domain
         * with Delegated Management and DAP Verification"; a single member gives just its name.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(_privileges[0]);
            
            if (_privileges.length > 1)
            {
                sb.append(" with ");
                
                // Joins the middle members with " and "; the last member is appended after the
                // loop so that no trailing separator is left.
                for (int c = 1; c < _privileges.length - 1; c++)
                {
                    sb.append(_privileges[c].toString());
                    sb.append(" and ");
                }
                
                sb.append(_privileges[_privileges.length - 1].toString());                
            }
            
            return sb.toString();
        }
        
        /**
         * Same layout as toString(), but each member uses its per-version name.
         */
        public String toString(GpVersion version)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(_privileges[0].toString(version));
            
            if (_privileges.length > 1)
            {
                sb.append(" with ");
                
                for (int c = 1; c < _privileges.length - 1; c++)
                {
                    sb.append(_privileges[c].toString(version));
                    sb.append(" and ");
                }
                
                sb.append(_privileges[_privileges.length - 1].toString(version));                
            }
            
            return sb.toString();
        }
    }
    
    /**
     * Orders privileges by byte index ascending, then by bit mask descending. It is shared by
     * every sorted set in this file, so encoding, XML and text output all follow that order.
     */
    private static GpPrivilegeComparator _comparator = 
        new GpPrivilegeComparator();
    
    /**
     * A privilege counts as supported when the "Privileges.Appl.Set" bytes have its bit set at its
     * byte index. Indexes past the end of those bytes are skipped. The one-byte default of zero
     * yields an empty array.
     */
    public static ApplicationPrivilege[] getSupportedApplicationPrivileges(
           GpVersion gpVersion)
    {
        Bytes applBytes = gpVersion.getProperties().getBytesProperty(
                "Privileges.Appl.Set",
                new Bytes("00"));
        
        Set privileges = new TreeSet(_comparator);
        
        Iterator i = ApplicationPrivilege.iterator();
        
        while (i.hasNext())
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege) i.next();
            int byteNumber = privilege.getByteNumber();
            
            if (byteNumber < applBytes.getLength())
            {
                if ((applBytes.get(byteNumber) & privilege
                        .getByteEncoding()) == privilege.getByteEncoding())
                    privileges.add(privilege);
            }
        }
        
        return (ApplicationPrivilege[]) privileges.toArray(
                new ApplicationPrivilege[privileges.size()
                ]);
    }
    
    /**
     * Each ":"-separated entry of "Privileges.Sd.Set" is parsed as Bytes and mapped by
     * SecurityDomainPrivileges.from. An entry with no security domain bits gives a null element,
     * and an entry with an unknown pattern throws IllegalArgumentException.
     */
    public static SecurityDomainPrivileges[] getSupportedSecurityDomainPrivileges(
           GpVersion gpVersion)
    {
        String sdStrings[] = Legacy.split(gpVersion.getProperties()
                .getStringProperty(
                "Privileges.Sd.Set",
                ""), ":");
        
        SecurityDomainPrivileges[] sdPrivileges = 
            new SecurityDomainPrivileges[sdStrings.length]; 
            
        for (int i = 0; i < sdStrings.length; i++)
        {
            sdPrivileges[i] = SecurityDomainPrivileges.from(
                    new Bytes(sdStrings[i]), gpVersion);
        }
        
        return sdPrivileges;
    }
    
    /**
     * Two privileges with the same byte index and mask compare as equal, so a sorted set keeps
     * only one of them; no two constants in this file share both values.
     */
    private static class GpPrivilegeComparator implements Serializable, 
            Comparator
    {
        private static final long serialVersionUID = 2779635493049726132L;

        public int compare(Object o1, Object o2)
        {
            GpPrivilege a = (GpPrivilege) o1;
            GpPrivilege b = (GpPrivilege) o2;
            
            int ret = a.getByteNumber() - b.getByteNumber();
            
            // The bit order is reversed so higher bits come first. Example: Card Lock (0, 0x10)
            // sorts before Card Terminate (0, 0x08), and both sort before Trusted Path (1, 0x80).
            return (ret != 0) ? ret : b.getByteEncoding() - a.getByteEncoding();
        }

        /**
         * Treats any two instances of this comparator as equal.
         */
        public boolean equals(Object obj)
        {
            return (obj instanceof GpPrivilegeComparator) ? 
                  true : super.equals(obj);
        }
    }
    
    public interface Xml
    {
        public static final XmlElementName ElementName =
            new XmlElementName("Privileges");
    }
    
    /**
     * Null means the holder is not a security domain; otherwise one of the shared combination
     * constants.
     */
    private SecurityDomainPrivileges _securityDomainPrivileges;
    /**
     * Sorted with the shared comparator, so duplicates by byte index and mask collapse into one
     * entry.
     */
    private SortedSet _applicationPrivileges;
    /**
     * 1 or 3 when built from bytes, 0 for every other construction path; getEncoding uses it to
     * keep a one-byte input at one byte on later versions.
     */
    private int _encodingLength;
    
    /**
     * Empty privileges: getEncoding then returns all-zero bytes and toString returns "None".
     */
    public GpPrivileges()
    {
        _applicationPrivileges = new TreeSet(_comparator);
    }
    
    public GpPrivileges(Bytes bytes, GpVersion gpVersion)
    {
        this(bytes, gpVersion, null);
    }
    
    /**
     * Decodes raw privilege bytes. Application bits are read one by one, and the security domain
     * bits must form one of the allowed combinations. An Issuer Security Domain is given extra
     * handling for implicit bits and for specific card types.
     */
    public GpPrivileges(Bytes bytes, GpVersion gpVersion, 
            ICardComponent.Type componentType)
    {
        GpCardType cardType = GpEnvironment.getCardType();
        
        int version = gpVersion.getProperties().getIntProperty(
                "Privileges.Version", 2010100);
        
        // Allowed lengths are 1, or 3 when the version is 2020000 or more. Example: three bytes at
        // the default version 2010100 are rejected.
        if (bytes.getLength() != 1 && (version < 2020000 || 
                bytes.getLength() != 3))
            throw new IllegalArgumentException("illegal encoding length");
        
        _encodingLength = bytes.getLength();
        
        Bytes privBytes = bytes;
        
        // A one-byte Issuer Security Domain encoding on version 2020000 or later is widened on a
        // copy and ORed with the configured implicit bits. The default of three zero bytes adds
        // nothing.
        if (version >= 2020000 && _encodingLength == 1 && 
                componentType == ICardComponent.Type.IssuerSecurityDomain)
        {
            privBytes = (Bytes) bytes.clone();
            privBytes.setLength(3);
            privBytes.or(gpVersion.getProperties().getBytesProperty(
                    "Privileges.Gp22.Isd.Implicit", new Bytes("00 00 00")));
        }
        
        _applicationPrivileges = new TreeSet(_comparator);
        
        Iterator i = ApplicationPrivilege.iterator();
        
        while (i.hasNext())
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege) i.next();
            int byteNumber = privilege.getByteNumber();

            // With a one-byte encoding, only the byte 0 privileges can be found here.
            if (byteNumber < privBytes.getLength())
            {
                // For these two card types, the forced names are matched against toString(), which
                // for Default Selected is the joined "Default Selected/Card Reset". Token
                // Verification and Receipt Generation sit in bytes 1 and 2, so they are forced in
                // only when privBytes has three bytes.
                if (componentType == ICardComponent.Type.IssuerSecurityDomain)
                {
                    // on SmartsimV34/V35 cards some ISD privileges are always
                    // added and others are never reported
                    if (((privBytes.get(byteNumber) & privilege
                            .getByteEncoding()) == privilege
                            .getByteEncoding()) ||
                            ((cardType.getId().equalsIgnoreCase("SmartsimV34") ||
                            cardType.getId().equalsIgnoreCase("SmartsimV35")) &&
                            (privilege.toString().equals("Token Verification") ||
                            privilege.toString().equals("Receipt Generation") ||
                            privilege.toString().equals("Default Selected/Card Reset"))))
                    {
                        // This filter applies after the bit test, so on these card types Card Lock
                        // and PIN Change/CVM Management are dropped even when their bits are set.
                        if (cardType.getId().equalsIgnoreCase("SmartsimV34") ||
                                cardType.getId().equalsIgnoreCase("SmartsimV35"))
                        {
                           if (!(privilege.toString().equals("PIN Change/CVM Management") ||
                                 privilege.toString().equals("Card Lock")))
                               _applicationPrivileges.add(privilege);
                        }
                        else
                            _applicationPrivileges.add(privilege);
                    }
                }
                else
                {
                    if ((privBytes.get(byteNumber) & privilege
                            .getByteEncoding()) == privilege.getByteEncoding())
                        _applicationPrivileges.add(privilege);
                }
            }
        }
        
        // Uses the possibly widened bytes, so implicit Issuer Security Domain bits can change the
        // combination found. A null result means no security domain bits; unknown combinations
        // throw IllegalArgumentException.
        _securityDomainPrivileges = SecurityDomainPrivileges.from(privBytes,
                gpVersion);
    }
    
    public GpPrivileges(ApplicationPrivilege[] applicationPrivileges)
    {
        this(applicationPrivileges, null);
    }
    
    /**
     * Either argument may be null; a null array gives no application privileges, and the array's
     * order does not matter because the set sorts them.
     */
    public GpPrivileges(ApplicationPrivilege[] applicationPrivileges,
           SecurityDomainPrivileges securityDomainPrivileges)
    {
        _securityDomainPrivileges = securityDomainPrivileges;
        
        _applicationPrivileges = new TreeSet(_comparator);
        
        if (applicationPrivileges != null)
        {
            for (int i = 0; i < applicationPrivileges.length; i++)
                _applicationPrivileges.add(applicationPrivileges[i]);
        }
    }
    
    public GpPrivileges(SecurityDomainPrivileges securityDomainPrivileges)
    {
        this(null, securityDomainPrivileges);
    }
    
    /**
     * Starts from the empty state of the no-argument constructor, so loadXml has a set to clear
     * and fill.
     */
    public GpPrivileges(Element element) throws XmlLoadException
    {
        this();
        
        loadXml(element);
    }
    
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        
        if (!(obj instanceof GpPrivileges))
            return false;
        
        GpPrivileges privileges = (GpPrivileges) obj;
        
        // Combinations are compared by reference against the shared constants.
        if (_securityDomainPrivileges != privileges._securityDomainPrivileges)
            return false;
        
        // Set equality, so the order in which privileges were added is irrelevant.
        if (!_applicationPrivileges.equals(privileges._applicationPrivileges))
            return false;
        
        return true;
    }
    
    public ApplicationPrivilege[] getApplicationPrivileges()
    {
        return (ApplicationPrivilege[]) _applicationPrivileges
                .toArray(new ApplicationPrivilege[_applicationPrivileges
                .size()]);
    }
    
    /**
     * Builds three bytes from the combination pattern, or from zeros, then ORs each application
     * bit into its byte. Example at version 2010100: DelegatedManagement with Card Lock gives 0xA0
     * | 0x10 = 0xB0 in byte 0.
     */
    public Bytes getEncoding(GpVersion gpVersion)
    {
        Bytes result = null;
        
        if (_securityDomainPrivileges != null)
            result = _securityDomainPrivileges.getEncoding(gpVersion);
        else
            result = new Bytes(3);
        
        Iterator i = _applicationPrivileges.iterator();
        
        while (i.hasNext())
        {
            ApplicationPrivilege applicationPrivilege
                = (ApplicationPrivilege) i.next();
            
            int byteNumber = applicationPrivilege.getByteNumber();
            result.set(byteNumber, result.get(byteNumber) |
                    applicationPrivilege.getByteEncoding());
        }
        
        int version = gpVersion.getProperties().getIntProperty(
                "Privileges.Version", 2010100);
        
        // Cut to one byte below version 2020000, or when the object was decoded from one byte. Any
        // privilege in bytes 1 or 2 is then absent from the result.
        if (version < 2020000 || _encodingLength == 1)
            result.setLength(1);
    
        return result;
    }
    
    public SecurityDomainPrivileges getSecurityDomainPrivileges()
    {
        return _securityDomainPrivileges;
    }
    
    /**
     * Merges both kinds into one comparator-ordered array. The security domain bits never share a
     * byte index and mask with an application privilege, so none are dropped.
     */
    public GpPrivilege[] getPrivileges()
    {
        Set privileges = new TreeSet(_comparator);
        privileges.addAll(_applicationPrivileges);
        
        if (_securityDomainPrivileges != null)
        {
            SecurityDomainPrivilege[] sdPrivileges = 
                _securityDomainPrivileges.getPrivileges();
            
            for (int i = 0; i < sdPrivileges.length; i++)
                privileges.add(sdPrivileges[i]);
        }
        
        return (GpPrivilege[]) privileges.toArray(new GpPrivilege[privileges
                .size()]);
    }
    
    /**
     * Combines the set's hash with the combination's; a null combination adds 0, which matches
     * equals treating two nulls as equal.
     */
    public int hashCode()
    {
        return 37
                * (37 * 17 + _applicationPrivileges.hashCode())
                + ((_securityDomainPrivileges != null) ? _securityDomainPrivileges
                        .hashCode() : 0);
    }

    public boolean hasPrivilege(ApplicationPrivilege privilege)
    {
        return _applicationPrivileges.contains(privilege);
    }
    
    /**
     * False for non-security-domain holders instead of a null dereference.
     */
    public boolean hasPrivilege(SecurityDomainPrivilege privilege)
    {
        if (_securityDomainPrivileges == null)
            return false;
        
        return _securityDomainPrivileges.hasPrivilege(privilege);
    }
    
    public boolean isSecurityDomain()
    {
        return _securityDomainPrivileges != null;
    }
    
    /**
     * Replaces the whole state, including resetting the encoding length to 0. If a child element
     * fails to parse, the privileges read before it stay set and the error is wrapped in
     * XmlLoadException.
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _securityDomainPrivileges = null;
            _applicationPrivileges.clear();
            _encodingLength = 0;
            
            Element[] elements = Util.Dom.getChildElements(element);
            
            if (elements.length == 0)
                return;

            int index = 0;
            
            // Only the first child may be the security domain element, which matches the order
            // saveXml writes; a later "SecurityDomain" child would fail as an unknown application
            // privilege.
            if (SecurityDomainPrivileges.SecurityDomain.getXmlElementName()
                    .equals(Util.Dom.getLocalName(elements[index])))
                _securityDomainPrivileges = SecurityDomainPrivileges
                        .from(elements[index++]);
            
            for (; index < elements.length; index++)
                _applicationPrivileges.add(ApplicationPrivilege
                        .from(elements[index]));
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }
    
    public Element saveXml(Element element) throws XmlSaveException
    {
        return saveXml(element, null /* default namespace uri */, 
                       null /* default prefix */, null /* default element name */);
    }

    public Element saveXml(Element element, String localName)
            throws XmlSaveException
    {
        return saveXml(element, null /* default namespace uri */,
                       null /* default prefix */, localName);
    }

    /**
     * Writes the security domain element first and then one element per application privilege in
     * comparator order, which is the layout loadXml expects.
     */
    public Element saveXml(Element element, String namespaceUri, String prefix,
            String localName) throws XmlSaveException
    {
        try
        {
            Element privilegesElement = Util.Dom.createElementNs(element, 
                  namespaceUri, prefix, localName, Xml.ElementName);
            
            if (_securityDomainPrivileges != null)
                _securityDomainPrivileges.saveXml(privilegesElement, namespaceUri,
                        prefix);
            
            Iterator i = _applicationPrivileges.iterator();
            
            while (i.hasNext())
            {
                ApplicationPrivilege applPrivilege = (ApplicationPrivilege) i.next();
                applPrivilege.saveXml(privilegesElement, namespaceUri, prefix);
            }
            
            element.appendChild(privilegesElement);
            
            return privilegesElement;
        }
        catch (XmlSaveException e)
        {
            // Passes XmlSaveException from the nested writers through unchanged instead of
            // wrapping it a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }
    
    /**
     * Emits a Java declaration that rebuilds this object through one of the public constructors.
     * Example: only SecurityDomain gives "new
     * GpPrivileges(SecurityDomainPrivileges.SecurityDomain);" and an empty object gives "new
     * GpPrivileges();".
     */
    public void toSourceCode(ICodeGenerationContext codeGenContext)
    {
        String typeName = codeGenContext.addImport(this.getClass());
        
        StringBuffer strBuf = new StringBuffer();
        
        strBuf.append(typeName).append(" ").append(codeGenContext.getVariable())
              .append(" = new ").append(typeName).append("(");
        
        // The application privileges become an array literal, one constant per line with "\r\n"
        // breaks. Util.getStaticFieldName supplies each constant's field name.
        if (!_applicationPrivileges.isEmpty())
        {
            String entryTypeName = codeGenContext.addImport(
                    ApplicationPrivilege.class);
            
            strBuf.append("new ").append(entryTypeName).append("[] {\r\n");
        
            Iterator i = _applicationPrivileges.iterator();
            
            while (i.hasNext())
            {
                ApplicationPrivilege privilege = (ApplicationPrivilege) i.next();
                
                strBuf.append(codeGenContext.getIndent(2)).append(entryTypeName)
                      .append(".").append(Util.getStaticFieldName(privilege));
                
                if (i.hasNext())
                    strBuf.append(",\r\n");
                else
                    strBuf.append("\r\n");
            }
            
            strBuf.append("}");
            
            // A comma is needed only when a second argument follows the array.
            if (_securityDomainPrivileges != null)
                strBuf.append(", ");
        }
        
        if (_securityDomainPrivileges != null)
            strBuf.append(codeGenContext.addImport(
                    SecurityDomainPrivileges.class)).append(".").append(
                    Util.getStaticFieldName(_securityDomainPrivileges));
        
        strBuf.append(");");       
        
        codeGenContext.addCodeFragment(strBuf.toString());
    }
    
    /**
     * Example: SecurityDomain with Card Lock and Global Delete gives "Security Domain, Card Lock,
     * Global Delete"; with no privileges at all it gives "None".
     */
    public String toString()
    {
        if ((_securityDomainPrivileges == null) && _applicationPrivileges.isEmpty())
            return "None";
        
        StringBuffer buffer = new StringBuffer();
        
        if (_securityDomainPrivileges != null)
        {
            buffer.append(_securityDomainPrivileges.toString());
            
            if (!_applicationPrivileges.isEmpty())
                buffer.append(", ");
        }
        
        Iterator i = _applicationPrivileges.iterator();
        
        while (i.hasNext())
        {
            buffer.append(i.next().toString());
            
            if (i.hasNext())
                buffer.append(", ");
        }
        

        return buffer.toString();        
    }
    
    /**
     * Same layout as toString(), but with per-version names. Example: at version 2020000 or later,
     * Default Selected appears as "Card Reset".
     */
    public String toString(GpVersion gpVersion)
    {
        if ((_securityDomainPrivileges == null) && _applicationPrivileges.isEmpty())
            return "None";
        
        StringBuffer buffer = new StringBuffer();
        
        if (_securityDomainPrivileges != null)
        {
            buffer.append(_securityDomainPrivileges.toString(gpVersion));
            
            if (!_applicationPrivileges.isEmpty())
                buffer.append(", ");
        }
        
        Iterator i = _applicationPrivileges.iterator();
        
        while (i.hasNext())
        {
            ApplicationPrivilege privilege = (ApplicationPrivilege) i.next();
            
            buffer.append(privilege.toString(gpVersion));
            
            if (i.hasNext())
                buffer.append(", ");
        }
        

        return buffer.toString();        
    }
}
