package com.melnerio.offcard;

import com.melnerio.offcard.util.Legacy;

import java.io.File;

/** 
 * Singleton class for configuration values.
 * Stores configuration values and provides the configuration for the OFFCARD library.
 * 
 */
public class OffcardConfig {

    /**
     * XML names of the common types schema.
     */
    public interface Xml {
        String CommonTypesNamespaceUri = "http://www.gi-de.com/offcard/commontypes/1.0";

        String CommonTypesPrefix = "oct";

        String CommonTypesSchemaFilename = "CommonTypes.xsd";
    }

    public static class Version
    {
        private final int _build;
        private final boolean _isReleased;
        private final int _major;
        private final int _minor;
        private final int _revision;

        public Version(int major, int minor, int build, int revision, boolean isReleased) {
            _major = major;
            _minor = minor;
            _build = build;
            _revision = revision;
            _isReleased = isReleased;
        }

        public int getBuild() {
            return _build;
        }

        public int getMajor() {
            return _major;
        }

        public int getMinor() {
            return _minor;
        }

        public int getRevision() {
            return _revision;
        }

        public boolean isReleased() {
            return _isReleased;
        }

        @Override
        public String toString() {
            return _major + "." + _minor + "." + _build + "." + _revision
                    + (_isReleased ? "" : " beta");
        }
    }

    /**
     * Created lazily on the first getInstance call and kept for the life of the class.
     */
    private static OffcardConfig _instance = null;

    private static final String ResourceFilename = "offcardConfig.xml";

    /**
     * Returns the single instance of the <code>OffcardConfig</code>. If the
     * instance does not exist it will be created.
     *
     * @return the instance of the <code>OffcardConfig</code>, never null.
     */
    public static OffcardConfig getInstance() {
        // Only the first call constructs the object; later calls return that same object, so a
        // resource path set once is seen by all callers.
        if (_instance == null) {
            _instance = new OffcardConfig();
        }
        return _instance;
    }

    private File _resourceDir = null;

    public static final String MavenVersionQualifier = "RELEASE";

    private final Version _version = new Version(1, 4, 3, 0, "RELEASE".equals(MavenVersionQualifier));

    /**
     * Returns the resource path: the directory set manually, or else the
     * directory of the archive holding the resource file.
     * 
     * @return the absolute resource path, or null if it cannot be determined
     */
    public String getResourcePath() {
        // A directory set through setResourcePath takes precedence over the archive lookup.
        if (_resourceDir != null) {
            return _resourceDir.getAbsolutePath();
        }
        // Any exception raised while locating the archive or its parent directory becomes a null
        // result instead of reaching the caller.
        try {
            return Legacy.
                getArchive(getClass(), ResourceFilename).
                getParentFile().
                    getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Will return the version number ("major.minor.build.revision").
     * @return version number
     */
    public Version getVersion()
    {
        return _version;
    }


    /**
     * Sets or clears the resource path.
     * 
     * @param path A valid directory to search for resources or null.
     * Invalid paths raise an <code>IllegalArgumentException</code>.
     */
    public void setResourcePath(String path) {
        // Null clears the override, so getResourcePath falls back to the archive lookup.
        if (path == null) {
            _resourceDir = null;
        }
        else {
            File file = new File(path);
            // Nonexistent paths and plain files are rejected, and the previously set directory is
            // then kept unchanged.
            if (!file.isDirectory()) {
                throw new IllegalArgumentException("invalid path");
            }
            _resourceDir = file;
        }
    }
}
