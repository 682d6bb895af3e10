/*
 * Adapts the GP 2.0.1 security domain for SmartCafe Expert 6.4k and supplies the install data used
 * to create a supplementary security domain on such a card. The install data holds C9 install
 * parameters of 0, 2 or 3 bytes; byte 1 selects the DAP algorithm and byte 2, when present, the
 * DAP verification key set version. The default versions 0x72, 0x73 and 0x74 used by
 * setDefaultC9Data match the DAP key versions the constructor writes into the GP properties. The
 * constructor also installs the 6.4k issuer domain's PUT KEY encoder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 6.4k GP 2.0.1 security domain.
 */
public class SmartCafeExpert64kSecurityDomain
    extends Gp201SecurityDomain
{
    public static class
    SmartCafeExpert64kSsdInstallData
        implements ISsdInstallData
    {
            /** @see ISsdInstallData. */
        @Override
        public Bytes
        getC9Data()
        {
            // A copy is returned, so a caller editing it cannot bypass the length checks in
            // setC9Data.
            return (Bytes)_c9Data.clone();
        }


            /** @see ISsdInstallData. */
        @Override
        public IGpDapVerificationKeySet.DapAlgorithm
        getDapAlgorithm()
        {
            // With fewer than two bytes there is no algorithm byte, so null is returned; any byte
            // value other than 1, 2 or 3 also gives null.
            if( _c9Data.getLength() < 2 )
            {
                return null;
            }
            switch( _c9Data.get( 1 ) )
            {
                case 1:
                {
                    return IGpDapVerificationKeySet.DapAlgorithm.DesRetail;
                }
                case 2:
                {
                    return IGpDapVerificationKeySet.DapAlgorithm.Rsa;
                }
                case 3:
                {
                    return IGpDapVerificationKeySet.DapAlgorithm.DesEde;
                }
                default:
                {
                    return null;
                }
            }
        }


            /** @see ISsdInstallData. */
        @Override
        public int
        getDapVerificationKeySetVersion()
        {
            // Only a full three-byte value carries a version; for example 03 01 72 yields 0x72,
            // while 03 00 or empty data yields -1.
            if( _c9Data.getLength() != 3 )
            {
                return -1;
            }
            return _c9Data.get( 2 );
        }


            /** @see ISsdInstallData. */
        @Override
        public int
        getDefaultDapVerificationKeySetVersion(
                    IGpDapVerificationKeySet.DapAlgorithm   dapAlgorithm )
        {
            // Each default equals the third byte that setDefaultC9Data writes for the same
            // algorithm; null or any other algorithm gives -1.
            if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesRetail )
            {
                return 0x72;
            }
            else if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa )
            {
                return 0x73;
            }
            else if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesEde )
            {
                return 0x74;
            }

            return -1;
        }


            /** @see ISsdInstallData. */
        @Override
        public Aid
        getClassAid(
                    IGpDapVerificationKeySet.DapAlgorithm   dapAlgorithm )
        {
            // Only Rsa selects the first AID; every other value, null included, falls back to the
            // second. Each package AID below equals the matching class AID without its last byte.
            if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa )
            {
                return new Aid( "A0 00 00 00 03 53 50 41" );
            }
            return new Aid( "A0 00 00 00 03 53 44 41" );
        }


            /** @see ISsdInstallData. */
        @Override
        public Aid
        getPackageAid(
                    IGpDapVerificationKeySet.DapAlgorithm   dapAlgorithm )
        {
            if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa )
            {
                return new Aid( "A0 00 00 00 03 53 50" );
            }
            return new Aid( "A0 00 00 00 03 53 44" );
        }


            /** @see ISsdInstallData. */
        @Override
        public boolean
        reauthenticate()
        {
            return false;
        }


            /** @see ISsdInstallData. */
        @Override
        public void
        setC9Data(
                    Bytes                   value )
        {
            // null clears the buffer instead of failing; only lengths 0, 2 and 3 are accepted, so
            // a one-byte value, which would lack the algorithm byte, is rejected like any other
            // length.
            if( value == null )
            {
                _c9Data.empty();
            }
            else if( (value.getLength() != 0) &&
                     (value.getLength() != 2) &&
                     (value.getLength() != 3) )
            {
                throw new IllegalArgumentException( "illegal data length" );
            }
            else
            {
                _c9Data.assign( value );
            }
        }


            /** @see ISsdInstallData. */
        @Override
        public void
        setDefaultC9Data(
                    IGpDapVerificationKeySet.DapAlgorithm   dapAlgorithm )
        {
            // Example: DesRetail stores 03 01 72, which getDapAlgorithm reads back as DesRetail
            // and getDapVerificationKeySetVersion as 0x72.
            if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesRetail )
            {
                _c9Data.assign( "03 01 72" );
            }
            else if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa )
            {
                _c9Data.assign( "03 02 73" );
            }
            else if( dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesEde )
            {
                _c9Data.assign( "03 03 74" );
            }
            else
            {
                // null or any other algorithm stores two bytes with algorithm byte 00, which
                // getDapAlgorithm maps to null and getDapVerificationKeySetVersion to -1.
                _c9Data.assign( "03 00" );
            }
        }

        /**
         * C9 bytes read by every getter; setC9Data keeps the length at 0, 2 or 3, and
         * setDefaultC9Data writes 2 or 3 bytes.
         */
        private Bytes   _c9Data = new Bytes( 0, 3 );
    }

        /** @return The installation data for instantiating a 6.4k
            SSD to install on this type. */
    public static ISsdInstallData
    getSsdInstallData()
    {
        // Each call returns a new instance, so callers that set C9 data do not share state with
        // one another.
        return new SmartCafeExpert64kSsdInstallData();
    }


        /** @param channel See parent class description. */
    public
    SmartCafeExpert64kSecurityDomain(
                IChannel                    channel,
                Aid                         aid )
    {
        // super() must finish first so the inherited GP version and APDU builder can be read and
        // replaced.
        super( channel, aid );

        // modify GP properties:
        IProperties  props = (IProperties)getGpVersion().getProperties().clone();

        props.setBooleanProperty( "Cmd.Install.Install.Ca",                      false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ea",                      false   );

        props.setBooleanProperty( "Cmd.PutKey.P2MultipleDes",                    true    );
        props.setHexIntProperty(  "Cmd.PutKey.DesId",                            0x81    );
        // These DAP key versions, 0x74 for full DES, 0x72 for retail DES and 0x73 for RSA, equal
        // the install data defaults above for DesEde, DesRetail and Rsa.
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Full.Kv",           0x74 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Full.Ki",           1       );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Retail.Kv",         0x72 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Retail.Ki",         1       );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Rsa.Kv",                0x73 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Rsa.Ki",                1       );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dm.Rsa",                    false   );

        props.setBooleanProperty( "Cmd.PutKey.KeySet.Etsi.Dap.Des",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Receipt.Des",               false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Ota",                       false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dek.Des",                   false   );

        // The SET STATUS option for marking the domain personalized via P2 is turned off for this
        // card.
        props.setBooleanProperty( "Cmd.SetStatus.P2SdPersonalized",              false   );

        GpVersion   gpVersion  = new GpVersion( props );

        // make modified GP properties configuration active:
        getApduBuilder().setVersion(gpVersion);

        // The issuer domain's encoder is installed here too, so delegated management key sets use
        // the same A1 RSA layout on both domain types.
        getApduBuilder().setPutKeyDataEncoder( new SmartCafeExpert64kIssuerSecurityDomain.SmartCafe64kPutKeyDataEncoder() );
    }
}
