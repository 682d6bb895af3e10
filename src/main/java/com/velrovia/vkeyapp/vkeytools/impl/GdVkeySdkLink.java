/*
 * Keeps a public, initially null reference to the SDK implementation, which setGdVkeySdkInterface
 * assigns and the getter returns.
 */
package com.velrovia.vkeyapp.vkeytools.impl;

import com.velrovia.vkeyapp.vkeytools.interfaces.LinkInterface;

public class GdVkeySdkLink implements LinkInterface {
    public GdVkeySdkImpl mGdVkeySdkInst;

    @Override
    public void setGdVkeySdkInterface(GdVkeySdkImpl GdVkeySdkInterface) {
        mGdVkeySdkInst = GdVkeySdkInterface;
    }

    @Override
    public GdVkeySdkImpl getGdVkeySdkInterface() {
        return mGdVkeySdkInst;
    }
}
