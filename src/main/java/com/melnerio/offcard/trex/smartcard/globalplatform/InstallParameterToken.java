/*
 * Defines the installation parameters as enum constants, each carrying the BER tag it is stored
 * under, plus one shared inserter that reads, writes, checks and removes them in the TLV tree of
 * an InstallParameters object. The C9 application-specific parameters sit directly under the root.
 * The memory, load-file, global-service, implicit-selection and restrict parameters sit inside an
 * EF container, and the remaining identifiers inside a B6 container. Every write follows the same
 * steps: fetch the root with getRootTLV, rebuild the affected branch, and hand the result back
 * with setRootTLV. Reads walk root, container and tag, and turn a missing step into
 * NoSuchElementException.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Occurrence;
import com.melnerio.offcard.trex.core.data.OccurrenceType;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Several constants share a tag: C6, C7 and C8 are each used by the space-limit, minimum-memory
 * and quota constants, and 93 by both token constants. They therefore address the same TLV
 * element, so setting one replaces any value stored under the other, and get or contains on either
 * sees that same element.
 */
@SuppressWarnings("JavadocReference")
public enum InstallParameterToken implements InsertToken<InstallParameters> {

// ------------------ application-specific parameters ---------------------------------------------------------------

  /**
   * <b>Application specific parameters C9</b>
   */
  @AppropriateFor(InstallRole.INSTALL)
  @Occurrence(OccurrenceType.ONCE)
  APPLICATION_SPECIFIC_PARAMETERS(0xC9),

// ------------------ system-specific parameters --------------------------------------------------------------------

  /**
   * <b>Load: Non-volatile code space limit</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  NON_VOLATILE_CODE_SPACE_LIMIT(0xC6),
  /**
   * <b>Volatile data space limit</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL })
  @Occurrence(OccurrenceType.ONCE)
  VOLATILE_DATA_SPACE_LIMIT(0xC7),
  /**
   * <b>Non-volatile data space limit</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL })
  @Occurrence(OccurrenceType.ONCE)
  NON_VOLATILE_DATA_SPACE_LIMIT(0xC8),
  /**
   * <b>Load: Non-volatile code minimum memory</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  NON_VOLATILE_CODE_MINIMUM_MEMORY(0xC6), // same tag as NON_VOLATILE_CODE_SPACE_LIMIT
  /**
   * <b>Load: Volatile data minimum memory</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  VOLATILE_DATA_MINIMUM_MEMORY(0xC7), // same tag as VOLATILE_DATA_SPACE_LIMIT
  /**
   * <b>Install: Volatile memory quota</b>
   */
  @AppropriateFor(InstallRole.INSTALL)
  @Occurrence(OccurrenceType.ONCE)
  VOLATILE_MEMORY_QUOTA(0xC7), // same tag as VOLATILE_DATA_SPACE_LIMIT
  /**
   * <b>Load: Non-volatile data minimum memory</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  NON_VOLATILE_DATA_MINIMUM_MEMORY(0xC8), // same tag as NON_VOLATILE_DATA_SPACE_LIMIT
  /**
   * <b>Install: Non-volatile memory quota</b>
   */
  @AppropriateFor(InstallRole.INSTALL)
  @Occurrence(OccurrenceType.ONCE)
  NON_VOLATILE_MEMORY_QUOTA(0xC8), // same tag as NON_VOLATILE_DATA_SPACE_LIMIT

  /**
   * <b>Load: Reserved code memory</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  CODE_RESERVED_MEMORY(0xD6),

  /**
   * <b>Load: Load File Data Block format identifier</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  LOAD_FILE_DATA_BLOCK_FORMAT_ID(0xCD),
  /**
   * <b>Load: Load File Data Block parameters</b>
   */
  @AppropriateFor(InstallRole.LOAD)
  @Occurrence(OccurrenceType.ONCE)
  LOAD_FILE_DATA_BLOCK_PARAMETERS(0xDD),

  /**
   * <b>Global Service parameters</b>
   */
  @AppropriateFor({ InstallRole.INSTALL, InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  GLOBAL_SERVICE_PARAMETERS(0xCB),

  /**
   * <b>Install: Volatile reserved memory</b>
   */
  @AppropriateFor(InstallRole.INSTALL)
  @Occurrence(OccurrenceType.ONCE)
  VOLATILE_RESERVED_MEMORY(0xD7),
  /**
   * <b>Install: Non-volatile reserved memory</b>
   */
  @AppropriateFor(InstallRole.INSTALL)
  @Occurrence(OccurrenceType.ONCE)
  NON_VOLATILE_RESERVED_MEMORY(0xD8),

  /**
   * <b>Implicit selection parameter</b>
   */
  @AppropriateFor({ InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  IMPLICIT_SELECTION_PARAMETER(0xCF),

  /**
   * <b>Restrict parameter</b>
   */
  @AppropriateFor({ InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  RESTRICT_PARAMETER(0xD9),

// ---------------------------- "standard" parameters --------------------------------------------------------------

  /**
   * <b>Token issuer ID</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION,
          InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  TOKEN_ISSUER_ID(0x42),

  /**
   * <b>Card image number</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION,
          InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  CARD_IMAGE_NUMBER(0x45),

  /**
   * <b>Application provider identifier</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION,
          InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  APPLICATION_PROVIDER_IDENTIFIER(0x5F20),

  /**
   * <b>Token identifier number</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION,
          InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  TOKEN_IDENTIFIER_NUMBER(0x93),

  /**
   * <b>Digital signature counter</b>
   */
  @AppropriateFor({ InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION,
          InstallRole.REGISTRY_UPDATE })
  @Occurrence(OccurrenceType.ONCE)
  DIGITAL_SIGNATURE_COUNTER(0x93), // same tag as TOKEN_IDENTIFIER_NUMBER
  ;

  /**
   * BER tag of the parameter's own TLV element, one byte for most constants and two bytes (5F20)
   * for the application provider identifier; it is never the tag of the container the element
   * lives in.
   */
  int             tag;

  /**
   * Each constant passes its tag here; nothing else writes the field afterwards.
   */
  private InstallParameterToken(final int tag) {
    this.tag = tag;
  }

  /**
   * Used only by the inserter, which casts the token it receives to this enum before calling it.
   */
  private int tag() {
    return tag;
  }

  /**
   * Every constant returns the same inserter instance, so the set of operations does not differ
   * from one token to another.
   */
  @Override
  public InstallParameterInserter getInserter() {
    return INSERTER;
  }

  /**
   * Holds no state of its own: everything it reads or changes lives in the InstallParameters
   * passed to each call. Each method casts the token to InstallParameterToken, so a token from
   * another enum fails with ClassCastException before any switch runs.
   */
  private static final InstallParameterInserter INSERTER = new InstallParameterInserter() {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> void set(final InstallParameters ip, final T token,
            final long value) {
      // The tag decides which TLV element is written; the switch below only decides how the number
      // is encoded.
      final int tag = ((InstallParameterToken) token).tag();
      byte[] byteValue;

      // Only memory-size tokens take a numeric value; all others must go through the byte-array
      // overload.
      switch ((InstallParameterToken) token) {
      case NON_VOLATILE_CODE_SPACE_LIMIT:
      case NON_VOLATILE_CODE_MINIMUM_MEMORY:
      case VOLATILE_DATA_SPACE_LIMIT:
      case VOLATILE_DATA_MINIMUM_MEMORY:
      case VOLATILE_MEMORY_QUOTA:
      case NON_VOLATILE_DATA_SPACE_LIMIT:
      case NON_VOLATILE_DATA_MINIMUM_MEMORY:
      case NON_VOLATILE_MEMORY_QUOTA:
      case CODE_RESERVED_MEMORY:
        // Values up to 0x7fff are encoded as two big-endian bytes, for example 0x1234 becomes 12
        // 34. Larger values up to 0x7fffffff take four bytes, so 0x12345 becomes 00 01 23 45.
        // Negative values and anything above 0x7fffffff reach the exception.
        if ((value >= 0) && (value <= 0x7fff)) {
          byteValue = new byte[] { (byte) (value >> 8), (byte) value };
        } else if ((value > 0x7fff) && (value <= 0x7fffffff)) {
          byteValue = new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                  (byte) value };
        } else {
          throw new IllegalArgumentException("value " + value + "/0x" + Long.toHexString(value).toUpperCase()
                  + " too large for " + token.name().replace('_', ' ').toLowerCase()
                  + " (has more than 32 significant bits)");
        }
        break;
      case VOLATILE_RESERVED_MEMORY:
      case NON_VOLATILE_RESERVED_MEMORY:
        // Reserved-memory parameters are always exactly two bytes, so the whole unsigned range up
        // to 0xffff fits. For example, 0x8000 is stored as 80 00 here, whereas the space-limit
        // branch above would need four bytes for it.
        if ((value >= 0) && (value <= 0xffff)) {
          byteValue = new byte[] { (byte) (value >> 8), (byte) value };
        } else {
          throw new IllegalArgumentException("value " + value + "/0x" + Long.toHexString(value).toUpperCase()
                  + " too large for " + token.name().replace('_', ' ').toLowerCase()
                  + " (has more than 16 significant bits)");
        }
        break;
      // Tokens such as C9 or the B6 identifiers hold raw bytes, so asking for a numeric encoding
      // of them is rejected here.
      default:
        throw new UnsupportedOperationException("cannot set numerical value " + value + "/0x"
                + Long.toHexString(value).toUpperCase() + " for installation parameter " + token);
      }

      // Numeric parameters always live in the EF container. Its old copy is taken out of the root,
      // rebuilt, and added back as a whole.
      TLV root = ip.getRootTLV(); // add the given parameter
      final TLV global_params = root.find(0xEF); // system specific parameters
      // The new element is built before the tree is touched, so an encoding failure above leaves
      // the InstallParameters unchanged.
      final TLV child = new TLV(tag, byteValue, new TLV.Type[] { TLV.Type.BER_TLV });
      root = root.remove(global_params);
      // Removing any existing entry with the same tag before adding the child keeps at most one
      // element per tag in EF. If no EF exists yet, a new one is created that holds only this
      // child.
      root = root.add((global_params != null ? global_params.remove(global_params.find(tag)).add(child)
              : new TLV(0xEF, child, new TLV.Type[] { TLV.Type.BER_TLV })));

      // The change takes effect only through setRootTLV; the local root variable is a rebuilt
      // tree, not a view onto the stored one.
      ip.setRootTLV(root);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> void set(final InstallParameters ip, final T token,
            final byte[] binaryValue) {
      // The byte-array variant covers the parameters whose content is opaque bytes; the
      // memory-size tokens are rejected by the default branch.
      final int tag = ((InstallParameterToken) token).tag();
      final boolean hasParent;
      final int parentTag;

      // Chooses where the element goes: C9 is a top-level element with no container, the
      // load-file, global-service, implicit-selection and restrict parameters go into EF, and the
      // identifier and counter tokens go into B6.
      switch ((InstallParameterToken) token) {
      case APPLICATION_SPECIFIC_PARAMETERS:
        // For C9 the parent tag equals the element's own tag, so the lookup below finds the
        // existing C9 element itself, which is then replaced.
        parentTag = tag;
        hasParent = false;
        break;
      case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
      case LOAD_FILE_DATA_BLOCK_PARAMETERS:
      case GLOBAL_SERVICE_PARAMETERS:
      case IMPLICIT_SELECTION_PARAMETER:
      case RESTRICT_PARAMETER:
        parentTag = 0xEF;
        hasParent = true;
        break;
      case TOKEN_ISSUER_ID:
      case CARD_IMAGE_NUMBER:
      case APPLICATION_PROVIDER_IDENTIFIER:
      case TOKEN_IDENTIFIER_NUMBER:
      case DIGITAL_SIGNATURE_COUNTER:
        parentTag = 0xB6;
        hasParent = true;
        break;
      default:
        throw new UnsupportedOperationException(
                "cannot set value " + LogUtil.toString(binaryValue) + " for installation parameter " + token);
      }

      TLV root = ip.getRootTLV(); // add the given parameter
      // This may be null when the container or the C9 element does not exist yet; both branches
      // below handle that case.
      final TLV context_specific_parent_tag = root.find(parentTag);
      // A null argument is stored as a zero-length value rather than rejected, so the parameter is
      // present but empty.
      final TLV child = new TLV(tag, binaryValue == null ? new byte[0] : binaryValue,
              new TLV.Type[] { TLV.Type.BER_TLV });

      if (hasParent) {
        // replace the child inside its parent, creating the parent if it is missing
        root = root.remove(context_specific_parent_tag);
        // The same replace-or-create step as in the numeric setter, applied to whichever container
        // was chosen above.
        root = root
                .add(context_specific_parent_tag != null
                        ? context_specific_parent_tag.remove(context_specific_parent_tag.find(tag)).add(child)
                        : new TLV(parentTag, child, new TLV.Type[] { TLV.Type.BER_TLV }));
      } else {
        // application-specific parameter C9
        root = root.remove(context_specific_parent_tag).add(child);
      }

      // Writing back is the last step and happens on every path that gets this far.
      ip.setRootTLV(root);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(final InstallParameters ip,
            final T token) {
      // Bytes are shifted in from the left: stored bytes 00 01 23 45 give 0x12345, and 80 00 gives
      // 0x8000, so values written by the numeric setter read back unchanged.
      long retval = 0; // big-endian value accumulated from the bytes

      // Unlike the numeric setter, this switch also accepts the reserved-memory tokens, because
      // both read from the same EF container and need no format check.
      switch ((InstallParameterToken) token) {
      case NON_VOLATILE_CODE_SPACE_LIMIT:
      case NON_VOLATILE_CODE_MINIMUM_MEMORY:
      case VOLATILE_DATA_SPACE_LIMIT:
      case VOLATILE_DATA_MINIMUM_MEMORY:
      case VOLATILE_MEMORY_QUOTA:
      case NON_VOLATILE_DATA_SPACE_LIMIT:
      case NON_VOLATILE_DATA_MINIMUM_MEMORY:
      case NON_VOLATILE_MEMORY_QUOTA:
      case CODE_RESERVED_MEMORY:
      case VOLATILE_RESERVED_MEMORY:
      case NON_VOLATILE_RESERVED_MEMORY:
        try {
          // A missing EF container or a missing tag makes find return null, and the next call then
          // throws NullPointerException. The catch turns that into NoSuchElementException naming
          // the token.
          final byte[] data = ip.getRootTLV().find(0xEF)
                  .find(((InstallParameterToken) token).tag()).getValue();
          for (int i = 0; i < data.length; i++) {
            // Each byte is masked with 0xFF so that a byte such as 80 counts as 128 rather than
            // being sign-extended. Beyond eight stored bytes, the earliest bytes are shifted out
            // of the long.
            retval = retval << Byte.SIZE | (data[i] & 0xFF);
          }
        } catch (final NullPointerException npe) {
          throw new NoSuchElementException(token.name());
        }
        break;
      default:
        throw new UnsupportedOperationException(
                "cannot get numerical value for installation parameter " + token);
      }

      return retval;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(final InstallParameters ip, final T token) {
      // The byte-array getter is the read counterpart of the byte-array setter and uses the same
      // three locations; memory tokens must be read with getAsLong.
      final int tag = ((InstallParameterToken) token).tag();
      final byte[] retval;

      switch ((InstallParameterToken) token) {
      case APPLICATION_SPECIFIC_PARAMETERS:
        try {
          // C9 is looked up directly under the root, matching where the setter places it.
          retval = ip.getRootTLV().find(tag).getValue();
        } catch (final NullPointerException npe) {
          throw new NoSuchElementException(token.name());
        }
        break;
      case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
      case LOAD_FILE_DATA_BLOCK_PARAMETERS:
      case GLOBAL_SERVICE_PARAMETERS:
      case IMPLICIT_SELECTION_PARAMETER:
      case RESTRICT_PARAMETER:
        try {
          retval = ip.getRootTLV().find(0xEF).find(tag).getValue();
        } catch (final NullPointerException npe) {
          throw new NoSuchElementException(token.name());
        }
        break;
      case TOKEN_ISSUER_ID:
      case CARD_IMAGE_NUMBER:
      case APPLICATION_PROVIDER_IDENTIFIER:
      case TOKEN_IDENTIFIER_NUMBER:
      case DIGITAL_SIGNATURE_COUNTER:
        try {
          retval = ip.getRootTLV().find(0xB6).find(tag).getValue();
        } catch (final NullPointerException npe) {
          throw new NoSuchElementException(token.name());
        }
        break;
      default:
        throw new UnsupportedOperationException("cannot get value for installation parameter " + token);
      }

      return retval;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(final InstallParameters ip,
            final T token) {
      // Unlike get, this method never throws for an absent container or element; it reports false
      // instead.
      final int tag = ((InstallParameterToken) token).tag();
      final boolean retval;
      final TLV root = ip.getRootTLV();

      switch ((InstallParameterToken) token) {
      case APPLICATION_SPECIFIC_PARAMETERS:
        // C9 is checked at the root level only, so an element with tag C9 nested inside a
        // container is not counted.
        retval = root.find(tag) != null;
        break;
      case NON_VOLATILE_CODE_SPACE_LIMIT:
      case NON_VOLATILE_CODE_MINIMUM_MEMORY:
      case VOLATILE_DATA_SPACE_LIMIT:
      case VOLATILE_DATA_MINIMUM_MEMORY:
      case VOLATILE_MEMORY_QUOTA:
      case NON_VOLATILE_DATA_SPACE_LIMIT:
      case NON_VOLATILE_DATA_MINIMUM_MEMORY:
      case NON_VOLATILE_MEMORY_QUOTA:
      case CODE_RESERVED_MEMORY:
      case VOLATILE_RESERVED_MEMORY:
      case NON_VOLATILE_RESERVED_MEMORY:
      case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
      case LOAD_FILE_DATA_BLOCK_PARAMETERS:
      case GLOBAL_SERVICE_PARAMETERS:
      case IMPLICIT_SELECTION_PARAMETER:
      case RESTRICT_PARAMETER:
        final TLV sysparam = root.find(0xEF);
        // False when the EF container is absent or holds no element with this tag; otherwise true.
        retval = (sysparam == null || sysparam.find(tag) == null ? false : true);
        break;
      case TOKEN_ISSUER_ID:
      case CARD_IMAGE_NUMBER:
      case APPLICATION_PROVIDER_IDENTIFIER:
      case TOKEN_IDENTIFIER_NUMBER:
      case DIGITAL_SIGNATURE_COUNTER:
        final TLV sdmanag = root.find(0xB6);
        // The same two-step check as above, against the B6 container.
        retval = (sdmanag == null || sdmanag.find(tag) == null ? false : true);
        break;
      default:
        throw new IllegalStateException("cannot handle unknown installation parameter " + token);
      }

      return retval;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> void add(final InstallParameters ip, final T token,
            final long value) {
      // Each parameter holds a single value that set replaces, so appending a further value is not
      // offered.
      throw new UnsupportedOperationException("cannot add any value for installation parameter " + token);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> void add(final InstallParameters ip, final T token,
            final byte[] value) {
      // Rejected for the same reason as the numeric add; callers use set instead.
      throw new UnsupportedOperationException("cannot add any value for installation parameter " + token);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(final InstallParameters ip,
            final T token) {
      // No iterator is ever returned; every call reports the token as having no multiple values.
      throw new NoSuchElementException(token.name());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(final InstallParameters ip,
            final T token) {
      // Behaves like getAllAsLong, with the byte-array variant also always throwing.
      throw new NoSuchElementException(token.name());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Enum<?> & InsertToken<InstallParameters>> void remove(final InstallParameters ip, final T token) {
      // Removal has to find the element's container first, because after removing the child the
      // container may be left empty.
      final int tag = ((InstallParameterToken) token).tag();
      TLV root = ip.getRootTLV();
      TLV hierarchy; // parent TLV holding the parameter

      switch ((InstallParameterToken) token) {
      case APPLICATION_SPECIFIC_PARAMETERS:
        // C9 has no container, so it is removed from the root and the result written back straight
        // away, skipping the emptiness check below.
        ip.setRootTLV(root.remove(root.find(tag))); // just remove the C9
        return;
      case NON_VOLATILE_CODE_SPACE_LIMIT:
      case NON_VOLATILE_CODE_MINIMUM_MEMORY:
      case VOLATILE_DATA_SPACE_LIMIT:
      case VOLATILE_DATA_MINIMUM_MEMORY:
      case VOLATILE_MEMORY_QUOTA:
      case NON_VOLATILE_DATA_SPACE_LIMIT:
      case NON_VOLATILE_DATA_MINIMUM_MEMORY:
      case NON_VOLATILE_MEMORY_QUOTA:
      case CODE_RESERVED_MEMORY:
      case VOLATILE_RESERVED_MEMORY:
      case NON_VOLATILE_RESERVED_MEMORY:
      case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
      case LOAD_FILE_DATA_BLOCK_PARAMETERS:
      case GLOBAL_SERVICE_PARAMETERS:
      case IMPLICIT_SELECTION_PARAMETER:
      case RESTRICT_PARAMETER:
        hierarchy = root.find(0xEF);
        break;
      case TOKEN_ISSUER_ID:
      case CARD_IMAGE_NUMBER:
      case APPLICATION_PROVIDER_IDENTIFIER:
      case TOKEN_IDENTIFIER_NUMBER:
      case DIGITAL_SIGNATURE_COUNTER:
        hierarchy = root.find(0xB6);
        break;
      default:
        throw new IllegalStateException("cannot handle unknown installation parameter " + token);
      }

      // When the container or the element is absent, nothing below runs and the stored root is
      // left unchanged, so removing an absent parameter is a no-op.
      final TLV found = (hierarchy == null ? null : hierarchy.find(tag));

      if (found != null) { // tag was present - and something was removed
        final TLV newroot = root.remove(hierarchy); // remove the hierarchy that is about to be modified
        hierarchy = hierarchy.remove(found); // remove the specific tag/token

        // Dropping an emptied container means that a later contains or get for any of its tags
        // finds no EF or B6 at all, rather than an empty one.
        if (hierarchy.numberOfChildTLVs() > 0) { // if - after removing - the hierarchy tlv is not empty
          root = newroot.add(hierarchy); // add it back to the tlv tree
        } else { // if - though - the hierarchy tlv is empty
          root = newroot; // leave it out of the tlv tree
        }

        ip.setRootTLV(root); // set back to our structure
      }
    }

  };

}
