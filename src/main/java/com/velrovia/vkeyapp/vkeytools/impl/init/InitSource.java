/*
 * Names the component an initialization result came from.
 */
package com.velrovia.vkeyapp.vkeytools.impl.init;

public enum InitSource {
    CONSTRUCT,
    LOGUTILS,
    CYWALL;
}
