/*
 * Renders a test description as an HTML fragment built from definition lists, and offers static
 * helpers for a document head, a document tail and entity encoding. format(TestDescription) walks
 * the description types in a fixed order and formats each one through format(TextNode,
 * DescriptionType). That method labels the text tree and hands it to the recursive append, which
 * maps node types to tags and tracks the running line length. Parameters, covered requirements,
 * references and authors are first written as inline markup strings, parsed with toTreeNode and
 * rendered through that same path. Text content passes through htmlEncode, and the only shared
 * state is the set of unmodifiable static tables.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements an HTML formatter for test descriptions.
 */
public final class HTMLFormatter extends AbstractDescriptionFormatter<String, String> {

    /**
     * This constant stores mapped prefixes to their description type.
     */
    private static final Map<DescriptionType, String> PREFIXES;
    static {
        // Labels written before each description item. All twelve types in OUTPUT_ORDER have an
        // entry here, so the lookup in format(TextNode, DescriptionType) finds a label for each of
        // them.
        Map<DescriptionType, String> prefixes = new HashMap<DescriptionType, String>();
        prefixes.put(DescriptionType.ID, "ID");
        prefixes.put(DescriptionType.SHORT_ID, "Short-ID");
        prefixes.put(DescriptionType.NAME, "Name");
        prefixes.put(DescriptionType.TEST_CASE, "Test Case Description");
        prefixes.put(DescriptionType.TEST_SCENARIO, "Test Scenario Description");
        prefixes.put(DescriptionType.TEST_PREPARATION, "Test Preparation Description");
        prefixes.put(DescriptionType.PREPROCESSING, "Preprocessing");
        prefixes.put(DescriptionType.PREPROCESSING_PER_CHILD, "Preprocessing per Child");
        prefixes.put(DescriptionType.FOCUS, "Test Focus");
        prefixes.put(DescriptionType.VERIFICATION, "Verification");
        prefixes.put(DescriptionType.POSTPROCESSING_PER_CHILD, "Postprocessing per Child");
        prefixes.put(DescriptionType.POSTPROCESSING, "Postprocessing");
        PREFIXES = Collections.unmodifiableMap(prefixes);
    }

    /**
     * This constant stores the description types ordered for formatting.
     */
    private static final DescriptionType[] OUTPUT_ORDER = {
        DescriptionType.ID,
        DescriptionType.SHORT_ID,
        DescriptionType.NAME,
        DescriptionType.TEST_CASE,
        DescriptionType.TEST_SCENARIO,
        DescriptionType.TEST_PREPARATION,
        DescriptionType.PREPROCESSING,
        DescriptionType.PREPROCESSING_PER_CHILD,
        DescriptionType.FOCUS,
        DescriptionType.VERIFICATION,
        DescriptionType.POSTPROCESSING_PER_CHILD,
        DescriptionType.POSTPROCESSING
    };

    /**
     * This constant defines the line length limit.
     */
    private static final int LINE_LENGTH_LIMIT = 80;

    /**
     * This constant maps HTML character sequences to their replacements.
     */
    private static final Map<String, String> SEQUENCE_ENCODING;
    static {
        Map<String, String> replacements = new LinkedHashMap<String, String>(); // replaced in insertion order
        // Every later replacement writes an entity that starts with '&', so escaping '&' after
        // them would turn "&rarr;" into "&amp;rarr;".
        replacements.put("&", "&amp;"); // '&' must be first
        // These entries match only when followed by a space. That space becomes a non-breaking
        // space, which keeps the symbol attached to the next word. Example: "(c) X" becomes
        // "&copy;&nbsp;X".
        replacements.put("(C) ", "&copy;&nbsp;");
        replacements.put("(c) ", "&copy;&nbsp;");
        replacements.put("(R) ", "&reg;&nbsp;");
        replacements.put("(r) ", "&reg;&nbsp;");
        // Three dots become the same entity that the second table assigns to the single ellipsis
        // character, so both spellings render alike.
        replacements.put("...", "&hellip;");
        replacements.put("(TM)", "&trade;");
        // the three-character arrows must come before their two-character prefixes
        replacements.put("<->", "&harr;");
        replacements.put("<=>", "&hArr;");
        replacements.put("<-", "&larr;");
        replacements.put("->", "&rarr;");
        replacements.put("<=", "&lArr;");
        replacements.put("=>", "&rArr;");
        replacements.put("!=", "&ne;");
        replacements.put("=<", "&le;");
        replacements.put(">=", "&ge;");
        SEQUENCE_ENCODING = Collections.unmodifiableMap(replacements);
    }

    /**
     * This constant maps characters to their HTML entity replacements.
     */
    private static final Map<Character, String> HTML_ENCODING;
    static {
        // Lookup is per single character and order does not matter here. '&' has no entry, so the
        // entities written by the first pass of htmlEncode are copied through unchanged by the
        // second pass.
        Map<Character, String> replacements = new HashMap<Character, String>();
        replacements.put('"', "&quot;");
        replacements.put('<', "&lt;");
        replacements.put('>', "&gt;");

// ISO 8859-1 Symbols
        replacements.put((char) 160, "&nbsp;");
        replacements.put((char) 161, "&iexcl;");
        replacements.put((char) 162, "&cent;");
        replacements.put((char) 163, "&pound;");
        replacements.put((char) 164, "&curren;");
        replacements.put((char) 165, "&yen;");
        replacements.put((char) 166, "&brvbar;");
        replacements.put((char) 167, "&sect;");
        replacements.put((char) 168, "&uml;");
        replacements.put((char) 169, "&copy;");
        replacements.put((char) 170, "&ordf;");
        replacements.put((char) 171, "&laquo;");
        replacements.put((char) 172, "&not;");
        replacements.put((char) 173, "&shy;");
        replacements.put((char) 174, "&reg;");
        replacements.put((char) 175, "&macr;");
        replacements.put((char) 176, "&deg;");
        replacements.put((char) 177, "&plusmn;");
        replacements.put((char) 178, "&sup2;");
        replacements.put((char) 179, "&sup3;");
        replacements.put((char) 180, "&acute;");
        replacements.put((char) 181, "&micro;");
        replacements.put((char) 182, "&para;");
        replacements.put((char) 183, "&middot;");
        replacements.put((char) 184, "&cedil;");
        replacements.put((char) 185, "&sup1;");
        replacements.put((char) 186, "&ordm;");
        replacements.put((char) 187, "&raquo;");
        replacements.put((char) 188, "&frac14;");
        replacements.put((char) 189, "&frac12;");
        replacements.put((char) 190, "&frac34;");
        replacements.put((char) 191, "&iquest;");
        replacements.put((char) 192, "&Agrave;");
        replacements.put((char) 193, "&Aacute;");
        replacements.put((char) 194, "&Acirc;");
        replacements.put((char) 195, "&Atilde;");
        replacements.put((char) 196, "&Auml;");
        replacements.put((char) 197, "&Aring;");
        replacements.put((char) 198, "&AElig;");
        replacements.put((char) 199, "&Ccedil;");
        replacements.put((char) 200, "&Egrave;");
        replacements.put((char) 201, "&Eacute;");
        replacements.put((char) 202, "&Ecirc;");
        replacements.put((char) 203, "&Euml;");
        replacements.put((char) 204, "&Igrave;");
        replacements.put((char) 205, "&Iacute;");
        replacements.put((char) 206, "&Icirc;");
        replacements.put((char) 207, "&Iuml;");
        replacements.put((char) 208, "&ETH;");
        replacements.put((char) 209, "&Ntilde;");
        replacements.put((char) 210, "&Ograve;");
        replacements.put((char) 211, "&Oacute;");
        replacements.put((char) 212, "&Ocirc;");
        replacements.put((char) 213, "&Otilde;");
        replacements.put((char) 214, "&Ouml;");
        replacements.put((char) 215, "&times;");
        replacements.put((char) 216, "&Oslash;");
        replacements.put((char) 217, "&Ugrave;");
        replacements.put((char) 218, "&Uacute;");
        replacements.put((char) 219, "&Ucirc;");
        replacements.put((char) 220, "&Uuml;");
        replacements.put((char) 221, "&Yacute;");
        replacements.put((char) 222, "&THORN;");
        replacements.put((char) 223, "&szlig;");
        replacements.put((char) 224, "&agrave;");
        replacements.put((char) 225, "&aacute;");
        replacements.put((char) 226, "&acirc;");
        replacements.put((char) 227, "&atilde;");
        replacements.put((char) 228, "&auml;");
        replacements.put((char) 229, "&aring;");
        replacements.put((char) 230, "&aelig;");
        replacements.put((char) 231, "&ccedil;");
        replacements.put((char) 232, "&egrave;");
        replacements.put((char) 233, "&eacute;");
        replacements.put((char) 234, "&ecirc;");
        replacements.put((char) 235, "&euml;");
        replacements.put((char) 236, "&igrave;");
        replacements.put((char) 237, "&iacute;");
        replacements.put((char) 238, "&icirc;");
        replacements.put((char) 239, "&iuml;");
        replacements.put((char) 240, "&eth;");
        replacements.put((char) 241, "&ntilde;");
        replacements.put((char) 242, "&ograve;");
        replacements.put((char) 243, "&oacute;");
        replacements.put((char) 244, "&ocirc;");
        replacements.put((char) 245, "&otilde;");
        replacements.put((char) 246, "&ouml;");
        replacements.put((char) 247, "&divide;");
        replacements.put((char) 248, "&oslash;");
        replacements.put((char) 249, "&ugrave;");
        replacements.put((char) 250, "&uacute;");
        replacements.put((char) 251, "&ucirc;");
        replacements.put((char) 252, "&uuml;");
        replacements.put((char) 253, "&yacute;");
        replacements.put((char) 254, "&thorn;");
        replacements.put((char) 255, "&yuml;");

// Latin Extended and Spacing Modifier Letters
        replacements.put((char) 402, "&fnof;");
        replacements.put((char) 338, "&OElig;");
        replacements.put((char) 339, "&oelig;");
        replacements.put((char) 352, "&Scaron;");
        replacements.put((char) 353, "&scaron;");
        replacements.put((char) 376, "&Yuml;");
        replacements.put((char) 710, "&circ;");
        replacements.put((char) 732, "&tilde;");

// Greek Letters
        replacements.put((char) 913, "&Alpha;");
        replacements.put((char) 914, "&Beta;");
        replacements.put((char) 915, "&Gamma;");
        replacements.put((char) 916, "&Delta;");
        replacements.put((char) 917, "&Epsilon;");
        replacements.put((char) 918, "&Zeta;");
        replacements.put((char) 919, "&Eta;");
        replacements.put((char) 920, "&Theta;");
        replacements.put((char) 921, "&Iota;");
        replacements.put((char) 922, "&Kappa;");
        replacements.put((char) 923, "&Lambda;");
        replacements.put((char) 924, "&Mu;");
        replacements.put((char) 925, "&Nu;");
        replacements.put((char) 926, "&Xi;");
        replacements.put((char) 927, "&Omicron;");
        replacements.put((char) 928, "&Pi;");
        replacements.put((char) 929, "&Rho;");
        replacements.put((char) 931, "&Sigma;");
        replacements.put((char) 932, "&Tau;");
        replacements.put((char) 933, "&Upsilon;");
        replacements.put((char) 934, "&Phi;");
        replacements.put((char) 935, "&Chi;");
        replacements.put((char) 936, "&Psi;");
        replacements.put((char) 937, "&Omega;");
        replacements.put((char) 945, "&alpha;");
        replacements.put((char) 946, "&beta;");
        replacements.put((char) 947, "&gamma;");
        replacements.put((char) 948, "&delta;");
        replacements.put((char) 949, "&epsilon;");
        replacements.put((char) 950, "&zeta;");
        replacements.put((char) 951, "&eta;");
        replacements.put((char) 952, "&theta;");
        replacements.put((char) 953, "&iota;");
        replacements.put((char) 954, "&kappa;");
        replacements.put((char) 955, "&lambda;");
        replacements.put((char) 956, "&mu;");
        replacements.put((char) 957, "&nu;");
        replacements.put((char) 958, "&xi;");
        replacements.put((char) 959, "&omicron;");
        replacements.put((char) 960, "&pi;");
        replacements.put((char) 961, "&rho;");
        replacements.put((char) 962, "&sigmaf;");
        replacements.put((char) 963, "&sigma;");
        replacements.put((char) 964, "&tau;");
        replacements.put((char) 965, "&upsilon;");
        replacements.put((char) 966, "&phi;");
        replacements.put((char) 967, "&chi;");
        replacements.put((char) 968, "&psi;");
        replacements.put((char) 969, "&omega;");
        replacements.put((char) 977, "&thetasym;");
        replacements.put((char) 978, "&upsih;");
        replacements.put((char) 982, "&piv;");

// Punctuation
        replacements.put((char) 8194, "&ensp;");
        replacements.put((char) 8195, "&emsp;");
        replacements.put((char) 8201, "&thinsp;");
        replacements.put((char) 8204, "&zwnj;");
        replacements.put((char) 8205, "&zwj;");
        replacements.put((char) 8206, "&lrm;");
        replacements.put((char) 8207, "&rlm;");
        replacements.put((char) 8211, "&ndash;");
        replacements.put((char) 8212, "&mdash;");
        replacements.put((char) 8216, "&lsquo;");
        replacements.put((char) 8217, "&rsquo;");
        replacements.put((char) 8218, "&sbquo;");
        replacements.put((char) 8220, "&ldquo;");
        replacements.put((char) 8221, "&rdquo;");
        replacements.put((char) 8222, "&bdquo;");
        replacements.put((char) 8224, "&dagger;");
        replacements.put((char) 8225, "&Dagger;");
        replacements.put((char) 8226, "&bull;");
        replacements.put((char) 8230, "&hellip;");
        replacements.put((char) 8240, "&permil;");
        replacements.put((char) 8242, "&prime;");
        replacements.put((char) 8243, "&Prime;");
        replacements.put((char) 8249, "&lsaquo;");
        replacements.put((char) 8250, "&rsaquo;");
        replacements.put((char) 8254, "&oline;");
        replacements.put((char) 8260, "&frasl;");
        replacements.put((char) 8364, "&euro;");

// Letterlike Symbols
        replacements.put((char) 8472, "&weierp;");
        replacements.put((char) 8465, "&image;");
        replacements.put((char) 8476, "&real;");
        replacements.put((char) 8482, "&trade;");
        replacements.put((char) 8501, "&alefsym;");

// Arrows
        replacements.put((char) 8592, "&larr;");
        replacements.put((char) 8593, "&uarr;");
        replacements.put((char) 8594, "&rarr;");
        replacements.put((char) 8595, "&darr;");
        replacements.put((char) 8596, "&harr;");
        replacements.put((char) 8629, "&crarr;");
        replacements.put((char) 8656, "&lArr;");
        replacements.put((char) 8657, "&uArr;");
        replacements.put((char) 8658, "&rArr;");
        replacements.put((char) 8659, "&dArr;");
        replacements.put((char) 8660, "&hArr;");

// Mathematical Operators
        replacements.put((char) 8704, "&forall;");
        replacements.put((char) 8706, "&part;");
        replacements.put((char) 8707, "&exist;");
        replacements.put((char) 8709, "&empty;");
        replacements.put((char) 8711, "&nabla;");
        replacements.put((char) 8712, "&isin;");
        replacements.put((char) 8713, "&notin;");
        replacements.put((char) 8715, "&ni;");
        replacements.put((char) 8719, "&prod;");
        replacements.put((char) 8721, "&sum;");
        replacements.put((char) 8722, "&minus;");
        replacements.put((char) 8727, "&lowast;");
        replacements.put((char) 8730, "&radic;");
        replacements.put((char) 8733, "&prop;");
        replacements.put((char) 8734, "&infin;");
        replacements.put((char) 8736, "&ang;");
        replacements.put((char) 8743, "&and;");
        replacements.put((char) 8744, "&or;");
        replacements.put((char) 8745, "&cap;");
        replacements.put((char) 8746, "&cup;");
        replacements.put((char) 8747, "&int;");
        replacements.put((char) 8756, "&there4;");
        replacements.put((char) 8764, "&sim;");
        replacements.put((char) 8773, "&cong;");
        replacements.put((char) 8776, "&asymp;");
        replacements.put((char) 8800, "&ne;");
        replacements.put((char) 8801, "&equiv;");
        replacements.put((char) 8804, "&le;");
        replacements.put((char) 8805, "&ge;");
        replacements.put((char) 8834, "&sub;");
        replacements.put((char) 8835, "&sup;");
        replacements.put((char) 8836, "&nsub;");
        replacements.put((char) 8838, "&sube;");
        replacements.put((char) 8839, "&supe;");
        replacements.put((char) 8853, "&oplus;");
        replacements.put((char) 8855, "&otimes;");
        replacements.put((char) 8869, "&perp;");
        replacements.put((char) 8901, "&sdot;");

// Miscellaneous Technical
        replacements.put((char) 8968, "&lceil;");
        replacements.put((char) 8969, "&rceil;");
        replacements.put((char) 8970, "&lfloor;");
        replacements.put((char) 8971, "&rfloor;");
        replacements.put((char) 9001, "&lang;");
        replacements.put((char) 9002, "&rang;");

// Geometric Shapes
        replacements.put((char) 9674, "&loz;");

// Miscellaneous Symbols
        replacements.put((char) 9824, "&spades;");
        replacements.put((char) 9827, "&clubs;");
        replacements.put((char) 9829, "&hearts;");
        replacements.put((char) 9830, "&diams;");
        HTML_ENCODING = Collections.unmodifiableMap(replacements);
    }

    @Override // Formatter
    public synchronized String format(TestDescription description) throws FormattingException {
        // The fragment opens a definition list. After NAME and again after the loop, the current
        // list is closed, a rule is drawn and a new list is opened. The output is therefore ID,
        // Short-ID and Name in the first block, the remaining types in the second block, and then
        // the extra sections.
        StringBuilder sb = new StringBuilder(1024).append("<DL>").append('\n');
        String desc;
        for (DescriptionType type : OUTPUT_ORDER) {
            // Each item already begins with a newline in appendDescriptionItem, so together with
            // the newline added here, consecutive items are separated by a blank line.
            if ((desc = format(description.getDescription(type), type)) != null) {
                sb.append(desc).append('\n');
            }
            // The separator follows NAME whether or not a name item was written, so the first
            // block always ends at this point.
            if (type == DescriptionType.NAME) {
                sb.append("</DL>").append('\n').append("<HR>").append('\n').append("<DL>").append('\n');
            }
        }
        sb.append("</DL>").append('\n').append("<HR>").append('\n').append("<DL>").append('\n');
        // Each of the four sections is skipped when its array is null or empty. Only parameters
        // add a further separator after themselves, so requirements, references and authors share
        // the final list.
        appendParameters(sb, description.getParameters());
        appendCoveredRequirements(sb, description.getCoveredRequirements());
        appendReferences(sb, description.getReferences());
        appendAuthors(sb, description.getAuthors());

        return sb.append("</DL>").append('\n').toString();
    }

    @Override // AbstractDescriptionFormatter
    protected synchronized String format(TextNode description, DescriptionType type) throws FormattingException {
        StringBuilder sb = new StringBuilder(1024);
        // Only the twelve listed types are accepted. Any other DescriptionType value raises
        // FormattingException instead of producing an unlabelled item.
        switch (type) {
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
                // The label comes from PREFIXES and the item is appended to a fresh builder, so
                // the returned string holds just this one labelled item.
                appendDescriptionItem(sb, PREFIXES.get(type), description);
                break;
            default:
                throw new FormattingException("unknown description type: " + type);
        }
        return sb.toString();
    }

    /**
     * Returns an HTML document head with the given document title.
     * @param   title   the document title.
     * @return  the new HTML document head.
     */
    public static String getDocumentHead(String title) {
        // A null or empty title falls back to "Created by HTMLFormatter", the class's simple name,
        // before encoding.
        if (title == null || title.length() == 0) {
            title = "Created by " + HTMLFormatter.class.getSimpleName();
        }
        // Each element sits on its own line, and the head ends right after the opening BODY tag.
        // Formatted content and then getDocumentTail must follow it to close the document.
        return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" + '\n'
             + "<HTML>" + '\n'
             + "<HEAD>" + '\n'
             + "<TITLE>" + '\n'
             + htmlEncode(title) + '\n'
             + "</TITLE>" + '\n'
             + "</HEAD>" + '\n'
             + "<BODY>" + '\n';
    }

    /**
     * Returns the document tail for an HTML document.
     * @return  the new HTML document tail.
     */
    public static String getDocumentTail() {
        // Closes the BODY and HTML elements opened by getDocumentHead. Unlike the head, it starts
        // with a newline and ends without one.
        return "\n</BODY>\n</HTML>";
    }

    // This method appends a labelled description item to a StringBuilder.
    private static void appendDescriptionItem(StringBuilder sb, String prefix, TextNode node) {
        // The label is entity-encoded like any other text. It sits in a bold, smaller font inside
        // DT, and the description body follows on the same line after DD.
        sb.append("\n<DT><FONT SIZE=\"-1\"><B>").append(htmlEncode(prefix)).append(":</B></FONT>\n<DD>");
        // The tree starts at line length 4, the width of "<DD>" already on the current line, and
        // at nesting level 0 so that top-level paragraphs become P elements. The trailing spacer
        // has no whitespace-only text, so it is always appended and never turned into a newline.
        append(sb, append(sb, 4, 0, node), "<BR><FONT SIZE=\"1\">&nbsp;</FONT>");
    }

    // This method appends a test description tree to a StringBuilder.
    private static int append(StringBuilder sb, int length, int nestingLevel, TextNode node) {
        // Returns the line length after this node's output. A node that is not a container writes
        // nothing and returns the length unchanged, so leaf text only appears through its parent's
        // TEXT case.
        if (node.isContainer()) {
            // Each wrapping case writes the open tag, recurses into the child, then writes the
            // close tag. The length is threaded through all three calls, so tags count toward the
            // 80-character limit.
            for (TextNode child : node) {
                switch (child.getType()) {
                    case TEXT:
                        // The length counts encoded characters and tag text, not visible
                        // characters. For example, "a<b" adds 6 because it is written as "a&lt;b".
                        length = append(sb, length, htmlEncode(child.getDirectText()));
                        continue;
                    // A SPACE node is the break point for wrapping. At 80 or more characters on
                    // the line it becomes a newline instead of a space. Example: at length 83 the
                    // space writes '\n' and the length drops to 0.
                    case SPACE:
                        length = append(sb, length, " ");
                        continue;
                    case BOLD:
                        length = append(sb, append(sb, append(sb, length, "<B>"), nestingLevel, child), "</B>");
                        continue;
                    case ITALIC:
                        length = append(sb, append(sb, append(sb, length, "<I>"), nestingLevel, child), "</I>");
                        continue;
                    case UNDERLINED:
                        length = append(sb, append(sb, append(sb, length, "<U>"), nestingLevel, child), "</U>");
                        continue;
                    case CODE:
                        length = append(sb, append(sb, append(sb, length, "<CODE>"), nestingLevel, child), "</CODE>");
                        continue;
                    case HYPERLINK:
                        // the link target is escaped for use inside a quoted attribute
                        String target = child.getDirectText();
                        if (target != null) {
                            target = target.replace("&", "&amp;").replace("\"", "&quot;");
                        }
                        // The anchor's visible text comes from the hyperlink node's children,
                        // while the target comes from its direct text.
                        length = append(sb, append(sb, append(sb, length, "<A HREF=\"" + target + "\">"), nestingLevel, child), "</A>");
                        continue;
                    case PARAGRAPH:
                        // Only LIST raises the nesting level. Paragraphs inside list items
                        // therefore render as their content followed by <BR>, while paragraphs
                        // inside tables or inline styles at the top level still get P elements.
                        if (nestingLevel == 0) {
                            length = append(sb, append(sb, append(sb, length, "<P>"), nestingLevel, child), "</P>");
                        } else {
                            length = append(sb, append(sb, length, nestingLevel, child), "<BR>");
                        }
                        continue;
                    case LIST:
                        // The first item that findChildNode returns decides the tag for the whole
                        // list. A numbered item gives OL, and an unnumbered item or no item at all
                        // gives UL, even if the list mixes both kinds.
                        TextNode item = child.findChildNode(TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM);
                        if (item != null && item.getType() == TextNodeType.NUMBERED_LIST_ITEM) {
                            length = append(sb, append(sb, append(sb, length, "<OL>"), nestingLevel + 1, child), "</OL>");
                        } else {
                            length = append(sb, append(sb, append(sb, length, "<UL>"), nestingLevel + 1, child), "</UL>");
                        }
                        continue;
                    case NUMBERED_LIST_ITEM:
                    case UNNUMBERED_LIST_ITEM:
                        // Both item kinds produce LI. The numbering itself comes from the
                        // enclosing OL or UL chosen above.
                        length = append(sb, append(sb, append(sb, length, "<LI>"), nestingLevel, child), "</LI>");
                        continue;
                    case TABLE:
                        // Tables do not raise the nesting level, so a paragraph in a top-level
                        // cell is wrapped in P.
                        length = append(sb, append(sb, append(sb, length, "<TABLE ALIGN=\"center\" BORDER=\"1\" CELLSPACING=\"0\" CELLPADDING=\"3\">"), nestingLevel, child), "</TABLE>");
                        continue;
                    case TABLE_ROW:
                        length = append(sb, append(sb, append(sb, length, "<TR>"), nestingLevel, child), "</TR>");
                        continue;
                    case TABLE_ROW_ELEMENT:
                        length = append(sb, append(sb, append(sb, length, "<TD>"), nestingLevel, child), "</TD>");
                        continue;
                    default:
                        // Container types without a case of their own are transparent. Their
                        // children are rendered with no surrounding tags and at the same nesting
                        // level.
                        length = append(sb, length, nestingLevel, child);
                        continue;
                }
            }
        }
        return length;
    }

    // This method appends the parameters of a test description.
    private static void appendParameters(StringBuilder sb, TestDescription.Parameter[] parameters) {
        // Builds one list item per parameter as a markup string, then parses it into a tree so
        // that it renders exactly like description text.
        if (parameters != null && parameters.length > 0) {
            StringBuilder pb = new StringBuilder(1024).append("{@l");
            for (TestDescription.Parameter p : parameters) {
                String description = p.getDescription().trim();
                // A leading "{@p" is moved from the description to just after the item's "{@o".
                // Its matching "@}" stays at the end of the description, so the nesting stays
                // balanced. Example: name "k", type "int", description "{@p Key@}" yields
                // "{@o{@p{@ck@} ({@cint@}) — Key@}@}".
                String pin = description.startsWith("{@p") ? "{@p" : "";
                if (pin.length() > 0) {
                    description = description.substring("{@p".length()).trim();
                }
                pb.append("{@o").append(pin);
                if (p.isInherited()) {
                    // Inherited parameters get the "[inherited]" marker ahead of the name.
                    pb.append("{@i[inherited]@} ");
                }
                pb.append("{@c").append(p.getName()).append("@} (").append("{@c").append(p.getType()).append("@})");
                if (p.hasDescription()) {
                    // An em dash separates the name and type from the description, and it appears
                    // only when the parameter reports a description.
                    pb.append(" \u2014 ").append(description);
                }
                pb.append("@}");
            }
            pb.append("@}");
            appendDescriptionItem(sb, "Parameters", toTreeNode(pb.toString()));
            // Parameters close their own list and open a new one, so they stand in a separate
            // block from the sections after them.
            sb.append("</DL>").append('\n').append("<HR>").append('\n').append("<DL>").append('\n');
        }
    }

    // This method appends the requirements covered by a test case description.
    private static void appendCoveredRequirements(StringBuilder sb, String[] crs) {
        // Each requirement is trimmed and becomes one list entry. A null or empty array writes
        // nothing at all.
        if (crs != null && crs.length > 0) {
            StringBuilder crb = new StringBuilder(1024).append("{@l");
            for (String cr : crs) {
                crb.append("{@o").append(cr.trim()).append("@}");
            }
            crb.append("@}");
            appendDescriptionItem(sb, "Covered Requirements", toTreeNode(crb.toString()));
        }
    }

    // This method appends the references associated with a test description.
    private static void appendReferences(StringBuilder sb, String[] references) {
        // Same shape as covered requirements: each trimmed reference becomes one entry of a single
        // list.
        if (references != null && references.length > 0) {
            StringBuilder rb = new StringBuilder(1024).append("{@l");
            for (String reference : references) {
                rb.append("{@o").append(reference.trim()).append("@}");
            }
            rb.append("@}");
            appendDescriptionItem(sb, "References", toTreeNode(rb.toString()));
        }
    }

    // This method appends the authors of a test description.
    private static void appendAuthors(StringBuilder sb, TestDescription.Author[] authors) {
        if (authors != null && authors.length > 0) {
            StringBuilder ab = new StringBuilder(1024);
            // The label is "Author" for one entry and "Authors" for more than one.
            boolean plural = authors.length > 1;
            boolean details = false;
            if (plural) {
                for(TestDescription.Author a: authors) {
                    // Contact details are checked only when there are several authors. A single
                    // author is therefore always written inline, even with an e-mail address or
                    // phone number.
                    details |= a.hasEmailAddress() || a.hasPhoneNumber();
                }
            }
            if (details) {
                ab.append("{@l");
            }
            // An iterator is used so the inline form can tell whether another author follows.
            // Example: two authors without contact details give "A; B", with no trailing
            // separator.
            for (Iterator<TestDescription.Author> i = Arrays.asList(authors).iterator(); i.hasNext();) {
                TestDescription.Author a = i.next();
                // In list form, each author becomes its own entry and no "; " separator is
                // written.
                if (details) {
                    ab.append("{@o");
                }
                appendAuthor(ab, a);
                if (details) {
                    ab.append("@}");
                } else if (i.hasNext()) {
                    ab.append("; ");
                }
            }
            if (details) {
                ab.append("@}");
            }
            appendDescriptionItem(sb, plural ? "Authors" : "Author", toTreeNode(ab.toString()));
        }
    }

    // This method appends the details of a single author to the authors list.
    private static void appendAuthor(StringBuilder b, TestDescription.Author author) {
        // Writes the name and then, only when a contact detail exists, a parenthesised part. The
        // comma appears only when both an e-mail address and a phone number are present.
        b.append(author.getName());
        if (author.hasEmailAddress() || author.hasPhoneNumber()) {
            b.append(" (");
            if (author.hasEmailAddress()) {
                // The address is written twice inside the hyperlink markup: first prefixed with
                // "mailto:", then after a space. Example: address "x" gives "e-mail: {@hmailto:x
                // x@}".
                b.append("e-mail: ").append("{@h").append("mailto:").append(author.getEmailAddress()).append(" ").append(author.getEmailAddress()).append("@}");
            }
            if (author.hasEmailAddress() && author.hasPhoneNumber()) {
                b.append(", ");
            }
            if (author.hasPhoneNumber()) {
                // Mirrors the e-mail case with a "tel:" prefix before the first copy of the
                // number.
                b.append("phone: ").append("{@h").append("tel:").append(author.getPhoneNumber()).append(" ").append(author.getPhoneNumber()).append("@}");
            }
            b.append(')');
        }
    }

    // This method handles appending line breaks.
    private static int append(StringBuilder b, int length, String text) {
        // Only whitespace-only text can become a line break, and only once the line has reached
        // the limit. Non-whitespace text is always appended in full, so a line can run past 80.
        // Example: at length 78, appending "abcdef" gives 84.
        if (length >= LINE_LENGTH_LIMIT && text.trim().length() == 0) {
            b.append('\n');
            length = 0;
        } else {
            b.append(text);
            // The length counts the characters of the text as written, including tag and entity
            // characters.
            length += text.length();
        }
        return length;
    }

    // This method encodes the contents of a string to be inserted into an HTML document.
    public static String htmlEncode(String text) {
        StringBuilder b = new StringBuilder();
        String newValue;

        // Two passes run in a fixed order. First, multi-character sequences are replaced in
        // insertion order. Then every remaining character is looked up on its own. Example: "a<b &
        // c->d" becomes "a<b &amp; c&rarr;d" after the first pass and "a&lt;b &amp; c&rarr;d"
        // after the second. A null text fails at the first replace.
        for (Map.Entry<String, String> entry : SEQUENCE_ENCODING.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }

        // The second pass walks the text as UTF-16 code units. Characters not in HTML_ENCODING,
        // including the '&' of entities written by the first pass, are copied unchanged.
        for (char oldChar : text.toCharArray()) {
            if ((newValue = HTML_ENCODING.get(oldChar)) != null) {
                b.append(newValue);
            } else {
                b.append(oldChar);
            }
        }

        return b.toString();
    }
}
