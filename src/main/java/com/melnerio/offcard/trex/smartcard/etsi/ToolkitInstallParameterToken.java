/*
 * Stores the values of five toolkit install-parameter tokens as BER-TLV children inside a parent
 * TLV of the install parameters' root TLV. SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS goes under
 * parent tag 0xEF, and the four UICC tokens go under 0xEA. One shared inserter handles all access
 * for all constants. Only byte-array set, get, contains and remove do real work; numeric and
 * multi-value operations throw. Every change reads the root with getRootTLV, rebuilds it from the
 * results of remove and add, and stores it back with setRootTLV.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Occurrence;
import com.melnerio.offcard.trex.core.data.OccurrenceType;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.globalplatform.AppropriateFor;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameterInserter;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallRole;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Individual {@link InsertToken}s that are stored within {@link InstallParameters} where each token
 * stands for specific installation parameters.
 * <p>
 * This set of tokens has exactly enough tokens such that one token can be associated with exactly
 * one property.
 */
public enum ToolkitInstallParameterToken implements InsertToken<InstallParameters>
{
    // CHECKSTYLE:OFF
    @AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS(0xCA),
    /**
     * The four UICC tokens share parent 0xEA, so their child tags 0x80, 0xC3, 0x81 and 0x82 must
     * stay distinct for find to tell them apart.
     */
    @AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) UICC_TOOLKIT_APPLICATION_PARAMETERS(0x80),
    @AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) UICC_TOOLKIT_PARAMETERS_DAP(0xC3),
    @AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) UICC_ACCESS_PARAMETERS(0x81),
    @AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) UICC_ADMINISTRATIVE_ACCESS_PARAMETERS(0x82);
    // CHECKSTYLE:ON

    /** Inserter for adding these tokens' values to the install parameters. */
    private static final InstallParameterInserter INSERTER = new InstallParameterInserter()
    {
        // Values here are byte strings only, so every numeric write is rejected.
        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> void set(final InstallParameters insert, final T token,
                                                                            final long value)
        {
            throw new UnsupportedOperationException("cannot set numerical value for installation parameter " + token);
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> void set(final InstallParameters insert, final T token,
                                                                            final byte[] value)
        {
            // The cast assumes the token is one of this enum's constants; any other enum would
            // fail here with a ClassCastException.
            final int tag = ((ToolkitInstallParameterToken)token).tag();
            final int parentTag;
            switch ((ToolkitInstallParameterToken)token)
            {
                case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
                    parentTag = 0xEF;
                    break;
                case UICC_TOOLKIT_APPLICATION_PARAMETERS:
                case UICC_TOOLKIT_PARAMETERS_DAP:
                case UICC_ACCESS_PARAMETERS:
                case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
                    parentTag = 0xEA;
                    break;
                // This branch is only reached if a constant is added without a matching case,
                // because all five current constants are listed above.
                default:
                    throw new UnsupportedOperationException(
                                                            "cannot set value " + LogUtil.toString(value) + " for installation parameter " + token);
            }
            TLV installParameters = insert.getRootTLV();
            final TLV parentTLV = installParameters.find(parentTag);
            // A null value is stored as a child with an empty value rather than being rejected.
            final TLV childTLV = new TLV(tag, value != null ? value : new byte[0], new TLV.Type[] {TLV.Type.BER_TLV});
            // The parent is taken out of the root, any old child with this tag is dropped from it,
            // the new child is added, and the parent is added back to the root. For example,
            // setting UICC_ACCESS_PARAMETERS to 01 02 gives EA containing 81 02 01 02 next to the
            // other 0xEA children. If there is no 0xEA parent yet, a new one holding just this
            // child is added.
            insert.setRootTLV(installParameters.remove(parentTLV).
                                                add(parentTLV != null ? parentTLV.remove(parentTLV.find(tag)).add(childTLV)
                                                        : new TLV(parentTag, childTLV, new TLV.Type[] {TLV.Type.BER_TLV})));
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(final InstallParameters insert, final T token)
        {
            // Numeric reads are rejected, matching the numeric set.
            throw new UnsupportedOperationException("cannot get numerical value for installation parameter " + token);
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(final InstallParameters insert, final T token)
        {
            final int parentTag;
            switch ((ToolkitInstallParameterToken)token)
            {
                case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
                    parentTag = 0xEF;
                    break;
                case UICC_TOOLKIT_APPLICATION_PARAMETERS:
                case UICC_TOOLKIT_PARAMETERS_DAP:
                case UICC_ACCESS_PARAMETERS:
                case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
                    parentTag = 0xEA;
                    break;
                default:
                    throw new UnsupportedOperationException("cannot get value for installation parameter " + token);
            }
            try
            {
                // find returns null for a missing tag, as contains and remove rely on. A missing
                // parent therefore makes the next find call throw NullPointerException, and a
                // missing child makes getValue throw it.
                return insert.getRootTLV().find(parentTag).find(((ToolkitInstallParameterToken)token).tag()).getValue();
            }
            catch (final NullPointerException e)
            {
                // Either missing level is reported as the same NoSuchElementException carrying the
                // token name.
                throw new NoSuchElementException(token.name());
            }
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(final InstallParameters insert, final T token)
        {
            final int parentTag;
            final TLV installParameters = insert.getRootTLV();
            switch ((ToolkitInstallParameterToken)token)
            {
                case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
                    parentTag = 0xEF;
                    break;
                case UICC_TOOLKIT_APPLICATION_PARAMETERS:
                case UICC_TOOLKIT_PARAMETERS_DAP:
                case UICC_ACCESS_PARAMETERS:
                case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
                    parentTag = 0xEA;
                    break;
                default:
                    throw new IllegalStateException("cannot handle unknown installation parameter " + token);
            }
            // Reports true only when both the parent and a child with this token's tag exist, so
            // it never throws where get would.
            final TLV parentTLV = installParameters.find(parentTag);
            return parentTLV != null && parentTLV.find(((ToolkitInstallParameterToken)token).tag()) != null;
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> void add(final InstallParameters insert, final T token,
                                                                            final long value)
        {
            // Each token is annotated ONCE, so appending a further value is not supported; set
            // replaces the single value instead.
            throw new UnsupportedOperationException("cannot add any value for installation parameter " + token);
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> void add(final InstallParameters insert, final T token,
                                                                            final byte[] value)
        {
            // The byte variant is rejected for the same reason as the numeric add.
            throw new UnsupportedOperationException("cannot add any value for installation parameter " + token);
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(final InstallParameters insert,
                                                                                               final T token)
        {
            // No multi-value view exists, and this throws rather than returning an empty iterator.
            throw new NoSuchElementException(token.name());
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(final InstallParameters insert,
                                                                                           final T token)
        {
            // Same as getAllAsLong: there is always an exception, never an empty iterator.
            throw new NoSuchElementException(token.name());
        }

        @Override
        public <T extends Enum<?> & InsertToken<InstallParameters>> void remove(final InstallParameters insert, final T token)
        {
            final int parentTag;
            TLV installParameters = insert.getRootTLV();
            switch ((ToolkitInstallParameterToken)token)
            {
                case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
                    parentTag = 0xEF;
                    break;
                case UICC_TOOLKIT_APPLICATION_PARAMETERS:
                case UICC_TOOLKIT_PARAMETERS_DAP:
                case UICC_ACCESS_PARAMETERS:
                case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
                    parentTag = 0xEA;
                    break;
                default:
                    throw new IllegalStateException("cannot handle unknown installation parameter " + token);
            }
            final TLV parentTLV = installParameters.find(parentTag);
            final TLV childTLV = (parentTLV != null ? parentTLV.find(((ToolkitInstallParameterToken)token).tag()) : null);
            // If either the parent or the child is absent, the root is left untouched and nothing
            // is written back.
            if (childTLV != null)
            {
                // The parent is detached before the child is removed. Its rebuilt form is re-added
                // only if children remain, so removing the last 0xEA child also removes the 0xEA
                // parent.
                installParameters = installParameters.remove(parentTLV);
                final TLV newParentTLV = parentTLV.remove(childTLV);
                // an emptied parent TLV is dropped entirely
                if (newParentTLV.numberOfChildTLVs() > 0)
                {
                    installParameters = installParameters.add(newParentTLV);
                }
                // Runs only when a child was found, so a no-op remove never calls setRootTLV.
                insert.setRootTLV(installParameters);
            }
        }
    };

    /** The TLV tag under which this token's value is stored. */
    int tag;

    /** Constructor to set the appropriate tag value. */
    ToolkitInstallParameterToken(final int tag)
    {
        // Each constant's tag comes from its declaration, for example 0xCA for
        // SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS.
        this.tag = tag;
    }

    /**
     * Get the (constant) TLV tag of this token.
     *
     * @return the tag
     */
    private int tag()
    {
        // Although private, this is reachable from the inserter because that anonymous class is
        // nested in this enum.
        return this.tag;
    }

    /** {@inheritDoc} */
    @Override
    public InstallParameterInserter getInserter()
    {
        // Every constant returns the same inserter, which keeps no state of its own; all data
        // lives in the InstallParameters passed to each call.
        return INSERTER;
    }
}
