/*
 * Tests AidNameRegistry, a singleton that gives names to AIDs. It checks a name that is there from
 * the start, which Aid.toString also shows, and a user entry that survives save, reset and load
 * through a resource directory set in OffcardConfig.
 */
package com.melnerio.offcard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.OffcardConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class AidNameRegistryTest
{
    @After
    public void tearDown()
    {
        // Both singletons outlive the test, so the resource path and the registry contents are
        // reset for later tests, also after a failed assertion.
        OffcardConfig.getInstance().setResourcePath(null);
        AidNameRegistry.getInstance().reset();
    }

    @Test
    public void aidNameIsLookedUp() throws Exception
    {
        AidNameRegistry registry = AidNameRegistry.getInstance();
        assertEquals("Card Manager", registry.getName(new Bytes("A000000003000000")));
        assertEquals("Card Manager", new Aid("A000000003000000").toString());

        // The user's file is written, validated against the schemas and read back.
        File dir = Files.createTempDirectory("aidnames").toFile();
        // The path is set before register and save so the user's file is written into the
        // temporary directory.
        OffcardConfig.getInstance().setResourcePath(dir.getPath());
        registry.register("D276000085010100", "NDEF Tag Application");
        registry.save();
        registry.reset();
        // After reset the user entry is gone and getName answers with an empty string, not null.
        assertEquals("", registry.getName(new Bytes("D276000085010100")));
        registry.load();
        assertEquals("NDEF Tag Application", registry.getName(new Bytes("D276000085010100")));
        assertTrue(registry.equals());
    }
}
