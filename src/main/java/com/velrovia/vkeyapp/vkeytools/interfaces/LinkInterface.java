/*
 * Holds the SDK instance, which ResponseDispatcher reads on duplicate login.
 */
package com.velrovia.vkeyapp.vkeytools.interfaces;

import com.velrovia.vkeyapp.vkeytools.impl.GdVkeySdkImpl;

public interface LinkInterface {
    void setGdVkeySdkInterface(GdVkeySdkImpl gdVkeySdk);
    GdVkeySdkImpl getGdVkeySdkInterface();
}
