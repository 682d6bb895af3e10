/*
 * Renders a test description as fixed-width plain text: header lines for ID, short ID and name,
 * then the long sections in a fixed order, then lists of parameters, covered requirements,
 * references and authors. format(TestDescription) creates one Context and keeps it in a field for
 * the whole call. That Context owns the output buffer and the layout state: current column,
 * indentation, pending space and list numbering. Section text formatted through format(TextNode,
 * DescriptionType) during that call therefore lands in the same buffer. Each rich text section is
 * reduced to a style-free markup string and reparsed with toTreeNode.
 * Context.addDescription(TextNode) then lays it out: it wraps words, breaks over-long words with
 * ellipses, numbers lists and draws framed tables whose columns are sized with nested Contexts.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The PlainTextFormatter provides a formatter for creating plain text documentation from a TestDescription instance.
 * <p>
 * The plain text formatter works on a virtual font of fixed width characters. Style information (bold, italic,
 * underlined) are removed and no style information is transferred to the formatted description.
 */
public final class PlainTextFormatter extends AbstractDescriptionFormatter<String, String>
{
    /**
     * Heading for each description type. The ID, SHORT-ID and NAME prefixes are padded to ten
     * characters so their values start in the same column, the same width as the author headings
     * written in addAuthors.
     */
    private static final Map<DescriptionType, String> PREFIXES;
    /**
     * Order in which the multi-line sections follow the three header lines; ID, SHORT_ID and NAME
     * are written before these and are not part of the array.
     */
    private static final DescriptionType[] OUTPUT_ORDER;

    static
    {
        final Map<DescriptionType, String> prefixes = new HashMap<DescriptionType, String>();
        prefixes.put(DescriptionType.ID, "ID:       ");
        prefixes.put(DescriptionType.SHORT_ID, "SHORT-ID: ");
        prefixes.put(DescriptionType.NAME, "NAME:     ");
        prefixes.put(DescriptionType.TEST_CASE, "TEST CASE DESCRIPTION:");
        prefixes.put(DescriptionType.TEST_SCENARIO, "TEST SCENARIO DESCRIPTION:");
        prefixes.put(DescriptionType.TEST_PREPARATION, "TEST PREPARATION DESCRIPTION:");
        prefixes.put(DescriptionType.PREPROCESSING, "PREPROCESSING:");
        prefixes.put(DescriptionType.PREPROCESSING_PER_CHILD, "PREPROCESSING PER CHILD:");
        prefixes.put(DescriptionType.FOCUS, "TEST FOCUS:");
        prefixes.put(DescriptionType.VERIFICATION, "VERIFICATION:");
        prefixes.put(DescriptionType.POSTPROCESSING_PER_CHILD, "POSTPROCESSING PER CHILD:");
        prefixes.put(DescriptionType.POSTPROCESSING, "POSTPROCESSING:");
        PREFIXES = Collections.unmodifiableMap(prefixes);

        OUTPUT_ORDER = new DescriptionType[]{DescriptionType.TEST_CASE,
                                             DescriptionType.TEST_SCENARIO,
                                             DescriptionType.TEST_PREPARATION,
                                             DescriptionType.PREPROCESSING,
                                             DescriptionType.PREPROCESSING_PER_CHILD,
                                             DescriptionType.FOCUS,
                                             DescriptionType.VERIFICATION,
                                             DescriptionType.POSTPROCESSING_PER_CHILD,
                                             DescriptionType.POSTPROCESSING};
    }

    /**
     * Column count for top-level output; the constructor keeps it at 32 or more.
     */
    private final int textWidth;
    /**
     * Layout state of the call in progress. It is set for the duration of format(TestDescription),
     * or for one format(TextNode, DescriptionType) call made outside it, and reset to null when
     * either ends. Both methods are synchronized, so threads sharing one formatter take turns on
     * this field.
     */
    private Context context;

    /**
     * Creates a new formatter for plain text output with an output width of 80 characters.
     */
    public PlainTextFormatter()
    {
        this(80);
    }

    /**
     * Creates a new formatter for plain text output with the given output width.
     * @param textWidth the width of output columns, at least 32
     */
    public PlainTextFormatter(final int textWidth)
    {
        super();
        // Widths below 32 are rejected here, although Context itself accepts any width down to
        // MIN_CONTEXT_WIDTH.
        if (textWidth < 32)
        {
            throw new IllegalArgumentException("" + textWidth + " is less than the minimum of 32 columns per row");
        }
        this.textWidth = textWidth;
    }

    @Override
    public synchronized String format(final TestDescription description) throws FormattingException
    {
        try
        {
            // A fresh Context per call means no column, indentation or list numbering carries over
            // from a previous description.
            context = new Context(textWidth);
            // ID, short ID and name are added before the ordered sections so they head the output;
            // empty or null entries add nothing.
            context.addDescription(description.getDescription(DescriptionType.ID), DescriptionType.ID);
            context
                .addDescription(description.getDescription(DescriptionType.SHORT_ID), DescriptionType.SHORT_ID);
            context.addDescription(description.getDescription(DescriptionType.NAME), DescriptionType.NAME);
            // The long sections follow in OUTPUT_ORDER, each headed by its PREFIXES entry.
            for (final DescriptionType type : OUTPUT_ORDER)
            {
                context.addDescription(description.getDescription(type), type);
            }
            // The four list sections come last. Each starts with its own line break and is skipped
            // when its array is null or empty.
            context.addParameters(description.getParameters());
            context.addCoveredRequirements(description.getCoveredRequirements());
            context.addReferences(description.getReferences());
            context.addAuthors(description.getAuthors());
            return context.getText();
        }
        finally
        {
            // Cleared in finally so a FormattingException leaves no half-built Context behind, and
            // a later format(TextNode, DescriptionType) call made on its own creates a new one.
            context = null;
        }
    }

    @Override
    protected synchronized String format(final TextNode node, final DescriptionType type)
        throws FormattingException
    {
        // ctx is non-null only when this call created the Context, and the finally block uses it
        // as the signal to clear the field again. When reached during format(TestDescription), the
        // existing Context is reused so the section is appended to the whole document.
        final Context ctx;
        if (context == null)
        {
            ctx = context = new Context(textWidth);
        }
        else
        {
            ctx = null;
        }
        try
        {
            // Remembering the buffer length lets the method return only what this section added,
            // even when the shared buffer already holds earlier sections. Example: if 120
            // characters were present and the section adds 300, only those last 300 are returned.
            final int ofs = context.formatted.length();
            switch (type)
            {
                case NAME:
                case ID:
                case TEST_CASE:
                case TEST_SCENARIO:
                case PREPROCESSING:
                case PREPROCESSING_PER_CHILD:
                case FOCUS:
                case VERIFICATION:
                case POSTPROCESSING_PER_CHILD:
                case POSTPROCESSING:
                case SHORT_ID:
                case TEST_PREPARATION:
                    context.addDescription(node, type);
                    break;
                // DescriptionType values not listed above are rejected with an exception rather
                // than skipped.
                default:
                        throw new FormattingException("unknown description type: " + type);
            }
            return context.formatted.substring(ofs);
        }
        finally
        {
            if (ctx != null)
            {
                context = null;
            }
        }
    }

    /**
     * The Context handles a single description object to format.
     */
    final class Context
    {
        /**
         * Smallest width a Context lays out into, and the floor for every column width computed by
         * minWidth, maxWidth and addTable.
         */
        private static final int MIN_CONTEXT_WIDTH = 4;

        private static final String NEWLINE = "\n";
        private static final String BLANK = " ";
        /**
         * One indentation level is two blanks; all column arithmetic multiplies currentIndentLevel
         * by this length.
         */
        private static final String INDENT = "  ";
        private static final String BULLET = "*";
        private static final String ELLIPSIS = "...";
        private static final char TABLE_H_FRAME = '-';
        private static final char TABLE_V_FRAME = '|';
        private static final String EM_DASH = "-";

        /**
         * Maximum line length for this Context: the formatter's width for the top-level Context,
         * the column width for a table cell's Context.
         */
        private final int contextWidth;
        /**
         * Output buffer; format(TextNode, DescriptionType) reads it directly to slice off the part
         * a section added.
         */
        final StringBuilder formatted;
        /**
         * Column of the next character on the current line, including indentation and a pending
         * space counted before it is written. After a block or table it is set to contextWidth +
         * 1, so the next text always starts a new line.
         */
        private int currentLineLength;
        private int currentIndentLevel;
        /**
         * True when a space has been counted in currentLineLength but not yet written. addText
         * writes it only if the next word fits on the same line, so a wrapped line neither ends
         * nor starts with that blank.
         */
        private boolean previousWasSpace;
        /**
         * Saves the running item number of each enclosing list while a nested list counts from 1.
         */
        private ArrayDeque<Integer> listItemStack;
        /**
         * Number of the last numbered item written in the innermost list.
         */
        private int currentListItemIndex;

        Context(final int textWidth)
        {
            super();
            // Clamped to MIN_CONTEXT_WIDTH, so nested Contexts for narrow table columns still get
            // at least four columns.
            contextWidth = textWidth < MIN_CONTEXT_WIDTH ? MIN_CONTEXT_WIDTH : textWidth;
            formatted = new StringBuilder(1024);
            listItemStack = new ArrayDeque<Integer>();
        }

        String getText()
        {
            return formatted.toString();
        }

        private String[] getLines()
        {
            // StringTokenizer treats consecutive line breaks as one delimiter and yields no empty
            // tokens, so blank lines vanish. The array length becomes the cell's height in
            // addTable.
            final StringTokenizer tokenizer = new StringTokenizer(getText(), NEWLINE);
            final List<String> lines = new ArrayList<String>();
            while (tokenizer.hasMoreTokens())
            {
                lines.add(tokenizer.nextToken());
            }
            return lines.toArray(new String[lines.size()]);
        }

        void addDescription(final String text, final DescriptionType descriptionType) throws FormattingException
        {
            // Null or empty text adds nothing, not even a heading.
            if (text != null && text.length() > 0)
            {
                switch (descriptionType)
                {
                    case NAME:
                    case ID:
                    case SHORT_ID:
                        // A line break separates this entry from earlier output, but none is
                        // written before the very first entry.
                        if (formatted.length() > 0)
                        {
                            formatted.append(NEWLINE);
                        }
                        // Header entries are written raw on one line after their padded prefix.
                        // They are not wrapped, and currentLineLength is not updated.
                        formatted.append(PREFIXES.get(descriptionType)).append(text);
                        break;
                    case TEST_CASE:
                    case TEST_SCENARIO:
                    case PREPROCESSING:
                    case PREPROCESSING_PER_CHILD:
                    case FOCUS:
                    case VERIFICATION:
                    case POSTPROCESSING_PER_CHILD:
                    case POSTPROCESSING:
                    case TEST_PREPARATION:
                        // Long sections go through the outer format(String, DescriptionType)
                        // inherited from AbstractDescriptionFormatter. If that ends in
                        // format(TextNode, DescriptionType) while this Context is current, the
                        // output is appended here.
                        PlainTextFormatter.this.format(text, descriptionType);
                        break;
                    default:
                        throw new FormattingException("unknown description type: " + descriptionType);
                }
            }
        }

        void addDescription(final TextNode textNode, final DescriptionType descriptionType)
        {
            if (formatted.length() > 0)
            {
                formatted.append(NEWLINE);
            }
            // The heading gets a line of its own. The layout state is then reset so the body
            // starts at column 0 with no indentation, whatever state the previous section left.
            formatted.append(PREFIXES.get(descriptionType)).append(NEWLINE);
            currentIndentLevel = 0;
            currentLineLength = 0;
            addReducedDescription(textNode);
        }

        private void addReducedDescription(final TextNode textNode)
        {
            // The tree is first rewritten as a markup string without styles, then toTreeNode turns
            // it back into a tree for addDescription(TextNode). The parameter, reference and
            // author lists reach the layout the same way, from markup strings.
            addDescription(toTreeNode(addReducedDescription(new StringBuilder(), textNode).toString()));
        }

        private StringBuilder addReducedDescription(StringBuilder reduced, final TextNode textNode)
        {
            // Walks the children in order. One builder is threaded through the recursion and
            // returned, so nested calls keep appending to the same instance.
            for (final TextNode child : textNode)
            {
                switch (child.getType())
                {
                    case TEXT:
                        final String directText;
                        if ((directText = child.getDirectText()) != null && directText.length() > 0)
                        {
                            reduced.append(directText);
                        }
                        break;
                    case SPACE:
                        reduced.append(" ");
                        break;
                    // Style nodes lose their marker and only their children's content is kept, so
                    // bold, italic, underlined and code text becomes plain text.
                    case BOLD:
                    case ITALIC:
                    case UNDERLINED:
                    case CODE:
                        reduced = addReducedDescription(reduced, child);
                        break;
                    case HYPERLINK:
                        // A hyperlink keeps its target as direct text inside the h marker. When it
                        // also has child content, a blank separates target from content. Example:
                        // target "x" with child text "see" becomes "{@hx see@}".
                        reduced.append("{@h");
                        if ((directText = child.getDirectText()) != null && directText.length() > 0)
                        {
                            reduced.append(directText);
                        }
                        if (child.iterator().hasNext())
                        {
                            reduced.append(" ");
                            reduced = addReducedDescription(reduced, child);
                        }
                        reduced.append("@}");
                        break;
                    case PARAGRAPH:
                        // Block structures keep a one-letter marker (p, l, n, o, t, r, e) and a
                        // closing "@}" around their reduced children, so toTreeNode can rebuild
                        // the same structure.
                        reduced.append("{@p");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    case LIST:
                        reduced.append("{@l");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    case NUMBERED_LIST_ITEM:
                        reduced.append("{@n");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    case UNNUMBERED_LIST_ITEM:
                        reduced.append("{@o");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    case TABLE:
                        reduced.append("{@t");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    case TABLE_ROW:
                        reduced.append("{@r");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    case TABLE_ROW_ELEMENT:
                        reduced.append("{@e");
                        reduced = addReducedDescription(reduced, child);
                        reduced.append("@}");
                        break;
                    // Other node types contribute their children's content without a marker of
                    // their own.
                    default:
                        reduced = addReducedDescription(reduced, child);
                        break;
                }
            }
            return reduced;
        }

        /**
         * Lays a tree out into the buffer, wrapping at contextWidth. It returns this so addTable
         * can chain getLines on a cell's Context.
         */
        Context addDescription(final TextNode textNode)
        {
            for (final TextNode child : textNode)
            {
                switch (child.getType())
                {
                    case TEXT:
                        final String directText;
                        if ((directText = child.getDirectText()) != null && directText.length() > 0)
                        {
                            // A text node holding exactly one blank is treated like a SPACE node;
                            // addTable builds such nodes in place of spaces found between table
                            // parts.
                            if (BLANK.equals(directText))
                            {
                                currentLineLength++;
                                previousWasSpace = true;
                            }
                            else
                            {
                                addText(directText);
                            }
                        }
                        break;
                    case SPACE:
                        // The space is only counted here; addText decides whether it is written.
                        currentLineLength++;
                        previousWasSpace = true;
                        break;
                    case BOLD:
                    case ITALIC:
                    case UNDERLINED:
                    case CODE:
                        addDescription(child);
                        break;
                    case HYPERLINK:
                        final String reference = child.getDirectText();
                        // With link text present, the text is laid out first and the target
                        // follows in parentheses after a space, e.g. "see (x)". Without link text,
                        // only the target is written.
                        if (child.iterator().hasNext())
                        {
                            addDescription(child);
                            if (reference != null && reference.length() > 0)
                            {
                                currentLineLength++;
                                previousWasSpace = true;
                                addText("(" + reference + ')');
                            }
                        }
                        else if (reference != null && reference.length() > 0)
                        {
                            addText(reference);
                        }
                        break;
                    case PARAGRAPH:
                    case LIST:
                    case NUMBERED_LIST_ITEM:
                    case UNNUMBERED_LIST_ITEM:
                    case TABLE:
                        // A block starts on a new line unless the current line holds nothing but
                        // indentation. Example: at indent level 1, a column of 2 means the line is
                        // empty and no break is added. A column of 3 or more forces a break and
                        // re-indents to column 2.
                        if (currentLineLength > currentIndentLevel * INDENT.length())
                        {
                            formatted.append(NEWLINE);
                            for (int i = 0; i < currentIndentLevel; i++)
                            {
                                formatted.append(INDENT);
                            }
                            currentLineLength = currentIndentLevel * INDENT.length();
                        }
                        switch (child.getType())
                        {
                            case PARAGRAPH:
                                addDescription(child);
                                break;
                            case LIST:
                                // The enclosing list's counter is saved and restored, so a nested
                                // list numbers from 1 and the outer list continues where it left
                                // off.
                                listItemStack.push(currentListItemIndex);
                                currentListItemIndex = 0;
                                addDescription(child);
                                currentListItemIndex = listItemStack.pop();
                                break;
                            case NUMBERED_LIST_ITEM:
                                // The marker goes on the item's first line. Raising the indent
                                // level afterwards makes wrapped lines and nested blocks of the
                                // item start two columns further in. Example: at level 0, after
                                // "3. " the item's later lines start at column 2.
                                addText(Integer.toString(++currentListItemIndex) + ". ");
                                currentIndentLevel++;
                                addDescription(child);
                                currentIndentLevel--;
                                break;
                            case UNNUMBERED_LIST_ITEM:
                                addText(BULLET + ' ');
                                currentIndentLevel++;
                                addDescription(child);
                                currentIndentLevel--;
                                break;
                            case TABLE:
                                addTable(child);
                                break;
                            default:
                                throw new IllegalStateException("implementation corrupt, please fix");
                        }
                        // Pushing the column past the width makes the next addText wrap and the
                        // next block start on a fresh line.
                        currentLineLength = contextWidth + 1;
                        break;
                    default:
                        // Unlisted node types are laid out through their children.
                        addDescription(child);
                        break;
                }
            }
            return this;
        }

        private void addText(final String text)
        {
            // Text that does not fit the rest of the line is handled in one of three ways: moved
            // whole to the next line, split into two ellipsis-joined parts, or broken into many
            // parts.
            if (currentLineLength + text.length() > contextWidth)
            {
                // If the text fits on a fresh line at the current indentation, it moves there
                // whole. A pending space is dropped because the line break takes its place.
                if (currentIndentLevel * INDENT.length() + text.length() <= contextWidth)
                {
                    formatted.append(NEWLINE);
                    for (int i = 0; i < currentIndentLevel; i++)
                    {
                        formatted.append(INDENT);
                    }
                    formatted.append(text);
                    currentLineLength = currentIndentLevel * INDENT.length() + text.length();
                }
                else
                {
                    // A word too long for one line, but short enough for two lines including two
                    // ellipses, is split so its first part plus "..." ends exactly at
                    // contextWidth. Example: width 32, column 10, indent 0, a 40-char word:
                    // 10+40+6 = 56 <= 64, so trimAt = 19. "19 chars..." fills columns 10-31, and
                    // "..." with the other 21 chars goes through addText again, landing on a new
                    // line.
                    if (currentLineLength + text.length() + 2 * ELLIPSIS.length() + currentIndentLevel *
                        INDENT.length() <= contextWidth * 2)
                    {
                        final int trimAt = contextWidth - currentLineLength - ELLIPSIS.length();
                        addText(text.substring(0, trimAt) + ELLIPSIS);
                        addText(ELLIPSIS + text.substring(trimAt));
                    }
                    else
                    {
                        // Longer words start with at most 8 characters plus an ellipsis; fewer
                        // characters if the free width at the current indentation or the word
                        // itself is shorter. That piece goes through addText, so it may stay on
                        // the current line or move to the next.
                        int len = Math.min(Math.min(8,
                                                    contextWidth - ELLIPSIS.length() -
                                                        currentIndentLevel * INDENT.length()), text.length());
                        addText(text.substring(0, len) + ELLIPSIS);

                        String remaining = text.substring(len);
                        // Middle pieces are framed by "..." on both sides and sized to fill a
                        // fresh indented line exactly. Example: width 32, indent 0 gives 26-char
                        // chunks, printed 32 wide. When a line is too narrow for framed pieces,
                        // the rest is written unframed in pieces of at least 1 char.
                        len = contextWidth - 2 * ELLIPSIS.length() - currentIndentLevel *
                            INDENT.length();
                        if (len < 1)
                        {
                            len = Math.max(1, contextWidth - currentIndentLevel * INDENT.length());
                            while (remaining.length() > len)
                            {
                                addText(remaining.substring(0, len));
                                remaining = remaining.substring(len);
                            }
                            addText(remaining);
                        }
                        else
                        {
                            while (remaining.length() > len)
                            {
                                addText(ELLIPSIS + remaining.substring(0, len) + ELLIPSIS);
                                remaining = remaining.substring(len);
                            }
                            // The last piece carries only a leading ellipsis.
                            addText(ELLIPSIS + remaining);
                        }
                    }
                }
            }
            else
            {
                // The pending space was already counted in currentLineLength, so only the
                // character itself is added here.
                if (previousWasSpace)
                {
                    formatted.append(' ');
                }
                formatted.append(text);
                currentLineLength += text.length();
            }
            // Cleared after every placement, including the recursive ones, so one counted space is
            // written at most once.
            previousWasSpace = false;
        }

        /**
         * Sizes the columns in two passes over the rows, picks widths to fit contextWidth, then
         * renders through addTable(TextNode, int, int[]).
         */
        private void addTable(final TextNode tableNode)
        {
            if (!tableNode.isTable())
            {
                throw new IllegalStateException("illegal invoke: addTable(" + tableNode.getType() + ')');
            }
            // The first pass counts TABLE_ROW children and the largest number of TABLE_ROW_ELEMENT
            // children in any row. Rows with fewer elements leave their last columns empty.
            int numRows = 0;
            int numCols = 0;
            for (final TextNode row : tableNode)
            {
                if (row.getType() == TextNodeType.TABLE_ROW)
                {
                    int numElems = 0;
                    for (final TextNode elem : row)
                    {
                        if (elem.getType() == TextNodeType.TABLE_ROW_ELEMENT)
                        {
                            numElems++;
                        }
                        else
                        {
                            // Content that is neither a row nor an element is laid out as ordinary
                            // text before the table frame, inside a parent without type. Spaces
                            // are replaced by a single-blank text node, which addDescription
                            // treats like a space.
                            addDescription(new TextNode((TextNodeType) null).add(elem.isSpace() ?
                                new TextNode(BLANK) : elem));
                        }
                    }
                    numRows++;
                    numCols = Math.max(numCols, numElems);
                }
                else
                {
                    addDescription(new TextNode((TextNodeType) null).add(row.isSpace() ?
                        new TextNode(BLANK) : row));
                }
            }

            // The second pass records, per column, the widest single word (minWidth) and the width
            // of the content on one line (maxWidth); both are at least MIN_CONTEXT_WIDTH.
            final int[] minWidths = new int[numCols];
            final int[] maxWidths = new int[numCols];
            int colIdx;
            for (final TextNode row : tableNode)
            {
                colIdx = 0;
                if (row.getType() == TextNodeType.TABLE_ROW)
                {
                    for (final TextNode elem : row)
                    {
                        if (elem.getType() == TextNodeType.TABLE_ROW_ELEMENT)
                        {
                            minWidths[colIdx] = Math.max(minWidths[colIdx], minWidth(elem));
                            maxWidths[colIdx] = Math.max(maxWidths[colIdx], maxWidth(elem));
                            colIdx++;
                        }
                    }
                }
            }

            // A table with n columns needs n + 1 vertical frame characters besides the cell
            // widths. If every column fits at its one-line width, no cell wraps.
            if (sumOf(maxWidths) + numCols + 1 <= contextWidth)
            {
                addTable(tableNode, numRows, maxWidths);
            }
            else
            {
                // Otherwise, if the widest words fit, the free columns are shared out in
                // proportion to how much each column lacks of its one-line width.
                if (sumOf(minWidths) + numCols + 1 <= contextWidth)
                {
                    // Example: width 40, minimum widths {10, 6}, maximum {30, 20}. Here free = 40
                    // - 19 = 21 and the deltas are {20, 14}. The shares 21*20/34 = 12 and 21*14/34
                    // = 8 give {22, 14}, leaving one column unused.
                    final int free = contextWidth - (sumOf(minWidths) + numCols + 1);
                    final int[] delta = new int[numCols];
                    colIdx = 0;
                    for (int i = 0; i < delta.length; i++)
                    {
                        delta[i] = maxWidths[i] - minWidths[i];
                    }
                    final int totalDelta = sumOf(delta);
                    for (int i = 0; i < delta.length; i++)
                    {
                        minWidths[i] += (free * delta[i]) / totalDelta;
                    }
                    // Columns lost to integer division are handed out one at a time, round robin
                    // from column 0, skipping columns already at their maximum; in the example,
                    // column 0 ends at 23. totalDelta is positive here, because equal minimum and
                    // maximum widths would already have fit in the first branch.
                    int rest = contextWidth - (sumOf(minWidths) + numCols + 1);
                    while (rest > 0)
                    {
                        if (maxWidths[colIdx] - minWidths[colIdx] > 0)
                        {
                            minWidths[colIdx]++;
                            rest--;
                        }
                        colIdx = (colIdx + 1) % delta.length;
                    }
                    addTable(tableNode, numRows, minWidths);
                }
                else
                {
                    // When even the widest words do not fit, every column starts at
                    // MIN_CONTEXT_WIDTH and receives the same proportional sharing against its
                    // one-line width. Long words in cells are then broken by addText.
                    final int[] range = new int[numCols];
                    for (colIdx = 0; colIdx < range.length; colIdx++)
                    {
                        range[colIdx] = MIN_CONTEXT_WIDTH;
                    }
                    if (sumOf(range) + numCols + 1 <= contextWidth)
                    {
                        final int free = contextWidth - (sumOf(range) + numCols + 1);
                        final int[] delta = new int[numCols];
                        colIdx = 0;
                        for (int i = 0; i < delta.length; i++)
                        {
                            delta[i] = maxWidths[i] - range[i];
                        }
                        final int totalDelta = sumOf(delta);
                        for (int i = 0; i < delta.length; i++)
                        {
                            range[i] += (free * delta[i]) / totalDelta;
                        }
                        int rest = contextWidth - (sumOf(range) + numCols + 1);
                        while (rest > 0)
                        {
                            if (maxWidths[colIdx] - range[colIdx] > 0)
                            {
                                range[colIdx]++;
                                rest--;
                            }
                            colIdx = (colIdx + 1) % delta.length;
                        }
                        addTable(tableNode, numRows, range);
                    }
                    else
                    {
                        // If four columns each do not fit, the table is drawn at that width and
                        // may end up wider than contextWidth.
                        addTable(tableNode, numRows, range);
                    }
                }
            }
        }

        /**
         * Each cell is laid out in its own Context as wide as its column, starting at column 0
         * with no indentation, and split into lines.
         */
        private void addTable(final TextNode tableNode, final int numRows, final int[] widths)
        {
            // Cells start as empty arrays, so columns missing from a short row render as blanks of
            // full width.
            final String[][][] table = new String[numRows][widths.length][0];
            int rowIdx = 0;
            int colIdx;
            for (final TextNode row : tableNode)
            {
                if (row.getType() == TextNodeType.TABLE_ROW)
                {
                    colIdx = 0;
                    for (final TextNode elem : row)
                    {
                        if (elem.getType() == TextNodeType.TABLE_ROW_ELEMENT)
                        {
                            table[rowIdx][colIdx] = new Context(widths[colIdx]).addDescription(elem).getLines();
                            colIdx++;
                        }
                    }
                    rowIdx++;
                }
            }

            // The widths are recomputed from the longest line each column actually produced, so a
            // column can end up narrower than the width it was given. The caller's array is
            // overwritten.
            for (colIdx = 0; colIdx < widths.length; colIdx++)
            {
                widths[colIdx] = 0;
            }
            for (final String[][] row : table)
            {
                colIdx = 0;
                for (final String[] elem : row)
                {
                    for (final String line : elem)
                    {
                        widths[colIdx] = Math.max(widths[colIdx], line.length());
                    }
                    colIdx++;
                }
            }

            // The top frame starts on a new line unless the current line holds only indentation.
            if (currentLineLength > currentIndentLevel * INDENT.length())
            {
                formatted.append(NEWLINE);
            }
            // Example: columns {23, 14} give a table 23 + 14 + 3 = 40 wide. Inside width 80 it is
            // shifted (80 - 40) / 2 = 20 blanks to centre it. The shift does not take
            // currentIndentLevel into account.
            final int tableWidth = sumOf(widths) + widths.length + 1;
            final int shift = tableWidth < contextWidth ? (contextWidth - tableWidth) / 2 : 0;
            int i;
            for (i = 0; i < shift; i++)
            {
                formatted.append(BLANK);
            }
            for (i = 0; i < tableWidth; i++)
            {
                formatted.append(TABLE_H_FRAME);
            }
            for (final String[][] row : table)
            {
                // A row is as tall as its cell with the most lines; shorter cells are filled with
                // blank lines.
                int height = 0;
                for (i = 0; i < row.length; i++)
                {
                    height = Math.max(height, row[i].length);
                }
                for (int z = 0; z < height; z++)
                {
                    formatted.append(NEWLINE);
                    for (i = 0; i < shift; i++)
                    {
                        formatted.append(BLANK);
                    }
                    formatted.append(TABLE_V_FRAME);
                    for (colIdx = 0; colIdx < row.length; colIdx++)
                    {
                        if (z < row[colIdx].length)
                        {
                            formatted.append(row[colIdx][z]);
                        }
                        // rowIdx is reused here as the count of blanks that pad the cell's line to
                        // the column width.
                        for (rowIdx = widths[colIdx] - (z < row[colIdx].length ? row[colIdx][z].length() : 0);
                             rowIdx > 0; rowIdx--)
                        {
                            formatted.append(BLANK);
                        }
                        formatted.append(TABLE_V_FRAME);
                    }
                }
                // Each row is closed by a full horizontal rule, which also separates it from the
                // next row.
                formatted.append(NEWLINE);
                for (i = 0; i < shift; i++)
                {
                    formatted.append(BLANK);
                }
                for (i = 0; i < tableWidth; i++)
                {
                    formatted.append(TABLE_H_FRAME);
                }
            }
            // The table ends on a full line, so the following text or block starts on a new line.
            currentLineLength = contextWidth + 1;
        }

        /**
         * Longest single direct text among the printable children, searched through containers as
         * well, and at least MIN_CONTEXT_WIDTH.
         */
        private int minWidth(final TextNode textNode)
        {
            int min = MIN_CONTEXT_WIDTH;
            for (final TextNode child : textNode)
            {
                if (child.isPrintable())
                {
                    min = Math.max(min, child.getDirectText().length());
                }
                if (child.isContainer())
                {
                    min = Math.max(min, minWidth(child));
                }
            }
            return min;
        }

        /**
         * Width of the content on one line. Printable texts and styled runs add up along the line,
         * and a hyperlink adds 3 plus its content. A structural child is compared rather than
         * added. Every result, including nested ones, is at least MIN_CONTEXT_WIDTH.
         */
        private int maxWidth(final TextNode textNode)
        {
            int max = 0;
            for (final TextNode child : textNode)
            {
                if (child.isPrintable())
                {
                    max += child.getDirectText().length();
                }
                if (child.isStyle())
                {
                    max += maxWidth(child);
                }
                else if (child.isHyperlink())
                {
                    max += (2 + 1) + maxWidth(child);
                }
                else if (child.isStructural())
                {
                    max = Math.max(max, maxWidth(child));
                }
            }
            return Math.max(MIN_CONTEXT_WIDTH, max);
        }

        private int sumOf(final int[] list)
        {
            int sum = 0;
            for (final int item : list)
            {
                sum += item;
            }
            return sum;
        }

        /**
         * Writes the "PARAMETERS:" heading and lays the parameters out as a bulleted list built
         * from markup.
         */
        void addParameters(final TestDescription.Parameter[] parameters)
        {
            if (parameters != null && parameters.length > 0)
            {
                final StringBuilder list = new StringBuilder(1024);

                formatted.append(NEWLINE).append("PARAMETERS:");
                // Setting the column to the heading length makes the list block start on the next
                // line.
                currentLineLength = "PARAMETERS:".length();
                currentIndentLevel = 0;
                list.append("{@l");
                for (final TestDescription.Parameter param : parameters)
                {
                    String descr = param.getDescription().trim();
                    // If the description begins with a paragraph marker, that marker moves in
                    // front of the name. Name, type and the description's first paragraph then
                    // share one paragraph, whose closing "@}" stays inside the description.
                    final String prefix = descr.startsWith("{@p") ? "{@p" : "";
                    if (prefix.length() > 0)
                    {
                        descr = descr.substring("{@p".length()).trim();
                    }
                    list.append("{@o").append(prefix);
                    if (param.isInherited())
                    {
                        // The italic and code markers are stripped by the reduction, so an item
                        // reads like "* [inherited] name (type) - text".
                        list.append("{@i[inherited]@} ");
                    }
                    list.append("{@c").append(param.getName())
                        .append("@} ({@c").append(param.getType()).append("@})");
                    if (param.hasDescription())
                    {
                        list.append(BLANK).append(EM_DASH).append(BLANK).append(descr);
                    }
                    list.append("@}");
                }
                list.append("@}");
                // The markup goes through toTreeNode and then the same reduction and layout as
                // section text.
                addReducedDescription(toTreeNode(list.toString()));
            }
        }

        /**
         * Requirements are written raw, one trimmed bullet line each, and are not wrapped to
         * contextWidth.
         */
        void addCoveredRequirements(final String[] requirements)
        {
            if (requirements != null && requirements.length > 0)
            {
                formatted.append(NEWLINE).append("COVERED REQUIREMENTS:");
                currentIndentLevel = 0;
                currentLineLength = 0;
                for (final String requirement : requirements)
                {
                    formatted.append(NEWLINE).append(BULLET).append(BLANK).append(requirement.trim());
                }
            }
        }

        /**
         * References become a bulleted list with one trimmed item each, laid out like section
         * text.
         */
        void addReferences(final String[] references)
        {
            if (references != null && references.length > 0)
            {
                final StringBuilder list = new StringBuilder(1024);

                formatted.append(NEWLINE).append("REFERENCES:");
                currentLineLength = "REFERENCES:".length();
                currentIndentLevel = 0;
                list.append("{@l");
                for (final String reference : references)
                {
                    list.append("{@o").append(reference.trim()).append("@}");
                }
                list.append("@}");
                addReducedDescription(toTreeNode(list.toString()));
            }
        }

        void addAuthors(final TestDescription.Author[] authors)
        {
            if (authors != null && authors.length > 0)
            {
                final StringBuilder list = new StringBuilder(1024);

                // Items are listed only when there are several authors and at least one has an
                // e-mail address or phone number. Otherwise the entries run as one wrapped text
                // separated by "; ".
                final boolean multiple = authors.length > 1;
                boolean formatAuthors = false;
                if (multiple)
                {
                    for (final TestDescription.Author author : authors)
                    {
                        formatAuthors |= author.hasEmailAddress() || author.hasPhoneNumber();
                    }
                }
                // Both headings are ten characters long, so the column is the same for either.
                formatted.append(NEWLINE).append(multiple ? "AUTHORS:  " : "AUTHOR:   ");
                currentLineLength = "AUTHORS:  ".length();
                // NOTE: indent level corresponds to the size in characters of the longer keyword, i.e. "AUTHORS:  "
                currentIndentLevel = ("AUTHORS:  ".length() + INDENT.length() - 1) / INDENT.length();
                // With a ten-character heading and level (10 + 1) / 2 = 5, i.e. ten columns, the
                // loop writes no blanks; it only pads a heading shorter than the indentation. The
                // post-increment leaves the column one past the padding, which the decrement below
                // takes back.
                while (currentLineLength++ < currentIndentLevel * INDENT.length())
                {
                    formatted.append(BLANK);
                }
                currentLineLength--;
                // Because the column equals the indentation width, the list block adds no line
                // break and the first item starts right after the heading. Later items start on
                // new lines indented ten columns, aligned with the first.
                if (formatAuthors)
                {
                    list.append("{@l");
                }
                for (final Iterator<TestDescription.Author> authorItr = Arrays.asList(authors).iterator(); authorItr
                    .hasNext(); )
                {
                    final TestDescription.Author author = authorItr.next();
                    if (formatAuthors)
                    {
                        list.append("{@o");
                    }
                    appendAuthor(list, author);
                    if (formatAuthors)
                    {
                        list.append("@}");
                    }
                    else if (authorItr.hasNext())
                    {
                        list.append("; ");
                    }
                }
                if (formatAuthors)
                {
                    list.append("@}");
                }
                addReducedDescription(toTreeNode(list.toString()));
            }
        }

        /**
         * Appends the name, then "(e-mail: ..., phone: ...)" with each part only when present, and
         * no parentheses when both are absent.
         */
        private void appendAuthor(final StringBuilder list, final TestDescription.Author author)
        {
            list.append(author.getName());
            if (author.hasEmailAddress() || author.hasPhoneNumber())
            {
                list.append(" (");
                if (author.hasEmailAddress())
                {
                    list.append("e-mail: ").append(author.getEmailAddress());
                }
                if (author.hasEmailAddress() && author.hasPhoneNumber())
                {
                    list.append(", ");
                }
                if (author.hasPhoneNumber())
                {
                    list.append("phone: ").append(author.getPhoneNumber());
                }
                list.append(')');
            }
        }
    }
}
