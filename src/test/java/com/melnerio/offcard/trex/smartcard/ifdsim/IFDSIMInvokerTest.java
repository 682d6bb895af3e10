/*
 * Checks IFDSIMInvoker.invoke against a class built to offer misleading overloads. The call takes
 * a target, an expected result class or null, a method name and arguments.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import static org.junit.Assert.assertEquals;

import java.util.function.Consumer;

import org.junit.Test;

/**
 * The IFDSIM invoker calls the one method a call means among overloads: the boolean one for a
 * Boolean argument, the one returning a primitive for its wrapper class, and not the bridge method
 * of a generic interface.
 */
public class IFDSIMInvokerTest {

  /**
   * length(String) matches a String argument more closely but returns String, so a call expecting
   * Integer must pick length(Object) and its int result. Consumer<String> gives Api a bridge
   * accept(Object) next to accept(String).
   */
  public static class Api implements Consumer<String> {
    String accepted;

    public String set(boolean on) {
      return "on " + on;
    }

    public String set(String name) {
      return "name " + name;
    }

    public int length(Object value) {
      return 1;
    }

    public String length(String value) {
      return "text";
    }

    @Override
    public void accept(String value) {
      accepted = value;
    }
  }

  @Test
  public void overloadsAndBridges() {
    Api api = new Api();
    assertEquals("on true", IFDSIMInvoker.invoke(api, String.class, "set", Boolean.TRUE));
    assertEquals(Integer.valueOf(1), IFDSIMInvoker.invoke(api, Integer.class, "length", "card"));
    IFDSIMInvoker.invoke(api, null, "accept", "card");
    assertEquals("card", api.accepted);
  }
}
