package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Container class for all managed card property types and its management.
 *
 */
public class CardPropertyTypes
{
  /**
   * DesAlgorithmId.
   */
  public static final String DesAlgorithmId = "DesAlgorithmId";

  /**
   * The TreeMap keeps keys in natural string order, which getCardPropertyKeys returns.
   */
  private static final Map _types;

  static
  {
    _types = new TreeMap();
    // A DES algorithm ID value must be exactly one byte long, since minimum and maximum are both
    // 1.
    _types.put(DesAlgorithmId,
               new BytesCardPropertyType("DES algorithm ID",
                                          1, 1));
  }

  /**
   * Get all card property keys of managed card property types.
   * @return the keys of the managed types
   */
  public static String[] getCardPropertyKeys()
  {
    Set keys = _types.keySet();
    // Returns a new array on each call; changing it does not affect the registered types.
    return (String[]) keys.toArray(new String[keys.size()]);
  }

  /**
   * Get the managed card property type for a given key.
   * @param key a valid card property key
   * @return card property type for the given key
   * @see #getCardPropertyKeys()
   */
  public static ICardPropertyType getCardPropertyType(String key)
  {
    // Unknown keys give null, not an exception.
    return (ICardPropertyType) _types.get(key);
  }

  /**
   * Common root interface for card property types.
   * @see CardPropertyType
   * @see BytesCardPropertyType
   */
  public static interface ICardPropertyType
  {
    /**
     * Get the name of the card property type.
     * @return the card property type name
     */
    String getName();
  }

  /**
   * Standard implementation of a common ICardPropertyType.
   * @see BytesCardPropertyType
   */
  public static abstract class CardPropertyType
                              implements ICardPropertyType
  {
    private String _name;

    /**
     * Create a new card property type with a given name.
     * @param name the new card property type's name
     */
    public CardPropertyType(String name)
    {
      super();
      _name = Util.assign(name);
    }

    // ICardPropertyType
    public String getName()
    {
      return _name;
    }
  }

  /**
   * Byte array card property type. Card property value of
   * this type must have a length of minimally <code>minLength</code> and
   * maximally <code>maxLength</code>.
   */
  public static class BytesCardPropertyType
                              extends CardPropertyType
  {
    /**
     * Inclusive bounds on the value length in bytes.
     */
    private int _minLength;
    private int _maxLength;

    /**
     * Create a new byte array type instance.
     * @param name the name of the card property type
     * @param minLength minimal length of such card property
     * @param maxLength maximal length of such card property
     */
    public BytesCardPropertyType(String name,
                                 int minLength,
                                 int maxLength)
    {
      super(name);
      _minLength = minLength;
      _maxLength = maxLength;
    }

    /**
     * Get the minimum length of such byte array card property type.
     * No card property value may have less bytes assigned to it.
     * @return minimal length of a value
     */
    public int getMinLength()
    {
      return _minLength;
    }

    /**
     * Get the maximum length of such byte array card property type.
     * No card property value may have more bytes assigned to it.
     * @return maximal length of a value
     */
    public int getMaxLength()
    {
      return _maxLength;
    }
  }
}
