/*
 * Checks the shared GpCardTypeRegistry. The first test looks card types up by CPLC data and by
 * name, and asks each type's component factory which security domain class it builds. The second
 * builds a SetCardTypeTask from a hand-made DOM element and checks that the task works on its own
 * copy of a registered type, leaving the registry entry untouched. It also checks that the copy
 * survives an XML save and reload.
 */
package com.melnerio.offcard.gp.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.gp.card.components.GpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.Gp22IssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.Gp22SecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.SmartsimV34IssuerSecurityDomain;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;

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
        // Only a lower bound on the number of card types loaded.
        assertTrue(registry.getCardTypes().length > 20);
        // no card specific pattern matches, GlobalPlatform 2.1.1 recognises any card
        GpCardType detected = registry.getCardType(new GpCardProductionLifeCycleData());
        assertEquals(GpCardType.GlobalPlatform211, detected);
        assertEquals(new Aid("A000000003000000"), detected.getDefaultAid());
        // The factory accepts null for both extra arguments when building this issuer security
        // domain.
        assertEquals(GpIssuerSecurityDomain.class,
            detected.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null).getClass());

        GpCardType gp22 = registry.getCardType("GlobalPlatform 2.2");
        // Here the card type's default AID is passed as the component AID.
        ICardComponent isd = gp22.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, gp22.getDefaultAid());
        assertEquals(Gp22IssuerSecurityDomain.class, isd.getClass());
        assertEquals("2.2", ((IGpApplet)isd).getGpVersion().toString());
        assertEquals(Gp22SecurityDomain.class,
            gp22.getCardComponentFactory().create(ICardComponent.Type.SecurityDomain, null, new Aid("A00000015100000101")).getClass());
        assertEquals(SmartsimV34IssuerSecurityDomain.class, registry.getCardType("SmartsimV34", "SmartsimV34")
            .getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null).getClass());
        // An unknown name returns null rather than throwing.
        assertNull(registry.getCardType("Unknown"));
        // An empty array counts as distinct.
        assertTrue(registry.isDistinct(new String[0]));
    }

    @Test
    public void setCardTypeTaskTakesACopyWithItsOwnProperties() throws Exception
    {
        Document document = Util.Dom.createDocument();
        // The task element carries the card type in Type and TypeName, plus one extra ISD
        // property, Cmd.PutData set to true.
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
        // The task yields a new card type that neither is nor equals the registered one.
        assertNotSame(registered, cardType);
        assertFalse(registered.equals(cardType));
        // The registered type keeps an empty ISD property set, so the task did not alter the
        // shared registry entry.
        assertTrue(registered.getIsdProperties().isEmpty());
        IGpApplet isd = (IGpApplet)cardType.getCardComponentFactory().create(ICardComponent.Type.IssuerSecurityDomain, null, null);
        // The added property reaches the built ISD through its GP version properties; false is the
        // default used when the property is absent.
        assertTrue(isd.getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false));

        // a card type saved and read again
        Element saved = cardType.saveXml(document.createElement("CardTypes"), GpCardTypeRegistry.NamespaceUri, null, "CardType");
        // Reading the saved element back with the GpCardType constructor yields an equal card
        // type.
        assertEquals(cardType, new GpCardType(saved));
    }
}
