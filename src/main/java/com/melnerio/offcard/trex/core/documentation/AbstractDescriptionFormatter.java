package com.melnerio.offcard.trex.core.documentation;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

public abstract class AbstractDescriptionFormatter<D, I> implements
		DescriptionFormatter<D, I> {


	/**
	 * Protected empty Constructor.
	 */
	protected AbstractDescriptionFormatter() {
	}
	
	protected abstract I format(TextNode tree, DescriptionType type) throws FormattingException;

	/**
	 * Passes control to the abstract method with a parsed tree representation of the text,
	 * to avoid other formatters having to parse the markup syntax themselves.
	 */
	@Override
	public final I format(String description, DescriptionType type) throws FormattingException {
		I ret = null;
		if (description != null) {
			// A null description returns null unparsed; an empty one yields a root without
			// children.
			ret = format(AbstractDescriptionFormatter.toTreeNode(description), type);
		} // else ret == null
		return ret;
	}
	
	public static TextNode toTreeNode(String content) {
		return TreeBuilder.buildTree(content);
	}
	
	
    /*
     * Helper class to transform the markup documentation string into its tree
     * structure. The markup syntax supports the following tags:
     *  {@p paragraph }
     *  {@c code }
     *  {@b bold }
     *  {@i italic }
     *  {@h hyperlink }
     *  {@u underline }
     *  {@t table }
     *  {@r table row }
     *  {@e row element }
     *  {@l list }
     *  {@o unnumbered list item }
     *  {@n numbered list item }
     * 
     * Every tag is closed by "@}". Tags still open at the end of the content
     * are closed implicitly.
     */
	static final class TreeBuilder {

		/**
		 * TEXT never comes back from getControl for an opening tag, so it can serve as the closing
		 * marker without ambiguity.
		 */
		private static final TextNodeType TAG_END = TextNodeType.TEXT; // marker for the closing "@}" token
		
		private String content;
		private int    offset;
		
		private ArrayDeque<TextNode> nodeStack;
		private TextNode current;
		
		TreeBuilder(String content) {
			this.content = content;
			this.offset = 0;
			this.nodeStack = new ArrayDeque<TextNode>();
			this.current = new TextNode((TextNodeType)null);
		}
	
		static TextNode buildTree(String content) {
			TreeBuilder treeBuilder = new TreeBuilder(content);
			
			while (treeBuilder.hasNext()) {
				treeBuilder.next();
			}
			
			// close any open tags
			while (!treeBuilder.nodeStack.isEmpty()) {
				// Each pop attaches the open node to its parent until only the root remains, so
				// unclosed tags never lose content.
				treeBuilder.current = treeBuilder.nodeStack.pop().add(treeBuilder.current);
			}
			
			treeBuilder.current.optimize();
			
			treeBuilder.current.seal();
			
			return treeBuilder.current;
		}
		
		private boolean hasNext() {
			return this.offset < this.content.length();
		}
		
		private void next() {
			if (hasNext() == false) {
				throw new NoSuchElementException();
			}
			
			if (isBlank(this.content.charAt(this.offset))) { 
				
				// a run of blanks becomes a single space node
				while (++this.offset < this.content.length()) {
					if (isBlank(content.charAt(this.offset)) == false) {
						break;
					}
				}
				
				this.current.add(new TextNode(TextNodeType.SPACE));
				return;
			}
			
			TextNodeType ctrl;
			if ((ctrl = getControl(this.offset)) != null) {
				if (ctrl == TAG_END) {
					this.offset += 2;
					
					// nothing to do on empty stack

					if (nodeStack.isEmpty() == false) {
						// A stray "@}" with no open tag is consumed and ignored.
						this.current = this.nodeStack.pop().add(this.current);
					}
				} else {
					// Unknown tag letters make getControl return null, so "{@x" is read as plain
					// text.
					this.offset += 3; // { @ _
					this.nodeStack.push(this.current);
					this.current = new TextNode(ctrl);
				}
			} else {
				int start = this.offset;
				while (++this.offset < this.content.length() && isBlank(this.content.charAt(this.offset)) == false && getControl(this.offset) == null) {
					// after a dash, stop if the following character is a letter or the content ends
					if (this.offset != 0 && this.content.charAt(this.offset - 1) == '-' && (this.offset + 1 >= this.content.length() || Character.isLetter(this.content.charAt(this.offset + 1)))) {
						break;
					}
				}
				String str = this.content.substring(start, this.offset);
				this.current.add(new TextNode(str));
			}
		}
		
		private static boolean isBlank(char c) {
			// Undefined and control characters count as blanks, collapsing with whitespace into
			// one SPACE node.
			return !Character.isDefined(c) || Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c);
		}
		
		private TextNodeType getControl(int offset) {
			TextNodeType ret = null;
	
			if (this.content.charAt(offset) == '@' && offset + 1 < this.content.length() && this.content.charAt(offset + 1) == '}') {
				ret = TAG_END;
			} else if (this.content.charAt(offset) == '{' && offset + 2 < this.content.length() && this.content.charAt(offset + 1) == '@') {
				char ctrl = this.content.charAt(offset + 2);
				switch (ctrl) {
				case 'b': ret = TextNodeType.BOLD; break;
				case 'c': ret = TextNodeType.CODE; break;
				case 'e': ret = TextNodeType.TABLE_ROW_ELEMENT; break;
				case 'h': ret = TextNodeType.HYPERLINK; break;
				case 'i': ret = TextNodeType.ITALIC; break;
				case 'l': ret = TextNodeType.LIST; break;
				case 'n': ret = TextNodeType.NUMBERED_LIST_ITEM; break;
				case 'o': ret = TextNodeType.UNNUMBERED_LIST_ITEM; break;
				case 'p': ret = TextNodeType.PARAGRAPH; break;
				case 'r': ret = TextNodeType.TABLE_ROW; break;
				case 't': ret = TextNodeType.TABLE; break;
				case 'u': ret = TextNodeType.UNDERLINED; break;
				default:  ret = null; break;
				}
			}
			return ret;
		}
	}
}
