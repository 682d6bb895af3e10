/*
 * Builds DER length fields as byte arrays. Lengths up to 127 use a single byte, 128 to 255 get an
 * 0x81 prefix, and larger lengths get 0x80 combined with the count of length bytes, followed by
 * those bytes in big-endian order. The minimal big-endian bytes come from intToByteArray with
 * leading zeros stripped, and combineByteArrays joins the prefix to them. hexString2ByteArray is a
 * separate helper for turning hex text into bytes.
 */
package com.melnerio.offcard.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class calculates the DER length of a given piece of data.
 */
public class DerLength
{

  public static byte[] getDERCodedLength(int length_) throws IOException
  {
    byte[] retVal = null;

    // Minimal big-endian bytes; zero strips to an empty array, which is why the zero case below
    // returns one zero byte.
    byte[] lengthBytes = intToByteArray(length_, true);

    // Worked cases: 200 gives C8, prefixed to 81 C8; 300 gives 01 2C, and 0x80 | 2 = 0x82 gives 82
    // 01 2C.
    if(length_ <= 127)
    {
      /* Just return it */
      retVal = (length_ == 0) ? new byte[1] : lengthBytes;
    }
    else if((length_ >= 128) && (length_ <= 255))
    {
      /* Need to return 0x81 in the first byte */
      retVal = combineByteArrays(hexString2ByteArray("81"), lengthBytes);
    }
    else if(length_ > 255)
    {
      /* Need to return 0x80 plus the number of length bytes in the first byte */
      retVal = combineByteArrays(new byte[] { (byte) (0x80 | lengthBytes.length) }, lengthBytes);
    }
    else
    {
      throw new IllegalArgumentException("Invalid Length. Can not be converted to DER encoding");
    }

    return retVal;
  }

  public static byte[] hexString2ByteArray(String hexString_)
  {
    // An odd-length string is only reported on the error stream; conversion continues, and the
    // integer division below drops the last character.
    if(hexString_.length() %2 != 0)
    {
      try
      {
        throw new Exception("Could not convert " + hexString_ + " to byte array: string length is " 
              + hexString_.length() + " but must be even");
        
      }
      catch(Exception exception_)
      {
        exception_.printStackTrace();
      }
    }
    byte[] retval = new byte[hexString_.length()/2];
    
    for (int i = 0; i < hexString_.length()/2; i++)
    {
      // Each pair of hex digits is parsed base 16, and the byte cast keeps the low 8 bits, so "ff"
      // becomes -1. A non-hex pair throws NumberFormatException.
      retval[i]=(byte) Integer.parseInt(hexString_.substring(i*2,i*2+2).toLowerCase(), 16);
    }
    return retval;
  }

  /**
   * Concatenates the arrays in argument order. IOException is declared only because
   * OutputStream.write(byte[]) declares it.
   */
  public static byte[] combineByteArrays(byte[] array1_, byte[] array2_) throws IOException
  {
    byte[] tmpArray = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    baos.write(array1_);
    baos.write(array2_);

    tmpArray = baos.toByteArray();

    return tmpArray;
  }

  public static byte[] combineByteArrays(byte[] array1_, byte[] array2_, byte[] array3_) throws IOException
  {
    byte[] tmpArray = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    baos.write(array1_);
    baos.write(array2_);
    baos.write(array3_);

    tmpArray = baos.toByteArray();

    return tmpArray;
  }

  public static byte[] combineByteArrays(byte[] array1_, byte[] array2_, byte[] array3_, byte[] array4_) throws IOException
  {
    byte[] tmpArray = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    baos.write(array1_);
    baos.write(array2_);
    baos.write(array3_);
    baos.write(array4_);

    tmpArray = baos.toByteArray();

    return tmpArray;
  }
  
  public static byte[] intToByteArray(int int_, boolean stripLeadingZeros_)
  {
    byte[] retval = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(baos);

    try
    {
      // The int is widened to long and written as 8 big-endian bytes, so an unstripped result is
      // always 8 bytes long; for example, 300 becomes 00 00 00 00 00 00 01 2C.
      dataOutputStream.writeLong((long) int_);
      dataOutputStream.close();
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }

    if(stripLeadingZeros_)
    {
      retval = stripLeadingZeroes(baos.toByteArray());
    }
    else
    {
      retval = baos.toByteArray();
    }


    return retval;
  }

  /**
   * Drops leading zero bytes only; interior zeros stay, and an all-zero input yields an empty
   * array.
   */
  public static byte[] stripLeadingZeroes(byte[] byteArray_)
  {
    /* Get the leading zeros */
    int i = 0;
    while(i < byteArray_.length)
    {
      if(byteArray_[i] != (byte) 0x00)
      {
        break;
      }
      i++;
    }

    byte[] retval = new byte[byteArray_.length - i];

    System.arraycopy(byteArray_, i, retval, 0, retval.length);

    return retval;
  }
}
