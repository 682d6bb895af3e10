/*
 * Picks between the format-0 information-data parser and the format-2 registry-data parser for GET
 * STATUS responses, and forwards all iteration calls to the selected one. Both parsers get the
 * same APDU builder. The choice is refreshed from the GlobalPlatform version's properties whenever
 * the builder or properties change. Because init reaches only the selected parser, set the builder
 * before init; switching afterwards leaves the newly selected parser with no data.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.util.Bytes;

/**
 * <code>GetStatusResponseDataIterator</code> iterates card components from data returned from the card in response to GET STATUS command.
 *
 */
public class GetStatusResponseDataIterator implements IGetStatusResponseIterator
{
    private final IGetStatusResponseIterator _infoIterator = new GetStatusResponseInformationDataIterator();
    private final IGetStatusResponseIterator _regIterator = new GetStatusResponseRegistryDataIterator();
    /**
     * Starts on the information-data parser, so without a builder the format is 0.
     */
    private IGetStatusResponseIterator _iterator = _infoIterator;
    
    /**
     * Reports 0 or 2, depending on the parser selected last.
     */
    public int getFormat()
    {
        return _iterator.getFormat();
    }

    public GpVersion getGpVersion()
    {
        return _iterator.getGpVersion();
    }

    public boolean hasNext()
    {
        return _iterator.hasNext();
    }

    public void init(Bytes statusResponse, ICardComponent.IStatusSubset subset)
    {
        _iterator.init(statusResponse, subset);
    }

    public ICardComponentProperties next()
    {
        return _iterator.next();
    }

    public void setApduBuilder(IGpApduBuilder apduBuilder)
    {
        _infoIterator.setApduBuilder(apduBuilder);
        _regIterator.setApduBuilder(apduBuilder);
        updateCurrentIterator();
    }

    public void updateProperties()
    {
        _infoIterator.updateProperties();
        _regIterator.updateProperties();
        updateCurrentIterator();
    }

    public void updateCurrentIterator()
    {
        // The property defaults to false, so a version that does not define it keeps the
        // information-data format.
        if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetStatus.P2RegistryData", false))
        {
            _iterator = _regIterator;
        }
        else
        {
            _iterator = _infoIterator;
        }
    }
}
