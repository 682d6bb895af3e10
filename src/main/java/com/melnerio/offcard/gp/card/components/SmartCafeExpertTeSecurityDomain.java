/*
 * Reads the configuration data object tagged CB from the card and uses it to pick the
 * GlobalPlatform property set with which the APDU builder forms commands. select() runs the normal
 * selection and then, while no configuration has been applied, calls the overridden getData(CB);
 * that call derives a GpVersion through getConfiguredGpVersion and installs it on the APDU
 * builder. The _isConfigured flag is shared by these methods: once it is set, select() no longer
 * reads CB and setProperties() no longer replaces the version. The nested install-data class keeps
 * a 2-byte default configuration plus the C9 data and maps DAP algorithms to key set versions and
 * AIDs.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.Tag;

/**
 * Security domain of the Smart Cafe Expert TE card platform. The implementation
 * contains special handling for determination of the supported GlobalPlatform
 * version by accessing the data object CB during the select() command.
 */
public class SmartCafeExpertTeSecurityDomain extends GpSecurityDomain {
    /**
     * The one tag used both to start the configuration read in select() and to recognise it in
     * getData().
     */
    private static final Tag ConfigurationTag = new Tag("CB");

    /**
     * True once CB data of at least 2 bytes has been applied, or once reading it failed with an
     * exception. If CB returns fewer than 2 bytes, the flag stays false and the next select()
     * reads it again.
     */
    protected boolean _isConfigured = false;

    public SmartCafeExpertTeSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);
    }

    @Override
    public Bytes getData(Tag tag) throws TerminalException {
        // The version is switched on any successful getData(CB) call, not only the one made by
        // select(), so a later explicit read can replace the version in use.
        Bytes data = super.getData(tag);
        // A value shorter than 2 bytes leaves both the version and the flag untouched, because
        // getConfiguredGpVersion tests the second byte.
        if (ConfigurationTag.equals(tag) && data.getLength() >= 2) {
            getApduBuilder().setVersion(getConfiguredGpVersion(data));
            _isConfigured = true;
        }
        return data;
    }

    @Override
    public Bytes select() throws TerminalException {
        Bytes response = super.select();

        if (!_isConfigured) {
            try {
                // The return value is dropped: what matters here is the version switch done inside
                // getData().
                getData(ConfigurationTag);
            } catch (Exception e) {
                // Configuration could not be read, keep the current GP version
                _isConfigured = true;
            }
        }

        return response;
    }

    @Override
    public void setProperties(ICardComponentProperties properties) {
        // The properties are stored in any case. Their GP version is applied only while no card
        // configuration has been read, so a version taken from CB keeps precedence over one set in
        // properties later. A version applied here before the first select() can still be replaced
        // by the CB read.
        _properties = properties;
        if (!_isConfigured && (properties != null)
                && (properties.getGpVersion() != null)) {
            getApduBuilder().setVersion(properties.getGpVersion());
        }
    }

    /**
     * Bit 0x08 of the second byte picks the base set. For "00 08", 0x08 & 0x08 = 0x08, so the V201
     * properties are cloned; for "00 07" the result is 0, so V211 is used. Data shorter than 2
     * bytes also falls to V211. Both branches work on a clone and then override the entries for
     * this platform.
     */
    public GpVersion getConfiguredGpVersion(Bytes data) {
        GpVersion version = null;

        IProperties properties = null;
        if ((data.getLength() >= 2) && ((data.get(1) & 0x08) == 0x08)) {
            properties = (IProperties) GpVersion.V201.getProperties().clone();
            properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);

            properties
                    .setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
            properties.setBooleanProperty("Cmd.Install.Gp201.TokenCalcGp211",
                    true);
            properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
            properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
            properties.setBooleanProperty("Cmd.Load.C4Length82", true);
            properties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
            properties.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
            properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);

            // DAP keys
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Full.Kv", 0x74);
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Full.Ki", 1);
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Retail.Kv", 0x72);
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Retail.Ki", 1);
            properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv", 0x73);
            properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki", 1);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp",
                    true);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des",
                    false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des",
                    false);
            properties.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized",
                    false);
        } else {
            properties = (IProperties) GpVersion.V211.getProperties().clone();
            properties.setBooleanProperty("Cmd.Delete.Key", false);

            properties
                    .setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
            properties.setBooleanProperty("Cmd.Install.P1Personalization",
                    false);
            properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
            properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
            properties.setBooleanProperty("Cmd.Load.C4Length82", true);
            properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);

            // DAP keys
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Full.Kv", 0x74);
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Full.Ki", 1);
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Retail.Kv", 0x72);
            properties.setHexIntProperty(
                    "Cmd.PutKey.KeySet.Dap.Des.Retail.Ki", 1);
            properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv", 0x73);
            properties.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki", 1);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp",
                    true);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des",
                    false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des",
                    false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des",
                    false);
            properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
            properties.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized",
                    false);
            properties.setBooleanProperty("Cmd.StoreData.Ber", false);
            properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
            properties.setBooleanProperty("Cmd.StoreData.BerViaDgi", true);
            // Colon-separated list of the tags sent as DGI; Cmd.StoreData.BerViaDgi is also
            // enabled.
            properties.setStringProperty("Cmd.StoreData.Dgi.Set",
                    "CF:9F66:9F67:9F70:9F7F");
            properties.setBooleanProperty("Cmd.StoreData.Ber.Default", true);
        }

        version = new GpVersion(properties);
        return version;
    }

    /**
     * Install data for a supplementary security domain. The 6-byte C9 value is laid out as the 2
     * default configuration bytes followed by 6F 03, an algorithm code and a key set version. With
     * defaults "12 34" and DesRetail, the value is "12 34 6F 03 01 72": byte 4 (0x01) gives
     * DesRetail and byte 5 gives 0x72.
     */
    public static class SmartCafeExpertTeSsdInstallData implements
            ISsdInstallData {
        private Bytes _c9Data = new Bytes(0, 6);
        private Bytes _defaultConfigData = new Bytes(2);

        public SmartCafeExpertTeSsdInstallData(Bytes defaultConfigData) {
            // Exactly 2 bytes are needed so that setDefaultC9Data always produces the 6-byte
            // layout that the getters index into.
            if (defaultConfigData.getLength() != 2) {
                throw new IllegalArgumentException(
                        "default configuration data must be 2 bytes long");
            }
            _defaultConfigData.assign(defaultConfigData);
        }

        @Override
        public IGpDapVerificationKeySet.DapAlgorithm getDapAlgorithm() {
            // Empty or 1-byte C9 data yields null, and so does an algorithm code other than 1, 2
            // or 3.
            if (_c9Data.getLength() < 6) {
                return null;
            }
            switch (_c9Data.get(4)) {
                case 0x01:
                    return IGpDapVerificationKeySet.DapAlgorithm.DesRetail;
                case 0x02:
                    return IGpDapVerificationKeySet.DapAlgorithm.Rsa;
                case 0x03:
                    return IGpDapVerificationKeySet.DapAlgorithm.DesEde;
            }

            return null;
        }

        @Override
        public int getDapVerificationKeySetVersion() {
            // Returns -1 unless the full 6-byte layout is present; otherwise it returns the key
            // set version byte.
            if (_c9Data.getLength() != 6) {
                return -1;
            }
            return _c9Data.get(5);
        }

        @Override
        public int getDefaultDapVerificationKeySetVersion(
                IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm) {
            // Any other algorithm, including null, gives -1.
            if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesRetail) {
                return 0x72;
            }
            if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa) {
                return 0x73;
            }
            if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesEde) {
                return 0x74;
            }

            return -1;
        }

        @Override
        public Bytes getC9Data() {
            return (Bytes) _c9Data.clone();
        }

        @Override
        public Aid getClassAid(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm) {
            // Only Rsa gets its own class AID. Every other value, null included, gets the second
            // AID; getPackageAid follows the same split.
            if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa) {
                return new Aid("A0 00 00 00 03 53 50 41");
            }
            return new Aid("A0 00 00 00 03 53 44 41");
        }

        @Override
        public Aid getPackageAid(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm) {
            if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa) {
                return new Aid("A0 00 00 00 03 53 50");
            }
            return new Aid("A0 00 00 00 03 53 44");
        }

        @Override
        public void setDefaultC9Data(IGpDapVerificationKeySet.DapAlgorithm dapAlgorithm) {
            // Each branch rebuilds C9 from the stored defaults, so repeated calls do not grow the
            // value. A null or unlisted algorithm empties it, after which getDapAlgorithm returns
            // null.
            if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesRetail) {
                _c9Data.assign(_defaultConfigData).append(
                        new Bytes("6F 03 01 72"));
            } else if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.Rsa) {
                _c9Data.assign(_defaultConfigData).append(
                        new Bytes("6F 03 02 73"));
            } else if (dapAlgorithm == IGpDapVerificationKeySet.DapAlgorithm.DesEde) {
                _c9Data.assign(_defaultConfigData).append(
                        new Bytes("6F 03 03 74"));
            } else {
                _c9Data.empty();
            }
        }

        @Override
        public boolean reauthenticate() {
            // Always true for this platform.
            return true;
        }

        @Override
        public void setC9Data(Bytes c9Data) {
            // Null clears the data. Lengths 0, 1 and 6 are accepted. A 1-byte value is stored, but
            // getDapAlgorithm and getDapVerificationKeySetVersion treat it as absent.
            if (c9Data == null) {
                _c9Data.empty();
            } else {
                if ((c9Data.getLength() != 0) && (c9Data.getLength() != 1)
                        && (c9Data.getLength() != 6)) {
                    throw new IllegalArgumentException("illegal data length");
                }
                _c9Data.assign(c9Data);
            }
        }
    }
}
