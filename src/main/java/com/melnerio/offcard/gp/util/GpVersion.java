/*
 * Bundles a release name with a property set that other components query to decide which commands,
 * options and encodings to use. Three shared constants are built at class initialization. Each
 * release starts from a common set that gives most keys a value, overrides the keys where that
 * release differs, and is then frozen with unmodifiable(). The public constructor wraps a caller's
 * set and derives the name from its Privileges.Version number, so the name follows that property
 * and not the set the properties were copied from.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.StringProperties;

import java.io.Serializable;

/**
 * A GlobalPlatform version is the set of properties that tells the APDU builder, the data
 * encoders and the card components which commands and encodings a card supports. V201, V211 and
 * V22 hold the plain sets of the three specification releases; card specific components clone one
 * of them and change single properties. The shared sets are read-only.
 */
public class GpVersion implements Serializable {
    private static final long serialVersionUID = 2010100L;

    /**
     * Each factory call runs createCommonProperties afresh, so the three releases never share one
     * StringProperties instance.
     */
    public static final GpVersion V201 = new GpVersion("2.0.1", createGp201Properties());
    public static final GpVersion V211 = new GpVersion("2.1.1", createGp211Properties());
    public static final GpVersion V22 = new GpVersion("2.2", createGp22Properties());

    private String _name;
    private IProperties _properties;

    /**
     * Creates a version from the given properties. The name follows "Privileges.Version", so a
     * clone of V22's properties still reads as "2.2".
     */
    public GpVersion(IProperties properties) {
        // Lcs.Version and Cmd.Install.Version play no part in the name. With the fallback 2010100
        // the name is "2.1.1", and a value such as 2015000 also reads "2.1.1".
        this(getName(properties.getIntProperty("Privileges.Version", 2010100)), properties);
    }

    private GpVersion(String name, IProperties properties) {
        _name = name;
        _properties = properties;
    }

    public IProperties getProperties() {
        return _properties;
    }

    /**
     * The release number, e.g. "2.2", as written in the GpVersion attribute of task files.
     */
    @Override
    public String toString() {
        return _name;
    }

    /**
     * Buckets the number by two thresholds: 2000100 (V201) is below 2010000 and gives "2.0.1",
     * 2010100 (V211) is below 2020000 and gives "2.1.1", and 2020000 (V22) or anything larger
     * gives "2.2".
     */
    private static String getName(int version) {
        if (version < 2010000) return "2.0.1";
        if (version < 2020000) return "2.1.1";
        return "2.2";
    }

    /**
     * Settings every release shares: one logical channel, the SCP property set on, plain lengths.
     */
    private static StringProperties createCommonProperties(int version) {
        // The version number is written into three separate keys, so a cloned set can change each
        // of them on its own.
        StringProperties props = new StringProperties();
        props.setIntProperty("Lcs.Version", version);
        props.setIntProperty("Cmd.Install.Version", version);
        props.setIntProperty("Privileges.Version", version);
        props.setBooleanProperty("Scp", true);
        props.setStringProperty("Scp.Option", "15");
        props.setHexIntProperty("Cmd.Apdu.MaxDataSize", 0xff);
        props.setHexIntProperty("Cmd.PutKey.AesKcvPattern", 0x01);
        props.setBooleanProperty("Cmd.Select.Isd", true);
        props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", true);
        props.setBooleanProperty("Cmd.Delete.Related", true);
        props.setBooleanProperty("Cmd.Delete.P1Chaining", false);
        props.setBooleanProperty("Cmd.Delete.Multiple", false);
        props.setBooleanProperty("Cmd.Delete.Key", true);
        props.setBooleanProperty("Cmd.Delete.Key.AllVersions", true);
        props.setBooleanProperty("Cmd.ChangePin", false);
        props.setBooleanProperty("Cmd.UnblockPin", false);
        props.setBooleanProperty("Cmd.PutData", false);
        props.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
        props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", false);
        props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
        props.setBooleanProperty("Cmd.GetFreeSpace", false);
        props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", false);
        props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", false);
        props.setBooleanProperty("Cmd.Install.Gp201.TokenCalc.Lc", false);
        props.setBooleanProperty("Cmd.Install.Gp201.TokenCalcGp211", false);
        props.setBooleanProperty("Cmd.Install.Load.Lfdbh.Always", false);
        props.setBooleanProperty("Cmd.Install.Install.Native", false);
        props.setBooleanProperty("Cmd.Load.C4Length82", false);
        props.setBooleanProperty("Ota.GetResponse", false);
        props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", false);
        props.setStringProperty("Ota.Kv.Set", "");
        props.setBooleanProperty("BerLengthCodec", false);
        props.setStringProperty("Privileges.Appl.Set", "1E");
        props.setStringProperty("Privileges.Sd.Set", "80:C0:81");
        return props;
    }

    /**
     * Overrides the common set after it is built. It must set Cmd.StoreData and the INSTALL P1
     * flags itself because the common set leaves them out, and it turns off both key-delete flags
     * that the common set turns on.
     */
    private static IProperties createGp201Properties() {
        StringProperties props = createCommonProperties(2000100);
        props.setStringProperty("Scp.Option", "05");
        props.setBooleanProperty("Cmd.StoreData", false);
        props.setBooleanProperty("Cmd.Install.P1Extradition", false);
        props.setBooleanProperty("Cmd.Install.P1Personalization", false);
        props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", false);
        props.setBooleanProperty("Cmd.Delete.Key", false);
        props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        props.setBooleanProperty("Cmd.PutData", true);
        props.setBooleanProperty("Cmd.ChangePin", true);
        props.setBooleanProperty("Cmd.UnblockPin", true);
        props.setStringProperty("Privileges.Appl.Set", "1C");
        props.setStringProperty("Privileges.Sd.Set", "80:C0");
        // unmodifiable() is the last step, so every override must be written to the
        // StringProperties before it.
        return props.unmodifiable();
    }

    /**
     * Keeps the common Scp.Option and privilege strings; apart from the keys the common set omits,
     * only Cmd.GetStatus.P1PackagesAppletClasses differs from the common values.
     */
    private static IProperties createGp211Properties() {
        StringProperties props = createCommonProperties(2010100);
        props.setBooleanProperty("Cmd.StoreData", true);
        props.setBooleanProperty("Cmd.Install.P1Extradition", true);
        props.setBooleanProperty("Cmd.Install.P1Personalization", true);
        props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", false);
        props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        return props.unmodifiable();
    }

    /**
     * Enables the chaining, multiple delete, free space, registry data and BER length options that
     * the older releases leave off, replaces both privilege strings, and is the only release that
     * defines Privileges.Gp22.Isd.Implicit.
     */
    private static IProperties createGp22Properties() {
        StringProperties props = createCommonProperties(2020000);
        props.setStringProperty("Scp.Option", "55");
        props.setBooleanProperty("Cmd.StoreData", true);
        props.setBooleanProperty("Cmd.Install.P1Extradition", true);
        props.setBooleanProperty("Cmd.Install.P1Personalization", true);
        props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        props.setBooleanProperty("Cmd.Delete.Multiple", true);
        props.setBooleanProperty("Cmd.PutKey.P1Chaining", true);
        props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        props.setBooleanProperty("Cmd.GetData.FreeSpace", true);
        props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        props.setBooleanProperty("BerLengthCodec", true);
        props.setStringProperty("Privileges.Appl.Set", "1E 44 40");
        props.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
        props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        return props.unmodifiable();
    }
}
