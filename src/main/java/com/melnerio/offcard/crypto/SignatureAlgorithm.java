package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Util;

import java.io.Serializable;

/**
 * This class represents a digital signature algorithm. An algorithm
 * is represented by the construct:
 * <br>
 * Digest with Encryption and Padding
 * <br>
 * where "Digest" is the digest algorithm, "Encryption" the encryption
 * algorithm and "Padding" the padding scheme. Encryption and padding
 * are optional. An instance of this class can be created in one of
 * two ways:
 * <br>
 * <ul>
 *    <li><b>SignatureAlgorithm(digest)</b>
 *    <li><b>SignatureAlgorithm(digest, encryption, padding)</b>
 * </ul>
 * <br>
 * In the latter case any or all three parameters arguments may evaluate
 * to an empty string.
 */
public class SignatureAlgorithm
    implements Serializable, Cloneable
{
    /**
     * For version control of serialised objects.
     */
    private static final long serialVersionUID = -8597171216637501969L;
    /**
     * The name of the digest algorithm.
     */
    private String _digest = "";
    /**
     * The name of the encryption algorithm.
     */
    private String _encryption = "";
    /**
     * The name of the padding scheme.
     */
    private String _padding = "";

    /**
     * This constructor builds a new SignatureAlgorithm object based on the
     * provided algorithm string.
     *
     * @param algorithm String describing the signature algorithm
     */
    public SignatureAlgorithm(String algorithm)
    {
        algorithm = Util.assign(algorithm);
        // A one-element array lets getNextToken both return the token and move the position. A
        // negative position means no further separator was found.
        int[] i = new int[] { 0 };

        // Example: "SHA1withRSAandPKCS1" gives digest "SHA1", encryption "RSA" and padding
        // "PKCS1". Separators match case-sensitively at their first occurrence, so "SHA1WithRSA"
        // stays whole as the digest.
        _digest = getNextToken(algorithm, i, "with");
        if(i[0] < 0)
            return;

        // For "SHA1withRSA" no "and" follows, so encryption becomes "RSA" and padding keeps its ""
        // default.
        _encryption = getNextToken(algorithm, i, "and");
        if(i[0] < 0)
            return;

        // i[0] already points just past "and", so the rest of the string is the padding.
        _padding = algorithm.substring(i[0]);
    }

    /**
     * This constructor builds a new SignatureAlgorithm object based on the
     * provided algorithm components.
     *
     * @param digest Name of a digest algorithm
     * @param encryption Name of a symmetric encryption algorithm
     * @param padding Name of a padding scheme
     */
    public SignatureAlgorithm(String digest, String encryption, String padding)
    {
        _digest = Util.assign(digest);
        _encryption = Util.assign(encryption);
        _padding = Util.assign(padding);
    }

    /**
     * This method allows the SignatureAlgorithm object to be cloned.
     *
     * @return Clone of the SignatureAlgorithm object
     */
    public Object clone()
    {
        // A shallow copy is enough because all fields are immutable Strings. The class implements
        // Cloneable, so super.clone does not throw here.
        SignatureAlgorithm ret = null;

        try
        {
            ret = (SignatureAlgorithm) super.clone();
        }
        catch(CloneNotSupportedException ex)
        { /* Ignore */ };

        return ret;
    }

    /**
     * This method returns the name of the digest algorithm.
     *
     * @return Name of the digest algorithm
     */
    public String getDigest()
    {
        return _digest;
    }

    /**
     * This method returns the name of the encryption algorithm.
     *
     * @return Name of the encryption algorithm
     */
    public String getEncryption()
    {
        return _encryption;
    }

    /**
     * This method returns the name of the padding scheme.
     *
     * @return Name of the padding scheme
     */
    public String getPadding()
    {
        return _padding;
    }

    /**
     * This method returns true if the digest algorithm is of type digest.
     *
     * @param digest Name of a digest algorithm
     * @return true digest is of type digest
     * @return false Otherwise
     */
    public boolean isDigest(String digest)
    {
        // Exact, case-sensitive comparison. A null argument gives false.
        return _digest.equals(digest);
    }

    /**
     * This method returns true if the encryption algorithm is of type
     * encryption.
     *
     * @param encryption Type of encryption algorithm
     * @return true encryption is of type encryption
     * @return false Otherwise
     */
    public boolean isEncryption(String encryption)
    {
        return _encryption.equals(encryption);
    }

    /**
     * This method returns true if the padding scheme is of type padding.
     *
     * @param padding Type of padding
     * @return true padding is of type padding
     * @return false Otherwise
     */
    public boolean isPadding(String padding)
    {
        return _padding.equals(padding);
    }

    /**
     * This method changes the name of the digest algorithm.
     *
     * @param digest Name of the digest algorithm
     */
    public void setDigest(String digest)
    {
        _digest = Util.assign(digest);
    }

    /**
     * This method changes the name of the encryption algorithm.
     *
     * @param encryption Name of the encryption algorithm
     */
    public void setEncryption(String encryption)
    {
        _encryption = Util.assign(encryption);
    }

    /**
     * This method changes the name of the padding scheme.
     *
     * @param padding Name of the padding scheme
     */
    public void setPadding(String padding)
    {
        _padding = Util.assign(padding);
    }

    /**
     * This method returns a textual representation of the signature algorithm.
     *
     * @return Textual representation of the signature algorithm
     */
    public String toString()
    {
        StringBuffer ret = new StringBuffer(_digest);

        // An empty part is left out together with its separator. With an empty encryption but a
        // padding set, a result such as "SHA1andPKCS1" is read back by the one-string constructor
        // as a digest only.
        if(_encryption.length() > 0)
            ret.append("with").append(_encryption);

        if(_padding.length() > 0)
            ret.append("and").append(_padding);

        return ret.toString();
    }

    /**
     * Returns the text from i[0] up to the separator and moves i[0] past it,
     * or returns the rest of the string and sets i[0] negative if there is none.
     */
    private static String getNextToken(String algorithm, int[] i, String separator)
    {
        int idx = i[0];

        // Example: for "SHA1withRSA", i[0] = 0 and "with", indexOf gives 4. The token is "SHA1"
        // and i[0] becomes 8, the start of "RSA".
        i[0] = algorithm.indexOf(separator, idx);
        // When there is no separator, the rest of the string is the token and i[0] stays negative
        // to tell the caller to stop.
        if(i[0] < 0)
            return algorithm.substring(idx);

        String ret = algorithm.substring(idx, i[0]);
        i[0] += separator.length();
        return ret;
    }
}
