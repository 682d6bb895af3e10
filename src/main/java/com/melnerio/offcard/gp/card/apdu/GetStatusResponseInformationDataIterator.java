/*
 * Decodes the format-0 GET STATUS response, a run of back-to-back blocks. Each block holds an AID
 * length byte, the AID, a life cycle state byte and a privileges byte. For the
 * packages-with-applet-classes subset these are followed by a count and that many length-prefixed
 * AIDs. The base class drives iteration through hasNextProperties and nextProperties;
 * getBlockLength measures the block at _nextBlock, and createProperties decodes it before the
 * cursor moves past it.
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

import java.util.NoSuchElementException;

/**
 * <code>GetStatusResponseInformationDataIterator</code> iterates cards components from data returned from the card in response to GET STATUS command.
 *
 */
public class GetStatusResponseInformationDataIterator extends GetStatusResponseIterator
{
    /**
     * Offset where the next block begins; init resets it to 0.
     */
    private int _nextBlock = 0;
    
    public void init(Bytes statusResponse, ICardComponent.IStatusSubset subset)
    {
        super.init(statusResponse, subset);
        _nextBlock = 0;
    }

    protected boolean hasNextProperties()
    {
        // Ending exactly at the data length is a normal finish, while a block that would run past
        // the end is treated as malformed.
        if (_nextBlock == _data.getLength())
        {
            return false;
        }
        else if (_nextBlock + getBlockLength() <= _data.getLength())
        {
            return true;
        }
        throw new InvalidDataException("inconsistent GET STATUS response");
    }

    protected ICardComponentProperties nextProperties()
    {
        if (_nextBlock == _data.getLength())
        {
            throw new NoSuchElementException();
        }
        
        int length = getBlockLength();
        if (_nextBlock + length <= _data.getLength())
        {
            // Decoded before advancing, because createProperties reads from _nextBlock.
            ICardComponentProperties result = createProperties();
            _nextBlock += length;
            return result;
        }
        throw new InvalidDataException("inconsistent GET STATUS response");
    }
    
    protected ICardComponentProperties createProperties()
    {
        int ofs = _nextBlock;
        int length = _data.get(ofs++);
        Aid aid = new Aid(_data, ofs, length);
        ofs += length;

        // The privileges byte sits right after the state byte and is read first, because the
        // security domain privilege decides how the state byte is interpreted.
        GpPrivileges privileges = createGpPrivileges(_data.getMid(ofs + 1, 1));
        ICardComponent.Type type = _subset.getType();
        if (_subset.getType() == ICardComponent.Type.Applet)
        {
            if (privileges.isSecurityDomain())
            {
                type = ICardComponent.Type.SecurityDomain;
            }
        }
        // Needs an APDU builder to have been set.
        GpLifeCycleState state = GpLifeCycleState.from(_data.get(ofs), type, _apduBuilder.getGpVersion());
        
        ++ofs;

        Aid[] assignedSecurityDomainAids = null;
        if (_subset == ICardComponent.Subset.PackagesAppletClasses)
        {
            // Skips the privileges byte that was already read through getMid.
            ++ofs;
            length = _data.get(ofs++);
            assignedSecurityDomainAids = new Aid[length];
            for (int i = 0;i < length;i++)
            {
                int l = _data.get(ofs++);
                assignedSecurityDomainAids[i] = new Aid(_data, ofs, l);
                ofs += l;
            }
        }
        else
        {
            // Other subsets carry no associated security domain AIDs, so an empty array is
            // returned instead of null.
            assignedSecurityDomainAids = new Aid[0];
        }
        return new CardComponentProperties(aid, state, privileges, assignedSecurityDomainAids, _apduBuilder.getGpVersion());
    }
    
    public int getFormat()
    {
        return 0;
    }
    
    /**
     * Example for the package subset: AID length 7 gives 10; a count of 2 at offset 10 makes it
     * 11; entries of length 5 and 6 add 6 and 7, so 24.
     */
    protected int getBlockLength()
    {
        // AID length byte, AID, life cycle state and privileges
        int length = _data.get(_nextBlock) + 3;
        if (_subset == ICardComponent.Subset.PackagesAppletClasses)
        {
            int count = _data.get(_nextBlock + length);
            length++;
            for (int i = 0;i < count;i++)
            {
                length += _data.get(_nextBlock + length) + 1;
            }
        }
        return length;
    }
    
    /**
     * Nothing here depends on the version, so there is nothing to refresh.
     */
    public void updateProperties()
	{
	}
}
