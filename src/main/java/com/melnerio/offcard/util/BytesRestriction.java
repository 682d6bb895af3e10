package com.melnerio.offcard.util;

import java.io.Serializable;

/** Classes restricting parts of the interface of Bytes objects. */
abstract public class BytesRestriction implements Serializable {
	/** Indicates whether established restriction cannot be removed again. */
	protected boolean _isFinal;
	/** Internal flag that is used to remove collections of restrictions. */
	protected boolean _restrictInternalAccess;

	/**
	 * Constructor.
	 * 
	 * @param isFinal
	 *          Flag indicating whether established final. Restriction cannot be
	 *          removed if final is true.
	 * @param disableAccess
	 *          Flag used to to disable access to collection, may only be set by
	 *          internal access.
	 */
	public BytesRestriction(boolean isFinal, boolean disableAccess) {
		// checkFinal tests the isFinal flag before removal. checkInternalAccess tests the
		// disableAccess flag.
		_isFinal = isFinal;
		_restrictInternalAccess = disableAccess;
	}

	/**
	 * Performs a check on supplied target.
	 * 
	 * @param target Object to be checked.
	 */
	public abstract void check(Bytes target);

	/**
	 * Asserts that specified input does not violate the established restriction.
	 * 
	 * @param target Target object of check.
	 * @param src Operation to be performed on target member.
	 * @throws RestrictionException Input violates established restriction
	 *           assertion check.
	 */
	abstract protected void check(Bytes target, Operation src);

	/**
	 * Asserts that specified inputs do not violate the established restriction.
	 * 
	 * @param target Target object of check.
	 * @param src Operation to be performed on target member.
	 * @throws RestrictionException Input violates established restriction
	 *           assertion check.
	 */
	abstract protected void check(Bytes target, Operation[] src);

	/**
	 * Check whether specified member details indicate final restriction. Final restrictions cannot be
	 * removed after application.
	 * 
	 * @throws RestrictionException if restriction is final.
	 */
	protected void checkFinal() {
		// A final restriction cannot be removed again once established.
		if (_isFinal)
			throw new RestrictionException("final restriction established");
	}

	/**
	 * Check whether external attempt to disable restriction is allowed.
	 * 
	 * @throws RestrictionException If external and internal access is disabled.
	 */
	protected void checkInternalAccess() {
		// Throws whenever disableAccess was set at construction.
		if (_restrictInternalAccess)
			throw new RestrictionException("Internal access restricted");
	}

	/** Check whether established restriction cannot be removed again. */
	public boolean isFinal() {
		return _isFinal;
	}

	/** Modification operation on a Bytes object. */
	static public abstract class Operation {
		/** Operation index. */
		public int _index;

		/** Target length change. Negative length indicates that bytes will be deleted. */
		public int _length;

		/**
		 * Constructor.
		 * 
		 * @param index Operation index for this object.
		 * @param length Target length change. Negative length indicates that bytes will be deleted.
		 */
		public Operation(int index, int length) {
			_index = index;
			// Signed change in length: positive for Insert, negative for Delete. Length
			// restrictions add it directly to the current length.
			_length = length;
		}
	}

	/** Operation inserting bytes. */
	static public class Insert extends Operation {
		/**
		 * Specified bytes.
		 */
		public Bytes _source;
		/** Index into source defining first inserted byte. */
		public int _srcIndex;

		/**
		 * Constructor.
		 * 
		 * @param index Operation index for this object.
		 * @param source Input from which bytes are read.
		 * @param srcIndex Index into source defining first inserted byte.
		 * @param length Count of inserted bytes.
		 */
		public Insert(int index, Bytes source, int srcIndex, int length) {
			super(index, length);
			// The source is held by reference, so its bytes are read when the operation is
			// applied.
			_source = source;
			_srcIndex = srcIndex;
		}

		/**
		 * Constructor for setting input values.
		 * 
		 * @param index Operation index for this object.
		 * @param length Count of inserted bytes.
		 * @param value Value of inserted bytes.
		 */
		public Insert(int index, int length, int value) {
			super(index, length);
			// Builds its own source of length bytes, all set to value. For this reason the source
			// index is always 0.
			_source = new Bytes(length);
			_source.set(0, length, value);
			_srcIndex = 0;
		}
	}

	/** Operation deleting bytes. */
	static public class Delete extends Operation {
		/**
		 * Constructor.
		 * 
		 * @param index Operation index for this object.
		 * @param length Count of deleted bytes.
		 */
		public Delete(int index, int length) {
			// The count is negated, so Delete(2, 3) carries _length -3 and lowers the checked
			// length by 3.
			super(index, -length);
		}
	}
}
