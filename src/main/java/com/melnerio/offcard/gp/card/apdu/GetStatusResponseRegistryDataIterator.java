/*
 * Decodes the format-2 GET STATUS response, a sequence of top-level TLVs that each describe one
 * component through nested sub-TLVs. init splits the response into those TLVs. nextProperties
 * turns the TLV at _nextTlv into a property map keyed by sub-tag, converting known tags into AIDs,
 * privileges and life cycle states. Sub-tags with no conversion stay in the map as arrays of raw
 * byte values.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * <code>GetStatusResponseRegistryDataIterator</code> iterates cards components from data returned from the card in response to GET STATUS command.
 *
 */
public class GetStatusResponseRegistryDataIterator extends GetStatusResponseIterator
{
    /**
     * Only this tag marks a component record; any other top-level tag makes nextProperties throw.
     */
    private static final Tag RegistryDataTag = new Tag("E3");
    private Tlv[] _registryData = null;
    private int _nextTlv = 0;

    protected boolean hasNextProperties()
    {
        // Relies on init having filled _registryData.
        return _nextTlv < _registryData.length;
    }

    protected ICardComponentProperties nextProperties()
    {
        if (_nextTlv == _registryData.length)
        {
            throw new NoSuchElementException();
        }

        // A TLV with a different tag is not skipped, so a single foreign TLV stops the iteration
        // with an InvalidDataException.
        if (RegistryDataTag.equals(_registryData[_nextTlv].getTag()))
        {
            ICardComponentProperties result = createProperties();
            ++_nextTlv;
            return result;
        }
        throw new InvalidDataException("inconsistent GET STATUS response");
    }
    
    protected ICardComponentProperties createProperties()
    {
        // Groups the sub-TLV values by tag in the order they arrive, since a tag such as the
        // applet class AID can occur several times.
        Map mappedBytes = new HashMap();
        TlvIterator iterator = _registryData[_nextTlv].iterator();
        while (iterator.hasNext(false))
        {
            Tlv subTlv = iterator.getNext(false);
            Tag tag = subTlv.getTag();
            if (mappedBytes.containsKey(tag))
            {
                List list = (List)mappedBytes.get(tag);
                list.add(subTlv.getValue());
            }
            else
            {
                List list = new ArrayList();
                list.add(subTlv.getValue());
                mappedBytes.put(tag, list);
            }
        }
        // Every tag first maps to a Bytes array; the steps below replace the known tags with
        // decoded objects.
        Map properties = new HashMap();
        Iterator entries = mappedBytes.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry)entries.next();
            List value = (List)entry.getValue();
            properties.put(entry.getKey(), value.toArray(new Bytes[value.size()]));
        }
        // Only the first value is used for single-valued tags; any repeats are dropped.
        Bytes[] bytess = (Bytes[])properties.get(ICardComponentProperties.TagId.ComponentAid);
        if (bytess != null)
        {
            Aid aid = new Aid(bytess[0]);
            properties.put(ICardComponentProperties.TagId.ComponentAid, aid);
        }
        // If the privileges tag is missing, a default privileges object is still used to interpret
        // the state but is not stored; if the tag is present but empty, the default is stored.
        GpPrivileges privileges = null;
        bytess = (Bytes[])properties.get(ICardComponentProperties.TagId.Privileges);
        if (bytess != null)
        {
            if (!bytess[0].isEmpty())
            {
                privileges = createGpPrivileges(bytess[0]);
            }
            else
            {
                privileges = new GpPrivileges(); // TODO handle missing privilege information.
            }
            properties.put(ICardComponentProperties.TagId.Privileges, privileges);
        }
        else
        {
            privileges = new GpPrivileges(); // TODO handle missing privilege information.
        }
        bytess = (Bytes[])properties.get(ICardComponentProperties.TagId.LifeCycleState);
        if (bytess != null)
        {
            // As in format 0, an applet with the security domain privilege has its state read as a
            // security domain's.
            ICardComponent.Type type = _subset.getType();
            if (_subset.getType() == ICardComponent.Type.Applet)
            {
                if (privileges.isSecurityDomain())
                {
                    type = ICardComponent.Type.SecurityDomain;
                }
            }
            // The first byte is the life cycle state; a second byte, if present, is stored under a
            // string key as the contactless activation state.
            GpLifeCycleState state = GpLifeCycleState.from(bytess[0].get(0), type, _apduBuilder.getGpVersion());
            properties.put(ICardComponentProperties.TagId.LifeCycleState, state);
            if (bytess[0].getLength() > 1)
            {
                properties.put("ContactlessActivationState", GpLifeCycleState.ContactlessActivationState.from(bytess[0].get(1)));
            }
        }
        bytess = (Bytes[])properties.get(ICardComponentProperties.TagId.AppletClassAid);
        if (bytess != null)
        {
            // Every occurrence is kept, so two applet class sub-TLVs give an array of two AIDs.
            Aid[] aids = new Aid[bytess.length];
            for (int i = 0;i < bytess.length;i++)
            {
                aids[i] = new Aid(bytess[i]);
            }
            properties.put(ICardComponentProperties.TagId.AppletClassAid, aids);
        }
        bytess = (Bytes[])properties.get(ICardComponentProperties.TagId.AssociatedSdAid);
        if (bytess != null)
        {
            Aid aid = new Aid(bytess[0]);
            properties.put(ICardComponentProperties.TagId.AssociatedSdAid, aid);
        }
        bytess = (Bytes[])properties.get(ICardComponentProperties.TagId.PackageAid);
        if (bytess != null)
        {
            Aid aid = new Aid(bytess[0]);
            properties.put(ICardComponentProperties.TagId.PackageAid, aid);
        }
        return new CardComponentProperties(properties, _apduBuilder.getGpVersion());
    }
    
    /**
     * Format 2 marks registry-data responses.
     */
    public int getFormat()
    {
        return 2;
    }
    
    /**
     * Resets the cursor and splits the whole response into top-level TLVs in one go.
     */
    public void init(Bytes statusResponse, ICardComponent.IStatusSubset subset)
    {
        super.init(statusResponse, subset);
        _nextTlv = 0;
        _registryData = Tlv.createTlvs(statusResponse);
    }
    
    /**
     * Nothing here depends on the version, so there is nothing to refresh.
     */
    public void updateProperties()
	{
	}
}
