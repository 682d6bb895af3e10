/*
 * Holds one named section of a configuration read from files: each added line is kept in order
 * with its source file and line number, and key=value lines also go into a sorted map in which a
 * later value for a key replaces an earlier one. Removing and clearing never delete lines; they
 * prefix them with ';' and append a marker line, so the iterator, size and lookups see only active
 * entries while dump can still print the full record. Typed getters read the map, parse the text
 * through StringUtil, fall back to a caller default and log each read at CONFIG level. Keys
 * starting with '.' hold semicolon-separated paths resolved against the defining file's directory,
 * and the '.classpath' entry drives a lazily built OuterLoader that delegates to per-element
 * InnerLoaders shared across sections through a soft-reference cache guarded by one lock. seal()
 * freezes the list and map once loading is done.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.Executor;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public final class ConfigSection implements Iterable<String> {
    private static final char KEY_VALUE_SEPARATOR = '=';

    private static final char RESOLVE_INDICATOR = '.';

    private static final String[][] FILL_DIGITS = {{""}, {"0", ""}, {"00", "0", ""}, {
            "000", "00", "0", ""}, {"0000", "000", "00", "0", ""}, {"00000",
            "0000", "000", "00", "0", ""},
            {"000000", "00000", "0000", "000", "00", "0", ""}, {"0000000",
            "000000", "00000", "0000", "000", "00", "0", ""},
            {"00000000", "0000000", "000000", "00000", "0000", "000", "00", "0", ""},
            {"000000000", "00000000", "0000000", "000000", "00000", "0000", "000",
                    "00", "0", ""},
            {"0000000000", "000000000", "00000000", "0000000", "000000", "00000",
                    "0000", "000", "00", "0", ""}};

    /**
     * These three values are read via Reflector from LogWrapper's static fields of the same names;
     * InnerLoader.findClass uses them to find wrapper classes on disk when the normal class path
     * has none.
     */
    static final String WRAPPER_PREFIX = (String) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class,
            "WRAPPER_PREFIX"), null);

    static final File WRAPPER_CLASS_DIR = (File) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class,
            "WRAPPER_CLASS_DIR"), null);

    static final String WRAPPER_CLASS_EXT = (String) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class,
            "WRAPPER_CLASS_EXT"), null);

    /**
     * Maps each class path element to its InnerLoader through a soft reference, so every section
     * naming the same File reuses one loader while it is still reachable. The map object also
     * serves as the single monitor for all loader state in this class.
     */
    private static final Map<File, SoftReference<InnerLoader>> innerLoaderCache = Collections.synchronizedMap(new HashMap<File, SoftReference<InnerLoader>>());

    /**
     * Soft references created in OuterLoader.extendClassPath are registered here; getClassLoader
     * drains it to drop cache mappings whose loaders were collected.
     */
    private static final ReferenceQueue<ClassLoader> innerLoaderQueue = new ReferenceQueue<ClassLoader>();

    /**
     * Filled once by getSubstitutedDrives and then kept for the life of the class; null means the
     * lookup has not run yet.
     */
    private static Map<File, File> substitutedDrives = null;

    private final String name;

    private final boolean synthetic;

    /**
     * Every line ever added, in order, including lines disabled by a ';' prefix and the marker
     * lines written by clear, removeEntry and removeKey.
     */
    List<Entry> entries = new ArrayList<Entry>();

    /**
     * Holds the current value per key, sorted by key; each value is a separate Entry from the one
     * in entries, tied to it only by sharing the same File object and line number.
     */
    private SortedMap<String, Entry> keyValuePairs = new TreeMap<String, Entry>();

    /**
     * Counts the active lines that were added and not removed; it is not the number of keys.
     */
    private int size = 0;

    /**
     * Created lazily by getClassLoader under the innerLoaderCache lock and kept for the section's
     * lifetime.
     */
    private OuterLoader loader = null;

    /**
     * The name check is an assert, so it only runs when assertions are enabled.
     */
    ConfigSection(final String name, final boolean synthetic) {
        super();
        assert (name != null) : "configuration section name may not be <null>";
        this.name = name;
        this.synthetic = synthetic;
    }

    public String getName() {
        return name;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    /**
     * Copies only the entries whose raw text equals classPathSubstring exactly, replacing the text
     * with basePath while keeping the source file and line; null sections are skipped. Only the
     * entries list grows, so neither the map nor size sees these lines.
     */
    void cloneFrom(final String classPathSubstring, final String basePath,
                   final ConfigSection... from) {
        for (final ConfigSection sect : from) {
            if (sect == null) {
                continue;
            }
            for (final Entry e : sect.entries) {
                if (e.value.equals(classPathSubstring)) {
                    this.entries.add(new Entry(basePath, e.file, e.lineNumber));
                }
            }
        }
    }

    /**
     * Appends basePath to the raw text of every entry of the other section, for example "lib" and
     * "/ext" give "lib/ext", keeping file and line; like cloneFrom it leaves the map and size
     * untouched.
     */
    void cloneAll(final ConfigSection from, final String basePath) {
        for (final Entry e : from.entries) {
            this.entries.add(new Entry(e.value + basePath, e.file, e.lineNumber));
        }
    }

    void add(final String value, final File file, final int line) {
        this.add(value, file, line, null);
    }

    /**
     * Records one configuration line: the trimmed text is always appended to entries and counted,
     * and only text with '=' after its first character also updates the key map. secondPath is an
     * extra base directory used when resolving paths under keys that start with '.'.
     */
    void add(final String value, final File file, final int line,
             final String secondPath) {
        assert (value != null) : "cannot add <null> entry to configuration section ["
                + this.name + ']';
        final String trimmed = value.trim();
        // Relative paths in the value are resolved against the directory of the defining file, not
        // the working directory.
        final File pathFile = file.getParentFile();
        // The lookup below swaps in a File object already stored for the same file, so all entries
        // from one file share a single instance; removeEntry and dump compare files with ==, which
        // only works because of this sharing.
        File freezeFile = new File(ConfigSection.makeAbsolute(pathFile, file.getName()));
        for (final Entry e : this.entries) {
            if (freezeFile.equals(e.file)) {
                freezeFile = e.file;
                break;
            }
        }
        // Rejects a section header such as "[main]" when assertions are enabled; a line with only
        // one of the brackets is still accepted.
        assert (trimmed.charAt(0) != '[' || trimmed.charAt(trimmed.length() - 1) != ']')
                : "cannot add section declaration " + trimmed
                + " to configuration section [" + this.name + ']';
        this.entries.add(new Entry(trimmed, freezeFile, line));
        ++this.size;
        int pos = trimmed.indexOf('=');
        // A line without '=' or starting with '=' such as "=x" stays a plain entry and never
        // reaches the map.
        if (pos <= 0) {
            return;
        }
        final String key = trimmed.substring(0, pos++).trim();
        String v = trimmed.substring(pos).trim();
        // A leading '.' marks a key whose value is a ';'-separated list of paths; each element is
        // made absolute and checked on disk before the result is stored.
        if (key.charAt(0) == '.') {
            final StringBuilder val = new StringBuilder();
            boolean somethingWasResolved = false;
            for (final String curPath : v.split(";")) {
                if (val.length() > 0) {
                    val.append(';');
                }
                String absolutePath = ConfigSection.makeAbsolute(pathFile, curPath);
                // An element made only of dots and slashes, such as "." or "../", always counts as
                // resolved, and secondPath is appended to it; for example "." in /cfg/a.ini with
                // secondPath /opt yields "/cfg;/opt".
                if (curPath.matches("[\\./\\\\]+")) {
                    somethingWasResolved = true;
                    absolutePath += (secondPath != null ? ";" + secondPath : "");
                } else if (new File(absolutePath).exists()) {
                    somethingWasResolved = true;
                } else if (secondPath != null) {
                    // try ever longer trailing parts of the path below the second base path
                    File extendedFile = new File(curPath);
                    String shorterPath = "";
                    // Trailing parts grow one name at a time: for "lib/ext/x.jar" the loop checks
                    // secondPath/x.jar, then secondPath/ext/x.jar, then secondPath/lib/ext/x.jar,
                    // and the first that exists replaces the element.
                    while (extendedFile.getName().length() > 0) {
                        shorterPath = extendedFile.getName()
                                + (shorterPath.length() > 0 ? "/" : "") + shorterPath;
                        final String absoluteShorterPath = ConfigSection.makeAbsolute(
                                new File(secondPath), shorterPath);
                        if (new File(absoluteShorterPath).exists()) {
                            somethingWasResolved = true;
                            absolutePath = absoluteShorterPath;
                            break;
                        }
                        extendedFile = extendedFile.getParentFile();
                        // A relative path with a single name has no parent, which ends the search
                        // after its last try.
                        if (extendedFile == null) {
                            break;
                        }
                    }
                }
                val.append(absolutePath);
            }
            final String rvs = val.toString();
            // The rebuilt list replaces the written value only when at least one element was
            // found; if none was, the stored value keeps the original unresolved text even though
            // absolute forms were computed.
            if (!v.equals(rvs) && somethingWasResolved) {
                v = rvs;
                LogUtil.logDebug("resolved entry " + trimmed + " (" + freezeFile
                        + ':' + line + ") to " + key + '=' + v);
            }
        }
        // A repeated key replaces the earlier map entry; the log line appears only when the value
        // actually changes, so restating the same value stays silent.
        final Entry put = this.keyValuePairs.put(key,
                new Entry(v, freezeFile, line));
        if (put != null && !v.equals(put.value)) {
            this.logConfig("new entry " + key + '=' + v + " (" + freezeFile + ':'
                    + line + ") replaces previous entry " + key + '='
                    + put.value + " (" + put.file + ':' + put.lineNumber + ')');
        }
    }

    /**
     * Disables every line of the section so far by prefixing ';', empties the map, resets size and
     * appends a "clear_section" marker, so later lines start from an empty section while dump
     * still shows the earlier ones.
     */
    void clear(final File file, final int line) {
        final File pathFile = file.getParentFile();
        File freezeFile = new File(ConfigSection.makeAbsolute(pathFile, file.getName()));
        for (final Entry e : this.entries) {
            if (freezeFile.equals(e.file)) {
                freezeFile = e.file;
                break;
            }
        }
        this.keyValuePairs.clear();
        for (final Entry e : this.entries) {
            // Lines that already start with ';' keep a single prefix instead of gaining another.
            if (e.value.charAt(0) != ';') {
                e.value = ';' + e.value;
            }
        }
        this.entries.add(new Entry(';' + "#" + Configuration.Instruction.CLEAR_SECTION.name().toLowerCase(), freezeFile, line));
        this.size = 0;
    }

    /**
     * Disables every active line whose trimmed text equals the argument exactly, decrementing size
     * once per match, then appends a "remove_entry" marker with the text. An argument that itself
     * starts with ';' disables nothing but is still recorded.
     */
    void removeEntry(final String entry, final File file, final int line) {
        assert (entry != null) : "cannot remove <null> entry from configuration section ["
                + this.name + ']';
        final String trimmed = entry.trim();
        final File pathFile = file.getParentFile();
        File freezeFile = new File(ConfigSection.makeAbsolute(pathFile, file.getName()));
        for (final Entry e : this.entries) {
            if (freezeFile.equals(e.file)) {
                freezeFile = e.file;
                break;
            }
        }
        if (trimmed.charAt(0) != ';') {
            int pos;
            for (final Entry e2 : this.entries) {
                if (trimmed.equals(e2.value)) {
                    e2.value = ';' + e2.value;
                    --this.size;
                    if ((pos = trimmed.indexOf('=')) > 0) {
                        final String key2 = trimmed.substring(0, pos++).trim();
                        Entry v2;
                        // The map entry is dropped only when it came from the same file object and
                        // line as the disabled line; if a later line had overridden the key, that
                        // later value stays in effect.
                        if ((v2 = this.keyValuePairs.get(key2)) != null
                                && v2.file == e2.file && v2.lineNumber == e2.lineNumber) {
                            this.keyValuePairs.remove(key2);
                        }
                    }
                }
            }
        }
        // The marker is appended whether or not anything matched, so dump shows each removal
        // request.
        this.entries.add(new Entry(';' + "#" + Configuration.Instruction.REMOVE_ENTRY.name().toLowerCase() + ' ' + trimmed, freezeFile, line));
    }

    /**
     * Disables every active line defining the key, including older overridden ones, decrementing
     * size for each, and records a "remove_key" marker. Nothing is disabled when the key is not in
     * the map.
     */
    void removeKey(final String key, final File file, final int line) {
        assert (key != null) : "cannot remove <null> key from configuration section ["
                + this.name + ']';
        final String trimmed = key.trim();
        final File pathFile = file.getParentFile();
        File freezeFile = new File(ConfigSection.makeAbsolute(pathFile, file.getName()));
        for (final Entry e : this.entries) {
            if (freezeFile.equals(e.file)) {
                freezeFile = e.file;
                break;
            }
        }
        if (this.keyValuePairs.containsKey(trimmed)) {
            this.keyValuePairs.remove(trimmed);
            int pos;
            for (final Entry e2 : this.entries) {
                // Lines already disabled start with ';', so their parsed key differs from trimmed
                // and they are neither matched again nor counted twice.
                if ((pos = e2.value.indexOf('=')) > 0
                        && trimmed.equals(e2.value.substring(0, pos).trim())) {
                    e2.value = ';' + e2.value;
                    --this.size;
                }
            }
        }
        this.entries.add(new Entry(';' + "#" + Configuration.Instruction.REMOVE_KEY.name().toLowerCase() + ' ' + trimmed, freezeFile, line));
    }

    public int size() {
        return this.size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Walks entries lazily, skipping lines that start with ';', so disabled lines and markers
     * never appear; entries yields raw text, including key=value lines whose values were later
     * overridden.
     */
    @Override
    public Iterator<String> iterator() {
        this.logConfig("reading all entries");
        return new Iterator<String>() {
            private Iterator<Entry> entryIterator = ConfigSection.this.entries.iterator();

            private String nextEntry = null;

            @Override
            public boolean hasNext() {
                // Fetches ahead until an active line is found and holds it in nextEntry, so
                // repeated hasNext calls do not advance further.
                while (this.nextEntry == null && this.entryIterator.hasNext()) {
                    this.nextEntry = this.entryIterator.next().value;
                    if (this.nextEntry.charAt(0) == ';') {
                        this.nextEntry = null;
                    }
                }
                return this.nextEntry != null;
            }

            @Override
            public String next() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException();
                }
                // The finally clears the held line only after the return value has been taken, so
                // the next hasNext call fetches a new one.
                try {
                    return this.nextEntry;
                } finally {
                    this.nextEntry = null;
                }
            }

            // Removes from the entries list and lowers size but leaves the key map as it was; on a
            // sealed section the unmodifiable list throws UnsupportedOperationException.
            @Override
            public void remove() {
                this.entryIterator.remove();
                --ConfigSection.this.size;
            }
        };
    }

    /**
     * Returns the map's key set in sorted order, a live view before seal and an unmodifiable one
     * after.
     */
    public Set<String> getKeys() {
        return this.keyValuePairs.keySet();
    }

    /**
     * A missing key returns null and a null key throws NullPointerException; both outcomes are
     * logged.
     */
    public String getValue(final String key) {
        String value = null;
        if (key == null) {
            throw new NullPointerException();
        }
        final Entry v = this.keyValuePairs.get(key);
        if (v != null) {
            value = v.value;
            this.logConfig("reading entry " + key + '=' + value);
        } else {
            this.logConfig("found no entry " + key + "=...");
        }
        return value;
    }

    /**
     * Unlike the one-argument form, an absent key yields defaultValue, which may itself be null.
     */
    public String getValue(final String key, final String defaultValue) {
        if (key == null) {
            throw new NullPointerException();
        }
        String value = null;
        final Entry v = this.keyValuePairs.get(key);
        if (v != null) {
            value = v.value;
            this.logConfig("reading entry " + key + '=' + value);
        } else {
            value = defaultValue;
            this.logConfig("could not read entry for " + key + ", using default "
                    + key + '=' + value);
        }
        return value;
    }

    /**
     * Reads the text through getValue(key, null), which logs its own line, so each call writes two
     * log lines; text that StringUtil.parseBoolean rejects falls back to defaultValue.
     */
    public boolean getValue(final String key, final boolean defaultValue) {
        boolean value = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            try {
                value = StringUtil.parseBoolean(v);
                this.logConfig("reading entry " + key + '=' + v + " (" + value + ')');
            } catch (IllegalArgumentException e) {
                this.logConfig("could not interpret entry " + key + '=' + v
                        + " as boolean, using default " + key + '=' + value);
            }
        } else {
            this.logConfig("could not read entry for " + key + ", using default "
                    + key + '=' + value);
        }
        return value;
    }

    /**
     * Text that StringUtil.parseInt rejects with NumberFormatException gives defaultValue rather
     * than an exception.
     */
    public int getValue(final String key, final int defaultValue) {
        int value = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            try {
                value = StringUtil.parseInt(v);
                this.logConfig("reading entry " + key + '=' + value);
            } catch (NumberFormatException e) {
                this.logConfig("could not interpret entry " + key + '=' + v
                        + " as integer, using default " + key + '=' + value);
            }
        } else {
            this.logConfig("could not read entry for " + key + ", using default "
                    + key + '=' + value);
        }
        return value;
    }

    /**
     * Looks the key up directly; a missing key leaves v null, so v.value throws
     * NullPointerException, which selects defaultValue. The enum type comes from defaultValue, so
     * the default must be non-null to name the type.
     */
    public <E extends Enum<E>> E getValue(final String key, final E defaultValue) {
        final Entry v = this.keyValuePairs.get(key);
        if (key == null) {
            throw new NullPointerException();
        }
        E value;
        try {
            value = Enum.valueOf(defaultValue.getDeclaringClass(), v.value);
            this.logConfig("reading entry " + key + '=' + value);
        } catch (NullPointerException e) {
            value = defaultValue;
            this.logConfig("could not read entry for " + key + ", using default "
                    + key + '=' + value);
        } catch (IllegalArgumentException e2) {
            value = defaultValue;
            this.logConfig("could not read entry for " + key + ", " + v.value
                    + " is not one of "
                    + LogUtil.toString(defaultValue.getDeclaringClass().getEnumConstants())
                    + ", using default " + key + '=' + value);
        }
        return value;
    }

    /**
     * Parses the whole value with StringUtil.parseBooleanArray, splitting on altValSep; any
     * unparsable element gives defaultValue for the whole array.
     */
    public boolean[] getValue(final String key, final boolean[] defaultValue,
                              final char... altValSep) {
        boolean[] values = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            try {
                values = StringUtil.parseBooleanArray(v, altValSep);
                // The logged form strips the "<null>" text and brackets from LogUtil.toString and
                // swaps commas for the first alternative separator when one is given, so the array
                // prints in the separator style of the file.
                this.logConfig("reading entry "
                        + key
                        + '='
                        + v
                        + " ("
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ',')
                        + ')');
            } catch (IllegalArgumentException e) {
                this.logConfig("could not interpret entry "
                        + key
                        + '='
                        + v
                        + " as boolean[]"
                        + ", using default "
                        + key
                        + '='
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ')
                        .replace(']', ' ')
                        .trim()
                        .replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            }
        } else {
            this.logConfig("could not read entry for "
                    + key
                    + ", using default "
                    + key
                    + '='
                    + LogUtil.toString(values).replace("<null>", "").replace('[',
                    ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
        }
        return values;
    }

    /**
     * Byte arrays are logged through StringUtil.toHexString with a width of 2, with the same
     * bracket and separator rewriting as the other array getters.
     */
    public byte[] getValue(final String key, final byte[] defaultValue,
                           final char... altValSep) {
        byte[] values = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            try {
                values = StringUtil.parseByteArray(v, altValSep);
                this.logConfig("reading entry "
                        + key
                        + '='
                        + StringUtil.toHexString(values, 2).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            } catch (NumberFormatException e) {
                this.logConfig("could not interpret entry "
                        + key
                        + '='
                        + v
                        + " as byte[]"
                        + ", using default "
                        + key
                        + '='
                        + StringUtil.toHexString(values, 2).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            }
        } else {
            this.logConfig("could not read entry for "
                    + key
                    + ", using default "
                    + key
                    + '='
                    + StringUtil.toHexString(values, 2).replace("<null>", "").replace('[',
                    ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
        }
        return values;
    }

    /**
     * A parse failure keeps defaultValue, and the log prints the default in the same rewritten
     * form.
     */
    public int[] getValue(final String key, final int[] defaultValue,
                          final char... altValSep) {
        int[] values = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            try {
                values = StringUtil.parseIntArray(v, altValSep);
                this.logConfig("reading entry "
                        + key
                        + '='
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            } catch (NumberFormatException e) {
                this.logConfig("could not interpret entry "
                        + key
                        + '='
                        + v
                        + " as int[]"
                        + ", using default "
                        + key
                        + '='
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            }
        } else {
            this.logConfig("could not read entry for "
                    + key
                    + ", using default "
                    + key
                    + '='
                    + LogUtil.toString(values).replace("<null>", "").replace('[',
                    ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
        }
        return values;
    }

    /**
     * Splitting text into strings cannot fail here, so any present value replaces defaultValue;
     * only an absent key uses the default.
     */
    public String[] getValue(final String key, final String[] defaultValue,
                             final char... altValSep) {
        String[] values = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            values = StringUtil.splitMultiValues(v, false, altValSep);
            this.logConfig("reading entry "
                    + key
                    + '='
                    + LogUtil.toString(values).replace("<null>", "").replace('[', ' ').replace(']',
                    ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
        } else {
            this.logConfig("could not read entry for "
                    + key
                    + ", using default "
                    + key
                    + '='
                    + LogUtil.toString(values).replace("<null>", "").replace('[', ' ').replace(']',
                    ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
        }
        return values;
    }

    /**
     * The array is built from defaultValue's component type, so defaultValue must be non-null even
     * when empty. One unknown name discards the whole result and returns defaultValue; curEnum
     * keeps the failing name for the message.
     */
    public <E extends Enum<E>> E[] getValue(final String key, final E[] defaultValue, final char... altValSep) {
        E[] values = defaultValue;
        final String v = this.getValue(key, (String) null);
        if (v != null) {
            final String[] s = StringUtil.splitMultiValues(v, false, altValSep);
            final Class<?> cls = defaultValue.getClass().getComponentType();
            String curEnum = null;
            values = (E[]) Array.newInstance(cls, s.length);
            try {
                for (int i = 0; i < s.length; ++i) {
                    values[i] = (E) cls.cast(Enum.valueOf((Class<E>) cls, curEnum = s[i]));
                }
                this.logConfig("reading entry "
                        + key
                        + '='
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim()
                        .replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            } catch (NullPointerException e) {
                values = defaultValue;
                this.logConfig("could not read entry for "
                        + key
                        + ", using default "
                        + key
                        + '='
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            } catch (IllegalArgumentException e2) {
                values = defaultValue;
                this.logConfig("could not read entry for " + key + ", " + curEnum
                        + " is not one of "
                        + LogUtil.toString(cls.getEnumConstants())
                        + ", using default "
                        + key
                        + '='
                        + LogUtil.toString(values).replace("<null>", "").replace('[',
                        ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
            }
        } else {
            this.logConfig("could not read entry for "
                    + key
                    + ", using default "
                    + key
                    + '='
                    + LogUtil.toString(values).replace("<null>", "").replace('[',
                    ' ').replace(']', ' ').trim().replace(',', (altValSep != null && altValSep.length > 0) ? altValSep[0] : ','));
        }
        return values;
    }

    /**
     * Loads the class named by the value through this section's class loader; see parseEntry for
     * how the default takes over.
     */
    public <T> Class<? extends T> getValue(final String key, final Class<? extends T> defaultValue, final Class<T> subClassOf, final Class<?>... ifImplementsInterfaces) {
        return ConfigSection.parseEntry(this, this.getValue(key, (String) null), defaultValue, subClassOf, ifImplementsInterfaces);
    }

    /**
     * Expands environment references in the value, then resolves a relative result against the
     * directory of the file where the entry was defined, canonicalising it when possible and
     * otherwise just making it absolute; an absolute path is returned unchanged.
     */
    public File getValue(final String key, final File defaultValue) {
        if (key == null) {
            throw new NullPointerException();
        }
        File path = defaultValue;
        final Entry v = this.keyValuePairs.get(key);
        if (v != null) {
            path = new File(StringUtil.resolveEnv(v.value));
            if (!path.isAbsolute()) {
                path = new File(v.file.getParentFile(), path.getPath());
                try {
                    path = path.getCanonicalFile();
                } catch (IOException e) {
                    path = path.getAbsoluteFile();
                }
            }
            this.logConfig("reading entry " + key + '=' + path);
        } else {
            this.logConfig("could not read entry for " + key + ", using default "
                    + key + '=' + path);
        }
        return path;
    }

    /**
     * Iterates active lines only, and each was trimmed when added, so an argument with surrounding
     * blanks never matches; the iteration also writes the "reading all entries" log line.
     */
    public boolean containsEntry(final String entry) {
        if (entry == null) {
            return false;
        }
        for (final String e : this) {
            if (entry.equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the key map, so keys that were removed or cleared report false even though their
     * lines remain in entries.
     */
    public boolean containsKey(final String key) {
        return this.keyValuePairs.containsKey(key);
    }

    /**
     * Builds a tree from the active lines by treating '{' and '}' as nesting: text before '{'
     * becomes a child that then receives later nodes, text before '}' or at a line end becomes a
     * leaf. For example, "a{b}" or the four lines "a", "{", "b", "}" both give a node a holding b.
     */
    public TreeNode asTree() {
        ConfigTreeNode result = new ConfigTreeNode(this.name);
        ConfigTreeNode tmp = result;
        final Deque<ConfigTreeNode> stack = new ArrayDeque<ConfigTreeNode>();
        final StringBuilder sb = new StringBuilder(512);
        try {
            for (final String line : this) {
                final int len2 = line.length();
                for (int ii = 0; ii < len2; ++ii) {
                    char c;
                    switch (c = line.charAt(ii)) {
                        // A '{' with no text opens tmp, the node created last, which lets a key on
                        // one line be opened by a '{' on the next.
                        case '{': {
                            String curKey = sb.toString().trim();
                            if (curKey.length() > 0) {
                                tmp = new ConfigTreeNode(curKey);
                                result.add(tmp);
                            }
                            sb.setLength(0);
                            // If the node a keyless '{' would open is already the top of the
                            // stack, it is rejected as an empty value.
                            if (stack.peek() == tmp) {
                                throw new UnsupportedOperationException("configuration tree node cannot have empty value");
                            }
                            stack.push(result);
                            result = tmp;
                            continue;
                        }
                        case '}': {
                            String curKey = sb.toString().trim();
                            if (curKey.length() > 0) {
                                result.add(new ConfigTreeNode(curKey));
                                sb.setLength(0);
                            }
                            // Closing returns to the parent and also makes it tmp, so a following
                            // keyless '{' reopens that parent.
                            tmp = (result = stack.pop());
                            continue;
                        }
                        default: {
                            sb.append(c);
                            continue;
                        }
                    }
                }
                // Text left at the end of a line becomes a node at the current level and is
                // remembered in tmp for a '{' on a later line.
                String curKey = sb.toString().trim();
                if (curKey.length() > 0) {
                    tmp = new ConfigTreeNode(curKey);
                    result.add(tmp);
                }
                sb.setLength(0);
            }
        } catch (NoSuchElementException e) {
            throw new UnsupportedOperationException("cannot interpret " + this
                    + " as tree, number of '}' exceeds number of '{'");
        } catch (UnsupportedOperationException e2) {
            throw new UnsupportedOperationException("cannot interpret " + this
                    + " as tree, " + e2.getMessage(), e2);
        }
        // Open nodes at the end mean more '{' than '}'.
        if (!stack.isEmpty()) {
            throw new UnsupportedOperationException("cannot interpret " + this
                    + " as tree, number of '{' exceeds number of '}'");
        }
        // The root's seal() result is returned.
        return result.seal();
    }

    /**
     * Holds the shared lock while first removing cache mappings whose loaders were collected, then
     * builds this section's OuterLoader once from the '.classpath' value; a missing key gives a
     * loader with no elements.
     */
    public ClassLoader getClassLoader() {
        synchronized (ConfigSection.innerLoaderCache) {
            Reference<? extends ClassLoader> ref;
            while ((ref = ConfigSection.innerLoaderQueue.poll()) != null) {
                // Removing by value drops the mapping whose soft reference matches the one taken
                // from the queue.
                ConfigSection.innerLoaderCache.values().remove(ref);
            }
            if (this.loader == null) {
                this.loader = AccessController.doPrivileged(new PrivilegedAction<OuterLoader>() {
                    @Override
                    public OuterLoader run() {
                        return new OuterLoader(ConfigSection.this.getValue(".classpath"));
                    }
                });
            }
        }
        return this.loader;
    }

    /**
     * Ensures the loader exists first, so extending works before any class was loaded; the same
     * lock keeps the lazy creation and the extension together.
     */
    void extendClassPath(final String classPath) {
        synchronized (ConfigSection.innerLoaderCache) {
            if (this.loader == null) {
                this.getClassLoader();
            }
            this.loader.extendClassPath(classPath);
        }
    }

    @Override
    public String toString() {
        // For example a section "main" with one entry prints as "ConfigSection[main|1 entry]".
        return "ConfigSection[" + this.name + '|' + this.size + (this.size == 1 ? " entry]" : " entries]");
    }

    /**
     * Passing true as the first flag omits line numbers; no flag or false prints them.
     */
    public void dump(final PrintStream ps, final boolean... noLineNumbers) {
        this.dump_(ps, noLineNumbers);
    }

    public void dump(final PrintWriter pw, final boolean... noLineNumbers) {
        this.dump_(pw, noLineNumbers);
    }

    public void dump(final StringBuilder sb, final boolean... noLineNumbers) {
        this.dump_(sb, noLineNumbers);
    }

    /**
     * Writes the "[name]" header, then each line with an optional zero-padded line number and a ";
     * read from" line whenever the source file changes. Any target other than PrintStream,
     * PrintWriter or StringBuilder throws IllegalStateException before the entries are written.
     */
    private void dump_(final Object os, final boolean... noLineNumbers) {
        final boolean lineNumbers;
        final StringBuilder sb = new StringBuilder("[").append(this.name).append(']');
        lineNumbers = (noLineNumbers.length < 1 || !noLineNumbers[0]);
        if (os instanceof PrintStream) {
            ((PrintStream) os).println(sb.toString());
        } else if (os instanceof PrintWriter) {
            ((PrintWriter) os).println(sb.toString());
        } else {
            if (!(os instanceof StringBuilder)) {
                throw new IllegalStateException("cannot dump to a " + os.getClass().getName());
            }
            ((StringBuilder) os).append(sb.toString()).append('\n');
        }
        // beg ends up as the digit count of the largest line number, from 1 to 10, and selects the
        // FILL_DIGITS row.
        int max = 1;
        int beg = 1;
        File lastFile = null;
        for (final Entry e : this.entries) {
            if (e.lineNumber > max) {
                max = e.lineNumber;
            }
        }
        if (max > 9) {
            ++beg;
        }
        if (max > 99) {
            ++beg;
        }
        if (max > 999) {
            ++beg;
        }
        if (max > 9999) {
            ++beg;
        }
        if (max > 99999) {
            ++beg;
        }
        if (max > 999999) {
            ++beg;
        }
        if (max > 9999999) {
            ++beg;
        }
        if (max > 99999999) {
            ++beg;
        }
        if (max > 999999999) {
            ++beg;
        }
        for (final Entry e : this.entries) {
            // The identity check is a quick path; equals still catches distinct File objects
            // naming the same file.
            if (e.file != lastFile && !e.file.equals(lastFile)) {
                lastFile = e.file;
                final StringBuilder header = new StringBuilder().append(';').append(" read from ").append(lastFile.getPath());
                if (os instanceof PrintStream) {
                    ((PrintStream) os).println(header.toString());
                } else if (os instanceof PrintWriter) {
                    ((PrintWriter) os).println(header.toString());
                } else if (os instanceof StringBuilder) {
                    ((StringBuilder) os).append(header.toString()).append('\n');
                }
            }
            // max is reused here to hold the current line number.
            max = e.lineNumber;
            final String ln = Integer.toString(max);
            sb.setLength(0);
            if (lineNumbers) {
                sb.append(ConfigSection.FILL_DIGITS[beg][ln.length()]).append(ln).append(": ");
            }
            int pos;
            if ((pos = e.value.indexOf('=')) > 0) {
                final String key = e.value.substring(0, pos++).trim();
                final Entry v;
                if ((v = this.keyValuePairs.get(key)) != null) {
                    sb.append(key).append('=');
                    if (v.file == e.file && v.lineNumber == e.lineNumber) {
                        final String oldVal = e.value.substring(pos).trim();
                        // For a '.' key whose value was resolved, the written text is printed
                        // first as a ';' line and the resolved value on the next; for example ";5:
                        // .classpath=lib" followed by "5: .classpath=" plus the absolute path.
                        if (key.charAt(0) == '.' && !v.value.equals(oldVal)) {
                            // show the unresolved value as comment before the resolved one
                            final String prefix = sb.toString();
                            sb.insert(0, ';').append(oldVal).append('\n').append(prefix);
                        }
                        sb.append(v.value);
                    } else {
                        sb.insert(0, ';').append(e.value.substring(pos).trim());
                    }
                } else {
                    sb.append(e.value);
                }
            } else {
                sb.append(e.value);
            }
            if (os instanceof PrintStream) {
                ((PrintStream) os).println(sb.toString());
            } else if (os instanceof PrintWriter) {
                ((PrintWriter) os).println(sb.toString());
            } else {
                if (!(os instanceof StringBuilder)) {
                    continue;
                }
                ((StringBuilder) os).append(sb.toString()).append('\n');
            }
        }
    }

    /**
     * After this the entries list and key map can no longer be changed through these fields, so
     * add, clear and the remove methods fail; the Entry objects inside stay mutable.
     */
    void seal() {
        this.entries = Collections.unmodifiableList((List<? extends Entry>) this.entries);
        this.keyValuePairs = Collections.unmodifiableSortedMap((SortedMap<String, Entry>) this.keyValuePairs);
    }

    /**
     * Attributes each message to the caller found by ClassUtil and prefixes it with the section
     * name in brackets.
     */
    private void logConfig(final String message) {
        final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(this.getClass(), false);
        TRexLogger.LOGGER.logp(LogEvent.CONFIG, caller.clazz, caller.methodName, '[' + this.name + "] - " + message);
    }

    /**
     * True for any entry with '=' after its first character, even when the key trims to empty, as
     * in " =x".
     */
    public static boolean isKeyValuePair(final String entry) {
        return parseKey(entry) != null;
    }

    /**
     * A null entry throws NullPointerException; "=x" gives null, and " a = b " gives "a".
     */
    public static String parseKey(final String entry) {
        String key = null;
        int pos = 0;
        if ((pos = entry.indexOf('=')) >= 1) {
            key = entry.substring(0, pos).trim();
        }
        return key;
    }

    /**
     * Takes everything after the first '=', trimmed, so "a=b=c" yields "b=c"; an entry without
     * such a '=' yields null.
     */
    public static String parseValue(final String entry) {
        String value = null;
        int pos = 0;
        if ((pos = entry.indexOf('=')) >= 1) {
            ++pos;
            value = entry.substring(pos).trim();
        }
        return value;
    }

    public static String parseValue(final String entry, final String defaultValue) {
        final String value = parseValue(entry);
        return (value != null) ? value : defaultValue;
    }

    /**
     * These static parsers repeat the typed getters for a single raw line but log nothing and
     * never throw on bad text, returning the default instead.
     */
    public static boolean parseValue(final String entry, final boolean defaultValue) {
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            try {
                return StringUtil.parseBoolean(v);
            } catch (IllegalArgumentException ignore) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int parseValue(final String entry, final int defaultValue) {
        int value = defaultValue;
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            try {
                value = StringUtil.parseInt(v);
            } catch (NumberFormatException ignore) {
                return value;
            }
            return value;
        }
        return value;
    }

    /**
     * A missing value reaches Enum.valueOf as null and throws NullPointerException, which is
     * caught like an unknown name.
     */
    public static <E extends Enum<E>> E parseValue(final String entry, final E defaultValue) {
        E value;
        final String v = parseValue(entry, (String) null);
        try {
            value = Enum.valueOf(defaultValue.getDeclaringClass(), v);
        } catch (NullPointerException | IllegalArgumentException ignore) {
            value = defaultValue;
            return value;
        }
        return value;
    }

    public static boolean[] parseValue(final String entry, final boolean[] defaultValue, final char... altValSep) {
        boolean[] values = defaultValue;
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            try {
                values = StringUtil.parseBooleanArray(v, altValSep);
            } catch (IllegalArgumentException ignore) {
                return values;
            }
            return values;
        }
        return values;
    }

    public static byte[] parseValue(final String entry, final byte[] defaultValue, final char... altValSep) {
        byte[] values = defaultValue;
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            try {
                values = StringUtil.parseByteArray(v, altValSep);
            } catch (NumberFormatException ignore) {
                return values;
            }
            return values;
        }
        return values;
    }

    public static int[] parseValue(final String entry, final int[] defaultValue, final char... altValSep) {
        int[] values = defaultValue;
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            try {
                values = StringUtil.parseIntArray(v, altValSep);
            } catch (NumberFormatException ignore) {
                return values;
            }
            return values;
        }
        return values;
    }

    public static String[] parseValue(final String entry, final String[] defaultValue, final char... altValSep) {
        String[] values = defaultValue;
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            values = StringUtil.splitMultiValues(v, false, altValSep);
        }
        return values;
    }

    /**
     * As in the instance method, defaultValue supplies the component type and must be non-null;
     * one bad element returns the whole default.
     */
    public static <E extends Enum<E>> E[] parseValue(final String entry, final E[] defaultValue, final char... altValSep) {
        E[] values = defaultValue;
        final String v = parseValue(entry, (String) null);
        if (v != null) {
            final String[] s = StringUtil.splitMultiValues(v, false, altValSep);
            final Class<?> cls = defaultValue.getClass().getComponentType();
            values = (E[]) Array.newInstance(cls, s.length);
            try {
                for (int i = 0; i < s.length; ++i) {
                    values[i] = (E) cls.cast(Enum.valueOf((Class<E>) cls, s[i]));
                }
            } catch (NullPointerException | IllegalArgumentException ignore) {
                values = defaultValue;
                return values;
            }
            return values;
        }
        return values;
    }


    /**
     * The section provides the class loader that resolves the class name.
     */
    public static <T> Class<? extends T> parseValue(final ConfigSection sect, final String entry, final Class<? extends T> defaultValue, final Class<T> subClassOf, final Class<?>... ifImplementsInterfaces) {
        return ConfigSection.parseEntry(sect, ConfigSection.parseValue(entry, (String) null), defaultValue, subClassOf, ifImplementsInterfaces);
    }

    /**
     * Unlike the instance File getter, a relative path here is not anchored to any file's
     * directory.
     */
    public static File parseValue(final String entry, final File defaultValue) {
        return ConfigSection.parseEntry(ConfigSection.parseValue(entry, (String) null), defaultValue);
    }

    /**
     * Loads and initialises the named class through the section's loader and keeps it only if it
     * is a subclass of subClassOf; a missing class or wrong type silently keeps defaultValue. If
     * the result lacks any listed interface, defaultValue is checked against all of them instead.
     */
    public static <T> Class<? extends T> parseEntry(final ConfigSection sect, final String classname, final Class<? extends T> defaultValue, final Class<T> subClassOf, final Class<?>... ifImplementsInterfaces) {
        Class<? extends T> cls = defaultValue;
        if (classname != null) {
            try {
                cls = Class.forName(classname, true, sect.getClassLoader()).asSubclass(subClassOf);
            } catch (ClassNotFoundException | ClassCastException ignore) {
            }
        }
        if (ifImplementsInterfaces != null) {
            for (final Class<?> checkInterface : ifImplementsInterfaces) {
                try {
                    cls.asSubclass(checkInterface);
                } catch (ClassCastException ignored) {
                    // fall back to the default, which must implement all interfaces itself
                    for (final Class<?> checkInterface2 : ifImplementsInterfaces) {
                        // asSubclass throws ClassCastException out of this method when the default
                        // itself lacks an interface.
                        defaultValue.asSubclass(checkInterface2);
                    }
                    return defaultValue;
                }
            }
        }
        return cls;
    }

    public static File parseEntry(final String path, final File defaultValue) {
        File file = defaultValue;
        if (path != null) {
            file = new File(StringUtil.resolveEnv(path));
        }
        return file;
    }

    /**
     * Lists the element of an InnerLoader and then those of its alternatives, each followed by
     * the platform's path separator. Any other loader yields an empty string.
     */
    static String getClassPath(final ClassLoader loader) {
        final StringBuilder sb = new StringBuilder();
        if (loader instanceof InnerLoader) {
            final InnerLoader in = (InnerLoader) loader;
            // For example, on a platform using ':' a loader for /a.jar with alternative /b gives
            // "/a.jar:/b:", with a trailing separator.
            sb.append(in.file.getAbsolutePath()).append(File.pathSeparatorChar);
            for (final InnerLoader inn : in.alternativeLoaders) {
                sb.append(inn.file.getAbsolutePath()).append(File.pathSeparatorChar);
            }
        }
        return sb.toString();
    }

    /**
     * Expands environment references, makes the path absolute against pathFile when it is relative
     * and canonicalises it when possible; an empty path stays empty before drive mapping. Finally
     * a root that is a substituted drive is replaced by its target.
     */
    private static String makeAbsolute(final File pathFile, final String subPath) {
        final String resolvedPath = StringUtil.resolveEnv(subPath).trim();
        File file = new File(resolvedPath);
        if (file.isAbsolute()) {
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                file = file.getAbsoluteFile();
            }
        } else if (resolvedPath.length() > 0) {
            file = new File(pathFile, resolvedPath);
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                file = file.getAbsoluteFile();
            }
        }
        // replace drives created by "subst" with their target directories
        final Map<File, File> drvs = getSubstitutedDrives();
        final Deque<String> nms = new ArrayDeque<String>();
        File sub;
        // Climbs to the root while stacking the names below it, so the path can be rebuilt on
        // another root.
        for (sub = file; sub.getParent() != null; sub = sub.getParentFile()) {
            nms.push(sub.getName());
        }
        // The loop repeats when the target's own root is also substituted; for example with Z:\
        // mapped to C:\work, Z:\cfg\a.ini becomes C:\work\cfg\a.ini.
        while (drvs.containsKey(sub)) {
            file = drvs.get(sub);
            while (!nms.isEmpty()) {
                file = new File(file, nms.pop());
            }
            for (sub = file; sub.getParent() != null; sub = sub.getParentFile()) {
                nms.push(sub.getName());
            }
        }
        return file.getPath();
    }

    /**
     * Runs the subst command once per class and parses its output; the result is cached even when
     * the command fails, so later calls neither retry nor block long.
     */
    private static synchronized Map<File, File> getSubstitutedDrives() {
        if (ConfigSection.substitutedDrives == null) {
            BufferedReader parser = null;
            final Map<File, File> resultMap = new HashMap<File, File>();
            try {
                parser = new BufferedReader(new StringReader(Executor.execute("subst", "")));
                String nextLine;
                while ((nextLine = parser.readLine()) != null) {
                    nextLine = nextLine.trim();
                    if (nextLine.length() > 0) {
                        // Each useful line has the form drive, ": => ", target; for example "Z:\:
                        // => C:\work" maps Z:\ to C:\work, and other lines are skipped.
                        final String[] splitLine = nextLine.split(": => ", 2);
                        if (splitLine.length != 2) {
                            continue;
                        }
                        resultMap.put(new File(splitLine[0].trim()),
                                new File(splitLine[1].trim()));
                    }
                }
            } catch (IOException ignore) {
            } finally {
                // Storing in finally ensures an empty map replaces null after any failure, so the
                // command is not run again.
                ConfigSection.substitutedDrives = Collections.unmodifiableMap(resultMap);
                if (parser != null) {
                    try {
                        parser.close();
                    } catch (IOException ignore2) {
                    }
                }
            }
        }
        return ConfigSection.substitutedDrives;
    }

    /**
     * Loads classes from one class path element, a directory or a JAR file, after asking the
     * system class loader through the normal parent delegation. On a miss it asks its sibling
     * loaders from the same OuterLoader, and all of its state changes happen under the shared
     * innerLoaderCache lock.
     */
    static final class InnerLoader extends ClassLoader {
        File file;

        /**
         * Every other InnerLoader of the same class path, filled by addAlternativeLoaders.
         */
        ArrayList<InnerLoader> alternativeLoaders;

        /**
         * True while this loader is asking its siblings, so a nested miss does not start another
         * sibling search.
         */
        private boolean searchingAlternatives;

        /**
         * The last name this loader gave up on; siblings asking back for the same name fail at
         * once, which breaks the cycle of loaders asking each other.
         */
        private String lastNotFound;

        /**
         * file.getClass() throws NullPointerException for a null file before any field is set.
         */
        InnerLoader(final File file) {
            super(ClassLoader.getSystemClassLoader());
            file.getClass();
            this.file = file;
            this.alternativeLoaders = new ArrayList<InnerLoader>();
            this.searchingAlternatives = false;
            this.lastNotFound = null;
        }

        /**
         * Looks in the element itself, then in the wrapper directory for wrapper class names, then
         * in the sibling loaders; a class found by a sibling is returned as defined by that
         * sibling. Because the lock is shared, only one InnerLoader searches at a time, and the
         * monitor's reentrancy lets sibling calls nest on the same thread.
         */
        @Override
        @SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when closing streams")
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            byte[] b = null;
            synchronized (ConfigSection.innerLoaderCache) {
                // A repeated request for the name that just failed throws immediately; any other
                // name clears the memo.
                if (name.equals(this.lastNotFound)) {
                    throw new ClassNotFoundException(name);
                }
                this.lastNotFound = null;
                if (this.file.isDirectory()) {
                    b = this.findClassInDirectory(this.file, name);
                } else if (this.file.isFile()) {
                    b = this.findClassInJARarchive(this.file, name);
                }
                // Only names whose part after the last '.' starts with WRAPPER_PREFIX are looked
                // up in WRAPPER_CLASS_DIR, using the package as subdirectories and
                // WRAPPER_CLASS_EXT as the suffix; for example p.q.Name becomes
                // WRAPPER_CLASS_DIR/p/q/Name plus the extension.
                if (b == null && name.substring(name.lastIndexOf(46) + 1).startsWith(ConfigSection.WRAPPER_PREFIX)) {
                    File wFile = ConfigSection.WRAPPER_CLASS_DIR;
                    for (final String dir : name.split("\\.")) {
                        wFile = new File(wFile, dir);
                    }
                    wFile = new File(wFile.getParentFile(), wFile.getName() + ConfigSection.WRAPPER_CLASS_EXT);
                    if (wFile.isFile()) {
                        final byte[] byteBuffer = new byte[65536];
                        ByteArrayOutputStream baos = null;
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(wFile);
                            // The stream is sized to the file length up front, and the loop below
                            // copies 64 KiB chunks until read returns -1.
                            baos = new ByteArrayOutputStream((int) wFile.length());
                            int bytesRead;
                            while ((bytesRead = fis.read(byteBuffer)) >= 0) {
                                baos.write(byteBuffer, 0, bytesRead);
                            }
                            byte[] byteBuffer2 = baos.toByteArray();
                            // The first two bytes give a big-endian header length; for example
                            // bytes 0x00 0x05 give an offset of 7, so the class bytes start after
                            // the 5-byte header. A file shorter than two bytes yields no class.
                            if (byteBuffer2.length > 1) {
                                // skip the header stored in front of the class bytes
                                final int offset = 2 + (((byteBuffer2[0] & 0xFF) << 8) | (byteBuffer2[1] & 0xFF));
                                b = Arrays.copyOfRange(byteBuffer2, offset, byteBuffer2.length);
                            } else {
                                b = null;
                            }
                        } catch (IOException ignore) {
                        } finally {
                            try {
                                if (baos != null) {
                                    baos.close();
                                }
                            } catch (IOException ex) {
                            }
                            try {
                                if (fis != null) {
                                    fis.close();
                                }
                            } catch (IOException ex2) {
                            }
                        }
                    }
                }

                // A failed wrapper read leaves b null, so the search moves on to the siblings.
                if (b != null) {
                    return this.defineClass(name, b, 0, b.length);
                }
                if (!this.searchingAlternatives) {
                    Class<?> cls = null;
                    this.searchingAlternatives = true;
                    // The name is recorded before asking the siblings, so any sibling that asks
                    // this loader back fails fast instead of recursing.
                    this.lastNotFound = name;
                    for (final ClassLoader loader : this.alternativeLoaders) {
                        try {
                            if ((cls = loader.loadClass(name)) != null) {
                                break;
                            }
                        } catch (ClassNotFoundException e) {
                        }
                    }
                    // On success the memo is cleared; on failure it stays set, so the next request
                    // for the same name fails without searching again.
                    this.searchingAlternatives = false;
                    if (cls != null) {
                        this.lastNotFound = null;
                        return cls;
                    }
                }
            }
            throw new ClassNotFoundException(name);
        }

        @Override
        public URL findResource(final String name) {
            URL rv = null;
            if (this.file.isDirectory()) {
                final File fl = new File(this.file, name);
                if (fl.isFile()) {
                    try {
                        rv = fl.getAbsoluteFile().toURI().toURL();
                    } catch (MalformedURLException ignore) {
                    }
                }
            } else if (this.file.isFile()) {
                JarFile jar = null;
                try {
                    jar = new JarFile(this.file);
                    final ZipEntry entry = jar.getEntry(name);
                    if (entry != null) {
                        rv = new URL("jar:" + this.file.getAbsoluteFile().toURI().toURL().toString()
                                + "!/" + name);
                    }
                } catch (IOException ignore2) {
                } finally {
                    if (jar != null) {
                        try {
                            jar.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
            return rv;
        }

        /**
         * Offers at most one URL, the one from findResource, and none when it returns null.
         */
        @Override
        protected Enumeration<URL> findResources(final String name) {
            return new Enumeration<URL>() {
                private URL url = InnerLoader.this.findResource(name);

                @Override
                public boolean hasMoreElements() {
                    return this.url != null;
                }

                @Override
                public URL nextElement() {
                    if (this.url != null) {
                        try {
                            return this.url;
                        } finally {
                            this.url = null;
                        }
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        /**
         * Searches the directory containing this element, not the element itself, for a file whose
         * name starts with the library name, ignoring case. No match gives null, one gives its
         * absolute path, and several, such as "Foo.dll" and "foobar.so" for "foo", throw
         * IllegalStateException.
         */
        @Override
        protected String findLibrary(final String name) {
            final File[] files = this.file.getParentFile().listFiles(new FileFilter() {
                private String prefix = name.toLowerCase();

                @Override
                public boolean accept(final File file) {
                    return file.isFile() && file.getName().toLowerCase().startsWith(this.prefix);
                }
            });
            if (files == null || files.length == 0) {
                return null;
            }
            if (files.length == 1) {
                return files[0].getAbsolutePath();
            }
            throw new IllegalStateException("found more than one file beginning with library name \"" + name + '\"');
        }

        /**
         * Skips this loader itself, null slots and loaders already listed, so calling it again
         * with the same array adds nothing.
         */
        void addAlternativeLoaders(final InnerLoader[] loaders) {
            synchronized (ConfigSection.innerLoaderCache) {
                for (final InnerLoader l : loaders) {
                    if (l != this) {
                        if (!this.alternativeLoaders.contains(l)) {
                            if (l == null) {
                                continue;
                            }
                            this.alternativeLoaders.add(l);
                        }
                    }
                }
            }
        }

        /**
         * Maps "a.b.C" to dir/a/b/C.class and reads the whole file; if it has a package not yet
         * known to this loader, that package is defined without manifest attributes.
         */
        private byte[] findClassInDirectory(final File dir, final String name) {
            byte[] rv = null;
            File file = dir;
            for (final String d : name.split("\\.")) {
                file = new File(file, d);
            }
            file = new File(file.getParentFile(), file.getName() + ".class");
            if (file.isFile()) {
                rv = new byte[(int) file.length()];
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    int totalBytesRead = 0;
                    int bytesRead;
                    // The loop ends when the buffer is full, since a read with zero length left
                    // returns 0, or at end of stream.
                    while ((bytesRead = fis.read(rv, totalBytesRead, rv.length - totalBytesRead)) > 0) {
                        totalBytesRead += bytesRead;
                    }
                } catch (IOException e) {
                    rv = null;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
            int pos;
            String pkgName;
            if (rv != null && (pos = name.lastIndexOf(46)) >= 0 && this.getPackage(pkgName = name.substring(0, pos)) == null) {
                this.definePackage(pkgName, null, null, null, null, null, null, null);
            }
            return rv;
        }

        /**
         * Reads name with dots turned into slashes plus ".class" from the archive and defines its
         * package from the manifest's main attributes the first time that package is seen.
         */
        @SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when closing stream/archive")
        private byte[] findClassInJARarchive(final File file, final String name) {
            byte[] rv = null;
            JarFile jar = null;
            InputStream bis = null;
            try {
                jar = new JarFile(file);
                final ZipEntry entry = jar.getEntry(name.replace('.', '/') + ".class");
                if (entry != null) {
                    int totalBytesRead = 0;
                    int bytesRead = 0;
                    bis = jar.getInputStream(entry);
                    byte[] rvVariable = new byte[65536];
                    // The buffer grows in 64 KiB steps: once it is full, a read with zero length
                    // left returns 0, which triggers the growth, and only -1 ends the outer loop.
                    // For example a 70,000-byte class fills 65,536 bytes, grows to 131,072 and
                    // reads the remaining 4,464.
                    while (bytesRead >= 0) {
                        while ((bytesRead = bis.read(rvVariable, totalBytesRead, rvVariable.length - totalBytesRead)) > 0) {
                            totalBytesRead += bytesRead;
                        }
                        if (bytesRead == 0) {
                            rvVariable = Arrays.copyOf(rvVariable, rvVariable.length + 65536);
                        }
                    }
                    // Trims the buffer to the bytes actually read.
                    rv = Arrays.copyOf(rvVariable, totalBytesRead);
                    int pos;
                    String pkgName;
                    if ((pos = name.lastIndexOf(46)) >= 0 && this.getPackage(pkgName = name.substring(0, pos)) == null) {
                        final Manifest man = jar.getManifest();
                        String specTitle = null;
                        String specVersion = null;
                        String specVendor = null;
                        String implTitle = null;
                        String implVersion = null;
                        String implVendor = null;
                        if (man != null) {
                            final Attributes attr = man.getMainAttributes();
                            if (attr != null) {
                                specTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
                                specVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
                                specVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
                                implTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                                implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                                implVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
                            }
                        }
                        this.definePackage(pkgName, specTitle, specVersion, specVendor, implTitle,
                                implVersion, implVendor, null);
                    }
                }
            } catch (IOException e) {
                rv = null;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException ignore2) {
                    }
                }
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            return rv;
        }

    }

    /**
     * Front loader for one section: asks the system class loader first through parent delegation,
     * then the InnerLoaders in class path order, and the first one that finds a class or resource
     * wins.
     */
    static final class OuterLoader extends ClassLoader {
        private InnerLoader[] innerLoaders;

        /**
         * Starts with no elements so extendClassPath can both build and later grow the list.
         */
        OuterLoader(final String classPath) {
            super(ClassLoader.getSystemClassLoader());
            this.innerLoaders = new InnerLoader[0];
            this.extendClassPath(classPath);
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            Class<?> cls = null;
            for (final InnerLoader l : this.innerLoaders) {
                try {
                    if ((cls = l.loadClass(name)) != null) {
                        break;
                    }
                } catch (ClassNotFoundException ex) {
                }
            }
            if (cls == null) {
                throw new ClassNotFoundException(name);
            }
            return cls;
        }

        @Override
        protected URL findResource(final String name) {
            URL rv = null;
            for (final InnerLoader l : this.innerLoaders) {
                if ((rv = l.findResource(name)) != null) {
                    break;
                }
            }
            return rv;
        }

        /**
         * Collects at most one URL from each element, in class path order.
         */
        @Override
        protected Enumeration<URL> findResources(final String name) {
            final ArrayList<URL> list = new ArrayList<URL>();
            URL url;
            for (final InnerLoader l : this.innerLoaders) {
                if ((url = l.findResource(name)) != null) {
                    list.add(url);
                }
            }
            return new Enumeration<URL>() {
                private ArrayList<URL> urls = list;

                @Override
                public boolean hasMoreElements() {
                    return !this.urls.isEmpty();
                }

                @Override
                public URL nextElement() {
                    if (this.urls.isEmpty()) {
                        throw new NoSuchElementException();
                    }
                    return this.urls.remove(0);
                }
            };
        }

        @Override
        protected String findLibrary(final String name) {
            String lib = null;
            for (final InnerLoader l : this.innerLoaders) {
                if ((lib = l.findLibrary(name)) != null) {
                    break;
                }
            }
            return lib;
        }

        /**
         * Splits the path on ';', reuses a cached InnerLoader for each element whose soft
         * reference is still alive, skips elements already present and creates and caches new ones
         * otherwise. Afterwards every loader learns all the others as alternatives, so a class
         * found in one element can be reached from a class defined by another.
         */
        void extendClassPath(final String classPath) {
            synchronized (ConfigSection.innerLoaderCache) {
                final ArrayList<InnerLoader> loaders = new ArrayList<InnerLoader>(Arrays.asList(this.innerLoaders));
                if (classPath != null) {
                    for (final String file : classPath.split(";")) {
                        final File elementFile = new File(file);
                        final SoftReference<InnerLoader> currentLoaderRef = innerLoaderCache.get(elementFile);
                        InnerLoader currentLoader;
                        // A cached loader already in the list is skipped, so naming the same
                        // element twice adds it once.
                        if (currentLoaderRef != null && (currentLoader = currentLoaderRef.get()) != null) {
                            if (loaders.contains(currentLoader)) {
                                continue;
                            }
                            loaders.add(currentLoader);
                        } else {
                            currentLoader = AccessController.doPrivileged(new PrivilegedAction<InnerLoader>() {
                                @Override
                                public InnerLoader run() {
                                    return new InnerLoader(elementFile);
                                }
                            });
                            // The reference is registered on innerLoaderQueue so getClassLoader
                            // can later drop this mapping after the loader is collected.
                            innerLoaderCache.put(elementFile, new SoftReference<InnerLoader>(currentLoader, innerLoaderQueue));
                            loaders.add(currentLoader);
                        }
                    }
                }
                this.innerLoaders = loaders.toArray(new InnerLoader[loaders.size()]);
                // Earlier loaders keep their previous alternatives, and addAlternativeLoaders only
                // adds the new ones.
                for (final InnerLoader loader : this.innerLoaders) {
                    loader.addAlternativeLoaders(this.innerLoaders);
                }
            }
        }
    }

    /**
     * One configuration line with its source file and line number. value is changed in place when
     * a line is disabled, and equality and hashing use the text alone, ignoring file and line.
     */
    static final class Entry {
        String value;

        File file;

        int lineNumber;

        Entry(final String value, final File file, final int lineNumber) {
            this.value = value;
            this.file = file;
            this.lineNumber = lineNumber;
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof Entry && this.value.equals(((Entry) obj).value);
        }

        @Override
        public int hashCode() {
            return this.value.hashCode() ^ 0x44BF5CF9;
        }
    }

    /**
     * Read-only view of a node built by asTree: each node carries its text and its child nodes,
     * and a leaf has none.
     */
    public interface TreeNode extends Iterable<TreeNode> {
        String getValue();

        boolean isLeaf();

        @Override
        Iterator<TreeNode> iterator();

        int size();

        boolean contains(final String value);
    }
}
