/*
 * Adapts the GP 2.0.1 issuer security domain for SmartCafe Expert 6.4k by cloning and overriding
 * its GP properties and replacing the PUT KEY data encoder. The nested encoder changes only how a
 * delegated management key set is encoded: it checks for a receipt key and an RSA public key, then
 * concatenates the key set version, an A1-tagged RSA public key field and the encrypted receipt
 * key. The constructor sets the modified version first and then this encoder on the same APDU
 * builder. The 6.4k security domain class installs the same encoder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.crypto.IRsaPublicKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.card.apdu.PutKeyDataEncoder;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * SmartCafe Expert 6.4k GP 2.0.1 issuer security domain.
 */
public class SmartCafeExpert64kIssuerSecurityDomain
    extends Gp201IssuerSecurityDomain
{
    public static class
    SmartCafe64kPutKeyDataEncoder
        extends PutKeyDataEncoder
    {
        /**
         * Requires a receipt key value and an IRsaPublicKey as the delegated management key;
         * without either, InvalidDataException is thrown before any bytes are built.
         */
        @Override
        public IPutKeyDataEncoder.EncodedKeyData
        encodeDelegatedManagementKeySet(
                    GpDelegatedManagementKeySet     keySet )
        {
            if( keySet.getReceiptKeyValue() == null )
            {
                throw new InvalidDataException( "receipt key not available"  );
            }

            IRsaPublicKey   rsaKey = null;

            try
            {
                // A delegated management key of another type throws ClassCastException here, which
                // is turned into InvalidDataException so callers get one exception type for
                // unusable key sets.
                rsaKey = (IRsaPublicKey)keySet.getDelegatedManagementKey();
            }
            catch( ClassCastException exception )
            {
                throw new InvalidDataException( "RSA delegated management key set does not include a public key" );
            }

            // Field order is fixed: key set version, then the RSA key field, then the encrypted
            // receipt key; the first and last come from inherited helpers.
            Bytes   value = new Bytes();

            value.append( assertKeySetVersion( keySet ) );
            value.append( getDelegatedManagementRsaKeyDataField( rsaKey.getModulus(), rsaKey.getPublicExponent() ) );
            value.append( getEncryptedKeyDataField( keySet.getReceiptKeyValue() ) );

            return new IPutKeyDataEncoder.EncodedKeyData( true, value );
        }


        //------------------------------------------------------------------------
        // PROTECTED METHODS
        //------------------------------------------------------------------------

        protected Bytes
        getDelegatedManagementRsaKeyDataField(
                    Bytes                   modulus,
                    Bytes                   publicExp )
        {
            // Each length is written as a single byte below, so a modulus or exponent longer than
            // 0xFF bytes is refused, as is an empty exponent.
            if( (modulus.getLength() > 0xFF) ||
                (publicExp.getLength() > 0xFF) ||
                publicExp.isEmpty() )
            {
                throw new IllegalArgumentException( "key length out of range" );
            }

            Bytes    dataField = new Bytes();

            // key type tag for an RSA public key
            dataField.append( 0xA1 );
            // The length covers the two one-byte length prefixes plus both values. Example: a
            // 128-byte modulus and exponent 01 00 01 give A1 85 80 <modulus> 03 01 00 01, since 2
            // + 128 + 3 = 133 = 0x85.
            dataField.append( 2 + modulus.getLength() + publicExp.getLength() );
            dataField.append( modulus.getLength() );
            dataField.append( modulus );
            dataField.append( publicExp.getLength() );
            dataField.append( publicExp );

            return dataField;
        }
    }


        /** @param channel See parent class description. */
    public
    SmartCafeExpert64kIssuerSecurityDomain(
                IChannel                    channel,
                Aid                         aid )
    {
        // super() must finish first so getGpVersion() and getApduBuilder() return the parent's
        // configured objects.
        super( channel, aid );

        // modify GP properties:
        IProperties  props = (IProperties)getGpVersion().getProperties().clone();

        props.setBooleanProperty( "Cmd.GetFreeSpace",                            true    );
        props.setBooleanProperty( "Cmd.Install.Token",                           false   );
        props.setBooleanProperty( "Cmd.Install.Token.Rsa",                       false   );

        props.setBooleanProperty( "Cmd.Install.Install.Ca",                      false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ea",                      false   );

        // PUT KEY is set to send multiple DES keys per command and to use the hex DES identifier
        // 0x81.
        props.setBooleanProperty( "Cmd.PutKey.P2MultipleDes",                    true    );
        props.setHexIntProperty(  "Cmd.PutKey.DesId",                            0x81    );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Des",                   false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Des.Full",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Des.Retail",            false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Rsa",                   false   );

        // The plain RSA delegated management key set is disabled, and only the variant with a DES
        // receipt key is enabled, with key version 0x77 and index 1; this is the case the encoder
        // installed below handles.
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dm.Rsa",                    false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des",        true   );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des.Kv",     0x77 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dm.Rsa.Receipt.Des.Ki",     1       );

        props.setBooleanProperty( "Cmd.PutKey.KeySet.Etsi.Dap.Des",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Receipt.Des",               false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Ota",                       false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dek.Des",                   false   );

        GpVersion   gpVersion  = new GpVersion( props );

        // make modified GP properties configuration active:
        getApduBuilder().setVersion(gpVersion);

        // Set after the version, so the builder both uses the modified properties and encodes
        // delegated management key sets with the SmartCafe layout.
        getApduBuilder().setPutKeyDataEncoder( new SmartCafe64kPutKeyDataEncoder() );
    }
}
