/*
 * Generates the source of class gen.SelectApdu from a CommandApdu and writes it into a temporary
 * source folder. The source is compiled with the system Java compiler against the test class path
 * and loaded through a child class loader. Its main then runs with System.out captured. The
 * printed line must equal the original APDU's bytes, so the generated code has to rebuild the same
 * APDU.
 */
package com.melnerio.offcard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JavaCodeGenerationContext collects the source code of objects into a class with a main, which
 * compiles and runs.
 */
public class JavaCodeGenerationContextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void generatedClassCompilesAndRuns() throws Exception {
        JavaCodeGenerationContext context = new JavaCodeGenerationContext();
        // Package and class name have to match the folder gen, the file SelectApdu.java and the
        // name gen.SelectApdu loaded below.
        context.init("gen", "SelectApdu", "Sends a SELECT.", "Prints the APDU.");
        CommandApdu apdu = new CommandApdu(0x00, 0xA4, 0x04, 0x00, new Bytes("A000000003000000"), 0);
        // addImport returns the type name the code fragment then uses.
        String type = context.addImport(CommandApdu.class);
        // The exception ends up in the throws clause of main, which the assertion below checks.
        context.addException(java.io.IOException.class);
        // The context is passed to toSourceCode along with the fragment's own use of it.
        context.addCodeFragment(type + " apdu = " + apdu.toSourceCode(context) + ";\nSystem.out.println(apdu.toBytes());");
        String source = context.finish();
        assertTrue(source, source.contains("public static void main(String[] args) throws IOException {"));

        File sources = folder.newFolder("gen");
        File classes = folder.newFolder("classes");
        File file = new File(sources, "SelectApdu.java");
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        // The compiler's run returns 0 on success; the source is the assertion message so a
        // compile error can be read against it.
        assertEquals(source, 0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"), file.getPath()));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The test's class loader is the parent, so the generated class finds CommandApdu and
        // Bytes there; try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
            Method main = loader.loadClass("gen.SelectApdu").getMethod("main", String[].class);
            // System.out is redirected only around the invoke and restored in finally.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            // The cast to Object makes the empty array the single argument of main instead of the
            // varargs list.
            main.invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim removes the line break that println adds.
        assertEquals(apdu.toBytes().toString(), printed.toString("UTF-8").trim());
    }
}
