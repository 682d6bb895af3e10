package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.util.Bytes;

/**
 * <code>IGetStatusResponseIterator</code> defines the interface of iterators for card components from data returned from the card in response to GET STATUS command.
 *
 */
public interface IGetStatusResponseIterator extends IGpApduDataCodec
{
    /**
     * Tests whether more component properties can be provided.
     *
     * @return true is calling {@link #next()} would return the next element
     */
    boolean hasNext();

    /**
     * Returns the next card components properties.
     *
     * @return properties
     */
    ICardComponentProperties next();

    /**
     * Initializes the iteration over card components contained in the data byte sequence returned from the card
     * in response to a GET STATUS command.
     *
     * @param statusResponse data byte sequence
     * @param subset identifies the queried subset selected for GET STATUS
     */
    void init(Bytes statusResponse, ICardComponent.IStatusSubset subset);
    
    /**
     * Returns the format of the response data returned by the card in response to the GET STATUS command.
     *
     * @return the response data format
     */
    int getFormat();
}
