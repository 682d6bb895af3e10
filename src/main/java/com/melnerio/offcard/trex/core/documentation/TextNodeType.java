/*
 * Defines the node kinds of the documentation text tree; the classification methods test ordinal
 * ranges, so the constants must stay grouped in this order: printable leaves, then styles, then
 * hyperlink and structures.
 */
package com.melnerio.offcard.trex.core.documentation;

public enum TextNodeType {

    // printable types: 
    TEXT,
    SPACE,
    // style types: 
    BOLD,
    ITALIC,
    UNDERLINED,
    CODE,
    // hyperlink and structural types: 
    HYPERLINK,
    PARAGRAPH,
    LIST,
    NUMBERED_LIST_ITEM,
    UNNUMBERED_LIST_ITEM,
    TABLE,
    TABLE_ROW,
    TABLE_ROW_ELEMENT;

    boolean isPrintable() {
        // HYPERLINK also counts as printable, so it stays inside paragraphs.
        return (this.ordinal() <= TextNodeType.SPACE.ordinal() || this == TextNodeType.HYPERLINK);
    }

    boolean isTag() {
        return (this.ordinal() > TextNodeType.SPACE.ordinal());
    }

    boolean isStyle() {
        return (this.ordinal() > TextNodeType.SPACE.ordinal() && this.ordinal() < TextNodeType.HYPERLINK.ordinal());
    }

    boolean isStructural() {
        return (this.ordinal() > TextNodeType.HYPERLINK.ordinal());
    }

    boolean mayBeEmpty() {
        return (this == TextNodeType.TABLE_ROW_ELEMENT);
    }
}
