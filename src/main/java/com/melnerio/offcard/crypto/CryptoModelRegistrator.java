package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.ModelRegistry;

/**
 * Registers the cryptographic model classes at the model registry.
 * 
 */
public class CryptoModelRegistrator implements ModelRegistry.IModelRegistrator
{

    /**
     * C'tor.
     */
    public CryptoModelRegistrator() {
    }

    /**
     * Registers the types for retrieving the cryptographic specific model classes.
     *
     * @param modelRegistry The targeted model registry.
     */
    @Override
    public void register(ModelRegistry modelRegistry) {

        // Each XML element name is mapped to the key class built from it. A new key type needs its
        // own entry here, or its element name has no class registered by this method.
        modelRegistry.
            register(GenericKey.Xml.ElementName, GenericKey.class);
        modelRegistry.
            register(AesKey.Xml.ElementName, AesKey.class);
        modelRegistry.
            register(DesEdeKey.Xml.ElementName, DesEdeKey.class);
        modelRegistry.
            register(DesKey.Xml.ElementName, DesKey.class);
        modelRegistry.
            register(RsaCrtKey.Xml.ElementName, RsaCrtKey.class);
        modelRegistry.
            register(RsaKeyPair.Xml.ElementName, RsaKeyPair.class);
        modelRegistry.
            register(RsaPrivateKey.Xml.ElementName, RsaPrivateKey.class);
        modelRegistry.
            register(RsaPublicKey.Xml.ElementName, RsaPublicKey.class);
    }
}
