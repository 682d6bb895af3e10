package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * This abstract class implements the functionality that is common
 * across different types of symmetric keys.
 */
abstract public class SecretKey extends com.melnerio.offcard.crypto.Key
    implements ISecretKey
{
    protected Bytes _value;

    /**
     * The key type comes from the subclass through getKeyType, and the single value is the only
     * key data.
     */
    public GenericKey toGenericKey()
    {
        return new GenericKey(getKeyType(), _value, _name);
    }

    /**
     * The value is cloned so the copy does not share it. A null value stays null.
     */
    public Object clone()
    {
        SecretKey ret = (SecretKey) super.clone();
        if(_value != null)
            ret._value = (Bytes) _value.clone();

        return ret;
    }

    public Bytes getValue()
    {
        return _value;
    }

    /**
     * This method will return the sourcecode neccessary to instantiate the object
     * @param generationContext used for the renaming of already imported classes
     * @return the sourcecode as string
     */
    public String toSourceCode(ICodeGenerationContext generationContext)
    {
        String className = generationContext.addImport(this.getClass());

        StringBuffer sourceCode = new StringBuffer();

        // The generated text is a complete statement calling a one-argument constructor and ending
        // in ";" and CRLF. The name is not included, and _value must not be null.
        sourceCode.append("new ").append(className).append("(");
        sourceCode.append(_value.toSourceCode(generationContext)).append(");\r\n");

        return sourceCode.toString();
    }

    /**
     * This method creates a textual representation of this SecretKey object that
     * is suitable for use with runtime debugging.
     *
     * @return Textual representation of this SecretKey object
     */
    public String toString()
    {
        BasicBytesFormatter bytesFormatter = new BasicBytesFormatter();
        bytesFormatter.setBytesPerLine(16);
        bytesFormatter.setLineSeparator("\r\n");

        StringBuffer ret = new StringBuffer(super.toString());
        // Unlike clone, there is no null check here: _value must be set or this throws a
        // NullPointerException.
        ret.append(_value.toString(bytesFormatter)).append("\r\n");

        return ret.toString();
    }
}
