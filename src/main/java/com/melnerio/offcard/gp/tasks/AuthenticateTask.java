package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.open.IAuthenticationStrategy;
import com.melnerio.offcard.gp.open.IInitialKeyInfoProvider;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task performs GlobalPlatform Secure Channel Protocol authentication.
 */
public class AuthenticateTask extends Task {
	/**
	 * This interface holds XML constants used by this class.
	 */
	public interface Xml {
		/**
		 * The task runs in one of three modes, chosen by which fields are set: an explicit key
		 * set, an authentication strategy, or key set autodetection from a version and index.
		 */
		public static final XmlElementName ElementName = new XmlElementName(
				MacroFile.NamespaceUri,
				"ogpt",
				"AuthenticateTask");

		public static final String NameAttributeName = "Name";
		public static final String AutodetectionElementName = "Autodetection";
		public static final String VersionAttributeName = "Version";
		public static final String IdentifierAttributeName = "Identifier";
		public static final String SecurityLevelAttributeName = "SecurityLevel";
	}

	/** Key set version number */
	private int _keySetVersion;

	/** Key index */
	private int _keyIndex;

	/** Secure channel key set */
	private IGpSecureChannelKeySet _keySet;

	/** Security level */
	private SecurityLevel _securityLevel;

	/** Automatic authentication strategy */
	private transient IAuthenticationStrategy _strategy;

	/** Previous security level */
	private transient SecurityLevel _previousSecurityLevel;

	/**
	 * Constructor used to load this object from a DOM element.
	 * 
	 * @param element XML element
	 * 
	 * @throws XmlLoadException
	 */
	public AuthenticateTask (Element element) throws XmlLoadException {
		// A loaded task never has a strategy, because the strategy is transient and not saved.
		// loadXml selects either explicit or autodetection mode.
		loadXml(element);
	}

	/**
	 * Constructor used to perform automatic authentication using the given
	 * strategy.
	 * 
	 * @param strategy Authentication parameters
	 */
	public AuthenticateTask(IAuthenticationStrategy strategy) {
		Util.assertParameter(strategy);
		_strategy = strategy;
	}

	/**
	 * Constructor used to authenticate using an explicitly given key set.
	 * 
	 * @param keySet Secure channel key set to use for secure channel
	 *            session
	 * @param securityLevel Minimum security level
	 */
	public AuthenticateTask(IGpSecureChannelKeySet keySet, SecurityLevel securityLevel) {
		Util.assertParameter(keySet);
		Util.assertParameter(securityLevel);

		_keySet = keySet;
		_securityLevel = securityLevel;
	}

	/**
	 * Constructor used to perform automatic authentication with specified
	 * security level.
	 * 
	 * @param keySetVersion Key set version number needed when performing
	 *            automatic authentication
	 * @param keyIndex Key index needed when performing automatic
	 *            authentication
	 * @param securityLevel Security level needed when performing automatic
	 *            authentication
	 */
	public AuthenticateTask(int keySetVersion, int keyIndex, SecurityLevel securityLevel) {
		// No key set is given, so execution takes the autodetection branch. The security level is
		// not checked for null here.
		_keySetVersion = keySetVersion;
		_keyIndex = keyIndex;
		_securityLevel = securityLevel;
	}

	/**
	 * Gets the key set used to perform the authentication.
	 * 
	 * @return key set which was used to open this secure channel session.
	 * 
	 * @category Secure channel
	 */
	public IGpSecureChannelKeySet getKeySet() {
		return _keySet;
	}

	/**
	 * Gets the key set version number requested when performing automatic
	 * authentication.
	 * 
	 * @return Key set version number
	 */
	public int getKeySetVersion() {
		return _keySetVersion;
	}

	/**
	 * Gets the key index requested when performing automatic authentication.
	 * 
	 * @return Key index
	 */
	public int getKeyIndex() {
		return _keyIndex;
	}

	/**
	 * Gets the security level set before authentication was performed.
	 * 
	 * @return Previous security level
	 */
	public SecurityLevel getPreviousSecurityLevel() {
		return _previousSecurityLevel;
	}

	/**
	 * Gets the security level.
	 * 
	 * @return Security level
	 */
	public SecurityLevel getSecurityLevel() {
		return _securityLevel;
	}

	@Override
	protected void internalExecute(ITaskEngine taskEngine, GpChannelState state) throws TerminalException {
		IGpApplet applet = taskEngine.getSelectedCardApplet();

		// Save old security level
		IGpSecureChannelInfo sci = applet.getKeySetCache().getSecureChannelInfo();
		// Recorded before the channel state is reset to None. With no secure channel info, the
		// previous level counts as None.
		_previousSecurityLevel = (sci != null) ? sci.getSecurityLevel() : SecurityLevel.None;

		// Perform authentication
		state.setSecured(SecurityLevel.None);
		if (_keySet != null) {
			// Explicit authentication
			applet.initializeUpdate(_keySet.getKeySetVersion(), _keySet.getKeyIndex());
			applet.initializeAuthentication(_keySet);
			applet.externalAuthenticate(_securityLevel);
		}
		else if (_strategy != null) {
			// Automatic authentication
			_strategy.authenticate(applet);

			// Save determined key set and security level parameters
			IGpSecureChannelKeySet keySet = applet.getKeySetCache().getKeySet();
			if (keySet != null) {
				// The cached key set is cloned so that the version and index changes below do not
				// touch the applet's cache.
				_keySet = (IGpSecureChannelKeySet) keySet.clone();
				// When the strategy reports an initial key version and index, they replace the
				// values on the clone. A saved or regenerated task therefore requests those
				// values.
				if (_strategy instanceof IInitialKeyInfoProvider) {
					IInitialKeyInfoProvider provider = (IInitialKeyInfoProvider) _strategy;
					_keySet.setKeySetVersion(provider.getInitialKeySetVersion());
					_keySet.setKeyIndex(provider.getInitialKeyIndex());
				}
			}
			// In strategy mode the level is whatever the applet ended up with, not a requested
			// one.
			_securityLevel = applet.getSecurityLevel();
		}
		else {
			// Authentication with key set autodetection
			int actualKeySetVersion = applet.initializeUpdate(_keySetVersion, _keyIndex);
			IGpSecureChannelKeySet[] keySets = (IGpSecureChannelKeySet[]) taskEngine.getKeyRepository().
					getKeySets(IGpSecureChannelKeySet.class, applet.getAid(), actualKeySetVersion);
			IGpSecureChannelKeySet keySet = applet.initializeAuthentication(keySets);
			// When a key set matched, its clone carries the returned version and the requested
			// index. Once _keySet is set, saveXml writes the key set instead of the Autodetection
			// element.
			if (keySet != null) {
				_keySet = (IGpSecureChannelKeySet) keySet.clone();
				_keySet.setKeySetVersion(actualKeySetVersion);
				_keySet.setKeyIndex(_keyIndex);
			}
			applet.externalAuthenticate(_securityLevel);
		}

		// Reached only if every step succeeded. If one throws, the state stays at None as set
		// before the branches.
		state.setSecured(_securityLevel);
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
	        _name = element.getAttribute(Xml.NameAttributeName);
	        _securityLevel = SecurityLevel.from(
	        		Util.Dom.getAttributeValue(element, Xml.SecurityLevelAttributeName, 16, 0));

            // All mode fields are reset first, so reloading an object never mixes the previous
            // mode with the new one.
            _strategy = null;
            _keySet = null;
            _keySetVersion = 0;
            _keyIndex = 0;
            // An Autodetection child selects autodetection mode. Otherwise the first child element
            // must describe the key set.
            Element autodetection = Util.Dom.getElementByTagNameNs(element, Xml.AutodetectionElementName);
            if (autodetection != null) {
		        // Read as hex, matching the byteToHexString output written by saveXml.
		        _keySetVersion = Util.Dom.getAttributeValue(autodetection, Xml.VersionAttributeName, 16, 0);
		        _keyIndex = Util.Dom.getAttributeValue(autodetection, Xml.IdentifierAttributeName, 16, 0);
            }
            else {
		        _keySet = (IGpSecureChannelKeySet) ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(element));
            }
        }
        catch (XmlLoadException loadException) {
            throw loadException;
        }
        catch (Exception exception) {
            throw new XmlLoadException(this, exception);
        }
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String tagName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, tagName, Xml.ElementName);

			if (_name.length() > 0) {
				element.setAttribute(Xml.NameAttributeName, _name);
			}
			element.setAttribute(Xml.SecurityLevelAttributeName, Util.byteToHexString(_securityLevel.getEncoded()));
			// A null key set means autodetection mode, saved with the version and index as hex.
			if (_keySet == null) {
				Element autodetection = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.AutodetectionElementName);
				autodetection.setAttribute(Xml.VersionAttributeName, Util.byteToHexString(_keySetVersion));
				autodetection.setAttribute(Xml.IdentifierAttributeName, Util.byteToHexString(_keyIndex));
				element.appendChild(autodetection);
			}
			else {
				_keySet.saveXml(element, namespaceUri, prefix, null);
			}

			parent.appendChild(element);
	        return element;
		}
        catch (XmlSaveException saveException) {
            throw saveException;
        }
        catch (Exception exception) {
            throw new XmlSaveException(this, exception);
        }
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {
		if ( ! context.checkState(ICardComponent.Type.GpApplet, this)) {
			return;
		}

		String securityLevelClass = context.addImport(SecurityLevel.class);
		
		StringBuffer sb = new StringBuffer();
		// The task number keeps generated variable names unique when several tasks are emitted
		// into one source.
		String keySetObjectName = "keySet" + context.getTaskNumber();
		context.setVariable(keySetObjectName);
		
		if (_keySet != null) {
			// Explicit authentication
			_keySet.toSourceCode(context);
			
			sb.append("int keySetVersion").append(context.getTaskNumber()).append(" = ");
			sb.append(context.getApplet()).append(".initializeUpdate(");
			sb.append(keySetObjectName).append(".getKeySetVersion(), ").append(keySetObjectName).append(".getKeyIndex());\r\n");

			sb.append(context.getApplet()).append(".initializeAuthentication(").append(keySetObjectName).append(");\r\n");
		}
		else {
			// Authentication with key set autodetection
			String gpSecureChannelKeySetClass = context.addImport(IGpSecureChannelKeySet.class);

			// The generated autodetection code refers to a variable named keyRepository, which the
			// surrounding generated code has to provide.
			sb.append("int keySetVersion").append(context.getTaskNumber()).append(" = ");
			sb.append(context.getApplet()).append(".initializeUpdate(0x");
			sb.append(Util.byteToHexString(_keySetVersion)).append(", 0x");
			sb.append(Util.byteToHexString(_keyIndex)).append(");\r\n");
			sb.append(gpSecureChannelKeySetClass).append(" ").append(keySetObjectName).append(" = ");
			sb.append(context.getApplet()).append(".initializeAuthentication((").append(gpSecureChannelKeySetClass).append("[]) ");
			sb.append("keyRepository.getKeySets(").append(gpSecureChannelKeySetClass).append(".class, ");
			sb.append(context.getApplet()).append(".getAid(), keySetVersion").append(context.getTaskNumber()).append("));\r\n");
		}
		
		sb.append(context.getApplet()).append(".externalAuthenticate(");
		sb.append(securityLevelClass).append(".").append(Util.getStaticFieldName(_securityLevel)).append(");");
		
		context.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult) {
		if (inclResult) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer("Authenticate");
		if (_securityLevel != null) {
			sb.append(", Security level: ").append(_securityLevel.toString());
		}
		if (_keySet != null) {
			sb.append("; Key set version: ").append(Util.byteToHexString(_keySet.getKeySetVersion()));
		}
		return sb.toString();
	}
}
