package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.javacard.cap.AppletComponent;
import com.melnerio.offcard.trex.smartcard.javacard.cap.Component;
import com.melnerio.offcard.trex.smartcard.javacard.cap.ComponentType;
import com.melnerio.offcard.trex.smartcard.javacard.cap.DebugComponent;
import com.melnerio.offcard.trex.smartcard.javacard.cap.DirectoryComponent;
import com.melnerio.offcard.trex.smartcard.javacard.cap.HeaderComponent;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An instance of class JCPackage represents a Java Card Converted
 * Applet File (CAP).
 * <p>
 * The smart card is treated as part of T-Rex' application space and,
 * thus, the card must be managed by an instance of class
 * {@link JCApplicationManager}.
 *
 */
@Final
public class JCPackage
        extends RestrictedCreation
        implements ByteSequence {

    private AID aid = null;
    private JCApplicationManager owner = null;
    private String name = null;
    private Version version = null;

    /**
     * EnumMap iterates in ComponentType declaration order, so toByteArray() writes the components
     * in that fixed order whatever the order of the jar entries. An empty map marks a pre-loaded
     * package.
     */
    private final Map<ComponentType, Component> components = new EnumMap<>(ComponentType.class);
    private boolean includeDescriptor = false, includeDebug = false;
    private boolean adjustDirectory = false;
    private JCApplication[] appletClasses = null;
    private ArrayList<JCApplet> appletInstances = new ArrayList<>();

    static {
        // Registers createPackage() with RestrictedCreation as the factory for this class.
        setCreatingFactoryMethod(JCPackage.class
                , JCPackage.class.getSimpleName() + ".createPackage()");
    }
//-- constructor:

    @NotLogged
    protected JCPackage() {
    }

//-- factory method:
    private static JCPackage createPackage() {
        JCPackage jcp = null;

        try {
            // On failure the error is logged and null is returned, so callers receive null instead
            // of an exception.
            jcp = LogWrapper.newInstance(JCPackage.class);

        } catch (Exception ex) {
            LogUtil.logError("failed to create " + JCPackage.class.getSimpleName(), ex);
        }

        return jcp;
    }

//-- public access methods:
    /**
     * Return the name of this package.
     *
     * @return name of the package
     */
    @NotLogged
    public String getName() {
        return name;
    }

    /**
     * Return the Application Identifier (AID) of this package.
     *
     * @return AID of this package
     */
    @NotLogged
    public AID getAID() {
        if (aid == null) {
            // The AID is read lazily from the header and cached. Pre-loaded packages get it in
            // definePreloadedPackage(), so their header is never consulted.
            aid = ((HeaderComponent) components.get(ComponentType.HEADER)).getAID();
        }
        return aid;
    }

    /**
     * Return the <em>includeDescriptor</em> property.
     * <p>
     * The property indicates whether the descriptor component is
     * included when extracting this CAP file as byte array via
     * {@link #toByteArray()}.
     *
     * @return the setting of the <em>includeDescriptor</em> property
     */
    @NotLogged
    public boolean getIncludeDescriptor() {
        return includeDescriptor;
    }

    /**
     * Set the <em>includeDescriptor</em> property.
     * <p>
     * When extracting the CAP file as byte array via
     * {@link #toByteArray()}, include the descriptor component when
     * the property's value is {@code true}, otherwise exclude it.
     *
     * @param include value of the property
     *
     * @throws UnsupportedOperationException if this is a pre-loaded
     *                                       package
     */
    public void setIncludeDescriptor(boolean include) {
        if (isPreloaded()) {
            throw new UnsupportedOperationException("pre-loaded package");
        }
        includeDescriptor = include;
        // The directory is re-synchronised only while adjustDirectory is set. Otherwise it keeps
        // the sizes it had when adjusting was switched off.
        if (adjustDirectory) {
            ((DirectoryComponent) components.get(ComponentType.DIRECTORY))
                    .setAdjustSizes(includeDescriptor, includeDebug);
        }
    }

    /**
     * Return the <em>includeDebug</em> property.
     * <p>
     * The property indicates whether the debug component is included
     * when extracting this CAP file as byte array via
     * {@link #toByteArray()}.
     *
     * @return the setting of the <em>includeDebug</em> property
     */
    @NotLogged
    public boolean getIncludeDebug() {
        return includeDebug;
    }

    /**
     * Set the <em>includeDebug</em> property.
     * <p>
     * When extracting the CAP file as byte array via
     * {@link #toByteArray()}, include the debug component when
     * the property's value is {@code true}, otherwise exclude it.
     *
     * @param include value of the property
     *
     * @throws UnsupportedOperationException if this is a pre-loaded
     *                                       package
     */
    public void setIncludeDebug(boolean include) {
        if (isPreloaded()) {
            throw new UnsupportedOperationException("pre-loaded package");
        }

        includeDebug = include;
        if (adjustDirectory) {
            ((DirectoryComponent) components.get(ComponentType.DIRECTORY))
                    .setAdjustSizes(includeDescriptor, includeDebug);
        }
    }

    /**
     * Return the <em>adjustDirectory</em> property.
     * <p>
     * The property indicates whether the directory component is adjusted
     * automatically to changes in the setting of properties
     * {@link #includeDescriptor} and {@link #includeDebug}.
     *
     * @return the setting of the <em>adjustDirectory</em> property
     */
    @NotLogged
    public boolean getAdjustDirectory() {
        return adjustDirectory;
    }

    /**
     * Set the <em>adjustDirectory</em> property.
     * If the property is set to {@code true}, the directory component
     * will be adjusted automatically any time the descriptor or debug
     * component is added to or removed from this CAP file, so that the
     * directory component's size values will always match the actual
     * sizes of the included components and this CAP file in total.
     * <p>
     * If this property is set to {@code false}, the directory component
     * keeps the sizes of all components, even if the removal of the
     * descriptor or debug component renders them erroneous.
     *
     * @param adjust adjust the directory component's size values?
     *
     * @throws UnsupportedOperationException if this is a pre-loaded
     *                                       package
     */
    public void setAdjustDirectory(boolean adjust) {
        if (isPreloaded()) {
            throw new UnsupportedOperationException("pre-loaded package");
        }

        DirectoryComponent component
                = (DirectoryComponent) components.get(ComponentType.DIRECTORY);
        // The assignment stores the new setting before branching on it. When adjusting is switched
        // off, passing true for both flags makes the directory report descriptor and debug sizes
        // no matter what toByteArray() actually emits.
        if ((adjustDirectory = adjust)) {
            component.setAdjustSizes(includeDescriptor, includeDebug);
        } else {
            component.setAdjustSizes(true, true);
        }
    }

    /**
     * Return the CAP file version of this package.
     *
     * @return CAP file version
     *
     * @throws UnsupportedOperationException if this is a pre-loaded
     *                                       package
     *
     * @see #getPackageVersion()
     *
     */
    @NotLogged
    public Version getCAPFileVersion() {
        if (isPreloaded()) {
            throw new UnsupportedOperationException("pre-loaded package");
        }

        return ((HeaderComponent) components.get(ComponentType.HEADER)).getCAPFileVersion();
    }

    /**
     * Return the package version of this package.
     * <p>
     * The package version may differ from the version of the CAP file.
     *
     * @return package version
     *
     * @see #getCAPFileVersion()
     */
    @NotLogged
    public Version getPackageVersion() {
        // Pre-loaded packages have no header, so their version is whatever
        // definePreloadedPackage() stored, which may be null.
        if (version == null && !isPreloaded()) {
            version = ((HeaderComponent) components.get(ComponentType.HEADER)).getPackageVersion();
        }
        return version;
    }

    /**
     * Return an array of the applet classes defined in this package.
     *
     * @return applet classes defined in this package
     *
     * @see #getAppletInstances()
     */
    @NotLogged
    public JCApplication[] getAppletClasses() {
        // The result is cached in appletClasses. createFromCAPFile() presets it, with manifest
        // names, only when the manifest carries a package AID; otherwise it is built here with
        // null names.
        JCApplication[] classes = appletClasses;

        if (classes == null) {
            AppletComponent component
                    = (AppletComponent) components.get(ComponentType.APPLET);

            if (component != null) {
                AID[] aids = component.getAppletClasses();
                classes = new JCApplication[aids.length];
                for (int i = 0; i < aids.length; i++) {
                    classes[i] = JCApplication.createApplication(this, aids[i], null);
                }

            } else {
                // A package without an applet component yields an empty array, never null.
                classes = new JCApplication[0];
            }
            appletClasses = classes;
        }

        return classes;
    }

    /**
     * Return the given applet class if it is part of this package.
     *
     * @param aid the applet class' {@link AID}
     *
     * @return the applet class or {@code null}
     */
    @NotLogged
    public JCApplication getAppletClass(AID aid) {
        JCApplication result = null;

        for (JCApplication appletClass : getAppletClasses()) {
            if (aid.equals(appletClass)) {
                result = appletClass;
            }
        }
        return result;
    }

    /**
     * Return the applet class identified by the given name if it is part
     * of this package.
     *
     * @param name the applet class' name
     *
     * @return the applet class or {@code null}
     *
     * @see JCApplication#getName()
     */
    @NotLogged
    public JCApplication getAppletClass(String name) {
        JCApplication result = null;

        for (JCApplication appletClass : getAppletClasses()) {
            if (name.equals(appletClass.getName())) {
                result = appletClass;
            }
        }

        return result;
    }

    /**
     * Return an array of applets associated with this package.
     *
     * @return an array of package-bound applets
     *
     * @see #getAppletClasses()
     */
    @NotLogged
    public JCApplet[] getAppletInstances() {
        return appletInstances.toArray(new JCApplet[appletInstances.size()]);
    }

    /**
     * Return whether this package is pre-loaded.
     *
     * @return {@code true} for a pre-loaded package, otherwise
     *         {@code false}
     */
    @NotLogged
    public boolean isPreloaded() {
        // Only definePreloadedPackage() leaves the component map empty, so "no components" is used
        // as the pre-loaded marker. Every accessor that reads the header or directory guards on
        // this first.
        return components.size() == 0;
    }

//-- protected access methods:
    void setOwner(JCApplicationManager owner) {
        this.owner = owner;
    }

    JCApplicationManager getOwner() {
        return owner;
    }

    void addApplet(JCApplet applet) {
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("applet instance "
                    + applet.toString() + " is not a member of package "
                    + toString());
        }
        // New instances go to the front, so delete() removes the most recently added instance
        // first.
        appletInstances.add(0, applet);
    }

    void removeApplet(JCApplet applet) {
        appletInstances.remove(applet);
    }

    @Override
    @NotLogged
    public byte[] toByteArray() {
        // getLength() and toByteArray() must apply the same inclusion rules. If they differ,
        // arraycopy overruns the buffer or leaves trailing zero bytes.
        byte[] cap = new byte[getLength()];

        int offset = 0;
        for (Component component : components.values()) {
            switch (component.getType()) {
                case HEADER:
                case DIRECTORY:
                case IMPORT:
                case APPLET:
                case CLASS:
                case METHOD:
                case STATIC_FIELD:
                case EXPORT:
                case CONSTANT_POOL:
                case REFERENCE_LOCATION: {
                    byte[] array = component.toByteArray();
                    int     length = array.length;

                    System.arraycopy(array, 0, cap, offset, length);
                    offset += length;
                    break;
                }
                // The descriptor is copied only when requested, matching the count in getLength().
                case DESCRIPTOR:
                    if (includeDescriptor) {
                        byte[] array = component.toByteArray();
                        int     length = array.length;

                        System.arraycopy(array, 0, cap, offset, length);
                        offset += length;
                    }
                    break;

                case DEBUG:
                    if (includeDebug) {
                        byte[] array = component.toByteArray();
                        int     length = array.length;

                        System.arraycopy(array, 0, cap, offset, length);
                        offset += length;
                    }
                    break;
            }
        }
        return cap;
    }

    @Override
    @NotLogged
    public int getLength() {
        int cap_length = 0;

        for (Component component : components.values()) {
            switch (component.getType()) {
                case HEADER:
                case DIRECTORY:
                case IMPORT:
                case APPLET:
                case CLASS:
                case METHOD:
                case STATIC_FIELD:
                case EXPORT:
                case CONSTANT_POOL:
                case REFERENCE_LOCATION:
                    cap_length += component.getLength();
                    break;

                case DESCRIPTOR:
                    if (includeDescriptor) {
                        cap_length += component.getLength();
                    }
                    break;

                case DEBUG:
                    if (includeDebug) {
                        cap_length += component.getLength();
                    }
                    break;
            }
        }
        return cap_length;
    }

    @Override
    public final String toString() {
        StringBuilder package_id = new StringBuilder();
        // This local shadows the field so the lazy lookup in getPackageVersion() is used.
        Version version = getPackageVersion();

        // Name fallback order: explicit name, then a pre-loaded placeholder, then the simple class
        // name.
        package_id.append((name != null) ? name
                : (isPreloaded()) ? "<pre-loaded package>"
                : ClassUtil.getSimpleClassName(getClass()));
        package_id.append(StringUtil.toHexString(getAID().toByteArray(), 2));
        if (version != null) {
            package_id.append(version.toString());
        }

        return package_id.toString();
    }

    /**
     * Only CAP-backed packages can be loaded, because pre-loaded ones have no bytes to send.
     */
    public int load(JCApplicationManager applicationManager, APDUSession apduSession) {
        if (isPreloaded()) {
            throw new UnsupportedOperationException("pre-loaded package");
        }

        return applicationManager.loadCAPFile(apduSession, this);
    }

    public int load(JCApplicationManager applicationManager, APDUSession apduSession, InstallParameters installParameters) {
        if (isPreloaded()) {
            throw new UnsupportedOperationException("pre-loaded package");
        }

        return applicationManager.loadCAPFile(apduSession, this, installParameters);
    }

    public void delete(APDUSession apduSession) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }

        // This loop ends only if each JCApplet.delete() call removes its instance from
        // appletInstances. Instances are deleted before the package itself.
        while (appletInstances.size() > 0) {
            appletInstances.get(0).delete(apduSession);
        }
        // A pre-loaded package is only detached from its manager. No CAP file is deleted for it.
        if (isPreloaded()) {
            setOwner(null);

        } else {
            owner.deleteCAPFile(apduSession, this);
        }
    }

    /**
     * The same two preconditions guard every install and installOnly overload: the package must
     * have an owner, and the application must belong to this package.
     */
    public JCApplet install(APDUSession apduSession, JCApplication applet) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installApplication(apduSession, applet);
    }

    public JCApplet install(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installApplication(apduSession, applet, instanceAID);
    }

    public JCApplet install(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installApplication(apduSession, applet, instanceAID, parameters);
    }

    public JCApplet install(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installApplication(apduSession, applet, instanceAID, privileges);

    }

    public JCApplet install(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters,
            @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application "
                    + applet.toString() + " is not a member of package "
                    + toString());
        }
        return owner.installApplication(
                apduSession, applet, instanceAID, parameters, privileges);
    }

    public JCApplet installOnly(APDUSession apduSession, JCApplication applet) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installOnly(apduSession, applet);
    }

    public JCApplet installOnly(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installOnly(apduSession, applet, instanceAID);
    }

    public JCApplet installOnly(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application " + applet.toString()
                    + " is not a member of package " + toString());
        }
        return owner.installOnly(apduSession, applet, instanceAID, parameters);
    }

    public JCApplet installOnly(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application "
                    + applet.toString() + " is not a member of package "
                    + toString());
        }

        return owner.installOnly(apduSession, applet, instanceAID, privileges);
    }

    public JCApplet installOnly(APDUSession apduSession, JCApplication applet, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters,
            @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) {
        if (owner == null) {
            throw new IllegalStateException("package is not currently loaded");
        }
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("application "
                    + applet.toString() + " is not a member of package "
                    + toString());
        }

        return owner.installOnly(
                apduSession, applet, instanceAID, parameters, privileges);
    }

    /**
     * Create a {@code JCPackage} object from the CAP file with the
     * given name. If the name is a relative path, the method looks for
     * configuration prefix {@code .caproot} in order to determine the
     * actual path to the CAP file.
     *
     * @param name name of the CAP file
     *
     * @return the {@code JCPackage} object representing the CAP file
     *
     * @throws NullPointerException Thrown if {@code name} is
     *                              {@code null}
     * @throws IOException          Thrown if I/O fails
     *
     * @see Component#createFrom(byte[], Version)
     */
    public static final JCPackage createFromCAPFile(String name)
            throws IOException {
        return createFromCAPFile(new File(name));
    }

    /**
     * Create a {@code JCPackage} object from the given CAP file.
     * If the given file is a relative path, configuration prefix
     * {@code .caproot} is considered in order to find the file.
     * If the given file denotes a directory, the file is looked for
     * as {@code javacard/CAPNAME.cap} below that directory.
     *
     * @param file file of the CAP file
     *
     * @return the {@code JCPackage} object representing the CAP file
     *
     * @throws NullPointerException Thrown if {@code file} is
     *                              {@code null}
     * @throws IOException          Thrown if I/O fails
     *
     * @see Component#createFrom(byte[], Version)
     */
    public static final JCPackage createFromCAPFile(File file)
            throws IOException {
        ArrayList<File> missingFiles = new ArrayList<>();

        // Relative paths are resolved against the ".caproot" roots of the current test
        // configuration first, then against the working directory.
        if (!file.isAbsolute()) {
            ConfigSection config = null;

            try {

                // Any RuntimeException here means no test configuration is available. The path is
                // then resolved only against the working directory.
                config = TRex.getCurrentTestRun().getContext()
                        .getCurrentTest().getOrigin();

            } catch (RuntimeException ex) {
                // no current test configuration available
            }

            String roots;
            if (config != null
                    && (roots = config.getValue(".caproot")) != null) {
                String[] array = roots.split(";");
                // f acts as a found flag, so the loop stops at the first root where the candidate
                // exists as a file or directory. For example, roots "a;b" and "x.cap" try a/x.cap,
                // then b/x.cap. Misses are recorded for the error message.
                for (int i = 0, f = 0; f == 0 && i < array.length; i++) {
                    File newFile = new File(array[i], file.getPath());
                    if ((f = ((newFile.isFile() || newFile.isDirectory()) ? 1 : 0)) != 0) {
                        file = newFile;
                    } else {
                        missingFiles.add(newFile);
                    }
                }
            }
            // This is reached when no root matched or no roots were configured.
            if (!file.isAbsolute()) {
                file = file.getAbsoluteFile();
            }
        }
        // The final candidate is always listed, so the error message names every path tried.
        missingFiles.add(file);

        if (file.isDirectory()) {
            // A directory is mapped to javacard/<dirname>.cap beneath it, e.g. "/caps/wallet"
            // gives "/caps/wallet/javacard/wallet.cap". The canonical name makes "." or ".."
            // resolve to the real directory name.
            file = new File(new File(file, "javacard")
                    , file.getCanonicalFile().getName() + ".cap");
            missingFiles.add(file);
        }

        JCPackage result = createPackage();
        JarFile   jar = null;

        try {
            jar = new JarFile(file);
            Manifest manifest = new Manifest(jar);

            Enumeration<JarEntry> entries = jar.entries();
            Version capFileVersion = null;

            // First pass: only the header is parsed, because the other components need the CAP
            // file version to be parsed. The header itself is loaded without a version, and the
            // first header found wins.
            while (entries.hasMoreElements()) {
                JarEntry entry;

                if (!(entry = entries.nextElement()).isDirectory()) {
                    String entryName = entry.getName();
                    // Entry names are reduced to their last path segment before the type lookup,
                    // e.g. "a/b/X.cap" becomes "X.cap".
                    if (ComponentType.typeOf((entryName
                            .lastIndexOf('/') > 0)
                            ? entryName.substring(entryName.lastIndexOf('/') + 1) : entryName)
                            == ComponentType.HEADER) {
                        capFileVersion = ((HeaderComponent) (loadComponent(jar, entry, null)))
                                .getCAPFileVersion();
                        break;
                    }
                }
            }

            entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry;
                if (!(entry = entries.nextElement()).isDirectory()) {
                    String entryName = entry.getName();
                    ComponentType type;
                    // Second pass: entries with no component type, such as the manifest, are
                    // skipped. A later entry of the same type replaces an earlier one, and the
                    // header is parsed again, this time with the version.
                    if ((type = ComponentType.typeOf((entryName
                            .lastIndexOf('/') > 0) ? entryName.substring(entryName.lastIndexOf('/') + 1) : entryName)) != null) {
                        result.components.put(type, loadComponent(jar, entry, capFileVersion));
                    }
                }
            }

            // The jar must contain a header component. The package name is taken from the header,
            // then the debug component, then the manifest.
            result.name = ((HeaderComponent) result.components.get(ComponentType.HEADER)).getPackageName();
            if (result.name == null) {
                DebugComponent package_info = (DebugComponent) result.components.get(ComponentType.DEBUG);
                if (package_info != null) {
                    result.name = package_info.getPackageName();
                }

                if (result.name == null) {
                    result.name = manifest.getValue("Java-Card-Package-Name");
                }
            }

            // Manifest applet names are used only when the manifest declares a package AID.
            // Setting appletClasses here stops getAppletClasses() from rebuilding them without
            // names.
            if (manifest.getValue("Java-Card-Package-AID") != null) {
                AppletComponent compApplet = (AppletComponent) result.components.get(ComponentType.APPLET);

                if (compApplet != null) {
                    AID[] aidList = compApplet.getAppletClasses();
                    // byte[] uses identity equals and hashCode, so a TreeMap with a content
                    // comparator is needed to look names up by AID bytes. Order is by signed byte,
                    // and a shorter prefix sorts first, e.g. {1,2} before {1,2,0}.
                    Map<byte[], String> nameList = new TreeMap<>(
                            new Comparator<byte[]>() {
                        @Override
                        public int compare(byte[] b1, byte[] b2) {
                            int length = (b1.length < b2.length) ? b1.length : b2.length;
                            for (int i = 0; i < length; i++) {
                                if (b1[i] != b2[i]) {
                                    return (b1[i] < b2[i]) ? -1 : 1;
                                }
                            }

                            if (b1.length == b2.length) {
                                return 0;
                            }
                            return (b1.length < b2.length) ? -1 : 1;
                        }
                    });

                    result.appletClasses = new JCApplication[aidList.length];

                    // Manifest applet attributes are numbered from 1, and one pair is expected per
                    // applet class in the applet component. A missing name attribute maps to null.
                    for (int i = 1; i <= aidList.length; i++) {
                        nameList.put(StringUtil.parseByteArray(manifest.getValue("Java-Card-Applet-" + i + "-AID"), ':')
                                , manifest.getValue("Java-Card-Applet-" + i + "-Name"));
                    }

                    for (int i = 0; i < aidList.length; i++) {
                        result.appletClasses[i] = JCApplication.createApplication(
                                result, aidList[i], nameList.get(aidList[i].toByteArray()));
                    }

                } else {
                    result.appletClasses = new JCApplication[0];
                }
            }
        } catch (FileNotFoundException ex) {
            // The message lists every path tried, e.g. "neither a/x.cap, nor b/x.cap, nor
            // /cwd/x.cap". The original exception is kept as the cause.
            if (missingFiles.size() > 1) {
                StringBuilder exMsg = new StringBuilder("neither ");
                exMsg.append(missingFiles.remove(0));
                while (!missingFiles.isEmpty()) {
                    exMsg.append(", nor ");
                    exMsg.append(missingFiles.remove(0));
                }
                throw (FileNotFoundException) new FileNotFoundException(exMsg.toString())
                        .initCause(ex);
            }
            throw ex;

        } finally {
            // Close failures are ignored so they cannot replace an exception already in flight.
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException ex) {
                }
            }
        }

        return result;
    }

    /**
     * The component map stays empty, so the returned package is pre-loaded.
     */
    static final JCPackage definePreloadedPackage(AID aid, String name
            , Version version, AID... appletClasses) {
        JCPackage result = createPackage();
        // A null applet list yields an empty array, and the loop below is skipped.
        JCApplication[] appletClassList
                = new JCApplication[(appletClasses != null)
                            ? appletClasses.length : 0];

        // An AID subclass is copied, so the stored AID is always exactly of class AID.
        result.aid = (aid.getClass() == AID.class) ? aid : new AID(aid);
        result.name = name;
        result.version = version;

        if (appletClassList.length > 0) {
            for (int i = 0; i < appletClasses.length; i++) {
                appletClassList[i] = JCApplication.createApplication(result, appletClasses[i], null);
            }
        }
        result.appletClasses = appletClassList;

        return result;
    }
//-- nested classes:

    /**
     * Represention of the manifest portion of a Java Card Converted
     * Applet File (CAP).
     *
     * The JAR file manifest provides useful information about the
     * content of a CAP file. Some of this information (e.g. names of
     * packages and applets defined in the file) must not be confused
     * with information derived from the proper CAP file components
     * loaded at package definition time. This is because a Java card
     * converted applet file can be treated as JAR file. In such case,
     * the JAR file manifest might be displaced or even untouched,
     * depending on operations performed on the JAR file.
     *
     * Attribute names are looked up case-insensitively.
     *
     */
    public static final class Manifest
            extends HashMap<String, String> {

        @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
        public Manifest(JarFile jar) {
            JarEntry entry = jar.getJarEntry(JarFile.MANIFEST_NAME);
            BufferedReader reader = null;
            String line, value = "";

            if (entry != null) {
                try {
                    // The manifest is read with the platform default charset.
                    reader = new BufferedReader(new InputStreamReader(jar.getInputStream(entry)));

                    while ((line = reader.readLine()) != null) {
                        // a line starting with a space continues the previous one
                        value = line.startsWith(" ") ? (value + line.trim()) : line.trim();

                        if (value.length() > 0) {
                            // Splitting at the first colon only keeps colon-separated values
                            // intact. For example, "Java-Card-Applet-1-AID: 01:02" gives key
                            // "java-card-applet-1-aid" and value "01:02".
                            String[] attrValue = value.split(":", 2);

                            if (attrValue.length > 1) {
                                // Keys are stored in lower case, and getValue() lowercases its
                                // argument, so lookups ignore case.
                                put(attrValue[0].toLowerCase(), attrValue[1].trim());
                            }
                        }
                    }

                } catch (IOException ex) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }

        public String getValue(String attribute) {
            return get(attribute.toLowerCase());
        }
    }

    private static Component loadComponent(JarFile jar
            , JarEntry entry, Version capFileVersion)
            throws IOException {
        Component result;
        int length;
        // The entry size must be known and must fit in an int.
        byte[] contents = new byte[(int) entry.getSize()];
        InputStream content = jar.getInputStream(entry);

        try {
            int bytesRead = 0;
            // A single read may return fewer bytes than requested, so reading repeats until the
            // buffer is full.
            for (length = contents.length; bytesRead < length;) {
                bytesRead += content.read(contents, bytesRead, length - bytesRead);
            }
        } finally {
            content.close();
        }

        result = Component.createFrom(contents, capFileVersion);

        return result;
    }
}
