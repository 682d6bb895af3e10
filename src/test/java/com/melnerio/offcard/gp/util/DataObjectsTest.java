/*
 * Exercises the GlobalPlatform data object classes without a card. InstallParametersField parses
 * and re-encodes its TLVs, and GpPrivileges decodes privilege bytes depending on GP version and
 * component type. GpCardRecognitionData is read from a GET DATA 66 answer, and GpLifeCycleState
 * decodes a state byte per component type and version. Privileges are also saved to XML and read
 * back through their element constructor.
 */
package com.melnerio.offcard.gp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The GlobalPlatform data objects: install parameters, privileges by GP version, card recognition
 * data and life cycle states.
 */
public class DataObjectsTest
{
    @Test
    public void installParametersFieldParsesAndEncodesItsTlvs()
    {
        // C9 carries three application parameter bytes, and EF (length 4) wraps C7 02 01 00, the
        // volatile memory quota, which is why the quota reads 0100.
        Bytes encoded = new Bytes("C9 03 01 02 03 EF 04 C7 02 01 00");
        InstallParametersField field = new InstallParametersField(encoded);
        assertEquals(new Bytes("0100"), field.getVolatileMemoryQuota());
        // Re-encoding returns the exact input, so tag order and lengths survive parsing.
        assertEquals(encoded, field.toBytes());
    }

    @Test
    public void privilegesDependOnTheGpVersion() throws Exception
    {
        // 9E has 0x80 (security domain), 0x10 (card lock), 0x08 (card terminate) and further low
        // bits set; trusted path lives in a byte that GP 2.1.1 encodings do not have.
        GpPrivileges isd = new GpPrivileges(new Bytes("9E"), GpVersion.V211, ICardComponent.Type.IssuerSecurityDomain);
        assertTrue(isd.isSecurityDomain());
        assertTrue(isd.hasPrivilege(GpPrivileges.ApplicationPrivilege.CardLock));
        assertTrue(isd.hasPrivilege(GpPrivileges.ApplicationPrivilege.CardTerminate));
        assertFalse(isd.hasPrivilege(GpPrivileges.ApplicationPrivilege.TrustedPath));
        assertEquals(new Bytes("9E"), isd.getEncoding(GpVersion.V211));

        // GP 2.2 adds two privilege bytes, and its ISD has the implicit ones
        GpPrivileges isd22 = new GpPrivileges(new Bytes("9E"), GpVersion.V22, ICardComponent.Type.IssuerSecurityDomain);
        // GlobalRegistry is not among the bits of 9E; it is reported because of the GP 2.2 ISD
        // type.
        assertTrue(isd22.hasPrivilege(GpPrivileges.ApplicationPrivilege.GlobalRegistry));
        GpPrivileges applet22 = new GpPrivileges(new Bytes("00 00 10"), GpVersion.V22);
        assertTrue(applet22.hasPrivilege(GpPrivileges.ApplicationPrivilege.ContactlessSelfActivation));
        // The GP 2.2 encoding keeps all three bytes.
        assertEquals(new Bytes("000010"), applet22.getEncoding(GpVersion.V22));
        try {
            // A three-byte encoding is refused for GP 2.1.1, which has a single privilege byte.
            new GpPrivileges(new Bytes("00 00 10"), GpVersion.V211);
            fail("three privilege bytes before GP 2.2");
        } catch (IllegalArgumentException expected) {
        }

        Element saved = isd.saveXml(Util.Dom.createDocument().createElement("Helper"));
        // The XML keeps the single byte 9E.
        assertEquals(new Bytes("9E"), new GpPrivileges(saved).getEncoding(GpVersion.V211));
    }

    @Test
    public void cardRecognitionDataTellsVersionAndSecureChannel()
    {
        // the GET DATA 66 answer of the VOP socket card
        GpCardRecognitionData data = new GpCardRecognitionData(Tlv.create(new Bytes("66 31 73 2F 06 07 2A864886FC6B01"
            + "60 0C 06 0A 2A864886FC6B02020101 63 09 06 07 2A864886FC6B03 64 0B 06 09 2A864886FC6B040215")));
        assertTrue(data.isGpCardManagementType());
        assertEquals(2, data.getMajorVersion());
        assertEquals(1, data.getMinorVersion());
        assertEquals(1, data.getMinorSubVersion());
        assertTrue(data.isGpSecureChannelProtocol());
        // The secure channel OID ends in 04 02 15, that is arcs 4, 2 and 21 (0x15), which give SCP
        // 02 and the expected OID text.
        assertEquals(2, data.getSecureChannelProtocolIdentifier());
        assertEquals("1 2 840 114283 4 2 21", data.getSecureChannelProtocolOid().toString());
    }

    @Test
    public void lifeCycleStatesDecodePerComponentTypeAndVersion()
    {
        // The same byte 0x0F decodes to a card state for the ISD type and to an applet state for
        // GP 2.0.1.
        assertEquals(GpLifeCycleState.Card.Secured, GpLifeCycleState.from(0x0F, ICardComponent.Type.IssuerSecurityDomain, GpVersion.V211));
        assertEquals(GpLifeCycleState.AppletGp201.Personalized, GpLifeCycleState.from(0x0F, ICardComponent.Type.Applet, GpVersion.V201));
        // 0x87 is the lock bit 0x80 over selectable 0x07, and the text names both.
        assertEquals("LOCKED(SELECTABLE)", GpLifeCycleState.from(0x87, ICardComponent.Type.SecurityDomain, GpVersion.V22).toString());
        assertEquals(GpLifeCycleState.Card.Secured, GpLifeCycleState.Card.from("SECURED"));
        GpLifeCycleState specific = GpLifeCycleState.from(0x1F, ICardComponent.Type.Applet, GpVersion.V211);
        assertEquals("SPECIFIC(1F)", specific.toString());
        // The text of a specific state parses back to its byte, so the text form is reversible.
        assertEquals(0x1F, GpLifeCycleState.getSpecificEncoded(specific.toString()));
        assertEquals(0x5F, GpLifeCycleState.Card.from("CARD_SPECIFIC(5F)").getEncoded());
    }
}
