package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.DataManager;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.DAPGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileCipher;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileHashGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.ReceiptUtils;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.ReceiptVerifier;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.TokenGenerator;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ChainedCommandCounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class JCApplicationManager extends DataManager<GlobalPlatformCommandSet> implements Configurable {

	private boolean loadDescriptorComponent;
	private boolean loadDebugComponent;
	private boolean adjustDirectoryComponent;
	private TokenGenerator tokenGenerator;
	private ReceiptVerifier receiptVerifier;
	private LoadFileHashGenerator hashGenerator;
	private DAPGenerator dapGenerator;
	private LoadFileCipher loadCipher;
	private AID securityDomain;
	private ArrayList<JCPackage> content;

	/**
	 * Constructs an application manager for a given security domain.
	 *
	 * @param tokenGenerator Generates the token
	 * @param receiptVerifier Verifies the receipt
	 * @param hashGenerator Generates the hash
	 * @param dapGenerator Generates the DAP
	 * @param loadCipher Cipher for the load operation
	 * @param securityDomain AID of the corresponding security domain
	 */
	@NotLogged
	public JCApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator hashGenerator, DAPGenerator dapGenerator, LoadFileCipher loadCipher, AID securityDomain) {
		// The hash generator is required whenever a token or DAP generator is given, because the
		// token and DAP are built over the load file hash. This only fires with assertions
		// enabled.
		assert dapGenerator == null && tokenGenerator == null || hashGenerator != null : "The hash generator must be non-null if a TokenGenerator or DAPGenerator is given";
		this.tokenGenerator = tokenGenerator;
		this.receiptVerifier = receiptVerifier;
		this.hashGenerator = hashGenerator;
		this.dapGenerator = dapGenerator;
		this.loadCipher = loadCipher;
		this.securityDomain = securityDomain;
		this.content = new ArrayList<>();
	}

	/** Gets the effective load block size (APDU command data field length limit). This is a shortcut to {@link GlobalPlatformCommandSet#getMaximumBlockSize}.
	 * @return The load block size.
	 * @deprecated Get and set the block size through the command set directly
	 */
	@Deprecated
	public int getLoadBlockSize() {
		return getCommandSet().getMaximumBlockSize();
	}

	/** Sets the effective load block size (APDU command data field length limit). This is a shortcut to {@link GlobalPlatformCommandSet#setMaximumBlockSize}.
	 * @param blockSize The load block size.
	 * @deprecated Get and set the block size through the command set directly
	 */
	@Deprecated
	public void setLoadBlockSize(int blockSize) {
		getCommandSet().setMaximumBlockSize(blockSize);
	}

	/**
	 * Gets the flag to load the descriptor component of CAP files (default = false).
	 * @return The flag.
	 */
	public boolean getLoadDescriptorComponent() {
		return loadDescriptorComponent;
	}

	/**
	 * Sets the flag to load the descriptor component of CAP files (default = false).
	 * @param loadDescriptorComponent The flag.
	 */
	public void setLoadDescriptorComponent(boolean loadDescriptorComponent) {
		this.loadDescriptorComponent = loadDescriptorComponent;
	}

	/**
	 * Gets the flag to load the debug component of CAP files (default = false).
	 * @return The flag.
	 */
	public boolean getLoadDebugComponent() {
		return loadDebugComponent;
	}

	/**
	 * Sets the flag to load the debug component of CAP files (default = false).
	 * @param loadDebugComponent The flag.
	 */
	public void setLoadDebugComponent(boolean loadDebugComponent) {
		this.loadDebugComponent = loadDebugComponent;
	}

	/**
	 * Gets the flag to adjust the directory component of CAP files (default = true).
	 * @return The flag.
	 */
	public boolean getAdjustDirectoryComponent() {
		return adjustDirectoryComponent;
	}

	/**
	 * Sets the flag to adjust the directory component of CAP files (default = true).
	 * @param adjustDirectoryComponent The flag.
	 */
	public void setAdjustDirectoryComponent(boolean adjustDirectoryComponent) {
		this.adjustDirectoryComponent = adjustDirectoryComponent;
	}

	/**
	 * Gets the AID of the security domain of this content manager.
	 * @return Security domain AID.
	 */
	public AID getSecurityDomain() {
		return securityDomain;
	}

	/**
	 * Gets all packages for this application manager.
	 * @return The loaded packages.
	 */
	public JCPackage[] getPackages() {
		// Returns a copy, so callers can delete packages while iterating it.
		return content.toArray(new JCPackage[content.size()]);
 	}

	/**
	 * Changes the DAP generator at runtime to a mandatory DAP generator.
	 *
	 * @param dapGenerator The new DAP generator.
	 */
	public void setMandatoryDAPGenerator(DAPGenerator dapGenerator) {
		// Replaces only the DAP generator and keeps the current hash generator, which must already
		// be set because the DAP is computed over the hash.
		assert hashGenerator != null : "No associated Load File Hash Generator";
		this.dapGenerator = dapGenerator;
	}

	/**
	 * Changes the DAP generator at runtime to a mandatory DAP generator.
	 *
	 * @param hashGenerator The new hash generator.
	 * @param dapGenerator The new DAP generator.
	 */
	public void setMandatoryDAPGenerator(LoadFileHashGenerator hashGenerator, DAPGenerator dapGenerator) {
		this.hashGenerator = hashGenerator;
		this.dapGenerator = dapGenerator;
	}

	@Override
	@NotLogged
	public void configure(ConfigSection section, Configuration configuration) {
		// The section argument is ignored; the values are read from the section named
		// "DataManager/JCApplicationManager", built from the two simple class names.
		ConfigSection applicationManagerSection = configuration.getSection(DataManager.class.getSimpleName() + "/" + JCApplicationManager.class.getSimpleName());
		if (applicationManagerSection.containsEntry("LoadBlockSize")) {
			LogUtil.logWarning("*** Deprecated Configuration Options: LoadBlockSize. Please check GlobalPlatformCommandSet documentation. ***");
			// The block size is only changed when the deprecated entry is present; then 0xef (239)
			// is the fallback if its value cannot be read.
			setLoadBlockSize(applicationManagerSection.getValue("LoadBlockSize", 0xef));
		}
		// Until configure runs, all three flags keep the Java default of false; configure sets
		// adjustDirectoryComponent to true when the entry is absent.
		loadDescriptorComponent = applicationManagerSection.getValue("LoadDescriptorComponent", false);
		loadDebugComponent = applicationManagerSection.getValue("LoadDebugComponent", false);
		adjustDirectoryComponent = applicationManagerSection.getValue("AdjustDirectoryComponent", true);
	}

	/**
	 * Loads a package (= CAP file) and registers it with this application manager.
	 *
	 * @param session APDU session for the command
	 * @param fileName CAP file to be loaded.
	 * @return The CAP file data structure.
	 * @throws java.io.IOException If the file cannot be read.
	 */
	public JCPackage loadCAPFile(APDUSession session, String fileName) throws IOException {
		return loadCAPFile(session, fileName, (InstallParameters) null);
	}

	/**
	 * Loads a package (= CAP file) and registers it with this application manager.
	 *
	 * @param session APDU session for the command
	 * @param fileName CAP file to be loaded.
	 * @param parameters The install parameters.
	 * @return The CAP file data structure.
	 * @throws java.io.IOException If the file cannot be read.
	 */
	public JCPackage loadCAPFile(APDUSession session, String fileName, InstallParameters parameters) throws IOException {
		JCPackage jcp = JCPackage.createFromCAPFile(fileName);
		jcp.setIncludeDescriptor(loadDescriptorComponent);
		jcp.setIncludeDebug(loadDebugComponent);
		jcp.setAdjustDirectory(adjustDirectoryComponent);
		loadCAPFile(session, jcp, parameters);
		return jcp;
	}

	/**
	 * Loads a package (= CAP file) and registers it with this application manager.
	 *
	 * @param file CAP file to be loaded.
	 * @param session APDU session for the command
	 * @return The CAP file data structure.
	 * @throws java.io.IOException If the file cannot be read.
	 */
	public JCPackage loadCAPFile(APDUSession session, File file) throws IOException {
		return loadCAPFile(session, file, (InstallParameters) null);	}

	/**
	 * Loads a package (= CAP file) and registers it with this application manager.
	 *
	 * @param session APDU session for the command
	 * @param file CAP file to be loaded.
	 * @param parameters The install parameters.
	 * @return The CAP file data structure.
	 * @throws java.io.IOException If the file cannot be read.
	 */
	public JCPackage loadCAPFile(APDUSession session, File file, InstallParameters parameters) throws IOException {
		JCPackage jcp = JCPackage.createFromCAPFile(file);
		jcp.setIncludeDescriptor(loadDescriptorComponent);
		jcp.setIncludeDebug(loadDebugComponent);
		jcp.setAdjustDirectory(adjustDirectoryComponent);
		loadCAPFile(session, jcp, parameters);
		return jcp;
	}

	/**
	 * Loads a package (= CAP file) and registers it with this application manager.
	 *
	 * @param jcp Package to be loaded.
	 * @param session APDU session for the command
	 * @return The number of actually sent APDU commands.
	 */
	@LogFormat(postfix = " LOAD command(s) sent")
	public int loadCAPFile(APDUSession session, JCPackage jcp) {
		return loadCAPFile(session, jcp, null);
	}

	/**
	 * Loads a package (= CAP file) and registers it with this application manager.
	 *
	 * @param jcp Package to be loaded.
	 * @param session APDU session for the command
	 * @param parameters The install parameters.
	 * @return The number of actually sent APDU commands.
	 */
	@LogFormat(postfix = " LOAD command(s) sent")
	public int loadCAPFile(APDUSession session, JCPackage jcp, InstallParameters parameters) {
		// Pre-loaded packages are already on card and only defined locally, so they cannot be
		// loaded.
		if (jcp.isPreloaded()) {
			throw new IllegalArgumentException("pre-loaded package");
		}
		GlobalPlatformCommandSet commandSet = getCommandSet();
		byte[] capBytes = jcp.toByteArray();
		// The hash is computed over exactly the bytes that are loaded afterwards, so any change to
		// the component flags must happen before toByteArray. With no hash generator the hash is
		// null.
		byte[] hash = hashGenerator == null ? null : hashGenerator.generateHash(capBytes);
		// Package names use '/' as separator and are logged with dots, e.g. "a/b/c" as "a.b.c".
		logInfo("loading CAP file of package " + (jcp.getName() != null ? jcp.getName().replace('/', '.') : "<package-name-not-available>"));
		APDUResponse response = commandSet.installForLoad(session, jcp.getAID(), securityDomain, parameters, hash, tokenGenerator);
		// SW1 0x61 means response data is still pending and SW2 gives its length. The mask turns
		// the signed byte into 0..255, e.g. SW2 0x80 becomes 128 rather than -128, before GET
		// RESPONSE fetches it.
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
		}
		// INSTALL [for load] must succeed and return a data field of the single byte 0x00;
		// anything else is rejected before any LOAD command is sent.
		response.checkOK().checkDataField(new byte[] {(byte) 0x00});
		// Counts only commands whose instruction byte is 0xe8, the GlobalPlatform LOAD
		// instruction, so the returned number covers the LOAD blocks and not the GET RESPONSE that
		// may follow.
		ChainedCommandCounter counter = new ChainedCommandCounter(0xe8);
		// The counter is attached only for the load call, so commands sent later through the same
		// session are not counted by it.
		session.addCommandTransformer(counter);
		// The array always has exactly one slot; it holds null when no DAP generator is set. The
		// hash passed here is the one sent with INSTALL [for load], computed over the same bytes.
		response = commandSet.load(session, capBytes, loadCipher, hash, new DAPGenerator[] {dapGenerator});
		session.removeCommandTransformer(counter);
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
		}
		response.checkOK();
		// Unlike the other receipt checks, this one also needs the security domain AID, so with a
		// null security domain the receipt is never verified.
		if (receiptVerifier != null && securityDomain != null) {
			ReceiptUtils.verifyInstallForLoadReceipt(jcp.getAID(), securityDomain, response, receiptVerifier);
		}
		// Ownership is set only after the load and receipt check succeeded; on any failure the
		// package is not registered.
		jcp.setOwner(this);
		// New packages go to the front, so getPackages and deleteAll handle the most recently
		// loaded or defined package first and earlier ones after it.
		content.add(0, jcp);
		// The result is the number of LOAD commands sent for this package.
		return counter.getCount();
	}

	/** Defines a package as pre-loaded.
	 * @param aid The AID of the package.
	 * @param name The name of the package.
	 * @param version The version of the package.
	 * @param appletAIDs The AIDs of the applets of the package.
	 * @return The pre-loaded package object.
	 */
	public JCPackage definePreloadedPackage(AID aid, String name, Version version, AID ... appletAIDs) {
		// Defines the package locally only; no command is sent to the card.
		JCPackage jcp = JCPackage.definePreloadedPackage(aid, name, version, appletAIDs);
		jcp.setOwner(this);
		content.add(0, jcp);
		return jcp;
	}

	/** Removes the definition of a pre-loaded package from this content manager.
	 * @param jcp The JCPackage to remove.
	 */
	public void undefinePreloadedPackage(JCPackage jcp) {
		// A pre-loaded package can only be undefined once it has no applet instances left, since
		// undefining does not touch the card.
		if (!jcp.isPreloaded()) {
			throw new IllegalStateException("package " + jcp + " is not a pre-loaded package");
		} else
		if (jcp.getAppletInstances().length > 0) {
			throw new IllegalStateException("package " + jcp + " still has installed applet instances");
		}
		undefinePackage(jcp);
	}

	/**
	 * Undefines a package.
	 *
	 * @param jcp Package to be undefined.
	 */
	public void undefinePackage(JCPackage jcp) {
		JCApplicationManager owner = jcp.getOwner();
		if (owner == null) {
			throw new IllegalStateException("package " + jcp + " is not currently defined");
		} else
		if (owner != this) {
			throw new IllegalStateException("package " + jcp + " has not been defined by this application manager");
		}
		// Only the local registration is removed; no command is sent, so the package stays on
		// card.
		jcp.setOwner(null);
		content.remove(jcp);
	}

	/**
	 * Undefines an applet without sending any command. The applet's package must have been defined by this application manager before.
	 *
	 * @param applet Applet to be undefined.
	 */
	public void undefineApplet(JCApplet applet) {
		JCApplicationManager owner = applet.getPackage().getOwner();
		if (owner == null) {
			throw new IllegalStateException("applet " + applet + " is not currently defined");
		} else
		if (owner != this) {
			throw new IllegalStateException("applet " + applet + " has not been defined by this application manager");
		}
		// Only the local bookkeeping changes; the applet instance stays on card.
		applet.getPackage().removeApplet(applet);
	}

	/**
	 * Deletes a package (= CAP file). All its applet instances are deleted as well.
	 * For a pre-loaded package only the applet instances are deleted.
	 *
	 * @param session APDU session for the command
	 * @param jcp Package to be deleted.
	 */
	public void deleteCAPFile(APDUSession session, JCPackage jcp) {
		JCApplicationManager owner = jcp.getOwner();
		GlobalPlatformCommandSet commandSet = getCommandSet();
		boolean loaded = !jcp.isPreloaded();
		if (owner == null) {
			throw new IllegalStateException("package " + jcp + " is not currently loaded");
		} else
		if (owner != this) {
			throw new IllegalStateException("package " + jcp + " has not been " + (loaded ? "loaded" : "defined") + " by this application manager");
		}
		JCApplet[] appletInstances = jcp.getAppletInstances();
		// The applets are deleted before the package itself, since a package with instances cannot
		// be deleted on card. If one delete fails, the applets deleted so far stay removed and the
		// package stays registered.
		for (JCApplet applet : appletInstances) {
			deleteApplet(session, applet);
		}
		// A pre-loaded package is never deleted from the card and stays registered here; only its
		// applet instances go.
		if (loaded) {
			APDUResponse response = commandSet.delete(session, jcp.getAID(), tokenGenerator);
			if (response.getSW1() == 0x61) {
				response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
			}
			response.checkOK();
			if (receiptVerifier != null) {
				ReceiptUtils.verifyDeleteReceipt(jcp.getAID(), response, receiptVerifier);
			}
			// Ownership and registration are dropped only after the card accepted the DELETE and
			// any receipt was verified.
			jcp.setOwner(null);
			content.remove(jcp);
		}
	}

	/**
	 * Deletes all packages of this application manager and their applets. Packages that are on card but not registered in this application manager are NOT deleted.
	 *
	 * @param session APDU session for the command
	 */
	public void deleteAll(APDUSession session) {
		// Iterates over a copy, because deleteCAPFile removes packages from the content list while
		// the loop runs.
		JCPackage[] packages = getPackages();
		for (JCPackage jcp : packages) {
			deleteCAPFile(session, jcp);
		}
	}

	/**
	 * Deletes all applet instances. Their packages remain on card. Applet instances not registered in this application manager are NOT deleted.
	 * @param session APDU session for the command
	 */
	public void deleteAllApplets(APDUSession session) {
		JCPackage[] packages = getPackages();
		for (JCPackage jcp : packages) {
			// Iterates over a copy of each package's instances, because deleteApplet removes them
			// from the package during the loop.
			JCApplet[] appletInstances = jcp.getAppletInstances();
			for (JCApplet applet : appletInstances) {
				deleteApplet(session, applet);
			}
		}
	}

	/**
	 * Deletes all applet instances of a package. The package itself stays on the card without applet instances.
	 * @param session APDU session for the command
	 * @param jcp Package whose applet instances shall be deleted
	 */
	public void deleteAllApplets(APDUSession session, JCPackage jcp) {
		// Same ownership rules as deleteCAPFile, but the package stays registered and on card.
		JCApplicationManager owner = jcp.getOwner();
		if (owner == null) {
			throw new IllegalStateException("package " + jcp + " is not currently loaded");
		} else
		if (owner != this) {
			throw new IllegalStateException("package " + jcp + " has not been " + (jcp.isPreloaded() ? "defined" : "loaded") + " by this application manager");
		}
		JCApplet[] appletInstances = jcp.getAppletInstances();
		for (JCApplet applet : appletInstances) {
			deleteApplet(session, applet);
		}
	}

	/** Installs and makes selectable an applet instance.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @return The installed applet instance.
	 */
	public JCApplet installApplication(APDUSession session, JCApplication application) {
		// The application itself is passed as the instance AID, so the instance gets the
		// application's own AID.
		return installApplication(session, application, application);
	}

	/** Installs and makes selectable an applet instance with a given instance AID.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @return The installed applet instance.
	 */
	public JCApplet installApplication(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID) {
		return installApplication(session, application, instanceAID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES);
	}

	/** Installs and makes selectable an applet instance with a given instance AID and given install parameters.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @param installParameters Parameters for the installation.
	 * @return The installed applet instance.
	 */
	public JCApplet installApplication(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters installParameters) {
		return installApplication(session, application, instanceAID, installParameters, ApplicationPrivilege.NO_PRIVILEGES);
	}

	/** Installs and makes selectable an applet instance with a given instance AID and given privileges.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @param privileges Privileges to grant.
	 * @return The installed applet instance.
	 */
	public JCApplet installApplication(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege ... privileges) {
		return installApplication(session, application, instanceAID, (InstallParameters) null, privileges);
	}

	/** Installs and makes selectable an applet instance with a given instance AID, given install parameters and optional privileges.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @param installParameters Parameters for the installation.
	 * @param privileges Privileges to grant.
	 * @return The installed applet instance.
	 */
	public JCApplet installApplication(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege ... privileges) {
		GlobalPlatformCommandSet commandSet = getCommandSet();
		JCPackage jcp = application.getPackage();
		// The package must be registered in this manager, either loaded or defined as pre-loaded.
		if (!content.contains(jcp)) {
			throw new IllegalArgumentException("package " + jcp.toString() + " of application " + application.toString() + " is not currently loaded by this content manager");
		}
		APDUResponse response = commandSet.installForInstallSelectable(session, jcp.getAID(), application, instanceAID, installParameters, tokenGenerator, privileges);
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
		}
		response.checkOK();
		if (receiptVerifier != null) {
			ReceiptUtils.verifyInstallForInstallSelectableReceipt(jcp.getAID(), instanceAID, response, receiptVerifier);
		}
		// The local instance is created only after the card accepted the command and any receipt
		// was verified; true marks it selectable.
		return application.createInstance(instanceAID, true);
	}

	/** Installs an applet instance that is supposed to be made selectable later on.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @return The installed applet instance.
	 */
	public JCApplet installOnly(APDUSession session, JCApplication application) {
		// The application itself is passed as the instance AID, as in installApplication.
		return installOnly(session, application, application);
	}

	/** Installs an applet instance that is supposed to be made selectable later on with a given instance AID.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @return The installed applet instance.
	 */
	public JCApplet installOnly(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID) {
		return installOnly(session, application, instanceAID, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES);
	}

	/** Installs an applet instance that is supposed to be made selectable later on with a given instance AID and given install parameters.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @param installParameters Parameters for the installation.
	 * @return The installed applet instance.
	 */
	public JCApplet installOnly(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters installParameters) {
		return installOnly(session, application, instanceAID, installParameters, ApplicationPrivilege.NO_PRIVILEGES);
	}

	/** Installs an applet instance that is supposed to be made selectable later on with a given instance AID and given privileges.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @param privileges Privileges to grant.
	 * @return The installed applet instance.
	 */
	public JCApplet installOnly(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege ... privileges) {
		return installOnly(session, application, instanceAID, (InstallParameters) null, privileges);
	}

	/** Installs an applet instance that is supposed to be made selectable later on with a given instance AID, given install parameters and optional privileges.
	 * @param application The applet to install. Must have a package already loaded in this content manager.
	 * @param session APDU session for the command
	 * @param instanceAID The AID of the instance.
	 * @param installParameters Parameters for the installation.
	 * @param privileges Privileges to grant.
	 * @return The installed applet instance.
	 */
	public JCApplet installOnly(APDUSession session, JCApplication application, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege ... privileges) {
		GlobalPlatformCommandSet commandSet = getCommandSet();
		JCPackage jcp = application.getPackage();
		if (!content.contains(jcp)) {
			throw new IllegalArgumentException("package " + jcp.toString() + " of application " + application.toString() + " is not currently loaded by this content manager");
		}
		APDUResponse response = commandSet.installForInstall(session, jcp.getAID(), application, instanceAID, installParameters, tokenGenerator, privileges);
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
		}
		response.checkOK();
		if (receiptVerifier != null) {
			ReceiptUtils.verifyInstallForInstallReceipt(jcp.getAID(), instanceAID, response, receiptVerifier);
		}
		// The instance is created as not selectable; makeSelectable has to follow before it can be
		// selected.
		return application.createInstance(instanceAID, false);
	}

	/** Makes an installed applet instance selectable.
	 * @param applet Applet instance to make selectable.
	 * @param session APDU session for the command
	 * @return The selectable applet instance.
	 */
	public JCApplet makeSelectable(APDUSession session, JCApplet applet) {
		return makeSelectable(session, applet, (InstallParameters) null, ApplicationPrivilege.NO_PRIVILEGES);
	}

	/** Makes an installed applet instance selectable.
	 * @param applet Applet instance to make selectable.
	 * @param session APDU session for the command
	 * @param installParameters Parameters for the installation.
	 * @return The selectable applet instance.
	 */
	public JCApplet makeSelectable(APDUSession session, JCApplet applet, InstallParameters installParameters) {
		return makeSelectable(session, applet, installParameters, ApplicationPrivilege.NO_PRIVILEGES);
	}

	/** Makes an installed applet instance selectable.
	 * @param applet Applet instance to make selectable.
	 * @param session APDU session for the command
	 * @param privileges Privileges to grant.
	 * @return The selectable applet instance.
	 */
	public JCApplet makeSelectable(APDUSession session, JCApplet applet, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege ... privileges) {
		return makeSelectable(session, applet, (InstallParameters) null, privileges);
	}

	/** Makes an installed applet instance selectable.
	 * @param applet Applet instance to make selectable.
	 * @param session APDU session for the command
	 * @param installParameters Parameters for the installation.
	 * @param privileges Privileges to grant.
	 * @return The selectable applet instance.
	 */
	public JCApplet makeSelectable(APDUSession session, JCApplet applet, InstallParameters installParameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege ... privileges) {
		GlobalPlatformCommandSet commandSet = getCommandSet();
		APDUResponse response = commandSet.installForMakeSelectable(session, applet, installParameters, tokenGenerator, privileges);
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
		}
		response.checkOK();
		if (receiptVerifier != null) {
			ReceiptUtils.verifyInstallForMakeSelectableReceipt(applet.getPackage().getAID(), applet, response, receiptVerifier);
		}
		// The selectable flag is set only after the card accepted the command and any receipt was
		// verified.
		applet.setSelectable(true);
		return applet;
	}

	/**
	 * Sends a select AID command to this applet instance.
	 *
	 * @param session APDU session for the command
	 * @param applet Applet to be selected
	 * @return APDU response of select command
	 */
	public APDUResponse selectApplet(APDUSession session, JCApplet applet) {
		GlobalPlatformCommandSet commandSet = getCommandSet();
		// The returned response carries the data of GET RESPONSE when the SELECT reply had SW1
		// 0x61.
		APDUResponse response = commandSet.selectFirstOrOnly(session, applet);
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, (response.getSW2() & 0xff));
		}
		return response.checkOK();
	}

	/** Definitely deletes an applet instance from this card.
	 * @param applet Applet instance to delete.
	 * @param session APDU session for the command
	 */
	public void deleteApplet(APDUSession session, JCApplet applet) {
		GlobalPlatformCommandSet commandSet = getCommandSet();
		APDUResponse response = commandSet.delete(session, applet, tokenGenerator);
		if (response.getSW1() == 0x61) {
			response = commandSet.getResponse(session, 0, 0, response.getSW2() & 0xff);
		}
		response.checkOK();
		if (receiptVerifier != null) {
			ReceiptUtils.verifyDeleteReceipt(applet, response, receiptVerifier);
		}
		// The applet is removed from its package and marked not selectable only after the card
		// accepted the DELETE and any receipt was verified.
		applet.getPackage().removeApplet(applet);
		applet.setSelectable(false);
	}
}
