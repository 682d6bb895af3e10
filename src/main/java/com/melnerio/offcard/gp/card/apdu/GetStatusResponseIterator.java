/*
 * Gives GET STATUS parsers a shared hasNext/next pair, while subclasses do the raw decoding in
 * hasNextProperties and nextProperties. hasNext decodes one element ahead and holds it in
 * _nextProperties. For the Applets and SecurityDomains subsets it skips entries whose security
 * domain privilege does not fit the subset, but keeps entries that have no privileges. init must
 * run before iterating, and it drops any held lookahead.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.util.Bytes;

import java.util.NoSuchElementException;

/**
 * <code>GetStatusResponseIterator</code> iterates cards components from data returned from the card in response to GET STATUS command.
 *
 */
public abstract class GetStatusResponseIterator extends GpApduDataCodec implements IGetStatusResponseIterator
{
    protected Bytes _data = null;
    protected ICardComponent.IStatusSubset _subset = null;
    /**
     * Element already decoded by hasNext but not yet returned by next.
     */
    private ICardComponentProperties _nextProperties = null;
    
    /**
     * Privileges are interpreted by GP version and subset type, so an APDU builder must be set.
     */
    protected GpPrivileges createGpPrivileges(Bytes btes)
    {
        return new GpPrivileges(btes, _apduBuilder.getGpVersion(), _subset.getType());
    }

    public void init(Bytes statusResponse, ICardComponent.IStatusSubset subset)
    {
        _nextProperties = null;
        _data = statusResponse;
        _subset = subset;
    }

    public boolean hasNext()
    {
        if (_nextProperties != null)
        {
            return true;
        }
        // Applets subset: security domains are decoded and skipped, so A, SD, B yields A then B.
        if (_subset == ICardComponent.Subset.Applets)
        {
            while(hasNextProperties())
            {
                // A pending lookahead is kept until next hands it out, so repeated hasNext calls
                // do not advance.
                _nextProperties = nextProperties();
                if (_nextProperties.getPrivileges() == null)
                {
                    return true;
                }
                if (!_nextProperties.getPrivileges().isSecurityDomain())
                {
                    return true;
                }
            }
            // Cleared so a skipped security domain left from the loop is never handed out.
            _nextProperties = null;
            return false;
        }
        else if (_subset == ICardComponent.Subset.SecurityDomains)
        {
            while(hasNextProperties())
            {
                _nextProperties = nextProperties();
                if (_nextProperties.getPrivileges() == null)
                {
                    return true;
                }
                if (_nextProperties.getPrivileges().isSecurityDomain())
                {
                    return true;
                }
            }
            _nextProperties = null;
            return false;
        }
        else
        {
            // Other subsets are returned unfiltered.
            if (hasNextProperties())
            {
                _nextProperties = nextProperties();
                return true;
            }
            return false;
        }
    }
    
    public ICardComponentProperties next()
    {
        // A held lookahead is returned without decoding again, so hasNext followed by next never
        // skips an element.
        ICardComponentProperties result = _nextProperties;
        if (result != null)
        {
            _nextProperties = null;
            return result;
        }
        // Once the data is exhausted, hasNext returns false and the iterator reports the end with
        // NoSuchElementException.
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        result = _nextProperties;
        _nextProperties = null;
        return result;
    }
    
    /**
     * True while undecoded raw data remains; implementations may throw InvalidDataException for
     * malformed data.
     */
    protected abstract boolean hasNextProperties();
    
    /**
     * Decodes the entry at the cursor and advances past it.
     */
    protected abstract ICardComponentProperties nextProperties();
}
