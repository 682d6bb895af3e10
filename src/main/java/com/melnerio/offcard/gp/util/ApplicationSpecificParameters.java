/*
 * Holds optional TLV entries under the one-byte tags 81, 82, 83, 84, 86, 87, F0 and F2, and
 * converts between encoded bytes and fields. assign clears the state, parses with the eight tags
 * as prototypes, and routes each TLV to its field, rejecting any other tag. Tag 81 may repeat, and
 * each occurrence is collected into a list of two-byte values. An absent entry is held as null
 * (false for tag 84). toBytes writes the entries that are present in a fixed tag order, with all
 * 81 entries first.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSpecificParameters implements IBytesSerializable {

	/**
	 * A raw List of Bytes, each exactly two bytes as assign and the setters enforce. Its order is
	 * kept in toBytes and getIdentifierAndOptionValues.
	 */
	protected List identifierAndOptionList;
	protected Bytes acceptExtraditionOperation;
	protected Bytes acceptDeletionOperation;
	/**
	 * Tag 84 carries no data; only its presence is recorded.
	 */
	protected boolean lcsTransitionToPersonalized;
	protected Bytes casdCapabilityInformation;
	protected Bytes acceptAssociatedExtraditionOperation;
	protected Bytes acceptAssociatedCounterOperation;

	protected Bytes acceptAssociatedMVNBlockSize;

	private static final ITag tag81 = new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag82 = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag83 = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag84 = new ByteTag(0x84).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag86 = new ByteTag(0x86).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag87 = new ByteTag(0x87).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tagF0 = new ByteTag(0xF0).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tagF2 = new ByteTag(0xF2).setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Prototype tags given to the parser in assign.
	 */
	private static final ITag[] Tags = new ITag[] { tag81, tag82, tag83, tag84, tag86, tag87, tagF0, tagF2 };

	public ApplicationSpecificParameters() {
		super();
		clear();
	}

	/**
	 * As with the no-argument constructor, every field is initialised by the clear call inside
	 * assign. A null argument throws at bytes.isEmpty() before the try block.
	 */
	public ApplicationSpecificParameters(Bytes bytes) {
		assign(bytes);
	}

	public void assign(Bytes bytes) {
		clear();
		if (!bytes.isEmpty()) {
			try {
				GenericTlv[] tlvs = new PrototypeGenericTlvParser(Tags, (new ByteTag())
						.setLengthCodec(ByteLengthCodec.getInstance())).createTlvs(bytes);
				for (int i = 0; i < tlvs.length; i++) {
					GenericTlv tlv = tlvs[i];
					ITag tag = tlv.getTag();
					// Each 81 occurrence must be two bytes. Duplicates are appended in input order
					// and are not merged.
					if (tag81.equals(tag)) {
						if (tlv.getValue().getLength() != 2)
							throw new IllegalArgumentException("value fo tag '81' has wrong length");

						identifierAndOptionList.add(tlv.getValue());

					} else if (tag82.equals(tag))
						setAcceptExtraditionOperation(tlv.getValue());

					else if (tag83.equals(tag))
						setAcceptDeletionOperation(tlv.getValue());

					else if (tag84.equals(tag)) {
						// Tag 84 must have an empty value; a non-empty one rejects the input.
						if (tlv.getValue().getLength() != 0)
							throw new IllegalArgumentException("value fo tag '84' has wrong length");
						setLcsTransitionToPersonalized(true);

					} else if (tag86.equals(tag))
						setCasdCapabilityInformation(tlv.getValue());

					else if (tag87.equals(tag))
						setAcceptAssociatedExtraditionOperation(tlv.getValue());

					else if (tagF0.equals(tag))
						setAcceptAssociatedCounterOperation(tlv.getValue());

					else if (tagF2.equals(tag))
						setAcceptAssociatedMVNBlockSize(tlv.getValue());

					else
						throw new IllegalArgumentException("wrong TLV in application specific parameters");
				}

			} catch (IllegalArgumentException iae) {
				// Specific messages are kept. Other exceptions from the parser are wrapped in one
				// generic IllegalArgumentException.
				throw iae;
			} catch (Exception e) {
				throw new IllegalArgumentException("Illegal application specific parameters");
			}
		}
	}

	public void clear() {
		// After clear, the list is never null but the other Bytes fields are, and null marks them
		// absent.
		identifierAndOptionList = new ArrayList();
		acceptExtraditionOperation = null;
		acceptDeletionOperation = null;
		lcsTransitionToPersonalized = false;
		casdCapabilityInformation = null;
		acceptAssociatedExtraditionOperation = null;
		acceptAssociatedCounterOperation = null;
		acceptAssociatedMVNBlockSize = null;
	}

	public boolean isEmpty() {
		if ((identifierAndOptionList.size() <= 0) && (acceptExtraditionOperation == null)
				&& (acceptDeletionOperation == null) && !lcsTransitionToPersonalized && (casdCapabilityInformation == null)
				&& (acceptAssociatedExtraditionOperation == null) && (acceptAssociatedCounterOperation == null))
			return true;
		else
			return false;
	}

	public Bytes toBytes() {
		Bytes bytes = new Bytes();

		for (int i = 0; i < identifierAndOptionList.size(); i++) {
			Bytes val81 = (Bytes) identifierAndOptionList.get(i);
			// The list is protected, so entries can reach it without the setters' checks; the
			// length is checked again before encoding.
			if (val81.getLength() != 2) {
				throw new IllegalArgumentException("value fo tag '81' has wrong length");
			} else {
				bytes.append(new GenericTlv(tag81, val81).toBytes());
			}
		}

		if (acceptExtraditionOperation != null)
			bytes.append(new GenericTlv(tag82, acceptExtraditionOperation).toBytes());

		if (acceptDeletionOperation != null)
			bytes.append(new GenericTlv(tag83, acceptDeletionOperation).toBytes());

		// Written with no value argument, which matches assign's demand for an empty value.
		if (isLcsTransitionToPersonalized())
			bytes.append(new GenericTlv(tag84).toBytes());

		if (casdCapabilityInformation != null)
			bytes.append(new GenericTlv(tag86, casdCapabilityInformation).toBytes());

		if (acceptAssociatedExtraditionOperation != null)
			bytes.append(new GenericTlv(tag87, acceptAssociatedExtraditionOperation).toBytes());

		if (acceptAssociatedCounterOperation != null)
			bytes.append(new GenericTlv(tagF0, acceptAssociatedCounterOperation).toBytes());

		if (acceptAssociatedMVNBlockSize != null)
			bytes.append(new GenericTlv(tagF2, acceptAssociatedMVNBlockSize).toBytes());

		return bytes;
	}

	public String toString() {
		String NEW_LINE = "\r\n";
		String TAB = "    ";

		StringBuffer sf = new StringBuffer();
		// The header line appears only when isEmpty is false.
		if (!isEmpty())
			sf.append("Application Specific Parameters:").append(NEW_LINE);
		if (identifierAndOptionList.size() > 0) {
			// Uses the list's own toString, which prints the entries in square brackets, separated
			// by commas.
			sf.append(TAB).append("SCP Identifier and Implementation Option i (81): ").append(identifierAndOptionList)
					.append(NEW_LINE);
		}
		if (acceptExtraditionOperation != null)
			sf.append(TAB).append("Accept Extradition of Applets/Packages to this SD (82): ").append(
					acceptExtraditionOperation).append(NEW_LINE);

		if (acceptDeletionOperation != null)
			sf.append(TAB).append("Accept Deletion of Associated Applets/Packages (83): ").append(
					acceptDeletionOperation).append(NEW_LINE);
		if (isLcsTransitionToPersonalized())

			sf.append(TAB).append("LCS Transition to PERSONALIZED (84 00)").append(NEW_LINE);
		if (casdCapabilityInformation != null)

			sf.append(TAB).append("CASD Capability Information (86): ").append(casdCapabilityInformation).append(NEW_LINE);
		if (acceptAssociatedExtraditionOperation != null)

			sf.append(TAB).append("Accept Extradition of Associated Applets/Packages (87): ").append(
					acceptAssociatedExtraditionOperation).append(NEW_LINE);
		if (acceptAssociatedCounterOperation != null)

			sf.append(TAB).append("Accept Counter of Associated Applets/Packages (F0): ").append(
					acceptAssociatedCounterOperation).append(NEW_LINE);
		return sf.toString();
	}

	public Bytes getAcceptExtraditionOperation() {
		return acceptExtraditionOperation;
	}

	public Bytes getAcceptAssociatedExtraditionOperation() {
		return acceptAssociatedExtraditionOperation;
	}

	public Bytes getAcceptAssociatedCounterOperation() {
		return acceptAssociatedCounterOperation;
	}

	public Bytes getAcceptAssociatedMVNBlockSize() {
		return acceptAssociatedMVNBlockSize;
	}

	public Bytes getAcceptDeletionOperation() {
		return acceptDeletionOperation;
	}

	public Bytes getCasdCapabilityInformation() {
		return casdCapabilityInformation;
	}

	public boolean isLcsTransitionToPersonalized() {
		return lcsTransitionToPersonalized;
	}

	public void setAcceptAssociatedExtraditionOperation(Bytes acceptAssociatedExtraditionOperation) {
		// Null clears the field. Any length from 0 to 2 is accepted.
		if (acceptAssociatedExtraditionOperation != null && acceptAssociatedExtraditionOperation.getLength() > 2)
			throw new IllegalArgumentException("accept extradition operation has wrong length");
		this.acceptAssociatedExtraditionOperation = acceptAssociatedExtraditionOperation;
	}

	public void setAcceptAssociatedCounterOperation(Bytes acceptAssociatedCounterOperation) {
		this.acceptAssociatedCounterOperation = acceptAssociatedCounterOperation;
	}

	public void setAcceptAssociatedMVNBlockSize(Bytes acceptAssociatedMVNBlockSize) {
		this.acceptAssociatedMVNBlockSize = acceptAssociatedMVNBlockSize;
	}

	public void setAcceptExtraditionOperation(Bytes acceptExtraditionOperation) {
		if (acceptExtraditionOperation != null && acceptExtraditionOperation.getLength() > 2)
			throw new IllegalArgumentException("accept extradition operation has wrong length");
		this.acceptExtraditionOperation = acceptExtraditionOperation;
	}

	public void setAcceptDeletionOperation(Bytes acceptDeletionOperation) {
		if (acceptDeletionOperation != null && acceptDeletionOperation.getLength() > 2)
			throw new IllegalArgumentException("accept deletion operation has wrong length");
		this.acceptDeletionOperation = acceptDeletionOperation;
	}

	public void setLcsTransitionToPersonalized(boolean lcsTransitionToPersonalized) {
		this.lcsTransitionToPersonalized = lcsTransitionToPersonalized;
	}

	public void setCasdCapabilityInformation(Bytes casdCapabilityInformation) {
		// Unlike the other checked setters, this one needs exactly two bytes.
		if (casdCapabilityInformation != null && casdCapabilityInformation.getLength() != 2)
			throw new IllegalArgumentException("CASD capability information has wrong length");
		this.casdCapabilityInformation = casdCapabilityInformation;
	}

	/**
	 * Returns null, not an empty array, when there are no entries. Otherwise it returns a new
	 * array in list order.
	 */
	public Bytes[] getIdentifierAndOptionArray() {
		if (identifierAndOptionList.size() <= 0)
			return null;
		return (Bytes[]) identifierAndOptionList.toArray(new Bytes[identifierAndOptionList.size()]);
	}

	/**
	 * Concatenates the entries in order; the result is null when the list is empty. Example: 02 55
	 * and 03 10 give 02 55 03 10.
	 */
	public Bytes getIdentifierAndOptionValues() {
		Bytes ids = null;

		for (int i = 0; i < identifierAndOptionList.size(); i++) {
			if (i == 0)
				ids = new Bytes();
			ids.append((Bytes) identifierAndOptionList.get(i));
		}

		return ids;
	}

	/**
	 * The list is emptied first. If an element has the wrong length, the elements before it stay
	 * in the list when the exception is thrown.
	 */
	public void setIdentifierAndOptionArray(Bytes[] identifierAndOptionArray) {
		identifierAndOptionList.clear();
		if (identifierAndOptionArray != null) {
			for (int i = 0; i < identifierAndOptionArray.length; i++) {
				if (identifierAndOptionArray[i].getLength() != 2)
					throw new IllegalArgumentException("wrong length of SCP identifier and implementation option value");
				identifierAndOptionList.add(identifierAndOptionArray[i]);
			}
		}
	}

	public void setIdentifierAndOptionValues(Bytes ids) {
		identifierAndOptionList.clear();
		if (ids == null)
			return;

		// The odd-length check runs after the list is cleared, so a rejected input leaves it
		// empty.
		if (ids.getLength() % 2 != 0)
			throw new IllegalArgumentException("wrong length of SCP identifier and implementation option value");

		// Example: 02 55 03 10 yields getMid(0, 2) = 02 55 and getMid(2, 2) = 03 10.
		for (int i = 0; i < ids.getLength() - 1; i += 2) {
			identifierAndOptionList.add(ids.getMid(i, 2));
		}
	}
}
