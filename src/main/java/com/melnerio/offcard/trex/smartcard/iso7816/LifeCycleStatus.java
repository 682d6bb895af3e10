package com.melnerio.offcard.trex.smartcard.iso7816;

/**
 * The LifeCycleStatus defines representations to read and to describe lifecycles of a smart card application.
 */
public class LifeCycleStatus
{

	/**
	 * Only this constructor keeps the field defaults: status null and value -1.
	 */
	private LifeCycleStatus()
	{
	}

	/**
	 * Creates a new LifeCycleStatus with the given value
	 *
	 * @param val the life cycle status value
	 */
	public LifeCycleStatus(final int val)
	{
		// The raw value is kept as given and the state is derived from it. For example, 6 gives
		// OPERATIONAL_DEACTIVATED, 7 gives OPERATIONAL_ACTIVATED, and 16 gives PROPRIETARY.
		value = val;
		status = STATE.valueOf(val);
	}

	/**
	 * defines the non existing indicator for the life cycle status.
	 */
	public final static int NON_EXISTING_INDICATOR = -1;

	/**
	 * creates a LifeCycleStatus with the given state
	 *
	 * @param state the given state
	 */
	public LifeCycleStatus(final STATE state)
	{
		// With no raw value behind the state, getValue returns NON_EXISTING_INDICATOR (-1).
		value = NON_EXISTING_INDICATOR;
		status = state;
	}

	/**
	 * defines the state of a application
	 */
	public enum STATE
	{
		/**
		 * value = 00
		 */
		NOT_SET
				{
					@Override
					public String toString()
					{
						return "No information given";
					}
				},
		/**
		 * value = 01
		 */
		CREATION
				{
					@Override
					public String toString()
					{
						return "Creation State";
					}
				},
		/**
		 * value = 03
		 */
		INITIALISATION
				{
					@Override
					public String toString()
					{
						return "Initialisation State";
					}
				},
		/**
		 * value = 05, 07
		 */
		OPERATIONAL_ACTIVATED
				{
					@Override
					public String toString()
					{
						return "Operational State (activated)";
					}
				},
		/**
		 * value = 04, 06
		 */
		OPERATIONAL_DEACTIVATED
				{
					@Override
					public String toString()
					{
						return "Operational State (deactivated)";
					}
				},
		/**
		 * value = 12, 13, 14, 15
		 */
		TERMINATION
				{
					@Override
					public String toString()
					{
						return "Termination State";
					}
				},
		/**
		 * value = any other value
		 */
		PROPRIETARY
				{
					@Override
					public String toString()
					{
						return "Proprietary";
					}
				},
		/**
		 * value = 02, 08, 09, 10, 11
		 */
		RFU
				{
					@Override
					public String toString()
					{
						return "Not defined";
					}
				};

		/**
		 * Maps a life cycle status value to its state.
		 *
		 * @param value the life cycle status value
		 * @return a state related to the given value.
		 */
		public static STATE valueOf(final int value)
		{
			// Only 0 to 15 map to named states: 5 and 7 are activated, 4 and 6 deactivated. Any
			// other number, negative ones included, is PROPRIETARY.
			switch (value)
			{
				case 1:
					return CREATION;
				case 2:
					return RFU;
				case 3:
					return INITIALISATION;
				case 4:
					return OPERATIONAL_DEACTIVATED;
				case 5:
					return OPERATIONAL_ACTIVATED;
				case 6:
					return OPERATIONAL_DEACTIVATED;
				case 7:
					return OPERATIONAL_ACTIVATED;
				case 8:
					return RFU;
				case 9:
					return RFU;
				case 10:
					return RFU;
				case 11:
					return RFU;
				case 12:
					return TERMINATION;
				case 13:
					return TERMINATION;
				case 14:
					return TERMINATION;
				case 15:
					return TERMINATION;
				case 0:
					return NOT_SET;
			}
			return PROPRIETARY;
		}
	}

	/**
	 * returns the {@link STATE} of this lifecycle.
	 *
	 * @return the state of this status
	 */
	public STATE getStatus()
	{
		return status;
	}

	/**
	 * returns the value of this lifecycle status
	 *
	 * @return the value of this status
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * The public constructors overwrite both fields.
	 */
	private STATE status = null;
	private int value = -1;

}
