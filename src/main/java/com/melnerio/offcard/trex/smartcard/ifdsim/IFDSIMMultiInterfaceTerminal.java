package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.ifdsim.api.IfdsimInstance;
import com.melnerio.ifdsim.api.IfdsimJournal;
import com.melnerio.ifdsim.api.IfdsimJournalInstance;
import com.melnerio.ifdsim.api.Iso14443Card;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.NetworkCard;
import com.melnerio.ifdsim.api.OsciCard;
import com.melnerio.ifdsim.api.Protocols;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SocketCard;
import com.melnerio.ifdsim.api.SpiCard;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.TestCard;
import com.melnerio.ifdsim.api.UsbCard;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.NoResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.AbstractTestMonitor;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.xtrex.util.Executor;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The {@code IFDSIMMultiInterfaceTerminal} class provides access to virtual cards of the IFDSIM card simulator.
 * <p>
 * <a id="startIFDSIMParam2">IFDSIM can be used in several ways depending on the parameter <i>StartIFDSIM</i>:</a><br>
 * if the parameter is omitted IFDSIM is expected to be running already. The terminal connects to it and uses the
 * virtual cards that are available there.<br>
 * if the parameter has the value <i>Once</i> the terminal first tries to connect to a running IFDSIM and starts it if
 * that fails. Virtual cards are created in IFDSIM when they are requested and deleted again when they are released.<br>
 * if the parameter has the value <i>OnConnect</i> IFDSIM is started on each connect and stopped again when the last
 * virtual card of the terminal is deleted. Virtual cards are created and deleted as in mode <i>Once</i>.
 * </p>
 * <p>
 * The <i>configuration parameter</i> <a id="minimizeWindowParam"><b>ShowWindow</b></a> defines whether the main
 * window of a started IFDSIM process is shown. The default value is false, i.e. the window is minimized.
 * </p>
 * <p>
 * If the configuration parameter <a id="saveJournalParam2"><b>SaveJournal</b></a> is set to <i>true</i> journal files
 * will be written. Optionally the <i>configuration parameter</i> <a id="journalFileParam2"><b>JournalFile</b></a>
 * can specify the file path (absolute or relative to working directory) and name (prefix) to save the journal files.
 * If omitted the files are saved in the working directory of the T-REx process with the name prefix
 * <i>TRexIFDSIMjournal</i>. File endings will be added depending on the formats given in the choosen
 * {@link JournalFormat}, currently ".txt" or ".html" or ".jou".
 * </p>
 * <p>The <i>configuration parameter</i> <a id="journalFormatsParam2"><b>JournalFormats</b></a> defines an array
 * of choosen {@link JournalFormat} values. The default value is only {@code JournalFormat.TEXT}.</p>
 */
@SuppressFBWarnings(justification = "failed directroy creation is only a problem of file creation later fails too (which causes an error)", value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
public class IFDSIMMultiInterfaceTerminal
        extends MultiInterfaceTerminal<Session<DataUnit, NoResponse, Object>, DataUnit, NoResponse, Object>
        implements Configurable  {

    /**
     * The {@code StartMode} enum defines the mode when to start IFDSIM.
     */
    enum StartMode {
        /** Indicates that IFDSIM is started by someone else. The terminal connects to the running IFDSIM and uses the
         * virtual cards that exist there. The IFDSIM process is not stopped by the terminal. */
        NEVER,
        /** Indicates that the terminal connects to a running IFDSIM or starts IFDSIM if that fails. Virtual cards are
         * created in IFDSIM when requested and deleted when released. */
        ONCE,
        /** Indicates that IFDSIM is started on each connect and stopped again when the last virtual card of the
         * terminal is deleted. Virtual cards are created in IFDSIM when requested and deleted when released. */
        ON_CONNECT
    }


    private static final File WRAPPER_CLASS_DIR;
    static {
        // The directory is read from a field of LogWrapper. Its "bin" subdirectory receives the
        // extracted kill.exe, and the return value of mkdirs is ignored.
        WRAPPER_CLASS_DIR = (File)Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_DIR"), null);
        File f = new File(WRAPPER_CLASS_DIR, "bin");
        if (!f.exists()) {
            f.mkdirs();
        }
    }
    private static final byte[] IFDSIM_WORKSPACE_DATA = new byte[] {
            7, 73, 70, 68, 83, 73, 77, 32, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0
    };
    private static final String ORIGINAL_KILL_EXE = "/bin/kill.exe";
    private static String executableKillExe;
    /**
     * The class path reflectively taken from ConfigSection locates _Setup_IFDSIM.bat when IFDSIM
     * is started.
     */
    private static final java.lang.reflect.Method CONFIG_SECTION_GET_CLASS_PATH = Reflector.getAccessibleMethod(
            ConfigSection.class, "getClassPath", new Class<?>[] {ClassLoader.class});

    /** The monitor that writes test element comments into the IFDSIM journals. */
    private static JournalMonitor journalMonitor;

    static {
        // One monitor is shared by all terminals. It is registered once, at class initialization,
        // with the test run that is current then.
        TRex.getCurrentTestRun().getContext().addTestMonitor(journalMonitor = new JournalMonitor());
    }


    /**
     * The {@code VirtualCard} class indicates a created virtual card in IFDSIM.
     */
    static final class VirtualCard {

        /** The virtual card. */
        Card card;
        /** The index of the card within IFDSIM. */
        int  index;

        /**
         * Creates the instance of an IFDSIM virtual card.
         * @param card the virtual card
         * @param index the index of the card within IFDSIM
         * @throws NullPointerException if {@code card} is `null`
         */
        VirtualCard(Card card, int index) {
            if (card == null) {
                throw new NullPointerException();
            }
            this.card = card;
            this.index = index;
        }
    }

    enum JournalFormat {
        BINARY,
        TEXT,
        HTML
    }


    /**
     * The StartIFDSIM value defines whether IFDSIM shall be started with the T-REx terminal.
     */
    @SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC" ,justification="value is written once before it is ever read")
    private StartMode startIFDSIM;

    /**
     * The path of the IFDSIM workspace file. It is created on the first connect in the modes {@link StartMode#ONCE}
     * and {@link StartMode#ON_CONNECT}.
     */
    private String workspacePath = null;
    /**
     * The processID value stores the id of the IFDSIM process that is controlled by this terminal. It is -1 if no
     * IFDSIM process is known to the terminal.
     */
    private long   processID = -1L;

    /** The reference to the IFDSIM instance created by this terminal. */
    protected Object ifdsimInstance = null;

    /** The number of the IFDSIM instance in the instance list. */
    private int      instanceNo = -1;

    /** The indicator whether the terminal is connected to IFDSIM. */
    private volatile boolean ifdsimConnected = false;

    /** The version string of IFDSIM. */
    private String ifdsimVersion = null;

    private boolean minimized;

    /**
     * The SaveJournal value defines whether the IFDSIM journal shall be saved.
     * @see #journalFile
     */
    @SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC" ,justification="value is written once before it is ever read")
    private boolean           saveJournal;
    /**
     * The JournalFile value defines the file name prefix for journal files defined with saveJournal=true.
     * The following parts are automatically added to the prefix:
     * <ul>
     * <li>terminal instance number ({@link StartMode#ONCE} and {@link StartMode#ON_CONNECT})</li>
     * <li>IFDSIM process number (incremented each startAndConnect call, {@link StartMode#ON_CONNECT} only)</li>
     * <li>file name extension type ({@code .jou, .txt or/ and .html})</li>
     * </ul>
     */
    private File              journalFile;
    /** The {@code JournalFormat} values specified as {@code JournalFormats} parameter in the configuration. */
    @SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC" ,justification="value is written once before it is ever read")
    private Set<JournalFormat> journalFormats;

    // For Once:/ OnConnect Mode = the instance/ processID:
    private int     instanceNumber;
    private int     processCount;

    /**
     * Insertion order is kept, so close deletes cards in the order they were obtained.
     */
    private Map<Long, VirtualCard> virtualCards = new LinkedHashMap<>();
    private Map<Class<? extends Card>, String> terminalVersions = new HashMap<>();
    private Map<Card, CopyOnWriteArrayList<Terminatable>> terminatables = new HashMap<>();

    /**
     * Returns an empty string when no terminal version has been seen for this card's class.
     */
    String getTerminalVersion(Card card) {
        String t = terminalVersions.get(card.getClass());
        return t != null ? t : "";
    }

    /**
     * Creates the instance of a multi-interface terminal for IFDSIM emulator/ simulator.
     * @param name the name of the multi-interface terminal
     */
    protected IFDSIMMultiInterfaceTerminal(@LogFormat(prefix = "subtype=") String name) {
        super(name);
        synchronized (IFDSIMMultiInterfaceTerminal.class) {
            // The counter is shared by all terminals and incremented under the class lock, so
            // terminals are numbered 1, 2, 3 in creation order.
            instanceNumber = ++instanceCounter;
        }
    }

    final StartMode getStartIFDSIM() {
        return startIFDSIM;
    }

    /**
     * Registers an object that is terminated when the passed virtual card is deleted.
     * @param card the virtual card
     * @param terminatable the object to terminate
     * @throws NullPointerException if {@code card} or {@code terminatable} is `null`
     */
    final synchronized void register(Card card, Terminatable terminatable) {
        if (card == null) {
            throw new NullPointerException();
        }
        if (terminatable == null) {
            throw new NullPointerException();
        }
        CopyOnWriteArrayList<Terminatable> list = terminatables.get(card);
        if (list == null) {
            terminatables.put(card, list = new CopyOnWriteArrayList<>());
        }
        // addAllAbsent keeps each object registered only once per card.
        list.addAllAbsent(Arrays.asList(terminatable));
    }

    /**
     * Removes a registered object from all virtual cards.
     * @param terminatable the object to remove
     */
    final synchronized void unregister(Terminatable terminatable) {
        Iterator<Card> it = terminatables.keySet().iterator();
        while (it.hasNext()) {
            CopyOnWriteArrayList<Terminatable> list = terminatables.get(it.next());
            list.remove(terminatable);
            // Lists that become empty are dropped, so the map only holds cards with registrations.
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Configures the terminal settings.
     * <p>
     * The applied configuration parameters are:
     * </p>
     * <ul>
     * <li>{@link #startIFDSIMParam2 StartIFDSIM} Parameter to specify the mode when to start IFDSIM (default never):<br>
     * <ul>
     * <li>never - starts never a new IFDSIM</li>
     * <li>once - connects to a running IFDSIM or starts it</li>
     * <li>onConnect - starts IFDSIM each time when connect is called</li>
     * </ul>
     * </li>
     * <li><b>KillIFDSIM</b> Parameter to determine the command that is used to kill an IFDSIM process, default is
     * "taskkill /pid". With an empty value or "kill.exe" a bundled kill.exe is extracted and used.</li>
     * <li>{@link #minimizeWindowParam ShowWindow} Parameter to specify whether the main IFDSIM window of a started
     * process is keeped active (value true) or minimized to be out of the way (value false).</li>
     * <li>{@link #saveJournalParam2 SaveJournal} Parameter to specify whether the journal of an IFDSIM session is saved
     * on disk (value true) or not saved (value false). The default value of the parameter is false.</li>
     * <li>{@link #journalFileParam2 JournalFile} Parameter to define a file name prefix or path with prefix that shall
     * be used for IFDSIM journal saving. If it is omitted TRexIFDSIMjournal is used.</li>
     * <li>{@link #journalFormatsParam2 JournalFormats} Parameter to define an array of {@link JournalFormat} values,
     * which are the JOURNAL formats, which shall be used. The accepted JournalFormat values are: HTML, BINARY and TEXT.
     * The default is TEXT.</li>
     * </ul>
     */
    @NotLogged
    @Override
    public void configure(ConfigSection config, Configuration options) {

        startIFDSIM = config.getValue("StartIFDSIM", StartMode.NEVER);
        executableKillExe = config.getValue("KillIFDSIM", "taskkill /pid");
        // An empty value or "kill.exe" (in any case) selects the bundled kill.exe. The field is
        // static, so the last configured terminal sets the kill command for all terminals.
        if (executableKillExe == null || executableKillExe.isEmpty() || executableKillExe.toLowerCase().equals("kill.exe")) {
            // extract kill.exe into the bin directory of the wrapper class dir
            File binDir = new File(WRAPPER_CLASS_DIR, "bin");
            InputStream in = IFDSIMMultiInterfaceTerminal.class.getResourceAsStream(ORIGINAL_KILL_EXE);
            File targetExe = new File(binDir, "kill.exe");
            FileOutputStream out = null;
            byte[] buffer = new byte[64 * 1024];
            // The target path is set before copying so that the error message below can name it.
            executableKillExe = targetExe.getAbsolutePath();
            // Always (re-) write kill.exe
            try {
                out = new FileOutputStream(targetExe);
                for(int len; (len = in.read(buffer)) > -1; ) {
                    out.write(buffer, 0, len);
                }
            } catch (NullPointerException e) {
                throw new IllegalStateException("unable to locate "+ORIGINAL_KILL_EXE, e);
            } catch (IOException e) {
                throw new IllegalStateException("failed to copy "+ORIGINAL_KILL_EXE+" to "+executableKillExe, e);
            } finally {
                // The extracted file is registered for deletion at JVM exit even when the copy
                // fails.
                targetExe.deleteOnExit();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {}
                }
            }
        }

        // ShowWindow is inverted here. The default false starts IFDSIM minimized.
        minimized = !config.getValue("ShowWindow", false);

        saveJournal = config.getValue("SaveJournal", false);
        journalFile = config.getValue("JournalFile", new File("TRexIFDSIMjournal"));
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection, so an empty
        // JournalFormats array is rejected.
        journalFormats = EnumSet.copyOf(Arrays.asList(config.getValue("JournalFormats", new JournalFormat[] {JournalFormat.TEXT}, new char[0])));

        if (saveJournal) {
            File dir = journalFile.getAbsoluteFile().getParentFile();
            String filePrefix = journalFile.getName();
            // Only the last extension is stripped. For example, "logs/run.txt" becomes prefix
            // "run" in the canonical directory of "logs". A name starting with '.' gives an empty
            // prefix.
            int idx = filePrefix.lastIndexOf('.');
            try {
                dir = dir.getCanonicalFile();
            } catch (IOException ex) {
                dir = dir.getAbsoluteFile();
            }
            if (idx >= 0) {
                filePrefix = filePrefix.substring(0, idx);
            }
            journalFile = new File(dir, filePrefix);
            // A missing directory only produces a warning here. Writing the journal fails later.
            if (!dir.isDirectory()) {
                LogUtil.logWarning("directory of JournalFile does not exist (" + dir + ')');
            }
        }
    }

    /**
     * Closes the terminal. All virtual cards of the terminal are deleted, which disconnects from IFDSIM or stops a
     * started IFDSIM process depending on the chosen {@link StartMode}.
     */
    @Override
    public synchronized void close() {
        if (!isClosed()) {
            try {
                // Each pass deletes the first card. deleteVirtualCard removes the entry before
                // anything else can fail, so the loop ends even though its exceptions are ignored.
                // Cards go oldest first.
                while (!virtualCards.isEmpty()) {
                    try {
                        deleteVirtualCard(virtualCards.values().iterator().next().card);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            } finally {
                try {
                    super.close();
                } catch (Exception ex) {
                    // ignore
                }
                virtualCards.clear();
                terminalVersions.clear();
            }
        }
    }

    @Override @NotLogged
    public synchronized String getTerminalVersion() {
        if (isClosed()) {
            throw new IllegalStateException(toString()+" is closed");
        }
        StringBuilder sb = new StringBuilder();
        // The versions are joined in HashMap order, which is unspecified.
        for (Iterator<String> it = terminalVersions.values().iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(",\n");
            }
        }
        return sb.toString();
    }

    @Override
    public Session<DataUnit, NoResponse, Object> createTerminalSession(TestContext testContext) {
        // Sessions must be bound to a virtual card and are created through the card-specific
        // overload.
        throw new UnsupportedOperationException("cannot create terminal session for "+ClassUtil.getSimpleClassName(getClass()));
    }

    synchronized IFDSIMTerminalSession createTerminalSession(TestContext testContext, Card card) {
        if (isClosed()) {
            throw new IllegalStateException(toString()+" is closed");
        }
        return testContext.createSession(IFDSIMTerminalSession.class, this, card);
    }


    @SuppressWarnings("resource")
    @SneakyThrows
    final synchronized <C extends Card> C getVirtualCard(Class<C> cardType, int cardID, String friendlyCardName, int cslot, int cardNumber) {

        // Get an existing virtual card from IFDSIM or create it in IFDSIM (depends on configuration):
        VirtualCard vcard = null;
        Throwable error = null;
        long proxyKey = 0;

        // Connecting may start IFDSIM, depending on the start mode, before the card is looked up.
        connect();

        try {
            switch (startIFDSIM) {
            case NEVER:
                // Keys for NEVER mode carry 0x5643 in the top 16 bits and the IFDSIM card number
                // in the low 32 bits, e.g. card 3 gives 0x5643000000000003. deleteVirtualCard
                // checks that tag to decide whether the card may be deleted in IFDSIM.
                proxyKey = 0x5643000000000000L | cardNumber & 0xFFFFFFFFL;
                if ((vcard = virtualCards.get(proxyKey)) == null) {
                    vcard = new VirtualCard(getCardFromIFDSIM(cardNumber, cardType), cardNumber);
                    virtualCards.put(proxyKey, vcard);
                }
                break;

            case ONCE:
            case ON_CONNECT:
                Ifdsim.Version version = getIFDSIMVersion();
                // From IFDSIM 5.30 on, when a name is given, cards are created by name, and the
                // name's hashCode replaces cardID in the key, so equal names map to the same
                // cached card.
                boolean legacy = (version.major > 5 || (version.major == 5 && version.minor >= 30)) && friendlyCardName != null; // V5.30, card name available
                if (legacy) {
                    cardID = friendlyCardName.hashCode();
                }
                // The key has cslot XORed into 0x50000000 as the low word and cardID XORed into
                // 0x54000000 as the high word. For example, cardID 7 and cslot 2 give
                // 0x5400000750000002. The same ID on another slot therefore gets its own virtual
                // card.
                proxyKey = 0x50000000 ^ cslot;
                proxyKey = ((0x54000000L ^ cardID & 0xFFFFFFFFL) << 32) | proxyKey;
                if ((vcard = virtualCards.get(proxyKey)) == null) {
                    cardNumber = legacy ? createVirtualCard(friendlyCardName, cslot) : createVirtualCard(cardID, cslot);
                    vcard = new VirtualCard(getCardFromIFDSIM(cardNumber, cardType), cardNumber);
                    virtualCards.put(proxyKey, vcard);
                }
                break;

            default:
                throw new IllegalStateException("unknown StartIFDSIM mode: "+startIFDSIM.name());
            }
        } catch (Exception | Error ex) {
            error = ex;
        }

        // Try to resolve major IFDSIM problem (should not happen, but may occur as IFDSIM hangs and will be killed):
        if (error != null) {
            LogUtil.logInfo("Some major IFDSIM problem occured while trying to access the virtual card: "+friendlyCardName+"/ "+cardID+"/ "+cslot+". Shutting down to avoid deadlock situation.");
            if (processID > 0) {
                Executor.execute(executableKillExe + ' ' + processID, null);
            }
            // The class-level process is killed separately when it differs from this terminal's
            // process.
            if (ifdsimClassProcessID != processID && ifdsimClassProcessID > 0) {
                Executor.execute(executableKillExe + ' ' + ifdsimClassProcessID, null);
            }
            journalMonitor.activeTerminals.clear();
            close();
            throw new IOException("failed to access virtual card "+cardNumber, error);
        }
        return cardType.cast(vcard.card);
    }

    @SneakyThrows
    final synchronized void deleteVirtualCard(Card card) {
        long proxyKey = -1;
        VirtualCard vcard;
        IOException ex = null;

        if (card == null) {
            throw new NullPointerException();
        }

        // Find card that was added to the terminal or the connection profile:
        for (Map.Entry<Long, VirtualCard> entry : virtualCards.entrySet()) {
            // Cards are matched by identity. If there is no match, proxyKey stays -1, the remove
            // returns null, and the IllegalArgumentException below is thrown.
            if (entry.getValue().card == card) {
                proxyKey = entry.getKey();
            }
        }
        vcard = virtualCards.remove(proxyKey);
        if (vcard == null) {
            throw new IllegalArgumentException("the virtual card of type "+card.getClass().getSimpleName()+" is not associated with this terminal");
        }
        CopyOnWriteArrayList<Terminatable> rcs = terminatables.get(card);
        if (rcs != null) {
            // Registered objects are terminated before the card is deactivated or deleted.
            while (rcs.size() > 0) {
                ((Terminatable)rcs.remove(0)).terminate();
            }
            terminatables.remove(card);
        }

        // deactivate card if still activated
        try {
            // The card is deactivated before the journal is written and before it is deleted.
            if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
                IFDSIMInvoker.invoke(card, null, "deactivate");
            }
        } catch (RuntimeException e) {
            ex = new IOException("failed to deactivate virtual card "+vcard.index, e);
        }

        if (saveJournal && ifdsimConnected) {
            writeJournal();
        }

        // Delete virtual card from IFDSIM environment:
        if ((proxyKey >> 48 & 0xFFFF) != 0x5643 && ifdsimConnected) {
            try {
                if (ifdsimInstance != null) {
                    IFDSIMInvoker.invoke(ifdsimInstance, null, "deleteCard", vcard.index);
                } else {
                    IFDSIMInvoker.invoke(Ifdsim.class, null, "deleteCard", vcard.index);
                }
                // Adjust card indexes of virtual cards:
                for (VirtualCard other : virtualCards.values()) {
                    // IFDSIM renumbers the remaining cards after a delete, so the cached indexes
                    // are shifted to match. For example, deleting index 1 turns index 2 into 1 and
                    // index 3 into 2. Index 0 is unchanged.
                    if (other.index > vcard.index) {
                        --other.index;
                    }
                }
            } catch (RuntimeException e) {
                if (ex == null) {
                    ex = new IOException("failed to delete virtual card "+vcard.index, e);
                }
            }
        }

        try {
            // disconnect() declares no IOException although @SneakyThrows lets it throw one, so
            // this unreachable throw is what allows the catch clause below to compile.
            if (false) {
                throw (IOException) null;
            }
            // This only disconnects or stops IFDSIM once this was the terminal's last card.
            disconnect();
        } catch (IOException e) {
            if (ex == null) {
                ex = e;
            }
        }
        // Only the first failure is reported. The later steps still run after it.
        if (ex != null) {
            throw ex;
        }
    }

    @SuppressWarnings("unchecked")
    Ifdsim.Version getIFDSIMVersion() {
        if (isClosed()) {
            throw new IllegalStateException(this + " is closed");
        }
        // The version is queried through this terminal's own instance if it has one, otherwise
        // through the class-level connection.
        return IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, Ifdsim.Version.class,
                "getVersion");
    }

    /** The counter of created terminal instances. */
    private static volatile int  instanceCounter = 0;
    /**
     * The card counter is shared by all terminals, so generated card names are unique in the JVM.
     */
    private static volatile int  virtualCardCounter = 0;
    /**
     * This is the ID of the process behind the class-level connection, or -1 when there is none.
     */
    private static volatile long ifdsimClassProcessID = -1;
    /**
     * This counts terminals sharing the class-level connection, as IFDSIM before 4.90 uses.
     */
    private static volatile int  ifdsimConnectCount = 0;

    /**
     * Internal method to connect to a running IFDSIM. If this class already connected to an IFDSIM process, IFDSIM
     * versions before 4.90 share that connection, newer versions get an own IFDSIM instance connection.
     */
    private synchronized void connectToExistingIFDSIM() {
        // A class-level connection already exists. From IFDSIM 4.90 on, this terminal gets its own
        // instance connection. Older versions share the class connection and only increase the
        // share count.
        if (ifdsimClassProcessID != -1) {
            Ifdsim.Version version = getIFDSIMVersion();
            if (version.major > 4 || (version.major == 4 && version.minor >= 90)) {
                virtualCards.clear();
                ifdsimInstance = IFDSIMInvoker.create(IfdsimInstance.class);
                processID = (Long)IFDSIMInvoker.invoke(ifdsimInstance, Long.class, "connect", instanceNo = 0);
            } else {
                processID = ifdsimClassProcessID;
                ++ifdsimConnectCount;
            }
        } else {
            virtualCards.clear();
            // This is the first class-level connection. Its process ID is stored both per terminal
            // and statically, and the share count restarts at 1.
            ifdsimClassProcessID = processID = (Long)IFDSIMInvoker.invoke(Ifdsim.class, Long.class, "connect", instanceNo = 0);
            ifdsimConnectCount = 1;
        }
        ifdsimConnected = true;
    }

    /**
     * Internal method to connect to IFDSIM. This is done, if there is a processID of an already running IFDSIM process,
     * or a new process was started.
     */
    @SneakyThrows
    private synchronized void connect() {
        if (isClosed()) {
            throw new IllegalStateException(this + " is closed");
        }
        if (!ifdsimConnected) {
            try {
                synchronized (IFDSIMMultiInterfaceTerminal.class) {
                    // The workspace file is created once per terminal and then reused by every
                    // later start.
                    if (workspacePath == null) {
                        switch (startIFDSIM) {
                        case ONCE:
                        case ON_CONNECT:
                            workspacePath = createWorkspace();
                            break;
                        default:
                            break;
                        }
                    }
                    switch (startIFDSIM) {
                    case NEVER:
                        connectToExistingIFDSIM();
                        if (saveJournal) {
                            // In NEVER mode, IFDSIM is not stopped by the terminal, so the journal
                            // is written when the JVM exits if it is still connected. One hook is
                            // added per connect.
                            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ifdsimConnected) {
                                        writeJournal();
                                    }
                                }
                            }));
                        }
                        break;
                    case ONCE:
                        virtualCards.clear();
                        // processID is -1 only before the first successful connect. Later connects
                        // in ONCE mode reattach to the same process by instanceNo.
                        if (processID == -1) {
                            // first try to connect to a running IFDSIM; if that fails, start IFDSIM:
                            try {
                                connectToExistingIFDSIM();
                            } catch (Throwable t) {
                                startAndConnectToIFDSIM();
                            }
                        } else {
                            if (ifdsimInstance != null) {
                                IFDSIMInvoker.invoke(ifdsimInstance, null, "connect", Integer.valueOf(instanceNo));
                            } else {
                                IFDSIMInvoker.invoke(Ifdsim.class, null, "connect", Integer.valueOf(instanceNo));
                                ++ifdsimConnectCount;
                            }
                        }
                        ifdsimConnected = true;
                        break;
                    case ON_CONNECT:
                        virtualCards.clear();
                        startAndConnectToIFDSIM();
                        break;
                    default:
                        throw new IllegalStateException("unknown StartIFDSIM mode: "+startIFDSIM.name());
                    }
                    if (ifdsimInstance != null) {
                        // The same cancel parameters and version query are used for the instance
                        // and class-level connections. The version is logged only when it differs
                        // from the one last seen by this terminal.
                        IFDSIMInvoker.invoke(ifdsimInstance, null, "setSendCancelParams", Boolean.TRUE, Integer.valueOf(1800_000));
                        String version = IFDSIMInvoker.invoke(ifdsimInstance, String.class, "getInstanceVersionInfo", Integer.valueOf(instanceNo));
                        String module = IFDSIMInvoker.invoke(ifdsimInstance, String.class, "getInstanceModuleInfo", Integer.valueOf(instanceNo));
                        version += " (" + module + ')';
                        if (!version.equals(ifdsimVersion)) { // write string to log only if version has changed
                            LogUtil.logInfo("IFDSIM Version   : " + (ifdsimVersion = version));
                        }
                    } else {
                        IFDSIMInvoker.invoke(Ifdsim.class, null, "setSendCancelParams", Boolean.TRUE, Integer.valueOf(1800_000));
                        String version = IFDSIMInvoker.invoke(Ifdsim.class, String.class, "getInstanceVersionInfo", Integer.valueOf(instanceNo));
                        String module = IFDSIMInvoker.invoke(Ifdsim.class, String.class, "getInstanceModuleInfo", Integer.valueOf(instanceNo));
                        version += " (" + module + ')';
                        if (!version.equals(ifdsimVersion)) { // write string to log only if version has changed
                            LogUtil.logInfo("IFDSIM Version   : " + (ifdsimVersion = version));
                        }
                    }
                    if (saveJournal) {
                        journalMonitor.addTerminal(this);
                    }
                }
            } catch (RuntimeException e) {
                // Failures of reflective calls are unwrapped to their cause. An IOException cause
                // is rethrown unchanged, and any other exception is wrapped.
                Exception cause = e instanceof InvocationException ? (Exception)e.getCause() : e;
                throw cause instanceof IOException ? (IOException)cause : new IOException("failed to connect to IFDSIM", cause);
            }
        }
    }

    /**
     * Internal method to disconnect from IFDSIM or stop it. This is done when no virtual card of the terminal is left.
     * @see #connect()
     * @see #virtualCards
     */
    @SneakyThrows
    private synchronized void disconnect() {
        if (isClosed()) {
            throw new IllegalStateException(this + " is closed");
        }
        // Disconnecting is skipped while any virtual card of this terminal remains or when there
        // is no connection.
        if (!virtualCards.isEmpty() || !ifdsimConnected) {
            return;
        }
        if (saveJournal) {
            journalMonitor.removeTerminal(this);
        }

        if (processID != -1) {
            try {
                switch (startIFDSIM) {
                case NEVER:
                case ONCE:
                    if (ifdsimInstance != null) {
                        IFDSIMInvoker.invoke(ifdsimInstance, null, "disconnect");
                    } else {
                        // The shared class-level connection is only closed by the last terminal
                        // holding it. Its process ID is then cleared so the next connect starts
                        // over.
                        if (--ifdsimConnectCount == 0) {
                            IFDSIMInvoker.invoke(Ifdsim.class, null, "disconnect");
                            ifdsimClassProcessID = -1;
                        }
                    }
                    break;
                case ON_CONNECT:
                    disconnectAndStopIFDSIM();
                    break;
                default:
                    throw new IllegalStateException("unknown StartIFDSIM mode: "+startIFDSIM.name());
                }
            } catch (RuntimeException e) {
                throw new IOException("failed to disconnect from IFDSIM process", e);
            } finally {
                // The flag is cleared even if disconnecting failed, so the next connect does a
                // full reconnect.
                ifdsimConnected = false;
            }
        }
    }

    /**
     * Creates new IFDSIM workspace with a unique name in the wrapper class dir.
     * @return the absolute path of the IFDSIM workspace file
     * @throws IOException if file operation failed
     */
    @SneakyThrows
    private String createWorkspace() {
        // System.nanoTime makes the file name unique. The file is deleted when the JVM exits, even
        // if writing it failed.
        File workspaceFile = new File(WRAPPER_CLASS_DIR, TRex.class.getSimpleName() + System.nanoTime() + ".ifd");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(workspaceFile);
            out.write(IFDSIM_WORKSPACE_DATA);
        } catch (IOException e) {
            throw new IOException("failed to "+(out == null ? "create" : "write")+" IFDSIM workspace file "+workspaceFile.getAbsolutePath(), e);
        } finally {
            workspaceFile.deleteOnExit();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
        }
        return workspaceFile.getAbsolutePath();
    }

    /**
     * Internal method to start IFDSIM and connect to it. Before, a file _Setup_IFDSIM.bat is executed if it exists in
     * the directory of the first class path entry of the IFDSIM classes.
     * @see #connect()
     */
    protected void startAndConnectToIFDSIM() {
        String cp = (String)Reflector.invoke(CONFIG_SECTION_GET_CLASS_PATH, null, Ifdsim.class.getClassLoader());
        // The class path is split at ';' and only its first entry is used. A leading ';' (idx 0)
        // leaves the string unchanged.
        int idx = cp.indexOf(';');      // use first entry:/ ignore others
        if (idx > 0) {
            cp = cp.substring(0, idx);
        }
        File batch = new File(new File(cp).getParent(), "_Setup_IFDSIM.bat");
        if (batch.isFile()) {
            Executor.execute("cmd.exe /C " + batch.getPath(), null);
        }
        if (ifdsimClassProcessID != -1) {
            Ifdsim.Version version = getIFDSIMVersion();
            if (version.major > 4 || (version.major == 4 && version.minor >= 90)) {
                ifdsimInstance = IFDSIMInvoker.create(IfdsimInstance.class);
                processID = (Long)IFDSIMInvoker.invoke(ifdsimInstance, Long.class, "startProcessAndConnect", workspacePath + (minimized ? " /Minimized" : ""));
            } else {
                processID = ifdsimClassProcessID;
                ++ifdsimConnectCount;
            }
        } else {
            // The first start also opens the class-level connection, and later terminals share or
            // bypass it.
            ifdsimClassProcessID = processID = (Long)IFDSIMInvoker.invoke(Ifdsim.class, Long.class, "startProcessAndConnect", workspacePath + (minimized ? " /Minimized" : ""));
            ifdsimConnectCount = 1;
        }

        LogUtil.logInfo("IFDSIM process ID/ class process: "+ processID + "/ " + ifdsimClassProcessID);
        ifdsimConnected = true;

        ++processCount;

        // Stop the started IFDSIM process when the JVM terminates:
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                ifdsimConnectCount = 0;
                disconnectAndStopIFDSIM();
            }
        }));

        // Find and indicate the IFDSIM instance number, it can differ from the process counter:
        int instanceCount = (Integer)IFDSIMInvoker.invoke(Ifdsim.class, Integer.class, "getInstanceCount");
        // The loop runs from instanceCount down to 0 inclusive and keeps overwriting, so the
        // lowest matching index wins. If nothing matches, instanceNo keeps its previous value.
        for (int i = instanceCount; i >= 0; --i) {
            if (processID == (Long)IFDSIMInvoker.invoke(Ifdsim.class, Long.class, "getInstanceProcessId", Integer.valueOf(i))) {
                instanceNo = i;
            }
        }
    } // startAndConnectToIFDSIM()

    /**
     * Internal method to disconnect from IFDSIM and stop the IFDSIM process. If the process may still be alive
     * afterwards, it is killed with the configured kill command.
     */
    protected synchronized void disconnectAndStopIFDSIM() {
        boolean alive = false;
        boolean ownInstance = ifdsimInstance != null;

        synchronized (IFDSIMMultiInterfaceTerminal.class) {
        try {
            if (ifdsimInstance != null) {
                try {
                    alive = true;
                    if (ifdsimConnected) {
                        IFDSIMInvoker.invoke(ifdsimInstance, null, "disconnectAndStopProcess");
                    } else {
                        IFDSIMInvoker.invoke(ifdsimInstance, null, "stopProcess", Long.valueOf(processID));
                    }
                } finally {
                    ifdsimInstance = null;
                    instanceNo = -1;
                    ifdsimConnected = false;
                }
            } else if (ifdsimConnectCount == 0 || --ifdsimConnectCount == 0) {
                try {
                    alive = true;
                    if (ifdsimConnected) {
                        IFDSIMInvoker.invoke(Ifdsim.class, null, "disconnectAndStopProcess");
                    } else {
                        IFDSIMInvoker.invoke(Ifdsim.class, null, "stopProcess", Long.valueOf(processID));
                    }
                    ifdsimClassProcessID = -1;
                } finally {
                    instanceNo = -1;
                    ifdsimConnected = false;
                }
            }

            // check with tasklist whether the processes are still running
            if (!alive && processID > 0) {
                // No stop was requested, so tasklist is used to check whether either process is
                // still running before killing it.
                String res = Executor.execute("tasklist /FI \"PID eq " + processID + "\"", null);
                // The PID is matched with a space on each side, so that PID 12 is not found inside
                // a line listing 123.
                alive = res != null && res.contains(" " + processID + " ");
            }
            if (!alive && ifdsimClassProcessID > 0) {
                String res = Executor.execute("tasklist /FI \"PID eq " + ifdsimClassProcessID + "\"", null);
                alive = res != null && res.contains(" " + ifdsimClassProcessID + " ");
            }
            if (alive) {
                // wait is used instead of sleep, and it releases the class monitor held by this
                // thread during the pause. The loop keeps waiting until the full 100 ms have
                // passed, even after an early wakeup.
                long endTime = System.currentTimeMillis() + 100;
                while (System.currentTimeMillis() < endTime) {
                    try {
                        IFDSIMMultiInterfaceTerminal.class.wait(100);
                    } catch (InterruptedException ix) {}
                }
                Executor.execute(executableKillExe + ' ' + processID, null);
                // The body runs exactly once, giving the kill command one further pause of up to
                // 100 ms.
                do {
                    try {
                        IFDSIMMultiInterfaceTerminal.class.wait(100);
                    } catch (InterruptedException ix) {}
                } while (false);
                if (!ownInstance && ifdsimClassProcessID != processID && ifdsimClassProcessID > 0) {
                    Executor.execute(executableKillExe + ' ' + ifdsimClassProcessID, null);
                }
            }
        } finally {
            // The IDs are reset even when stopping or killing failed, the class-level one only if
            // this terminal used it, so later connects never reuse a stale process ID.
            processID = -1;
            if (!ownInstance) {
                ifdsimClassProcessID = -1;
            }
        }
        }
    }

    /**
     * Internal method to write the IFDSIM journal to the journal file with a unique name.
     * @see #saveJournal
     * @see #journalFile
     */
    private synchronized void writeJournal() {
        String f = journalFile.getPath();
        switch (startIFDSIM) {
        case ONCE:
            // In ONCE mode, the terminal instance number is appended. For example, prefix
            // TRexIFDSIMjournal with terminal 2 gives TRexIFDSIMjournal_2.txt.
            f = f+'_'+instanceNumber;
            break;
        case ON_CONNECT:
            // In ON_CONNECT mode, processCount is also appended, so every started IFDSIM process
            // gets its own journal files.
            f = f+'_'+instanceNumber+'_'+StringUtil.toString(processCount, 4);
            break;
        default:
            break;
        }

        // Nothing is written without a connection. Each selected format is written to its own
        // file.
        if (ifdsimConnected) {
            if (ifdsimInstance != null) {
                IfdsimJournalInstance journal = IFDSIMInvoker.create(IfdsimJournalInstance.class, ifdsimInstance);
                if (journalFormats.contains(JournalFormat.BINARY)) {
                    IFDSIMInvoker.invoke(journal, null, "save", f + ".jou");
                }
                if (journalFormats.contains(JournalFormat.TEXT)) {
                    IFDSIMInvoker.invoke(journal, null, "saveAsText", f + ".txt");
                }
                if (journalFormats.contains(JournalFormat.HTML)) {
                    IFDSIMInvoker.invoke(journal, null, "saveAsHtml", f + ".html");
                }
            } else {
                if (journalFormats.contains(JournalFormat.BINARY)) {
                    IFDSIMInvoker.invoke(IfdsimJournal.class, null, "save", f + ".jou");
                }
                if (journalFormats.contains(JournalFormat.TEXT)) {
                    IFDSIMInvoker.invoke(IfdsimJournal.class, null, "saveAsText", f + ".txt");
                }
                if (journalFormats.contains(JournalFormat.HTML)) {
                    IFDSIMInvoker.invoke(IfdsimJournal.class, null, "saveAsHtml", f + ".html");
                }
            }
        }
    }

    /**
     * Internal method to get a virtual card from IFDSIM.
     * @param cardType   the requested card type
     * @param cardNumber the card number/ index
     * @return the virtual card from IFDSIM emulator/ simulator
     */
    @SuppressWarnings("deprecation")
    private <C extends Card> C getCardFromIFDSIM(int cardNumber, Class<C> cardType) {

        Card card = null;
        Ifdsim.Version version = getIFDSIMVersion();

        // Card types depend on the IFDSIM version: 4.60 for PC/SC, 14443, 7816 and USB, 4.70 for
        // socket, 4.80 for network, and 4.90 for SWP and OSCI cards.
        if (version.major > 4 || (version.major == 4 && version.minor >= 60)) {
            if (cardType == Card.class) {
                card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, Card.class, "getPCSCVirtualCard", Integer.valueOf(cardNumber)));
            } else if (cardType == Iso14443Card.class) {
                card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, Iso14443Card.class, "get14443VirtualCard", Integer.valueOf(cardNumber)));
            } else if (cardType == Iso7816Card.class) {
                card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, Iso7816Card.class, "get7816VirtualCard", Integer.valueOf(cardNumber)));
                // 7816 cards get automatic IFS setting for T=1 enabled right after lookup.
                IFDSIMInvoker.invoke(((Iso7816Card)card).T1.settings, null, "setAutosetIFS", Boolean.TRUE);
            } else if (cardType == UsbCard.class) {
                card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, UsbCard.class, "getUsbVirtualCard", Integer.valueOf(cardNumber)));
            }
        }
        if ((version.major > 4 || (version.major == 4 && version.minor >= 70)) && cardType == SocketCard.class) {
            card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, SocketCard.class, "getSocketVirtualCard", Integer.valueOf(cardNumber)));
        }
        if ((version.major > 4 || (version.major == 4 && version.minor >= 80)) && cardType == NetworkCard.class) {
            card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, NetworkCard.class, "getNetworkVirtualCard", Integer.valueOf(cardNumber)));
        }
        if (version.major > 4 || (version.major == 4 && version.minor >= 90)) {
            if (cardType == SwpCard.class) {
                card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, SwpCard.class, "getSwpVirtualCard", Integer.valueOf(cardNumber)));
                // SWP cards get hciDeactivation right after lookup.
                IFDSIMInvoker.invoke(card, null, "hciDeactivation");
            } else if (cardType == OsciCard.class) {
                card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, OsciCard.class, "getOsciVirtualCard", Integer.valueOf(cardNumber)));
            }
        }
        if ((version.major > 5 || (version.major == 5 && version.minor >= 50)) && cardType == SpiCard.class) {
            card = cardType.cast(IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, SpiCard.class, "getSpiVirtualCard", Integer.valueOf(cardNumber)));
        }
        // A type that is unknown, or too new for the running IFDSIM version, ends here. An example
        // is SocketCard on version 4.60.
        if (card == null) {
            throw new UnsupportedOperationException("cannot handle cards of type "+cardType.getSimpleName()+" (or card type is not available for IFDSIM version "+version.major+"."+version.minor+')');
        }
        if ((Object)card instanceof TestCard || version.major > 4 || (version.major == 4 && version.minor >= 70)) {
            // TestCard instances take their terminal from their own field. The version is logged
            // only when it changes for this card type.
            String version2 = IFDSIMInvoker.invoke((Object)card instanceof TestCard ? ((TestCard)(Object)card).terminal : card.terminal, String.class, "toString");
            if (version2 != null && !version2.equals(terminalVersions.get(cardType))) {
                LogUtil.logInfo("terminal version : " + version2);
                terminalVersions.put(cardType, version2);
            }
        }
        if (saveJournal) {
            // Pending test element comments are written to the journal once a card is handed out.
            journalMonitor.init(this);
        }
        return cardType.cast(card);
    }

    /**
     * Creates numeric card with the passed card ID.
     * @param id   unique id of the card
     * @param port logical identification of the I/O interface, 0=default or smart card
     * @return the index of the (yet not activated) virtual card within IFDSIM
     */
    private int createVirtualCard(int id, int port) {
        String random;
        synchronized (IFDSIMMultiInterfaceTerminal.class) {
            String s;
            // next counter value whose base-36 form consists of letters only
            while ((s = Integer.toString(++virtualCardCounter & 0x7FFFFFFF, 36)).split("[0-9]", -1).length != 1) {
                ;
            }
            random = s.toUpperCase();
        }
        return (Integer)IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, Integer.class,
                "createCard", Integer.valueOf(port), "", Integer.valueOf(id),
                TRex.class.getSimpleName() + "VirtualCard" + random, Integer.valueOf(1));
    }

    /**
     * Creates text card with the passed card name.
     * @param id   the name of the card
     * @param port logical identification of the I/O interface, 0=default or smart card
     * @return the index of the (yet not activated) virtual card within IFDSIM
     */
    private int createVirtualCard(String id, int port) {
        String random;
        synchronized (IFDSIMMultiInterfaceTerminal.class) {
            String s;
            // next counter value whose base-36 form consists of letters only
            while ((s = Integer.toString(++virtualCardCounter & 0x7FFFFFFF, 36)).split("[0-9]", -1).length != 1) {
                ;
            }
            random = s.toUpperCase();
        }
        return (Integer)IFDSIMInvoker.invoke(ifdsimInstance == null ? Ifdsim.class : ifdsimInstance, Integer.class,
                "createCard", Integer.valueOf(port), "", id,
                TRex.class.getSimpleName() + "VirtualCard" + random);
    }

    /**
     * Converter from {@code SCData} to byte array.
     * @param scData data sequence returned from virtual card actions
     * @return {@code scData} as byte array
     */
    public static byte[] toByteArray(SCData scData) {
        short[] sdata = (short[])IFDSIMInvoker.invoke(scData, short[].class, "toShortArray");
        int length = sdata.length;
        byte[] result = new byte[length];
        for (int i = 0; i < length; ++i) {
            // The cast keeps the low 8 bits, so 255 becomes byte -1.
            result[i] = (byte)sdata[i];
        }
        return result;
    }

    /**
     * Converter from byte array to {@code SCData}.
     * @param data to be converted.
     * @return the converted data.
     */
    public static SCData toSCData(byte[] data) {
        int length = data.length;
        short[] sdata = new short[length];
        for (int i = 0; i < length; ++i) {
            // The mask maps signed bytes to 0..255. For example, byte -1 becomes 255, not -1.
            sdata[i] = (short)(data[i] & 0xFF);
        }
        return (SCData)IFDSIMInvoker.create(SCData.class, sdata);
    }

    /**
     * Converter from byte sequence to {@code SCData}.
     * @param data sequence to send to the virtual card
     * @return data as {@code SCData} for IFDSIM
     * @throws NullPointerException if {@code data} is `null`
     */
    public static SCData toSCData(ByteSequence data) {
        return toSCData(data.toByteArray());
    }


    static int getIFDSIMProtocol(ConfigSection config, String key, String defValue) {
        int protocol;
        try {
            String pro = config.getValue(key, defValue);
            // A null protocol name gives -1. Any other name must match a field of Protocols, whose
            // int value is returned.
            protocol = (pro == null) ? -1 : ((Integer)Reflector.getField(Reflector.getAccessibleField(Protocols.class, pro),
                    null)).intValue();
        } catch (IllegalStateException e) {
            StringBuilder sb = new StringBuilder("no valid 'Protocol' defined in configuration section [");
            Field[] fields = Protocols.class.getFields();
            sb.append(config.getName()).append("], must be one of ");
            for (Field f : fields) {
                if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())
                        && Modifier.isFinal(f.getModifiers())) {
                    sb.append(f.getName()).append(", ");
                }
            }
            // This removes the trailing ", " after the last protocol name.
            sb.setLength(sb.length() - 2);
            throw new IllegalArgumentException(sb.toString());
        }
        return protocol;
    }

    static String getIFDSIMProtocolName(int protocol) {
        Field[] fields = Protocols.class.getFields();
        String name = null;
        // Only static final int fields are considered. The first one with the given value wins,
        // and null is returned when none matches.
        for (Field f : fields) {
            if (f.getType() == int.class && Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                if (((Integer)Reflector.getField(f, null)).intValue() == protocol) {
                    name = f.getName();
                    break;
                }
            }
        }
        return name;
    }


    /**
     * The {@code JournalMonitor} class monitors the execution of test elements to write comments into IFDSIM journal.
     */
    static final class JournalMonitor extends AbstractTestMonitor {

        private Set<IFDSIMMultiInterfaceTerminal> activeTerminals = new HashSet<>();
        private Set<IFDSIMMultiInterfaceTerminal> notInitializedTerminals = new HashSet<>();
        private TestElementAnchor currentElement = null;
        private TestMonitor.Method currentMethod = null;
        private TestElementAnchor lastFailedElement = null;


        void addTerminal(IFDSIMMultiInterfaceTerminal terminal) {
            activeTerminals.add(terminal);
            notInitializedTerminals.add(terminal);
        }

        void removeTerminal(IFDSIMMultiInterfaceTerminal terminal) {
            activeTerminals.remove(terminal);
            notInitializedTerminals.remove(terminal);
        }

        void init(IFDSIMMultiInterfaceTerminal terminal) {
            // Comments describing the current test element and method:
            String elementtype = (currentElement != null ? (currentElement.isTestCase() ? "TestCase" : (currentElement.isTestScenario() ? "TestScenario" : "TestPreparation")) : null);
            String journalCommentA = currentElement != null ? elementtype + "ID:      " + currentElement.getElementID() : null;
            String journalCommentB = currentElement != null ? elementtype + "ShortID: " + currentElement.getElementShortID() : null;
            String journalCommentC = currentElement != null ? elementtype + "Name:    " + currentElement.getElementName() : null;
            // The method name gets its first letter uppercased, so a name "run" becomes "Run".
            String journalCommentD = currentMethod != null ? (Character.toUpperCase(currentMethod.toString().charAt(0)) + currentMethod.toString().substring(1)) : null;

            // First write pending comments to IFDSIM journal of newly initialized terminal ref:
            if (notInitializedTerminals.contains(terminal)) {
                if (activeTerminals.contains(terminal)) {
                    if (terminal.ifdsimInstance != null) {
                        if (currentElement != null) {
                            writeJournalComments(terminal.ifdsimInstance, journalCommentA, journalCommentB, journalCommentC);
                        }
                        if (currentMethod != null) {
                            writeJournalComments(terminal.ifdsimInstance, journalCommentD);
                        }
                    } else {
                        if (currentElement != null) {
                            writeJournalComments(journalCommentA, journalCommentB, journalCommentC);
                        }
                        if (currentMethod != null) {
                            writeJournalComments(journalCommentD);
                        }
                        // Terminals without their own instance all write to the one class-level
                        // journal. Once the comments are written there, every such terminal counts
                        // as initialized, so none of them repeats the comments.
                        for (Iterator<IFDSIMMultiInterfaceTerminal> it = notInitializedTerminals.iterator(); it.hasNext(); ) {
                            if (it.next().ifdsimInstance == null) {
                                it.remove();
                            }
                        }
                    }
                }
                notInitializedTerminals.remove(terminal);
            }
        }

        @Override
        public void finished(TestElementAnchor result) {
            currentElement = null;
        }

        @Override
        public void startingMethod(TestElementAnchor element, TestMonitor.Method method) {
            // Synthetic elements are ignored for journal comments.
            if (!element.isSynthetic()) {
                currentMethod = method;
                String journalCommentD = (Character.toUpperCase(method.toString().charAt(0)) + method.toString().substring(1));
                if (activeTerminals.size() > 0) {
                    // Only the first active terminal is checked. If it has no instance, the
                    // comment goes once to the shared class-level journal.
                    if (activeTerminals.iterator().next().ifdsimInstance == null) {
                        writeJournalComments(journalCommentD);
                    } else {
                        for (IFDSIMMultiInterfaceTerminal term : activeTerminals) {
                            writeJournalComments(term.ifdsimInstance, journalCommentD);
                        }
                    }
                }
            }
        }

        @Override
        public void finishedMethod(TestElementAnchor element, TestMonitor.Method method) {
            currentMethod = null;
        }

        @Override
        public void stateChanged(TestElementAnchor element, TestMonitor.Method method) {
            TestState state = element.getState();
            if (!element.isSynthetic()) {
                // Element comments are written when an element starts executing, to each active
                // terminal's own journal or once to the shared journal.
                if (state.isExecuting() && element.isExecuting()) {
                    currentElement = element;
                    String elementtype = (element.isTestCase() ? "TestCase" : (element.isTestScenario() ? "TestScenario" : "TestPreparation"));
                    String journalCommentA = elementtype + "ID:      " + element.getElementID();
                    String journalCommentB = elementtype + "ShortID: " + element.getElementShortID();
                    String journalCommentC = elementtype + "Name:    " + element.getElementName();
                    if (activeTerminals.size() > 0) {
                        if (activeTerminals.iterator().next().ifdsimInstance == null) {
                            writeJournalComments(journalCommentA, journalCommentB, journalCommentC);
                        } else {
                            for (IFDSIMMultiInterfaceTerminal term : activeTerminals) {
                                writeJournalComments(term.ifdsimInstance, journalCommentA, journalCommentB, journalCommentC);
                            }
                        }
                    }
                } else if (state.hasFailed()) {
                    switch (state) {
                    case FAILED_NOT_FOUND: // fall through
                    case FAILED_CREATE:
                    case FAILED_ACCEPTOR:
                    case FAILED_CONFIGURE:
                    case FAILED_INIT:
                    case FAILED_CHILD_FAILED:
                    case FAILED_PARAMETERIZATION:
                    case FAILED_PARAMETER_FILTER:
                        break;
                    default:
                        // lastFailedElement keeps a single element from producing more than one
                        // ERROR line across repeated state changes. The setup failures listed
                        // above are never marked.
                        if (lastFailedElement != element && currentElement != null) {
                            if (activeTerminals.size() > 0) {
                                if (activeTerminals.iterator().next().ifdsimInstance == null) {
                                    writeJournalComments("ERROR / FAILED");
                                } else {
                                    for (IFDSIMMultiInterfaceTerminal term : activeTerminals) {
                                        writeJournalComments(term.ifdsimInstance, "ERROR / FAILED");
                                    }
                                }
                            }
                            lastFailedElement = element;
                        }
                    }
                }
            }
        }

        private void writeJournalComments(String... comments) {
            synchronized (IFDSIMInvoker.class) {
                // Each block is framed by blank comments. Holding the IFDSIMInvoker class lock
                // keeps the block together against other writers that take the same lock.
                IfdsimJournal.addComment("  ");
                for (String comment : comments) {
                    IfdsimJournal.addComment("  **  " + comment + "  **");
                }
                IfdsimJournal.addComment("  ");
            }
        }

        private void writeJournalComments(Object ifdsimInstance, String... comments) {
            // The wrapper is created outside the lock. Only the writing of comments is serialized.
            IfdsimJournalInstance ifdsim = IFDSIMInvoker.create(IfdsimJournalInstance.class, ifdsimInstance);
            synchronized (IFDSIMInvoker.class) {
                ifdsim.addComment("  ");
                for (String comment : comments) {
                    ifdsim.addComment("  **  " + comment + "  **");
                }
                ifdsim.addComment("  ");
            }
        }
    }
}
