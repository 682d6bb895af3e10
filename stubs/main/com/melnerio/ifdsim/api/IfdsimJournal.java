// Stand-in for the IFDSIM simulator's client API (not served): the journal of the class-level IFDSIM instance.
package com.melnerio.ifdsim.api;

/**
 * Static access to the journal of the class-level instance ({@link Ifdsim}).
 */
public final class IfdsimJournal {

    private IfdsimJournal() {
    }

    private static IfdsimJournalInstance journal() {
        return new IfdsimJournalInstance(Ifdsim.instance());
    }

    public static void addComment(String comment) {
        journal().addComment(comment);
    }

    public static void save(String path) {
        journal().save(path);
    }

    public static void saveAsText(String path) {
        journal().saveAsText(path);
    }

    public static void saveAsHtml(String path) {
        journal().saveAsHtml(path);
    }
}
