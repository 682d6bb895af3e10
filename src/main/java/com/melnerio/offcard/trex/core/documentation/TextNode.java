/*
 * Builds and normalizes a tree of documentation text, where TEXT and SPACE nodes are leaves and
 * every other type is a container for styles, hyperlinks, paragraphs, lists and tables, with a
 * null type marking the root. The package-private constructors and add build the tree, and add
 * tidies redundant spaces and empty nodes as it goes. optimize then rewrites the whole tree in a
 * fixed order of passes that flatten repeated styles, move block structures out of hyperlinks,
 * lists and tables, split paragraphs around non-inline content, push styles inside structures and
 * drop empty containers. seal finally freezes every child list, after which readers use the type
 * predicates, getDirectText, findChildNode and iteration.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Iterating a node yields its direct children in order; the root and all tag nodes can be
 * iterated, TEXT and SPACE leaves cannot.
 */
public final class TextNode implements Iterable<TextNode> {

    /**
     * Null only for the root. Not final because list normalization retypes list items in place.
     */
    private TextNodeType nodeType;
    /**
     * Text of a TEXT leaf; for a HYPERLINK, the text of the first TEXT node passed to add while
     * this was still null, otherwise null.
     */
    private String directText;
    /**
     * Null for TEXT and SPACE leaves; an ArrayList for the root and tag nodes until seal swaps in
     * an unmodifiable view.
     */
    private List<TextNode> childNodes;

    /**
     * Creates the root (null type) or a tag node; TEXT is refused here because a text leaf needs
     * its string. SPACE passes but gets no child list, so it acts as a leaf.
     */
    TextNode(TextNodeType nodeType) {
        if (nodeType == TextNodeType.TEXT) {
            throw new IllegalArgumentException();
        } else {
            this.nodeType = nodeType;
        }
        if (nodeType == null || nodeType.isTag()) {
            this.childNodes = new ArrayList<TextNode>();
        }
    }

    /**
     * Creates a TEXT leaf. A lone space is kept as is and anything else is trimmed, so "  foo " is
     * stored as "foo"; a null text fails with NullPointerException.
     */
    TextNode(String text) {
        this.nodeType = TextNodeType.TEXT;
        this.directText = text.equals(" ") ? text : text.trim();
    }

    public TextNodeType getType() {
        return this.nodeType;
    }

    /**
     * Returns the stored text for TEXT and HYPERLINK (null for a hyperlink that never received
     * text), a space for SPACE, and an empty string for the root and all other types.
     */
    public String getDirectText() {
        if (this.nodeType != null) {
            switch (this.nodeType) {
            case TEXT:
            case HYPERLINK:
                return this.directText;
            case SPACE:
                return " ";
            }
        }
        return "";
    }

    public boolean isRoot() {
        return (this.nodeType == null);
    }

    public boolean isText() {
        return (this.nodeType == TextNodeType.TEXT);
    }

    public boolean isSpace() {
        return (this.nodeType == TextNodeType.SPACE);
    }

    public boolean isBold() {
        return (this.nodeType == TextNodeType.BOLD);
    }

    public boolean isItalic() {
        return (this.nodeType == TextNodeType.ITALIC);
    }

    public boolean isUnderlined() {
        return (this.nodeType == TextNodeType.UNDERLINED);
    }

    public boolean isCode() {
        return (this.nodeType == TextNodeType.CODE);
    }

    public boolean isHyperlink() {
        return (this.nodeType == TextNodeType.HYPERLINK);
    }

    public boolean isParagraph() {
        return (this.nodeType == TextNodeType.PARAGRAPH);
    }

    public boolean isList() {
        return (this.nodeType == TextNodeType.LIST);
    }

    public boolean isNumberedListItem() {
        return (this.nodeType == TextNodeType.NUMBERED_LIST_ITEM);
    }

    public boolean isUnnumberedListItem() {
        return (this.nodeType == TextNodeType.UNNUMBERED_LIST_ITEM);
    }

    public boolean isTable() {
        return (this.nodeType == TextNodeType.TABLE);
    }

    public boolean isTableRow() {
        return (this.nodeType == TextNodeType.TABLE_ROW);
    }

    public boolean isTableRowElement() {
        return (this.nodeType == TextNodeType.TABLE_ROW_ELEMENT);
    }

    /**
     * The root is neither printable, a style nor structural, yet it counts as a container; these
     * predicates follow the ordinal groups of TextNodeType.
     */
    public boolean isPrintable() {
        return (this.nodeType != null ? this.nodeType.isPrintable() : false); 
    }

    public boolean isContainer() {
        return (this.nodeType != null ? this.nodeType.isTag() : true); 
    }

    public boolean isStyle() {
        return (this.nodeType != null ? this.nodeType.isStyle() : false);
    }

    public boolean isStructural() {
        return (this.nodeType != null ? this.nodeType.isStructural() : false);
    }

    /**
     * True only for a container with no children and no direct text; TEXT and SPACE leaves are
     * never empty, and a HYPERLINK whose text was absorbed is not empty either.
     */
    private boolean isEmpty() {
        return ((this.directText == null) && this.isContainer() && (this.childNodes.isEmpty()));
    }

    /**
     * Searches all descendants reachable through containers and reports whether any container
     * among them has one of the given types; leaf nodes never match, and every child is visited
     * even after a hit.
     */
    private boolean containsStructure(TextNodeType... textNodeTypes) {
        boolean contains = false;
        List<TextNodeType> nodeTypes = Arrays.asList(textNodeTypes);
        if (this.isContainer())
            for (TextNode childNode : this.childNodes) {
                contains |= (childNode.isContainer() && (nodeTypes.contains(childNode.nodeType) || childNode.containsStructure(textNodeTypes)));
            }
        return contains;
    }

    /**
     * Looks at the direct children first and returns the first whose type is listed; only then
     * searches each child's subtree in order by the same rule, returning null when nothing matches
     * or this is a leaf. Calling it with no types makes EnumSet.copyOf throw
     * IllegalArgumentException.
     */
    public TextNode findChildNode(TextNodeType... textNodeTypes) {
        EnumSet<TextNodeType> childNodeTypes = EnumSet.copyOf(Arrays.asList(textNodeTypes));
        TextNode childNode, grandChildNode;
        if (this.isContainer()) {
            for (Iterator<TextNode> iterator = this.childNodes.iterator(); iterator.hasNext();) {
                childNode = iterator.next();
                if (childNodeTypes.contains(childNode.nodeType)) {
                    return childNode;
                }
            }
            for (Iterator<TextNode> iterator = this.childNodes.iterator(); iterator.hasNext();) {
                childNode = iterator.next();
                if ((grandChildNode = childNode.findChildNode(textNodeTypes)) != null) {
                    return grandChildNode;
                }
            }
        }
        return null;
    }

    @Override
    public Iterator<TextNode> iterator() {
        if (this.childNodes != null) {
            return this.childNodes.iterator();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public String toString() {
        if (this.nodeType != null) {
            switch (this.nodeType) {
            case TEXT:
                return this.directText;
            case SPACE:
                return " ";
            }
        }
        StringBuilder result = new StringBuilder(this.nodeType != null ? this.nodeType.name() : "<root>").append('[');
        if (this.isHyperlink()) {
            result.append(this.directText).append(' ');
        }
        for (Iterator<TextNode> i = this.iterator(); i.hasNext();) {
            result.append(i.next().toString());
        }
        return result.append(']').toString();
    }

    /**
     * Appends newNode to this container and returns this so calls can be chained. A trailing space
     * inside newNode is cut first; then a space is skipped when this has no children or ends in a
     * space or structural node, the first TEXT added to a text-less HYPERLINK becomes its direct
     * text instead of a child, and an empty container is skipped unless its type may be empty, as
     * TABLE_ROW_ELEMENT may.
     */
    TextNode add(TextNode newNode) {
        // Reading the child list here makes add on a TEXT or SPACE leaf fail with
        // NullPointerException; the value itself is recomputed before each use.
        int lastIndex = this.childNodes.size() - 1;
        if (newNode == this) {
            throw new IllegalArgumentException();
        }
        // Only one trailing space is removed, e.g. BOLD["a", space] arrives as BOLD["a"].
        if ((newNode.childNodes != null) && (lastIndex = (newNode.childNodes.size() - 1)) >= 0) {
            if (newNode.childNodes.get(lastIndex).isSpace()) {
                newNode.childNodes.remove(lastIndex);
            }
        }
        if ((newNode.isSpace() &&
             (this.childNodes.size() <= 0 ||
              this.childNodes.get(lastIndex = this.childNodes.size() - 1).isSpace() ||
              this.childNodes.get(lastIndex).isStructural()))) {
            // do not insert duplicate spaces or before a new block structure
        } else if (this.isHyperlink() && this.directText == null && newNode.isText()) {
            this.directText = newNode.directText;
        } else if (newNode.isEmpty() && !newNode.nodeType.mayBeEmpty()) {
            // do not insert useless empty nodes
        } else {
            // A structural node replaces a space that ends the list, so a PARAGRAPH added after
            // "a" and a space follows "a" directly.
            if (newNode.isStructural() && (lastIndex = this.childNodes.size() - 1) >= 0 && this.childNodes.get(lastIndex).isSpace()) {
                this.childNodes.remove(lastIndex);
            }
            this.childNodes.add(newNode);
        }
        return this;
    }

    /**
     * Normalizes a finished tree; run it on the root before seal, since every pass edits child
     * lists in place. removeEmptyNodes comes last so it also drops containers emptied by the
     * passes before it.
     */
    void optimize() {
        this.fixStyleInSameStyle();
        this.ensureHyperlinkConsistency();
        this.ensureListConsistency();
        this.ensureTableConsistency();
        this.ensureParagraphConsistency();
        this.moveStyleIntoStructures();
        this.removeEmptyNodes();
    }

    /**
     * Trims and freezes every child list, depth first. Any later add or optimize fails with
     * UnsupportedOperationException, and seal may run only once, since a second call meets the
     * unmodifiable view and fails the ArrayList cast.
     */
    void seal() {
        if (this.isContainer()) {
            ((ArrayList<TextNode>) this.childNodes).trimToSize();
            this.childNodes = Collections.unmodifiableList(this.childNodes);
            for (TextNode childNode : this) {
                childNode.seal();
            }
        }
    }

    /**
     * For every style child, removes copies of that same style nested anywhere below it, e.g.
     * BOLD["a", BOLD["b"]] becomes BOLD["a", "b"]; non-style children are searched recursively for
     * styles in turn.
     */
    private void fixStyleInSameStyle() {
        if (this.isContainer()) {
            for (TextNode childNode : this.childNodes) {
                if (childNode.isStyle()) {
                    childNode.unwrapStyle(childNode.nodeType);
                } else {
                    childNode.fixStyleInSameStyle();
                }
            }
        }
    }

    /**
     * Replaces each descendant of the given type with its own children, in place, keeping their
     * order.
     */
    private void unwrapStyle(TextNodeType textNodeType) {
        TextNode childNode;
        if (this.isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                childNode = this.childNodes.get(i);
                if (childNode.nodeType == textNodeType) {
                    // E.g. with BOLD, children ["a", BOLD["b", "c"], "d"] become ["a", "b", "c",
                    // "d"]; a nested BOLD among the spliced children is unwrapped when the loop
                    // reaches it.
                    childNode = this.childNodes.remove(i);
                    // revisit the unwrapped children at the same position
                    this.childNodes.addAll(i--, childNode.childNodes);
                    continue;
                }
                // Non-matching children are searched below, since matches may sit at any depth.
                this.childNodes.get(i).unwrapStyle(textNodeType);
            }
        }
    }

    /**
     * Splits each style node that holds a hyperlink or block structure so the style is pushed
     * inside it: runs of leaf children go into fresh copies of the style, style children are moved
     * out unchanged, and each structure gets the style applied to its content. For example
     * BOLD["a", PARAGRAPH["b"], "c"] becomes BOLD["a"], PARAGRAPH[BOLD["b"]], BOLD["c"].
     */
    private void moveStyleIntoStructures() {
        if (this.isContainer()) {
            TextNode childNode;
            for (int i = 0; i < this.childNodes.size(); i++) {
                childNode = this.childNodes.get(i);

                if (childNode.isStyle() && childNode.containsStructure(
                        TextNodeType.HYPERLINK,
                        TextNodeType.PARAGRAPH,
                        TextNodeType.LIST,
                        TextNodeType.NUMBERED_LIST_ITEM,
                        TextNodeType.UNNUMBERED_LIST_ITEM,
                        TextNodeType.TABLE,
                        TextNodeType.TABLE_ROW,
                        TextNodeType.TABLE_ROW_ELEMENT)) {

                    List<TextNode> styledGrandChildren = new ArrayList<>();
                    TextNode styledGrandChild = new TextNode(childNode.nodeType);
                    // The style node is taken out here and its replacements are inserted at the
                    // same index at the end of this branch.
                    this.childNodes.remove(i);

                    // Deeper styles are split first so the structures seen below already carry
                    // their inner styles.
                    childNode.moveStyleIntoStructures();

                    for (Iterator<TextNode> theChildNodes = childNode.iterator(); theChildNodes.hasNext();) {
                        TextNode grandChildNode = theChildNodes.next();
                        if (grandChildNode.isContainer()) {
                            // A pending run of leaves is closed before each container so document
                            // order is kept.
                            if (!styledGrandChild.isEmpty()) {
                                styledGrandChildren.add(styledGrandChild);
                                styledGrandChild = new TextNode(childNode.nodeType);
                            }
                            if (grandChildNode.isStyle()) {
                                styledGrandChildren.add(grandChildNode);
                            } else if (grandChildNode.isHyperlink()) {
                                styledGrandChildren.add(grandChildNode.moveStyleIntoHyperlink(childNode.nodeType));
                            } else if (grandChildNode.isParagraph()) {
                                styledGrandChildren.add(grandChildNode.moveStyleIntoParagraph(childNode.nodeType));
                            } else if (grandChildNode.isList()) {
                                styledGrandChildren.add(grandChildNode.moveStyleIntoList(childNode.nodeType));
                            } else if (grandChildNode.isTable()) {
                                styledGrandChildren.add(grandChildNode.moveStyleIntoTable(childNode.nodeType));
                            } else {
                                assert false : "unexpected child node type: " + grandChildNode.nodeType;
                            }
                        } else {
                            // add's rules apply, so a space at the start of a run is dropped.
                            styledGrandChild.add(grandChildNode);
                        }
                    }
                    if (!styledGrandChild.isEmpty()) {
                        styledGrandChildren.add(styledGrandChild);
                    }

                    // The i-- makes the loop revisit the first replacement, so a moved-out style
                    // child that itself holds structures is split in turn.
                    this.childNodes.addAll(i--, styledGrandChildren);
                }
            }
        }
    }

    /**
     * Wraps all of the hyperlink's current children in one new style node, e.g. HYPERLINK["x"]
     * with BOLD becomes HYPERLINK[BOLD["x"]]; its direct text is left alone and a hyperlink
     * without children is returned unchanged.
     */
    private TextNode moveStyleIntoHyperlink(TextNodeType textNodeType) {
        TextNode replacement;
        assert this.isHyperlink() : "node type must be HYPERLINK instead of " + this.nodeType;
        if (this.childNodes.size() > 0) {
            replacement = new TextNode(textNodeType);
            // The child list object is handed to the wrapper, not copied, and this node gets a
            // fresh list before the wrapper is added back through add.
            replacement.childNodes = this.childNodes;
            this.childNodes = new ArrayList<>();
            this.add(replacement);
        }
        return this;
    }

    /**
     * Same wrapping as for hyperlinks, applied to a paragraph's children.
     */
    private TextNode moveStyleIntoParagraph(TextNodeType textNodeType) {
        TextNode replacement;
        assert this.isParagraph() : "node type must be PARAGRAPH instead of " + this.nodeType;
        if (this.childNodes.size() > 0) {
            replacement = new TextNode(textNodeType);
            replacement.childNodes = this.childNodes;
            this.childNodes = new ArrayList<TextNode>();
            this.add(replacement);
        }
        return this;
    }

    /**
     * Wraps the content of each list item separately, e.g. LIST[ITEM["a"], ITEM["b"]] with ITALIC
     * gives LIST[ITEM[ITALIC["a"]], ITEM[ITALIC["b"]]]; leaf children and empty items are left as
     * they are.
     */
    private TextNode moveStyleIntoList(TextNodeType textNodeType) {
        TextNode replacement;
        assert this.isList() : "node type must be LIST instead of " + this.nodeType;
        for (Iterator<TextNode> theListItemNodes = this.iterator(); theListItemNodes.hasNext();) {
            TextNode listItemNode = theListItemNodes.next();
            if (listItemNode.childNodes != null && listItemNode.childNodes.size() > 0) {
                replacement = new TextNode(textNodeType);
                replacement.childNodes = listItemNode.childNodes;
                listItemNode.childNodes = new ArrayList<TextNode>();
                listItemNode.add(replacement);
            }
        }
        return this;
    }

    /**
     * Wraps the content of each table cell separately; leaf rows or cells and empty cells are left
     * as they are.
     */
    private TextNode moveStyleIntoTable(TextNodeType textNodeType) {
        TextNode replacement;
        assert this.isTable() : "node type must be TABLE instead of " + this.nodeType;
        for (Iterator<TextNode> theTableRowNodes = this.iterator(); theTableRowNodes.hasNext();) {
            TextNode tableRowNode = theTableRowNodes.next();
            if (tableRowNode.childNodes != null) {
                for (Iterator<TextNode> theTableRowElementNodes = tableRowNode.iterator();
                     theTableRowElementNodes.hasNext();) {

                    TextNode tableRowElementNode = theTableRowElementNodes.next();
                    if (tableRowElementNode.childNodes != null && tableRowElementNode.childNodes.size() > 0) {
                        replacement = new TextNode(textNodeType);
                        replacement.childNodes = tableRowElementNode.childNodes;
                        tableRowElementNode.childNodes = new ArrayList<TextNode>();
                        tableRowElementNode.add(replacement);
                    }
                }
            }
        }
        return this;
    }

    /**
     * Moves hyperlinks and block structures out of every hyperlink child: each nested one is
     * extracted in turn and inserted after the hyperlink in order, wrapped in the styles that were
     * open around it. Inserted nodes are reached later by the same loop, so a moved-out hyperlink
     * is checked too. Non-hyperlink children are searched recursively.
     */
    private void ensureHyperlinkConsistency() {
        TextNode theHyperlinkNode;
        if (this.isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                int insertIndex = i;
                TextNode theChildNode = this.childNodes.get(i);
                if (theChildNode.isHyperlink()) {
                    while (theChildNode.containsStructure(
                            TextNodeType.HYPERLINK,
                            TextNodeType.PARAGRAPH,
                            TextNodeType.LIST, 
                            TextNodeType.NUMBERED_LIST_ITEM,
                            TextNodeType.UNNUMBERED_LIST_ITEM,
                            TextNodeType.TABLE, 
                            TextNodeType.TABLE_ROW,
                            TextNodeType.TABLE_ROW_ELEMENT)) {

                        theHyperlinkNode = theChildNode.extractFirstStructure(
                                TextNodeType.HYPERLINK,
                                TextNodeType.PARAGRAPH,
                                TextNodeType.LIST, 
                                TextNodeType.NUMBERED_LIST_ITEM,
                                TextNodeType.UNNUMBERED_LIST_ITEM,
                                TextNodeType.TABLE, 
                                TextNodeType.TABLE_ROW,
                                TextNodeType.TABLE_ROW_ELEMENT);
                        if (theHyperlinkNode.isHyperlink()) {
                            // A bare moved-out hyperlink gets a SPACE before it so it stays apart
                            // from the previous one; both go straight into the list because add
                            // can only append at the end.
                            this.childNodes.add(++insertIndex, new TextNode(TextNodeType.SPACE));
                            this.childNodes.add(++insertIndex, theHyperlinkNode);
                        } else {
                            this.childNodes.add(++insertIndex, theHyperlinkNode);
                        }
                    }
                } else {
                    theChildNode.ensureHyperlinkConsistency();
                }
            }
        }
    }

    /**
     * Turns every LIST into a flat sequence of items of one kind: a loose item is first wrapped in
     * a new LIST, nested lists directly inside are spliced in, and other children are collected
     * into new items at their position. Tables inside the list are then moved out to follow it,
     * and each item is processed recursively for lists inside it.
     */
    private void ensureListConsistency() {
        TextNode theListNode;
        TextNodeType theListItemNodeType;
        if (this.isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode theChildNode = this.childNodes.get(i);

                if (theChildNode.isNumberedListItem() || theChildNode.isUnnumberedListItem()) {
                    theListNode = new TextNode(TextNodeType.LIST);
                    theListNode.add(theChildNode);
                    this.childNodes.set(i, theListNode);
                } else {
                    theListNode = theChildNode;
                }

                if (theListNode.isList()) {
                    // The first item decides the kind for all items, e.g. LIST[UNNUMBERED["a"],
                    // NUMBERED["b"]] ends with two unnumbered items; a list with no items gets
                    // unnumbered ones.
                    theListItemNodeType = null;
                    for (Iterator<TextNode> theListItemNodes = theListNode.iterator(); theListItemNodes.hasNext();) {
                        TextNode theListItemNode = theListItemNodes.next();
                        if (theListItemNodeType == null &&
                            (theListItemNode.isNumberedListItem() || theListItemNode.isUnnumberedListItem())) {
                            theListItemNodeType = theListItemNode.nodeType;
                        }
                    }
                    if (theListItemNodeType == null) {
                        theListItemNodeType = TextNodeType.UNNUMBERED_LIST_ITEM;
                    }
                    TextNode theListItemNode = new TextNode(theListItemNodeType);
                    // Worked example: LIST[NUMBERED["a"], "x", "y", NUMBERED["b"]]: "x" and "y"
                    // are removed into a pending item, which is inserted before NUMBERED["b"] once
                    // that is reached, giving LIST[NUMBERED["a"], NUMBERED["x", "y"],
                    // NUMBERED["b"]].
                    for (int j = 0; j < theListNode.childNodes.size(); j++) {
                        TextNode theGrandChildNode = theListNode.childNodes.get(j);
                        if (theGrandChildNode.isNumberedListItem() || theGrandChildNode.isUnnumberedListItem()) {
                            if (!theListItemNode.isEmpty()) {
                                // The inserted item takes index j, so j++ keeps j on the current
                                // item.
                                theListNode.childNodes.add(j++, theListItemNode);
                                theListItemNode = new TextNode(theListItemNodeType);
                            }
                            theGrandChildNode.nodeType = theListItemNodeType;
                        } else if (theGrandChildNode.isList()) {
                            if (!theListItemNode.isEmpty()) {
                                theListNode.childNodes.add(j++, theListItemNode);
                                theListItemNode = new TextNode(theListItemNodeType);
                            }
                            // The nested list's children replace it at index j and j-- makes the
                            // loop start on the first of them, so they are retyped or collected
                            // too and deeper lists flatten the same way.
                            theListNode.childNodes.remove(j);
                            for (int k = theGrandChildNode.childNodes.size() - 1; k >= 0; k--) {
                                theListNode.childNodes.add(j, theGrandChildNode.childNodes.get(k));
                            }
                            j--;
                        } else {
                            theListItemNode.add(theGrandChildNode);
                            // j-- balances the removal so the next child, now at j, is not
                            // skipped.
                            theListNode.childNodes.remove(j--);
                        }
                    }
                    // Children after the last item end up in a trailing item appended at the end.
                    if (!theListItemNode.isEmpty()) {
                        theListNode.childNodes.add(theListItemNode);
                    }

                    int insertIndex = i;
                    // Each extracted table, row or cell is inserted right after the list and after
                    // earlier extractions, and the outer loop reaches it later.
                    while (theListNode.containsStructure(
                            TextNodeType.TABLE,
                            TextNodeType.TABLE_ROW,
                            TextNodeType.TABLE_ROW_ELEMENT)) {

                        this.childNodes.add(++insertIndex, theListNode.extractFirstStructure(
                                TextNodeType.TABLE,
                                TextNodeType.TABLE_ROW,
                                TextNodeType.TABLE_ROW_ELEMENT));
                    }

                    // Every child is now an item, so recursion only looks inside item content.
                    for (Iterator<TextNode> theListItemNodes = theListNode.iterator();
                         theListItemNodes.hasNext();) {

                        theListItemNodes.next().ensureListConsistency();
                    }
                } else {
                    theChildNode.ensureListConsistency();
                }
            }
        }
    }

    /**
     * Turns every table into rows of cells: a loose cell is wrapped in a row and a loose row in a
     * table, then each TABLE's content is normalized, block structures are moved out, cells are
     * processed recursively and short rows are padded.
     */
    private void ensureTableConsistency() {
        TextNode theTableNode;
        if (this.isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode theChildNode = this.childNodes.get(i);

                if (theChildNode.isTableRowElement()) {
                    theTableNode = new TextNode(TextNodeType.TABLE_ROW);
                    theTableNode.add(theChildNode);
                    this.childNodes.set(i, theTableNode);
                } else {
                    theTableNode = theChildNode;
                }

                if (theTableNode.isTableRow()) {
                    // add drops an empty row, which would leave an empty table here.
                    theTableNode = new TextNode(TextNodeType.TABLE).add(theTableNode);
                    this.childNodes.set(i, theTableNode);
                }

                if (theTableNode.isTable()) {
                    TextNode theTableRowNode = new TextNode(TextNodeType.TABLE_ROW);
                    TextNode theTableRowElementNode = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                    // Nested tables are spliced in place and existing rows are kept; other cells
                    // are gathered into a pending row and other nodes into a pending cell. For
                    // example TABLE["a", TABLE_ROW_ELEMENT["b"]] becomes
                    // TABLE[TABLE_ROW[TABLE_ROW_ELEMENT["a"], TABLE_ROW_ELEMENT["b"]]].
                    for (int j = 0; j < theTableNode.childNodes.size(); j++) {
                        TextNode theGrandChildNode = theTableNode.childNodes.get(j);
                        if (theGrandChildNode.isTable()) {
                            if (!theTableRowElementNode.isEmpty()) {
                                theTableRowNode.add(theTableRowElementNode);
                                theTableRowElementNode = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                            }
                            if (!theTableRowNode.isEmpty()) {
                                theTableNode.childNodes.add(j++, theTableRowNode);
                                theTableRowNode = new TextNode(TextNodeType.TABLE_ROW);
                            }
                            // The nested table's rows replace it at j, and j-- makes the loop
                            // start on its first row.
                            theTableNode.childNodes.remove(j);
                            for (int k = theGrandChildNode.childNodes.size() - 1; k >= 0; k--) {
                                theTableNode.childNodes.add(j, theGrandChildNode.childNodes.get(k));
                            }
                            j--;
                        } else if (theGrandChildNode.nodeType != TextNodeType.TABLE_ROW) {
                            if (theGrandChildNode.isTableRowElement()) {
                                if (!theTableRowElementNode.isEmpty()) {
                                    theTableRowNode.add(theTableRowElementNode);
                                    theTableRowElementNode = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                                }
                                theTableRowNode.add(theGrandChildNode);
                            } else {
                                theTableRowElementNode.add(theGrandChildNode);
                            }
                            theTableNode.childNodes.remove(j--);
                        }
                    }
                    if (!theTableRowElementNode.isEmpty()) {
                        theTableRowNode.add(theTableRowElementNode);
                    }
                    if (!theTableRowNode.isEmpty()) {
                        theTableNode.childNodes.add(theTableRowNode);
                    }

                    int insertIndex = i;
                    // Lists, list items and nested tables found inside are moved out to follow the
                    // table, in order.
                    while (theTableNode.containsStructure(
                            TextNodeType.LIST,
                            TextNodeType.NUMBERED_LIST_ITEM,
                            TextNodeType.UNNUMBERED_LIST_ITEM,
                            TextNodeType.TABLE)) {

                        this.childNodes.add(++insertIndex, theTableNode.extractFirstStructure(
                                TextNodeType.LIST,
                                TextNodeType.NUMBERED_LIST_ITEM,
                                TextNodeType.UNNUMBERED_LIST_ITEM,
                                TextNodeType.TABLE));
                    }

                    // Rows nested inside a row are moved up to follow it, and cells nested inside
                    // a cell to follow that cell; the loops then reach the moved nodes too.
                    for (int j = 0; j < theTableNode.childNodes.size(); j++) {
                        int rowIndex = j;
                        theTableRowNode = theTableNode.childNodes.get(j);
                        while (theTableRowNode.containsStructure(TextNodeType.TABLE_ROW)) {
                            theTableNode.childNodes.add(++rowIndex, theTableRowNode.extractFirstStructure(
                                    TextNodeType.TABLE_ROW));
                        }

                        for (int k = 0; k < theTableRowNode.childNodes.size(); k++) {
                            int elementIndex = k;
                            theTableRowElementNode = theTableRowNode.childNodes.get(k);
                            while (theTableRowElementNode.containsStructure(TextNodeType.TABLE_ROW_ELEMENT)) {
                                theTableRowNode.childNodes.add(++elementIndex,
                                                               theTableRowElementNode.extractFirstStructure(
                                                                       TextNodeType.TABLE_ROW_ELEMENT));
                            }
                        }
                    }

                    // Each cell's content goes through the same pass.
                    for (Iterator<TextNode> theTableRowNodes = theTableNode.iterator();
                         theTableRowNodes.hasNext();) {

                        for (Iterator<TextNode> theTableRowElementNodes = theTableRowNodes.next().iterator();
                             theTableRowElementNodes.hasNext();) {

                            theTableRowElementNodes.next().ensureTableConsistency();
                        }
                    }

                    // Every row is padded with empty cells to the widest row, e.g. rows of 3 and 1
                    // cells leave the second with 2 added; mayBeEmpty keeps these cells from later
                    // removal.
                    int width = 0;
                    for (Iterator<TextNode> theTableRowNodes = theTableNode.iterator();
                         theTableRowNodes.hasNext();) {

                        width = Math.max(width, theTableRowNodes.next().childNodes.size());
                    }

                    for (Iterator<TextNode> theTableRowNodes = theTableNode.iterator();
                         theTableRowNodes.hasNext();) {

                        theTableRowNode = theTableRowNodes.next();
                        while (theTableRowNode.childNodes.size() < width) {
                            theTableRowNode.childNodes.add(new TextNode(TextNodeType.TABLE_ROW_ELEMENT));
                        }
                    }
                } else {
                    theChildNode.ensureTableConsistency();
                }
            }
        }
    }

    /**
     * Dissolves each PARAGRAPH child: its printable and style children are regrouped into new
     * paragraphs and every other child is lifted out to sit between them at the paragraph's
     * position. If this container had any paragraph child, its remaining loose printable and style
     * children are also gathered into paragraphs.
     */
    private void ensureParagraphConsistency() {
        TextNode theParagraphNode, theChildNodeCopy;
        boolean topLevel = false;
        if (this.isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode theChildNode = this.childNodes.get(i);
                int insertIndex = i;
                if (theChildNode.isParagraph()) {
                    topLevel = true;
                    // Styles are pushed into structures first, because a style child is kept whole
                    // in the paragraph and would otherwise carry a list or table inside it.
                    theChildNode.moveStyleIntoStructures();
                    theParagraphNode = new TextNode(TextNodeType.PARAGRAPH);
                    this.childNodes.remove(i);
                    // Children are consumed from the front one by one; lifted nodes go straight
                    // into this container at insertIndex.
                    while (theChildNode.childNodes.size() > 0) {
                        theChildNodeCopy = theChildNode.childNodes.get(0);
                        if (theChildNodeCopy.isPrintable() || theChildNodeCopy.isStyle()) {
                            theParagraphNode.add(theChildNodeCopy);
                        } else {
                            if (!theParagraphNode.isEmpty()) {
                                this.childNodes.add(insertIndex++, theParagraphNode);
                                theParagraphNode = new TextNode(TextNodeType.PARAGRAPH);
                            }
                            this.childNodes.add(insertIndex++, theChildNodeCopy);
                        }
                        theChildNode.childNodes.remove(0);
                    }
                    if (!theParagraphNode.isEmpty()) {
                        this.childNodes.add(insertIndex++, theParagraphNode);
                    }

                    // Index i now holds the first piece; a paragraph that still contains
                    // structures is processed again via i--, while a lifted structure is processed
                    // recursively.
                    theParagraphNode = this.childNodes.get(i);
                    if (theParagraphNode.isParagraph()) {
                        if (theParagraphNode.containsStructure(
                                TextNodeType.PARAGRAPH,
                                TextNodeType.LIST,
                                TextNodeType.NUMBERED_LIST_ITEM,
                                TextNodeType.UNNUMBERED_LIST_ITEM,
                                TextNodeType.TABLE,
                                TextNodeType.TABLE_ROW,
                                TextNodeType.TABLE_ROW_ELEMENT)) {
                            i--;
                        }
                    } else {
                        theParagraphNode.ensureParagraphConsistency();
                    }
                } else {
                    theChildNode.ensureParagraphConsistency();
                }
            }
        }

        theParagraphNode = new TextNode(TextNodeType.PARAGRAPH);
        if (topLevel) {
            // Example: children ["a", PARAGRAPH["b"], "c"] end as PARAGRAPH["a"], PARAGRAPH["b"],
            // PARAGRAPH["c"]; a pending paragraph is inserted before the next block node, and i++
            // steps past that block.
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode theChildNode = this.childNodes.get(i);
                if (theChildNode.isPrintable() || theChildNode.isStyle()) {
                    theParagraphNode.add(theChildNode);
                    this.childNodes.remove(i--);
                } else {
                    if (!theParagraphNode.isEmpty()) {
                        this.childNodes.add(i++, theParagraphNode);
                        theParagraphNode = new TextNode(TextNodeType.PARAGRAPH);
                    }
                }
            }
        }

        // The last pending paragraph goes at the end; without a paragraph child it stays empty and
        // nothing is added.
        if (!theParagraphNode.isEmpty()) {
            this.childNodes.add(theParagraphNode);
        }
    }

    /**
     * Removes and returns the first node of the given types found among the children or inside
     * child containers, or null if none is found. Each call extracts one node only.
     */
    private TextNode extractFirstStructure(TextNodeType... textNodeTypes) {
        // Starts the search with no styles open.
        return this.extractFirstStructure(EnumSet.noneOf(TextNodeType.class), textNodeTypes);
    }

    /**
     * Walks the children in order, recording each style it enters in openTextNodeTypes, which is
     * shared across the recursion and restored on the way out, and searching inside styles and
     * non-matching containers. The first matching container is removed from its parent and
     * returned wrapped in a new node for each open style; wrappers follow EnumSet order, so a
     * match under both BOLD and ITALIC comes back as ITALIC[BOLD[match]] whatever their nesting.
     */
    private TextNode extractFirstStructure(EnumSet<TextNodeType> openTextNodeTypes, TextNodeType... textNodeTypes) {

        TextNode structuralNode = null;
        List<TextNodeType> searchNodeTypes = Arrays.asList(textNodeTypes);
        TextNode wrapper, childNode;
        if (this.isContainer()) {
            Outer:
            for (Iterator<TextNode> i = this.childNodes.iterator(); i.hasNext();) {
                childNode = i.next();
                switch (childNode.nodeType) {
                case BOLD:
                case ITALIC:
                case UNDERLINED:
                case CODE:
                    openTextNodeTypes.add(childNode.nodeType);
                    if (structuralNode == null) {
                        structuralNode = childNode.extractFirstStructure(openTextNodeTypes, textNodeTypes);
                    }
                    openTextNodeTypes.remove(childNode.nodeType);
                    break;
                case TEXT:
                case SPACE:
                    break;
                default:
                    if (searchNodeTypes.contains(childNode.nodeType) && structuralNode == null) {
                        structuralNode = childNode;
                        // The loop stops right after this removal, so the iterator is never
                        // advanced on the changed list, which would throw
                        // ConcurrentModificationException.
                        this.childNodes.remove(childNode);
                        for (Iterator<TextNodeType> j = openTextNodeTypes.iterator(); j.hasNext();) {
                            wrapper = new TextNode(j.next());
                            wrapper.add(structuralNode);
                            structuralNode = wrapper;
                        }
                    } else if (structuralNode == null) {
                        structuralNode = childNode.extractFirstStructure(openTextNodeTypes, textNodeTypes);
                    }
                }
                if (structuralNode != null) {
                    break Outer;
                }
            }
        }
        return structuralNode;
    }

    /**
     * Removes empty containers bottom up: children are cleaned first, so a container emptied by
     * that is removed as well, e.g. BOLD[ITALIC[]] disappears entirely; empty cells are kept.
     */
    private void removeEmptyNodes() {
        if (this.isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode theChildNode = this.childNodes.get(i);
                theChildNode.removeEmptyNodes();
                if (theChildNode.isEmpty() && !theChildNode.nodeType.mayBeEmpty()) {
                    // i-- keeps the loop on the child that moved into the removed slot.
                    this.childNodes.remove(i--);
                }
            }
        }
    }
}
