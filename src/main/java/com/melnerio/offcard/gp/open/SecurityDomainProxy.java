/*
 * Gives off-card access to one security domain on the card by wrapping each card-management
 * operation in a task and running it through the environment's task engine. The operations cover
 * deleting components and keys, loading, installing, extraditing, personalizing, making
 * selectable, putting keys, and getting or setting status. Each method that runs a task calls
 * assertAlive, takes the environment lock, prepares the channel with ensureSecured, ensureOta or
 * ensureOtaSelected, executes, and unlocks in a finally block, so a failing task never leaves the
 * environment locked. The report methods read values from the card and from the key set cache and
 * leave out any value that cannot be read. Associated applets, packages and domains come from the
 * environment's card component cache, keyed by this domain's AID.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.tasks.DeleteCardComponentTask;
import com.melnerio.offcard.gp.tasks.DeleteKeyTask;
import com.melnerio.offcard.gp.tasks.GetKeyInformationTask;
import com.melnerio.offcard.gp.tasks.GetStatusTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.InstallForExtraditionTask;
import com.melnerio.offcard.gp.tasks.InstallForInstallTask;
import com.melnerio.offcard.gp.tasks.InstallForPersonalizationTask;
import com.melnerio.offcard.gp.tasks.LoadPackageTask;
import com.melnerio.offcard.gp.tasks.LopFile;
import com.melnerio.offcard.gp.tasks.MakeSelectableTask;
import com.melnerio.offcard.gp.tasks.PutKeyTask;
import com.melnerio.offcard.gp.tasks.SetStatusTask;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.Map;

import org.w3c.dom.Element;

public class SecurityDomainProxy
    extends CardAppletProxy
{
    /**
     * Tags passed to getData when building the report; the value under CF is reported as key
     * diversification data, and if reading it throws, the value kept in the secure channel info is
     * used instead.
     */
    public static final Tag KddTag = new Tag("CF");
    public static final Tag AinTag = new Tag("42");
    public static final Tag SdinTag = new Tag("45");
    public static final Tag ScscTag = new Tag("C1");

    // Personalization script types
    private static final int MACRO_PERSO = 0;
    /**
     * Chosen when the script file name ends in ".lop", compared case-insensitively; any other name
     * is treated as MACRO_PERSO, and both types currently lead to ensureSecured.
     */
    private static final int LOP_PERSO = 1;

    /**
     * Stores the implementation again in _implementation, which getSecurityDomainImplementation
     * casts back to IGpSecurityDomain, and marks the applet type as SecurityDomain.
     */
    protected SecurityDomainProxy(GpEnvironment open, IGpSecurityDomain implementation)
    {
        super(open, implementation);
        _implementation = implementation;
        _appletType = ICardComponent.Type.SecurityDomain;
    }

    public void deleteCardComponent(Bytes aid, boolean forNestedOnly)
        throws TerminalException
    {
    	// assertAlive runs before the lock is taken, so a failing check never needs an unlock.
    	assertAlive();
        _open.lock();
        try {
            // Called inside the try so that if preparing the channel fails, the finally block
            // still releases the lock.
            ensureSecured();
            DeleteCardComponentTask task = new DeleteCardComponentTask(aid, forNestedOnly);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * Same flow as the single-AID variant, with the options map handed unchanged to the delete
     * task.
     */
    public void deleteCardComponent(Bytes aid, boolean forNestedOnly, Map options)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            DeleteCardComponentTask task = new DeleteCardComponentTask(aid, forNestedOnly, options);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * All AIDs go into one task, so they are deleted in a single task run under one lock.
     */
    public void deleteCardComponent(Bytes[] aids, boolean forNestedOnly)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            DeleteCardComponentTask task = new DeleteCardComponentTask(aids, forNestedOnly);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * Deletes card components selected by the RIDs of their card packages.
	 * 
     * @param forPackageRids RIDs of the card packages
     * @param forNestedOnly passed on to the delete task
     * @param forRidOnly passed on to the delete task
     * @throws TerminalException
     */    	
	public void deleteCardComponentAlias(Bytes[] forPackageRids, boolean forNestedOnly,
			boolean forRidOnly) throws TerminalException {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            // One task covers every RID; the two booleans select the constructor variant that
            // takes forRidOnly instead of an options map.
            DeleteCardComponentTask task = new DeleteCardComponentTask(forPackageRids, forNestedOnly, forRidOnly);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
	}
    
    
	/**
	 * Combines the AID-array and options variants: one task for all AIDs, with the options passed
	 * through.
	 */
	public void deleteCardComponent(Bytes[] aids, boolean forNestedOnly, Map options)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            DeleteCardComponentTask task = new DeleteCardComponentTask(aids, forNestedOnly, options);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * The key is identified by its key version number and key index number, both passed to the
     * task as given.
     */
    public void deleteKey(int keyVersionNumber, int keyIndexNumber)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            DeleteKeyTask task = new DeleteKeyTask(keyVersionNumber, keyIndexNumber);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * The extradition parameters are passed unchanged to an install-for-extradition task.
     */
    public void extradite(Map eParams)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            InstallForExtraditionTask task = new InstallForExtraditionTask(eParams);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * Any exception while reading the tag, including a runtime one, is swallowed, and the entry is
     * then left out instead of failing the whole report; a readable value is written as the
     * decimal string of data.toInt().
     */
    protected void generateDataIntReport(Element parent, Tag tag, String caption)
    {
        Bytes data = null;

        try {
            // get property from card
            data = getData(tag);
        } catch (Exception ex) {
            data = null;
        }
        if (data!=null)
            generatePropertyReport(parent, caption, String.valueOf(data.toInt()));
    }

    /**
     * Same as generateDataIntReport, but the value is written through Bytes.toString instead of as
     * a number.
     */
    protected void generateDataReport(Element parent, Tag tag, String caption)
    {
        Bytes data = null;

        try {
            // get property from card
            data = getData(tag);
        } catch (Exception ex) {
            data = null;
        }
        if (data!=null)
            generatePropertyReport(parent, caption, data.toString());
    }

    /**
     * Writes the main key set from the cache and then the key information read from the card as
     * children of parent.
     */
    protected void generateKeyReport(Element parent)
        throws XmlSaveException
    {
        // TODO: show entire key cache instead of only main key
        GpKeySetCache keyCache = getKeySetCache();
        // A negative version means the cache holds no key set, so the KeySet element is skipped;
        // the key information below is still attempted.
        if (keyCache.getKeySetVersion()>=0) {
            Element keySetElem = Util.Dom.createElementNs(parent, "KeySet");
            // The version is written as a hex byte string, and Name is set only for a non-empty
            // key set name.
            keySetElem.setAttribute("Version", Util.byteToHexString(keyCache.getKeySetVersion()));
            keySetElem.setAttribute("Default", keyCache.getKeySet().isDefault() ? "true" : "false");
            if (keyCache.getKeySet().getName().length()>0)
                keySetElem.setAttribute("Name", keyCache.getKeySet().getName());
            try {
                // Only a VisaSecureChannelKeySet carries derivation, key diversification data and
                // a master key; for any other key set the cast throws and these three are left
                // out, while the derived keys below are still written.
                VisaSecureChannelKeySet keyVisa = (VisaSecureChannelKeySet)keyCache.getKeySet();
                keySetElem.setAttribute("Derivation", keyVisa.getKeyType().toString());
                keySetElem.setAttribute("KeyDivData", keyVisa.getKeyDivData().toString());
                keyVisa.getKeyValue().saveXml(keySetElem, "Key").setAttribute("Name", "Master key");
            } catch (ClassCastException e) {}
            // The three derived keys are written for every known key set, whatever its type.
            keyCache.getDerivedKeySet().getScEncKeyValue().saveXml(keySetElem, "Key").setAttribute("Name", "SC-ENC key");
            keyCache.getDerivedKeySet().getScMacKeyValue().saveXml(keySetElem, "Key").setAttribute("Name", "SC-MAC key");
            keyCache.getDerivedKeySet().getDataEncKeyValue().saveXml(keySetElem, "Key").setAttribute("Name", "Data-ENC key");
            // The KeySet element is attached only after all its attributes and child keys are
            // filled.
            parent.appendChild(keySetElem);
        }
        try {
            GpKeyInformation keys = getKeyInformation();
            // The key information is saved into a temporary Helper element of the same document,
            // which is never attached; its children are then moved under parent.
            Element helper = keys.saveXml(parent.getOwnerDocument().createElement("Helper"), null, null, null);
            Element[] elems = Util.Dom.getChildElements(helper);
            // Iterates over a copied array, because each appendChild removes the element from the
            // helper.
            for (int i=0, cnt=elems.length; i<cnt; i++) {
                parent.appendChild(elems[i]);
            }
        } catch (XmlSaveException ex) {
            // XmlSaveException is rethrown so a real XML write error is not hidden by the
            // catch-all below, which drops only failures to read key information.
            throw ex;
        } catch (Exception ex) {
            // key information is left out of the report if it cannot be read
        }
    }

    /**
     * Builds the component element and then fills it with the security domain properties and then
     * the key data, in that order; returns the component element.
     */
    public Element generateReport(Element parent)
        throws XmlSaveException
    {
        Element comp = generateComponentReport(parent, "Security Domain");
        generateSdReport(comp);
        generateKeyReport(comp);
        return comp;
    }

    protected void generateSdReport(Element parent)
    {
        // The FCI is reported only when one is available.
        Bytes fci = getFci();
        if (fci!=null) {
			generatePropertyReport(parent, "FCI", fci.toString());
		}
        Bytes kdd = null;
        // The fallback to the secure channel info applies only when getData throws; a null result
        // from getData simply leaves the entry out.
        try {
            // get property from card
            kdd = getData(KddTag);
        } catch (Exception ex) {
            // use value stored in protocol info for this card
            kdd = getSecureChannelInfo().getKeyDivData();
        }
        if (kdd!=null)
    		generatePropertyReport(parent, "KeyDiversificationData", kdd.toString());
        generateDataReport(parent, AinTag, "AIN");
        generateDataReport(parent, SdinTag, "SDIN");
        // Sequence counter
        generateDataIntReport(parent, ScscTag, "Secure channel sequence counter");
    }

    /**
     * Answered from the environment's card component cache for this domain's AID; no command is
     * sent to the card.
     */
    public CardAppletProxy[] getAssociatedCardApplets()
    {
    	assertAlive();
        return _open.getCardComponentCache().getAssociatedCardApplets(getAid());
    }

    public CardPackageProxy[] getAssociatedCardPackages()
    {
    	assertAlive();
        return _open.getCardComponentCache().getAssociatedCardPackages(getAid());
    }

    public SecurityDomainProxy[] getAssociatedSecurityDomains()
    {
    	assertAlive();
        return _open.getCardComponentCache().getAssociatedSecurityDomains(getAid());
    }

    /**
     * Delegates with the proxy's own subset and AID; the checks and locking happen in the called
     * overload.
     */
    public void getCardComponentStatus(CardComponentProxy proxy)
        throws TerminalException
    {
        getCardComponentStatus(proxy.getCardComponentSubset(), proxy.getAid());
    }

    /**
     * Runs one GetStatusTask per status subset, all under a single lock; an empty subset array
     * runs no task, and an exception stops the remaining subsets.
     */
    public void getCardComponentStatus(CardComponentSubset subset)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            // get status subset
            ICardComponent.IStatusSubset[] sss = subset.getStatusSubsets();
            // get status
            for (int i=0, cnt=sss.length; i<cnt; i++) {
                GetStatusTask task = new GetStatusTask(sss[i]);
                _open.getTaskEngine().execute(task);
            }
        } finally {
            _open.unlock();
        }
    }

    /**
     * Same as the subset-only variant, but every task is restricted to the given AID.
     */
    public void getCardComponentStatus(CardComponentSubset subset, Aid aid)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            // get status subset
            ICardComponent.IStatusSubset[] sss = subset.getStatusSubsets();
            // retrieve status from card
            for (int i=0, cnt=sss.length; i<cnt; i++) {
                GetStatusTask task = new GetStatusTask(sss[i], aid);
                _open.getTaskEngine().execute(task);
            }
        } finally {
            _open.unlock();
        }
    }

    /**
     * Adds the occurrence value to every GetStatusTask, alongside the AID.
     */
    public void getCardComponentStatus(CardComponentSubset subset, Aid aid, Bytes occurrence)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            // get status subset
            ICardComponent.IStatusSubset[] sss = subset.getStatusSubsets();
            // retrieve status from card
            for (int i=0, cnt=sss.length; i<cnt; i++) {
                GetStatusTask task = new GetStatusTask(sss[i], aid, occurrence);
                _open.getTaskEngine().execute(task);
            }
        } finally {
            _open.unlock();
        }
    }

    /**
     * Used by getCardComponentStatus(CardComponentProxy) when the proxy is a security domain.
     */
    protected CardComponentSubset getCardComponentSubset()
    {
        return CardComponentSubset.SecurityDomains;
    }

    /**
     * Reads tag 9F 7F with no lock taken here; errors from getData propagate as they are, and a
     * parse failure is wrapped in a CardException that keeps the cause.
     */
    public GpCardProductionLifeCycleData getCardProductionLifeCycleData()
        throws TerminalException
    {
        Bytes tlvData = getData(new Tag("9F 7F"));
        try {
            return new GpCardProductionLifeCycleData(tlvData);
        } catch (Exception ex){
            throw new CardException("card production life cycle data is invalid", ex);
        }
    }

    /**
     * When the GP version's "Scp" property is true, which is the default, the channel is prepared
     * with ensureOtaSelected, otherwise with ensureOta; the result is read from the task after it
     * has run.
     */
    public GpKeyInformation getKeyInformation()
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            if (getGpVersion().getProperties().getBooleanProperty("Scp", true)) {
                ensureOtaSelected();
            } else {
                ensureOta();
            }
            GetKeyInformationTask task = new GetKeyInformationTask();
            _open.getTaskEngine().execute(task);
            return task.getKeyInformation();
        } finally {
            _open.unlock();
        }
    }

    /**
     * Reads tag 66; an empty value is rejected before parsing, and a parse failure is wrapped in a
     * CardException with the cause.
     */
    public GpSecurityDomainManagementData getManagementData()
        throws TerminalException
    {
        Bytes tlvData = getData(new Tag("66"));
        if (tlvData.isEmpty()) {
			throw new CardException("security domain management data is empty");
		}
        try {
            return new GpSecurityDomainManagementData(tlvData);
        } catch (Exception ex){
            throw new CardException("security domain management data is invalid", ex);
        }
    }

    /**
     * Package-private accessor that casts the stored implementation, set from an IGpSecurityDomain
     * in the constructor.
     */
    IGpSecurityDomain getSecurityDomainImplementation()
    {
        return (IGpSecurityDomain)_implementation;
    }

    /**
     * The install parameters and makeSelectable flag go to one install-for-install task.
     */
    public void install(Map installParams, boolean makeSelectable)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            InstallForInstallTask task = new InstallForInstallTask(installParams, makeSelectable);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * The load parameters are passed unchanged to a LoadPackageTask.
     */
    public void load(Map loadParams)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            //load task
            LoadPackageTask task = new LoadPackageTask(loadParams);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * The parameters are passed unchanged to a MakeSelectableTask.
     */
    public void makeSelectable(Map selParams)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            MakeSelectableTask task = new MakeSelectableTask(selParams);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }

    }

    /**
     * The parameters are passed unchanged to an install-for-personalization task.
     */
    public void personalize(Map pParams)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            InstallForPersonalizationTask task = new InstallForPersonalizationTask(pParams);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * Convenience overload that passes null for the new key destination.
     */
    public void putKey(int keyIndex, IGpKeySet keySet)
        throws TerminalException
    {
        putKey(keyIndex, keySet, null);
    }

    public void putKey(int keyIndex, IGpKeySet keySet, IGpDataEncryptionKeySet newKeyDest)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            // Unlike getKeyInformation, the default case where "Scp" is true uses ensureSecured
            // rather than ensureOtaSelected; ensureOta is used only when the property is false.
            if (getGpVersion().getProperties().getBooleanProperty("Scp", true)) {
                ensureSecured();
            } else {
            	ensureOta();
            }
            PutKeyTask task = new PutKeyTask(keyIndex, keySet, newKeyDest);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * The script is loaded and parsed before the lock is taken, so an unreadable file fails
     * without any command reaching the card.
     */
    public void sendPersonalizationScript(String filename)
        throws TerminalException
    {
    	assertAlive();
    	
        ITask[] tasks = null;
        int scriptType;

        // load script
        try {
            // The extension check is done on the lowercased name, so "Script.LOP" is read as a LOP
            // file.
            if (filename.toLowerCase().endsWith(".lop")) {
                scriptType = LOP_PERSO;
                LopFile lopApp = new LopFile(filename);
                lopApp.load();
                tasks = lopApp.getMacro().getTasks();
            } else {
                scriptType = MACRO_PERSO;
                tasks = loadPersonalizationScript(filename).getTasks();
            }
        } catch (InvalidDataException ex) {
            // An InvalidDataException from the loaders passes through unchanged; any other failure
            // is replaced by a generic InvalidDataException without its cause.
            throw (InvalidDataException)ex;
        } catch (Exception ex) {
            throw new InvalidDataException("Personalization script file not readable!");
        }
        _open.lock();
        try {
            // Both script types currently prepare the channel the same way.
            switch (scriptType) {
                case MACRO_PERSO:
                    ensureSecured();
                    break;
                case LOP_PERSO:
                default:
                    ensureSecured();
                    break;
            }
            /* execute tasks */
            for (int i=0, cnt=tasks.length; i<cnt; i++) {
                // Tasks run in script order under one lock; if one throws, the rest are skipped
                // and the lock is still released.
                _open.getTaskEngine().execute(tasks[i]);
            }
        } finally {
            _open.unlock();
        }
    }

    /**
     * Builds the status task without a target AID.
     */
    public void setStatus(IGpLifeCycleState status)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            SetStatusTask task = new SetStatusTask(status);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

    /**
     * Builds the status task for the given target AID.
     */
    public void setStatus(IGpLifeCycleState status, Aid targetAid)
        throws TerminalException
    {
    	assertAlive();
        _open.lock();
        try {
            ensureSecured();
            SetStatusTask task = new SetStatusTask(status, targetAid);
            _open.getTaskEngine().execute(task);
        } finally {
            _open.unlock();
        }
    }

}
