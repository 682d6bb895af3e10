/*
 * Null and empty checks that the task classes use for equality, hashing and listener delivery.
 */
package com.app.core.task.util;

/**
 * 提供空值与空数组检查
 */
public final class  ValueUtils {

	public static String NULL_SUFFIX=" cannot be null";
	public static String LENGTH_ZERO_SUFFIX=" length is zero";
	public static String SIZE_ZERO_SUFFIX=" size is zero";

	public static <T>boolean isNull(T value){
		if (value==null){
			return true;
		}
		return false;
	}

     /**
      * Elements are not inspected, so an array holding one null is non-empty.
      */
     public static <T>boolean isEmpty(T[] value){
          if (isNull(value)){
               return true;
          }
          if (value.length==0){
               return true;
          }
          return false;
     }
}
