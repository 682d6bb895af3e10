package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Util;

import java.io.Serializable;

/**
 * Operation mode of a cryptographic algorithm in JCE syntax:
 * algorithm[/mode[/padding]], e. g. "DES/CBC/NoPadding".
 * @see javax.crypto.Cipher
 */
public class CipherTransformation implements Serializable, Cloneable
{
    private static final long serialVersionUID = -6834379657149242761L;

    /**
     * Algorithms aliases.
     */
    private static AlgorithmAliases _algorithms = new AlgorithmAliases();

    /**
     * Modes aliases.
     */
    private static AlgorithmAliases _modes = new AlgorithmAliases();

    /**
     * Paddings aliases;
     */
    private static AlgorithmAliases _paddings = new AlgorithmAliases();

    static {
        // Algorithms
        _algorithms.putAlias("AES", "AESMAC");
        // MAC names resolve to their cipher algorithm, so isAlgorithm("DES") is true for a
        // transformation whose algorithm is "DESMAC".
        _algorithms.putAlias("DES", "DESMAC");
        _algorithms.putAlias("DESEDE", "DESEDEMAC");

        // MAC algorithms
        _algorithms.putAlias("DES", "ISO9797-1ALG1MAC");
        // The retail names map to ISO9797-1ALG3MAC, not to DES, so they do not match "DES".
        _algorithms.putAlias("ISO9797-1ALG3MAC", "RETAILDES");
        _algorithms.putAlias("ISO9797-1ALG3MAC", "DESRETAIL");

        // Paddings
        _paddings.putAlias("ISO9797-1M1PADDING", "ISO97971PADDING");
        // "ISO97972PADDING" and "ISO7816-4PADDING" both compare equal to "ISO9797-1M2PADDING".
        _paddings.putAlias("ISO9797-1M2PADDING", "ISO97972PADDING");
        _paddings.putAlias("ISO9797-1M2PADDING", "ISO7816-4PADDING");
        // Both OAEP spellings compare equal to plain "OAEPPADDING".
        _paddings.putAlias("OAEPPADDING", "OAEPWITHSHA1ANDMGF1PADDING");
        _paddings.putAlias("OAEPPADDING", "OAEPWITHSHA-1ANDMGF1PADDING");
    }

    /**
     * An empty part means the part is absent. toString relies on this to decide which separators
     * to write.
     */
    private String _algorithm = "";

    private String _mode = "";

    private String _padding = "";

    private String _misc = "";

    /**
     * Creates a crypto transformation from a JCE algorithm name alias.
     * 
     * @param transformation A JCE algorithm name, e. g. "DES/CBC/PKCS5Padding".
     * @see javax.crypto.Cipher
     */
    public CipherTransformation(String transformation) {
        String legalTransformation = Util.assign(transformation);
        // A one-element array lets getNextToken advance the offset as an out value. A negative
        // value means no separator was left.
        int[] offset = new int[] { 0 };

        // For example, "DES/CBC/PKCS5Padding/x/y" gives algorithm DES, mode CBC, padding
        // PKCS5Padding and misc "x/y". "DES" alone leaves mode and padding empty.
        _algorithm = getNextToken(legalTransformation, offset, '/');
        if (offset[0] < 0) {
            return;
        }
        _mode = getNextToken(legalTransformation, offset, '/');
        if (offset[0] < 0) {
            return;
        }
        _padding = getNextToken(legalTransformation, offset, '/');
        if (offset[0] < 0) {
            return;
        }

        // Anything after the padding is kept as is
        _misc = legalTransformation.substring(offset[0]);
    }

    /**
     * Creates a crypto transformation from algorithm, mode and padding names.
     * 
     * @param algorithm The algorithm name. May be null.
     * @param mode The operation mode. May be null.
     * @param padding The padding name. May be null.
     */
    public CipherTransformation(String algorithm, String mode, String padding) {
        // This constructor never sets misc, so toString emits at most three parts.
        _algorithm = Util.assign(algorithm);
        _mode = Util.assign(mode);
        _padding = Util.assign(padding);
    }

    /**
     * Clones this object.
     * 
     * @return The clone.
     */
    @Override
    public Object clone() {
        // The class implements Cloneable, so super.clone does not throw here. The copy shares the
        // same immutable strings.
        Object result = null;

        try {
            result = super.clone();
        }
        catch (CloneNotSupportedException ex) {
        }

        return result;
    }

    /**
     * Gets the algorithm name.<BR>
     * 
     * @return The algorithm name which is part of the combination of algorithm,
     * mode, and padding.
     */
    public String getAlgorithm() {
        return _algorithm;
    }

    /**
     * Gets the operation mode aka cipher mode.
     * 
     * @return The operation (cipher) mode which is part of the combination
     * algorithm, mode, and padding.
     */
    public String getMode() {
        return _mode;
    }

    /**
     * Gets the padding.
     *
     * @return The padding which is part of the combination algorithm, mode, and
     * padding.
     */
    public String getPadding() {
        return _padding;
    }

    /**
     * Determines if the algorithm equals an expected value while ignoring upper
     * and lower case.
     * 
     * @param expectedAlgorithm The expected algorithm name.
     * 
     * @return True if the algorithm equals the expected value, false otherwise.
     */
    public boolean isAlgorithm(String expectedAlgorithm) {
        // The comparison goes through the algorithm aliases, so "desmac" matches "DES".
        return _algorithms.isSame(_algorithm, expectedAlgorithm);
    }

    /**
     * Determines if the mode equals an expected value while ignoring upper and
     * lower case.
     * 
     * @param expectedMode The expected operation mode (cipher mode).
     *
     * @return True if the mode equals the expected value, false otherwise.
     */
    public boolean isMode(String expectedMode) {
        // No mode aliases are registered, so this only ignores case.
        return _modes.isSame(_mode, expectedMode);
    }

    /**
     * Determines if the padding equals an expected value while ignoring upper
     * and lower case.
     *
     * @param expectedPadding The expected padding.
     *
     * @return True if the padding equals the expected value, false otherwise.
     */
    public boolean isPadding(String expectedPadding) {
        return _paddings.isSame(_padding, expectedPadding);
    }

    /**
     * Sets the algorithm name.
     * 
     * @param algorithm The algorithm name (part of the combination algorithm,
     * mode, and padding) or null.
     */
    public void setAlgorithm(String algorithm) {
        _algorithm = Util.assign(algorithm);
    }

    /**
     * Sets the operation mode aka cipher mode.
     * 
     * @param mode The operation (cipher) mode (part of the combination
     * algorithm, mode, and padding) or null.
     */
    public void setMode(String mode) {
        _mode = Util.assign(mode);
    }

    /**
     * Sets the padding.
     * 
     * @param padding The padding (part of the combination algorithm, mode, and
     * padding) or null.
     */
    public void setPadding(String padding) {
        _padding = Util.assign(padding);
    }

    /**
     * Returns a JCE crypto suite identifier.
     *
     * @return The JCE crypto suite identifier. Never null.
     */
    @Override
    public String toString() {
        StringBuffer temp = new StringBuffer(_algorithm);

        // The mode slot is written, even when empty, if a padding follows. This keeps positions
        // intact: algorithm DES with padding NoPadding and no mode gives "DES//NoPadding".
        if (_mode.length() > 0 || _padding.length() > 0) {
            temp.append('/').append(_mode);
        }
        if (_padding.length() > 0) {
            temp.append('/').append(_padding);
        }
        // Misc is only set after three separators were parsed, so the parts before it are already
        // in place.
        if (_misc.length() > 0) {
            temp.append('/').append(_misc);
        }

        return temp.toString();
    }

    /**
     * Gets the parts of the transformation.
     * 
     * @param transformation The transformation (algorithm, mode, and padding).
     * @param offset The next offset.
     * @param separator The separator.
     * 
     * @return The next token. If no more offset < 0.
     */
    private String getNextToken(String transformation, int[] offset, char separator) {
        String result;
        int savedOffset = offset[0];

        // Searches from the saved offset, which points just past the previous separator.
        offset[0] = transformation.indexOf(separator, savedOffset);

        if (offset[0] < 0) {
            // The last token takes the rest of the string, and the negative offset tells the
            // caller to stop.
            result = transformation.substring(savedOffset);
        }
        else {
            // Post-increment steps past the separator. For example, "DES/CBC" read from offset 0
            // returns "DES" and leaves the offset at 4.
            result = transformation.substring(savedOffset, offset[0]++);
        }

        return result;
    }
}
