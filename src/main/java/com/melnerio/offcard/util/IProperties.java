package com.melnerio.offcard.util;

import java.io.Serializable;
import java.util.EventListener;

/**
 * An easier to use extension to the <b>java.util.Properties</b> API.
 * Whenever values of modified this interface should notify listeners.
 */
public interface IProperties extends IXmlNsSerializable, Serializable, Cloneable {
  /**
   * Registers the specified listener.
   * 
   * @param listener_ The listener to be registered.
   */
  public void addListener(IPropertiesListener listener_);


  /**
   * Removes all properties entries. 
   *
   */
  public void clear();
  
  
  /**
   * Clones this IProperties instance. Listeners do not get cloned and are,
   * thus, not part of the clone.
   * 
   * @return The clone of this IProperties instance.
   */
  public Object clone();


  /**
   * Determines whether this IProperties instance contains the specified
   * property name.
   * 
   * @param propertyName_ The name of tested property.
   * 
   * @return true, if this IProperites instances contains the specified property
   *          or false if no property descriptor with the specified name could
   *          be found.
   */
  boolean containsKey(String propertyName_);
  
  
  /**
   * Convenience method to read the specified property as <b>boolean</b>.
   * The supported notations are:
   * <pre>
   *   "true"  == "1" == true == TRUE
   *   "false" == "0" == false || not set
   * </pre>
   * @param name_ Name of property.
   * @param defaultValue_ Default value if not set.
   * @return Boolean flag.
   * @throws IllegalArgumentException If the property value is not parseable as
   *  <b>boolean</b>.
   */
  public boolean getBooleanProperty(String name_, boolean defaultValue_);


  /**
   * Convenience method to read the specified property as <b>Bytes</b>.
   * The stored property string must be a hexadecimal string; whitespace in
   * the stored property string is automatically removed; whitespace in the
   * specified default value is retained.
   * 
   * @param name_ Name of property.
   * @param defaultValue_ Default value if not set.
   * 
   * @return Property value or default value.
   */
  public Bytes getBytesProperty(String name_, Bytes defaultValue_);


  /**
   * Convenience method to read the specified property as <b>hex integer</b>.
   * Supported notations are:
   * <pre>
   *   "0x31" == "0x031" == "0x0031" == "31"
   * </pre>
   * The decimal number will be shown
   * <table>
   *   <tr>
   *     <th>string</th>
   *     <th>number</th>
   *   </tr>
   *   <tr>
   *     <td>0x00</td>
   *     <td>0</td>
   *   </tr>
   *   <tr>
   *     <td>0x01</td>
   *     <td>1</td>
   *   </tr>
   *   <tr>
   *     <td>0x1F</td>
   *     <td>31</td>
   *   </tr>
   *   <tr>
   *     <td>0x00000001FF</td>
   *     <td>511</td>
   *   </tr>
   * </table>
   * <br>
   * @param name_ Name of property <b>name_</b>.
   * @param defaultValue_ Default value if <b>name_</b> is not set.
   * @return Hex Integer.
   * @throws IllegalArgumentException If the property value is not parseable as <b>hex interger</b>
   * number.
   */
  public int getHexIntProperty(String name_, int defaultValue_);


  /**
   * Convenience method to read the specified property as <b>integer</b>.
   * The following notations are supported:
   * ascii hex (0x...), decimal and ascii octal (0...). Unfortunately,
   * the java.lang.integer.parseInt accepts leading zeros in decimal
   * and octal notation. That said the following expressions are equal:
   * <pre>
   *   "2800" == "02800"
   * </pre>
   * In ascii hex notation the least significant digits determine the number.
   * <table>
   *   <tr>
   *     <th>string</th>
   *     <th>hex</th>
   *     <th>int</th>
   *   </tr>
   *   <tr>
   *     <td>0</td>
   *     <td>--</td>
   *     <td>0</td>
   *   </tr>
   *   <tr>
   *     <td>0x1</td>
   *     <td>1</td>
   *     <td>1</td>
   *   </tr>
   *   <tr>
   *     <td>0x10</td>
   *     <td>16</td>
   *     <td>16</td>
   *   </tr>
   *   <tr>
   *     <td>0x0001</td>
   *     <td>1</td>
   *     <td>1</td>
   *   </tr>
   *   <tr>
   *     <td>0x02A4</td>
   *     <td>2A4</td>
   *     <td>676</td>
   *   </tr>
   * </table>
   * <br>
   * @param name_ Name of property
   * @param defaultValue_ Default value if not set.
   * @return Integer.
   * @throws IllegalArgumentException If the property value is not parseable as <b>integer</b>.
   */
  public int getIntProperty(String name_, int defaultValue_);


  /**
   * Convenience method to read the specified property as <b>integer</b>.
   * The following notations are supported:
   * ascii hex (0x...), decimal and ascii octal (0...). Unfortunately,
   * the java.lang.integer.parseInt accepts leading zeros in decimal
   * and octal notation. That said the following expressions are equal:
   * <pre>
   *   "2800" == "02800"
   * </pre>
   * In ascii hex notation the least significant digits determine the number.
   * <table>
   *   <tr>
   *     <th>string</th>
   *     <th>hex</th>
   *     <th>int</th>
   *   </tr>
   *   <tr>
   *     <td>0</td>
   *     <td>--</td>
   *     <td>0</td>
   *   </tr>
   *   <tr>
   *     <td>0x1</td>
   *     <td>1</td>
   *     <td>1</td>
   *   </tr>
   *   <tr>
   *     <td>0x10</td>
   *     <td>16</td>
   *     <td>16</td>
   *   </tr>
   *   <tr>
   *     <td>0x0001</td>
   *     <td>1</td>
   *     <td>1</td>
   *   </tr>
   *   <tr>
   *     <td>0x02A4</td>
   *     <td>2A4</td>
   *     <td>676</td>
   *   </tr>
   * </table>
   * <br>
   * @param name_ Name of property.
   * @param defaultValue_ Default value if <b>name_</b> is not set.
   * @return Integer.
   * @throws IllegalArgumentException If the property value is not parseable as <b>integer</b>
   * number or not in the range 0 to bound_.
   */
  public int getIntProperty(String name_, int defaultValue_, int bound_);
  

  /**
   * StringUtility method to retrieve all property keys.
   * 
   * @return array of property keys .
   */
  public String[] getKeys();


  /**
   * Returns a user defined property.
   * 
   * Note:
   * a) value is converted using Object.toString()
   * b) default value is returned if the return value is null
   * 
   * @param name_ Name of property
   * @param defaultValue_ Default value if <b>name_</b> is not set.
   * @return Property value or default value
   */
  public String getProperty(String name_, Object defaultValue_);


  /**
   * Convenience method for quick getting a <b>String</b> property.
   * 
   * @param name_ Name of property.
   * @param defaultValue_ Default value if not set.
   * @return Property value or default value.
   */
  public String getStringProperty(String name_, String defaultValue_);


  /**
   * Checks whether this IProperties instance is empty.
   * 
   * @return True, if this IProperties instance is empty.
   */
  public boolean isEmpty();
  

  /**
   * Returns true, if this IProperties instance is modifiable, false otherwise.
   * 
   * @return True, if this IProperties instance is modifiable, false otherwise.
   */
  boolean isModifiable();


  /**
   * Removes the property with the given name from this IProperties instance.
   * Has no effect, if there is no property with the given name.
   * 
   * @param propertyName_ Name of property to be removed.
   * 
   * @return The removed property value.
   *
   * @exception IllegalStateException This IProperties instance doesn't allow to
   *                                 remove a property.
   */
  String remove(String propertyName_);


  /**
   * De-registers all previously registered listeners.
   */
  public void removeAllListeners();
  
  
  /**
   * Removes the specified listener.
   * 
   * @param listener_ The listener to be removed.
   * @return true, if the listener could be removed. false, if the listener
   *  was not registered.
   */
  public boolean removeListener(IPropertiesListener listener_);


  /**
   * Convenience method to store a <b>boolean</b> value.
   * 
   * @param name_ Name of property.
   * @param value_ Boolean value.
   */
  public void setBooleanProperty(String name_, boolean value_);
  
  
  /**
   * Convenience method to store a <b>Bytes</b> property value
   * properties value to hexadecimal String format and stores it (in upper case
   * format).
   * 
   * @param name_ Name of property.
   * @param value_  Property value.
   */
  public void setBytesProperty(String name_, Bytes value_);


  /**
   * Convenience method to store a hex integer property value.
   * The value will be stored in hexadecimal representation (e.g. "A4F4").
   * 
   * @param name_ Name of property.
   * @param value_ Property value.
   */
  public void setHexIntProperty(String name_, int value_);


  /**
   * Convenience method to store a <b>int</b> property value.
   * The value will be stored in hexadecimal representation (e.g. 0x12A4).
   * 
   * @param name_ Name of property.
   * @param value_ Property value.
   */
  public void setIntProperty(String name_, int value_);
  
  
  /**
   * Convenience method to store a <b>int</b> property value.
   * The value will be stored in hexadecimal representation (e.g. 0x12A4).
   * 
   * @param name_ Name of property.
   * @param value_ Property value.
   */
  public void setIntProperty(String name_, int value_, int bound_);

  /**
   * Untyped counterpart of getProperty, which reads the value back through toString() or returns
   * the default when it is absent.
   */
  void setProperty(String name_, Object value_);
  
  /**
   * Convenience method for quick setting a <b>String</b> property.
   * <b>value_==null</b> means 'property reset'.
   * 
   * @param name_  Name of property.
   * @param value_ Property value.
   */
  void setStringProperty(String name_, String value_);

  /**
   * Writes this instance's content as source code through the given generation context.
   */
  void toSourceCode(ICodeGenerationContext context_);

  /**
   * Returns an instance of this IProperties which is unmodifiable and not
   * associated with this instance: modifications on this instance are not
   * reflected by the returned instance.
   * 
   * @return Unmodifiable and not associated IProperties class.
   */
  public IProperties unmodifiable();


  /**
   * Listeners are tied to one instance; clone does not carry them over.
   */
  public interface IPropertiesListener extends EventListener {
    /**
     * Informs listener about new property values.
     * 
     * @param name_ Name of property.
     * @param oldValue_ Old value of property or null, if the property previously
     * didn't exist. 
     * @param newValue_ New value of property or null, if the property was removed.
     */
    public void propertyChanged(String name_, String oldValue_, String newValue_);
  }
}
