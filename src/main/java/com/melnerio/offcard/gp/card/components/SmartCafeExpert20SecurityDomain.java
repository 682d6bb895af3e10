package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * Supplementary Security Domain component for the SmartCafe Expert 2.0 emulation.
 * Allows the variation of some command parameters and APDU sequences.
 */
public class SmartCafeExpert20SecurityDomain
	extends
		Gp201SecurityDomain
{
	/**
	 * Returns the SSD's changeable Instance Installation Parameters values.
	 * 
	 * @return the Instance Installation Parameters values.
	 */
	public static ISsdInstallData getSsdInstallData()
	{
		// Returns a new instance on each call, so C9 data set on one result does not reach
		// another.
		return new SmartCafeExpert20SsdInstallData();
	}
	
	/**
	 * Constructs the supplementary security domain component.
	 * 
	 * @param channel the secure channel.
	 * @param aid the supplementary security domain AID.
	 */
	public SmartCafeExpert20SecurityDomain(
		IChannel channel,
		Aid aid)
	{
		super(channel, aid);
		// Same pattern as the issuer domain: overrides go onto a clone of the inherited properties
		// and are applied through a new version.
		IProperties props = (IProperties)getGpVersion().getProperties().clone();
		props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
		props.setBooleanProperty("Cmd.Delete.Multiple", false);
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
		props.setBooleanProperty("Cmd.Install", false);
		props.setBooleanProperty("Cmd.Load.Dap", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
		props.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", false);
		props.setBooleanProperty("Cmd.Install.P1Extradition", false);
		props.setBooleanProperty("Cmd.Install.P1Personalization", false);
		props.setBooleanProperty("Cmd.Install.Install.Ca", false);
		props.setBooleanProperty("Cmd.Install.Install.Ea", false);
		props.setBooleanProperty("Cmd.Load.C4Length82", true);
		props.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
		props.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
		// These key versions must equal what getDefaultDapVerificationKeySetVersion returns: 0x74
		// for DesEde, 0x72 for DesRetail and 0x73 for Rsa.
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Kv", 0x74);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Ki", 1);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Kv", 0x72);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Ki", 1);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv", 0x73);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
		props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", false);
		GpVersion version = new GpVersion(props);
		getApduBuilder().setVersion(version);
	}
	
	/**
	 * Default implementation of the ISsdInstallData interface.
	 */
	public static class SmartCafeExpert20SsdInstallData implements ISsdInstallData
	{
		private Bytes _c9Data = new Bytes(0, 2);
		
		/**
		 * Returns the DAP verification algorithm.
		 * 
		 * @return the DAP algorithm.
		 */
		@Override
		public IGpDapVerificationKeySet.DapAlgorithm getDapAlgorithm()
		{
			// Only a two-byte value names an algorithm. Empty data, as left by setC9Data(null) or
			// an unsupported default, yields null.
			if (_c9Data.getLength() != 2)
			{
				return null;
			}
			// Only the second byte is read: 1 gives DesRetail, 2 gives Rsa, and anything else
			// gives null. setDefaultC9Data stores 03 01 for DesEde too, so a DesEde default reads
			// back as DesRetail.
			switch (_c9Data.get(1))
			{
				case 1:	return IGpDapVerificationKeySet.DapAlgorithm.DesRetail;
				case 2:	return IGpDapVerificationKeySet.DapAlgorithm.Rsa;
				default: return null;
			}
		}

		/**
		 * Returns the DAP verification key set version.
		 * 
		 * @return the DAP verification key set version.
		 */
		@Override
		public int getDapVerificationKeySetVersion()
		{
			// Always -1, whatever C9 data is set.
			return -1;
		}

		/**
		 * Returns the default DAP verification key set version.
		 * 
		 * @param algorithm the DAP verification algorithm.
		 * @return the DAP verification key set version.
		 */
		@Override
		public int getDefaultDapVerificationKeySetVersion(IGpDapVerificationKeySet.DapAlgorithm algorithm)
		{
			if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.DesRetail)
			{
				return 0x72;
			}
			else if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa)
			{
				return 0x73;
			}
			else if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.DesEde)
			{
				return 0x74;
			}
			else
			{
				// Any other algorithm, including null, gives -1.
				return -1;
			}
		}

		/**
		 * Returns the C9 data.
		 * 
		 * @return the C9 data.
		 */
		@Override
		public Bytes getC9Data()
		{
			return (Bytes)_c9Data.clone();
		}

		/**
		 * Returns the class AID.
		 * 
		 * @param algorithm the DAP verification algorithm.
		 * @return the class AID.
		 */
		@Override
		public Aid getClassAid(IGpDapVerificationKeySet.DapAlgorithm algorithm)
		{
			// Every algorithm other than Rsa, including null, gets the second AID.
			if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa)
			{
				return new Aid("A0 00 00 00 03 53 50 41");
			}
			return new Aid("A0 00 00 00 03 53 44 41");
		}

		/**
		 * Returns the package AID.
		 * 
		 * @param algorithm the DAP verification algorithm.
		 * @return the package AID.
		 */
		@Override
		public Aid getPackageAid(IGpDapVerificationKeySet.DapAlgorithm algorithm)
		{
			// Each package AID is the class AID for the same algorithm without its last byte, with
			// the same Rsa/other split.
			if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa)
			{
				return new Aid("A0 00 00 00 03 53 50");
			}
			return new Aid("A0 00 00 00 03 53 44");
		}

		/**
		 * Returns always false for this card emulation.
		 * 
		 * @return false.
		 */
		@Override
		public boolean reauthenticate()
		{
			return false;
		}

		/**
		 * Sets the default C9 data.
		 * 
		 * @param algorithm the DAP verification algorithm.
		 */
		@Override
		public void setDefaultC9Data(IGpDapVerificationKeySet.DapAlgorithm algorithm)
		{
			// Both DES variants store 03 01. They differ from Rsa only in the second byte, which
			// is the byte getDapAlgorithm reads.
			if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa)
			{
				_c9Data.assign("03 02");
			}
			else if (algorithm == IGpDapVerificationKeySet.DapAlgorithm.DesRetail
					 || algorithm == IGpDapVerificationKeySet.DapAlgorithm.DesEde)
			{
				_c9Data.assign("03 01");
			}
			else
			{
				// Any other algorithm, including null, clears the data, and getDapAlgorithm then
				// returns null.
				_c9Data.empty();
			}
		}

		/**
		 * Sets the C9 data.
		 * 
		 * @param c9Data the C9 data.
		 */
		@Override
		public void setC9Data(Bytes c9Data)
		{
			if (c9Data == null)
			{
				_c9Data.empty();
			}
			else
			{
				// Only lengths 0 and 2 are accepted. A 1- or 3-byte value throws before the stored
				// data is touched.
				if (c9Data.getLength() != 0 && c9Data.getLength() != 2)
				{
					throw new IllegalArgumentException("illegal data length");
				}
				_c9Data.assign(c9Data);
			}
		}
	}
}
