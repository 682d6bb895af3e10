// Stand-in for the IFDSIM simulator's client API (not served): the journal of an IFDSIM instance.
package com.melnerio.ifdsim.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The journal of an IFDSIM instance: comments and the data exchanged with its virtual cards.
 */
public class IfdsimJournalInstance {

    private final IfdsimInstance instance;

    /** @param instance the IFDSIM instance, {@code null} for the class-level one */
    public IfdsimJournalInstance(IfdsimInstance instance) {
        this.instance = instance;
    }

    public IfdsimInstance getIfdsimInstance() {
        return instance;
    }

    private IfdsimInstance target() {
        return instance != null ? instance : Ifdsim.instance();
    }

    public void startRecording() {
        synchronized (target()) {
            target().recording = true;
        }
    }

    public void stopRecording() {
        synchronized (target()) {
            target().recording = false;
        }
    }

    public void addComment(String comment) {
        target().addComment(comment);
    }

    public void save(String path) {
        write(path, lines());
    }

    public void saveAsText(String path) {
        write(path, lines());
    }

    public void saveAsHtml(String path) {
        List<String> html = new ArrayList<>();
        html.add("<html><body><pre>");
        for (String line : lines()) {
            html.add(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        html.add("</pre></body></html>");
        write(path, html);
    }

    private List<String> lines() {
        synchronized (target()) {
            return new ArrayList<>(target().journal);
        }
    }

    private static void write(String path, List<String> lines) {
        try {
            Files.write(Paths.get(path), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("failed to save journal " + path, e);
        }
    }
}
