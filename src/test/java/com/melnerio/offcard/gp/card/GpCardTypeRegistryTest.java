package com.melnerio.offcard.gp.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.gp.card.components.CardApplet;
import com.melnerio.offcard.gp.card.components.GpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.Gp22IssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.Gp22SecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.SmartsimV34IssuerSecurityDomain;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The card type registry from its bundled GpCardTypes.xml: CPLC to card type, card type to the
 * classes of its security domains.
 */
public class GpCardTypeRegistryTest
{
    @Test
    public void mapsCplcToCardTypeAndCardTypeToItsSecurityDomainClasses() throws Exception
    {
        GpCardTypeRegistry registry = GpCardTypeRegistry.getInstance();
        assertTrue(registry.getCardTypes().length > 20);
        // no card specific pattern matches, GlobalPlatform 2.1.1 recognises any card
        GpCardType detected = registry.getCardType(new GpCardProductionLifeCycleData());
        assertEquals(GpCardType.GlobalPlatform211, detected);
        assertEquals(new Aid("A000000003000000"), detected.getDefaultAid());
        assertEquals(GpIssuerSecurityDomain.class,
            detected.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null).getClass());

        GpCardType gp22 = registry.getCardType("GlobalPlatform 2.2");
        ICardComponent isd = gp22.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, gp22.getDefaultAid());
        assertEquals(Gp22IssuerSecurityDomain.class, isd.getClass());
        assertEquals("2.2", ((IGpApplet)isd).getGpVersion().toString());
        assertEquals(Gp22SecurityDomain.class,
            gp22.getCardComponentFactory().create(ICardComponent.Type.SecurityDomain, null, new Aid("A00000015100000101")).getClass());
        assertEquals(SmartsimV34IssuerSecurityDomain.class, registry.getCardType("SmartsimV34", "SmartsimV34")
            .getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null).getClass());
        assertNull(registry.getCardType("Unknown"));
        assertTrue(registry.isDistinct(new String[0]));
    }

    @Test
    public void setCardTypeTaskTakesACopyWithItsOwnProperties() throws Exception
    {
        Document document = Util.Dom.createDocument();
        Element task = document.createElementNS(SetCardTypeTask.Xml.ElementName.getNamespaceUri(), "SetCardTypeTask");
        task.setAttribute("Type", "GlobalPlatform22");
        task.setAttribute("TypeName", "GlobalPlatform 2.2");
        Element isdProperties = document.createElementNS(SetCardTypeTask.Xml.ElementName.getNamespaceUri(), "IsdProperties");
        Element property = document.createElementNS(SetCardTypeTask.Xml.ElementName.getNamespaceUri(), "Property");
        property.setAttribute("Name", "Cmd.PutData");
        property.setTextContent("true");
        isdProperties.appendChild(property);
        task.appendChild(isdProperties);

        GpCardType cardType = new SetCardTypeTask(task).getCardType();
        GpCardType registered = GpCardTypeRegistry.getInstance().getCardType("GlobalPlatform 2.2");
        assertNotSame(registered, cardType);
        assertFalse(registered.equals(cardType));
        assertTrue(registered.getIsdProperties().isEmpty());
        IGpApplet isd = (IGpApplet)cardType.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null);
        assertTrue(isd.getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false));

        // a card type saved and read again
        Element saved = cardType.saveXml(document.createElement("CardTypes"), GpCardTypeRegistry.NamespaceUri, null, "CardType");
        assertEquals(cardType, new GpCardType(saved));
    }

    @Test
    public void smartCafeExpert31SecurityDomainsCodeTheLoadFileLengthAlike() throws Exception
    {
        // both 3.1 security domains turn Cmd.Load.C4Length82 off: hello.cap loads as C4 7C ..., not C4 82 00 7C ...
        GpCardType type = GpCardTypeRegistry.getInstance().getCardType("SmartCafeExpert31");
        CapFile cap = new CapFile(new Bytes(Files.readAllBytes(new File("examples/gp/hello.cap").toPath())));
        Map isdLoad = new HashMap();
        isdLoad.put("CapFile", cap);
        ((CardApplet)type.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null))
            .getApduBuilder().getInstallForLoadApdu(isdLoad);
        Map ssdLoad = new HashMap();
        ssdLoad.put("CapFile", cap);
        ((CardApplet)type.getCardComponentFactory().create(ICardComponent.Type.SecurityDomain, null, new Aid("A00000015100000101")))
            .getApduBuilder().getInstallForLoadApdu(ssdLoad);
        assertEquals(cap.getLoadData().toBytes(), isdLoad.get("loadFileData"));
        assertEquals(isdLoad.get("loadFileData"), ssdLoad.get("loadFileData"));
    }
}
