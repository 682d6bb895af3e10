/*
 * Static null and emptiness checks for objects, arrays, collections, strings and byte arrays. The
 * check*NotNull methods return their argument or throw NullPointerException, even when the problem
 * is zero length. The *IsNull methods return true for null or empty input instead of throwing. The
 * throwing array, collection and string checks call checkObjectNotNull first, so null gets the
 * generic reference message and empty input gets a message naming the runtime class.
 */
package com.velrovia.vkeyapp.vkeytools.utils;

import java.util.Collection;

public class CheckNull {

    /**
     * These suffixes are public and non-final, so any caller can change the exception messages
     * built below.
     */
    public static String REFERENCE_NULL = " cannot be null";
    public static String LENGTH_NULL = " length is zero";
    public static String SIZE_NULL = " size is zer";
    // 校验对像非空
   public static <T> T checkObjectNotNull(T paramT) {
        if (paramT == null) {
            throw new NullPointerException("reference " + REFERENCE_NULL);
        }
        return paramT;
    }

    public static <T> boolean objectIsNull(T obj){
        return (null == obj);
    }
    // 校验数组非空
    public static <T> T[] checkArrayNotNull(T[] paramArrayOfT) {
        checkObjectNotNull(paramArrayOfT);
        if (paramArrayOfT.length == 0) {
            throw new NullPointerException(
                    paramArrayOfT.getClass().getName() + LENGTH_NULL);
        }
        return paramArrayOfT;
    }

    // 校验集合非空
    public static <T> Collection<T> checkCollectionNotNull(
            Collection<T> paramCollection) {
        checkObjectNotNull(paramCollection);
        if (paramCollection.size() == 0) {
            throw new NullPointerException(paramCollection.getClass().getName()
                    + SIZE_NULL);
        }
        return paramCollection;
    }

    // 校验集合是否空值
    public static <T> boolean collectionIsNull(Collection<T> paramCollection) {
        if (objectIsNull(paramCollection) == true)
            return true;
        if (paramCollection.size() == 0)
            return true;
        return false;
    }

    // 校验数组是否为null
    public static <T> boolean arrayIsNull(T[] array) {
        if (objectIsNull(array) == true)
            return true;
        if (array.length == 0)
            return true;
        return false;
    }

    // 校验字符串非空, 参数在条件下校验时去除空格
    public static String checkStringNotNull(String paramString) {
        return checkStringNotNull(paramString,false);
    }


    /**
     * Trimming happens before the length test and the trimmed string is returned. With bTrim true,
     * "  ab " yields "ab" and "   " throws; with bTrim false, "   " passes unchanged.
     */
    public static String checkStringNotNull(String paramString, boolean bTrim) {
        checkObjectNotNull(paramString);
        if(true==bTrim){
            paramString = paramString.trim();
        }
        if (paramString.length() == 0) {
            throw new NullPointerException(
                    paramString.getClass().getName() + LENGTH_NULL);
        }
        return paramString;
    }

    // 校验字符串否为null， 参数在条件下校验时去除空格
    public static boolean stringIsNull(String str, boolean bTrim) {
        if (objectIsNull(str) == true)
            return true;
        if(true==bTrim){
            str = str.trim();
        }
        if (str.length() == 0)
            return true;
        return false;
    }

    public static boolean stringIsNull(String str) {
        return stringIsNull(str,false);
    }

    public static boolean byteArrayIsNull(byte[] bytes) {
        if(null==bytes) return true;
        if (bytes.length == 0) {
            return true;
        }
        return false;
    }
}
