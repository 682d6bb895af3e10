/*
 * Models a TLV whose value is an ordered list of child TLVs rather than raw bytes: the value bytes
 * and their size are always rebuilt from the children on demand, and parsing a value splits it
 * into child TLVs through internalCreateTlvs. Each child keeps a _parent link back to this node.
 * The append, insert, replace, remove, clear and load paths keep that link in step with the list,
 * and getIndex and the cursor walks depend on it. Cursor methods first check with assertCursor
 * that the cursor lies below this node, then move through the tree in depth-first order. The tree
 * saves to XML as a Tag attribute, an optional Surplus attribute and one child element per child,
 * and loads back from the same shape.
 */
package com.melnerio.offcard.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Constructed TLV to build a hierarchical data structure.
 */
public class ConstructedTlv extends Tlv {
  /**
   * Child Tlv objects in encoding order. The raw list holds only Tlv instances, which is why every
   * read casts to Tlv.
   */
  ArrayList _children; 
  
  
  /**
   * Uses the tag created by the superclass's default constructor and marks it constructed; with no
   * children the value is empty.
   */
  public ConstructedTlv () {
    super();

    _tag.setConstructed(true);
    _children = new ArrayList();
  }

  
  public ConstructedTlv(Bytes bytes_) {
    this(bytes_, true);
  }
  

  public ConstructedTlv(Bytes bytes_, boolean checkTagIsConstructed_) {
    this(bytes_, checkTagIsConstructed_, false);
  }
  
  
  /**
   * Parses one whole TLV starting at index 0. idxRef is a one-element array used as a mutable
   * index that the tag parse and length parse advance. With surplus_ set, trailing bytes are kept
   * in _surplus instead of being rejected; for example, an 8-byte buffer whose TLV spans 6 bytes
   * keeps the last 2. Truncated input surfaces as IndexOutOfBoundsException and is turned into
   * IllegalArgumentException.
   */
  public ConstructedTlv(Bytes bytes_, boolean checkTagIsConstructed_, boolean surplus_) {
    try {
      int[] idxRef = new int[1];
      idxRef[0] = 0;
      
      Tag tag = new Tag(bytes_, idxRef);
      if(checkTagIsConstructed_  &&  !tag.isConstructed()) {
        throw new IllegalArgumentException("specified tag is not constructed");
      }
      
      _tag = tag;
      _children = new ArrayList();

      // Reads the length field, leaving idxRef[0] on the first value byte, and returns the value
      // length used to slice the children below.
      int valueSize = internalValueFromBytes(bytes_, idxRef);
      // The same flag that checked the tag also asks the four-argument setValue to check the
      // parsed children.
      setValue(bytes_, idxRef[0], valueSize, checkTagIsConstructed_);
      idxRef[0] += valueSize;
      if(surplus_) {
        if(idxRef[0] != bytes_.getLength()) {
          _surplus = bytes_.getRight(bytes_.getLength() - idxRef[0]);
        }
      } else {
        if(idxRef[0] != bytes_.getLength()) {
          throw new IllegalArgumentException("surplus bytes");
        }
      }
    }
    catch(IndexOutOfBoundsException ioobe_) {
      throw new IllegalArgumentException("invalid tlv byte representation: " + ioobe_.getMessage());
    }
  }
  
  
  public ConstructedTlv(Bytes bytes_, int[] indexRef_) {
    this(bytes_, indexRef_, true);
  }


  /**
   * Parses from the caller's index and leaves indexRef_ just behind the value without any surplus
   * check, so successive TLVs can be read from one buffer.
   */
  public ConstructedTlv(Bytes bytes_, int[] indexRef_, boolean checkTagIsConstructed_) {
    super(new Tag(bytes_, indexRef_));
    if(checkTagIsConstructed_  &&  !getTag().isConstructed()) {
      throw new IllegalArgumentException("specified tag is not constructed");
    }
    
    _children = new ArrayList();

    int valueSize = internalValueFromBytes(bytes_, indexRef_);
    setValue(bytes_, indexRef_[0], valueSize, checkTagIsConstructed_);
    indexRef_[0] += valueSize;
  }
  

  public ConstructedTlv(String hexString_) {
    this(new Bytes(hexString_));
  }
  
  
  public ConstructedTlv(String hexString_, boolean surplus_) {
    this(new Bytes(hexString_), true, surplus_);
  }
  
  
  public ConstructedTlv(String tagHexString_, Bytes value_) {
    this(new Tag(tagHexString_));
    setValue(value_);
  }

  
  public ConstructedTlv(String tagHexString_, Bytes value_, int offs_, int len_) {
    this(new Tag(tagHexString_));
    setValue(value_, offs_, len_);
  }

  
  public ConstructedTlv(String tagHexString_, String valueHexString_) {
    this(tagHexString_, new Bytes(valueHexString_));
  }

  
  /**
   * Unlike the two-argument form, this constructor always rejects a primitive tag.
   */
  public ConstructedTlv(Tag tag_) {
    super(tag_);
    if(!getTag().isConstructed()) {
      throw new IllegalArgumentException("specified tag is not constructed");
    }

    _children = new ArrayList();
  }
  
  
  public ConstructedTlv(Tag tag_, boolean checkTagIsConstructed_) {
    super(tag_);
    if(checkTagIsConstructed_  &&  !tag_.isConstructed()) {
      throw new IllegalArgumentException("specified tag is not constructed");
    }

    _children = new ArrayList();
  }

  
  /**
   * A value that runs past its buffer is reported as an IllegalArgumentException with no message.
   */
  public ConstructedTlv(Tag tag_, Bytes value_)  {
    this(tag_);
    
    try {
      setValue(value_);
    }
    catch(IndexOutOfBoundsException ioobe_) {
      throw new IllegalArgumentException();
    }
  }
  
  
  public ConstructedTlv(Tag tag_, Bytes value_, int offs_, int len_) {
    this(tag_);
    setValue(value_, offs_,len_);
  }
  

  public ConstructedTlv(Tag tag_, Bytes value_, int offs_, int len_, boolean checkTagIsConstructed_) {
    this(tag_, checkTagIsConstructed_);
    setValue(value_, offs_,len_, checkTagIsConstructed_);
  }


  public ConstructedTlv(Tag tag_, Tlv[] children_) {
    this(tag_);
    appendChildren(children_);
  }


  public ConstructedTlv(Tag tag_, Tlv[] children_, boolean checkTagIsConstructed_) {
    this(tag_, checkTagIsConstructed_);
    appendChildren(children_);
  }

  
  /**
   * A null child is ignored. relocate is called before the add, so the child's parent link points
   * here; this is returned for chaining.
   */
  public Tlv appendChild(Tlv child_) {
    if(child_ != null) {
      child_.relocate(this);
      _children.add(child_);
    }
    
    return this;
  }
  

  public Tlv appendValue(Bytes value_) {
    try {
      // Parses value_ as a sequence of TLVs, using the same offset 0 and length -1 that
      // setValue(Bytes) uses for a whole buffer, and appends them after the existing children.
      _children.addAll(internalCreateTlvs(value_, 0, -1, this));
    }
    catch(IndexOutOfBoundsException ioobe_) {
      throw new IllegalArgumentException();
    }
    
    return this;
  }
  
  
  /**
   * Walks up parent links from the cursor, so a descendant at any depth passes, while null, this
   * node itself or a TLV from another tree throws.
   */
  void assertCursor(Tlv cursor_) {
    if((cursor_ == null)  ||  (cursor_ == this)) {
      throw new IllegalArgumentException("invalid cursor child TLV");
    }
    
    ConstructedTlv parent = cursor_.getParent();
    while(parent != null) {
      if(parent == this) {
        return;
      }
      
      parent = parent.getParent();
    }

    throw new IllegalArgumentException("invalid cursor child TLV");
  }
  
  
  public Tlv clearValue() {
    // Parent links are cleared before the list is emptied, so removed children no longer report
    // this node as their parent.
    for(int i = 0; i<_children.size(); i++) {
      Tlv t = (Tlv)_children.get(i);
      t._parent = null;
    }
    
    _children.clear();
    
    return this;
  }
  

  /**
   * Returns a clone of this ConstructedTlv including clones of all children.
   * 
   * @return The clone of this ConstructedTlv object.
   */
  public Object clone() {
    // super.clone leaves the clone sharing this list, so the list is copied first and then each
    // slot is replaced with a deep clone re-parented to the clone; without the _parent update the
    // cloned children would still point at the original.
    ConstructedTlv clonedTlv = (ConstructedTlv)super.clone();
    clonedTlv._children = (ArrayList)_children.clone();
    for(int i = 0; i < _children.size(); i++) {
      Tlv clonedChild = (Tlv)((Tlv)_children.get(i)).clone();
      clonedChild._parent = clonedTlv;
      clonedTlv._children.set(i, clonedChild);
    }


    return clonedTlv;
  }


  /**
   * Returns true if the given object is a ConstructedTlv, has the same tag as this and the TLVs
   * values are equal.
   * 
   * @param other_ Object.
   * 
   * @return True, if the given object is a equal Tlv.
   */ 
  public boolean equals(Object other_) {
    if(this == other_) {
      return true;
    }
    
    if(!(other_ instanceof ConstructedTlv)) {
      return false;
    }
    
    ConstructedTlv other = (ConstructedTlv)other_;
    
    if(!super.equals(other)) {
      return false;
    }
    
    // Children are compared pairwise by position, so the same children in another order are not
    // equal.
    if(_children.size() != other._children.size()) {
      return false;
    }
    
    for(int i = 0; i<_children.size(); i++) {
      Object child = _children.get(i);
      Object otherChild = other._children.get(i);
      
      if(!child.equals(otherChild)) {
        return false;
      }
    }
    
    return true;
  }
  

  /**
   * Depth-first pre-order search: each child is tested before its subtree, so the first match in
   * encoding order wins, and null is returned when nothing matches.
   */
  public Tlv findChild(Tag tag_, boolean recursive_) {
    for(int i = 0; i<_children.size(); i++) {
      Tlv child = (Tlv)_children.get(i);
      if(child.getTag().equals(tag_)) {
        return child;
      }
      
      if(recursive_) {
        Tlv found = child.findChild(tag_, recursive_);
        if(found != null) {
          return found;
        }
      }
    }
    
    return null;
  }

  
  /**
   * Continues a search after cursor_. When recursive, it searches the cursor's own subtree, then
   * each later sibling and its subtree, then climbs to the parent and repeats, stopping at this
   * node. For children A(B, C) and D with cursor B, the order is B's subtree, C and its subtree,
   * then D and its subtree. When not recursive, only the later siblings in the cursor's own parent
   * are tested.
   */
  public Tlv findChild(Tag tag_, Tlv cursor_, boolean recursive_) {
    if((cursor_ == null)  ||  (cursor_ == this)) {
      return findChild(tag_, recursive_);
    }
    
    assertCursor(cursor_);
    
    if(recursive_) {
      Tlv res = cursor_.findChild(tag_, true);
      if(res != null) {
        return res;
      }

      Tlv sibling = cursor_;
      // The climb ends at this node because assertCursor has already shown that this node is an
      // ancestor of the cursor.
      do {
        for(int i = sibling.getIndex() + 1; i<sibling.getParent().getNumberOfChildren(false); i++) {
          Tlv child = sibling.getParent().getChild(i);
          if(child.getTag().equals(tag_)) {
            return child;
          }

          res = child.findChild(tag_, true);
          if(res != null) {
            return res;
          }
        }
        
        sibling = sibling.getParent();
      } while(sibling != this);      
    } else {
      for(int i = cursor_.getIndex() + 1; i<cursor_.getParent().getNumberOfChildren(false); i++) {
        Tlv child = cursor_.getParent().getChild(i);
        if(child.getTag().equals(tag_)) {
          return child;
        }
      }
    }
    
    return null;
  }

  
  /**
   * Attaches the new Tag and Value and returns the index directly behind the value.
   * 
   * @param bytes_ tag and value as byte buffer representation.
   * @param idx_ first byte of tag.
   * @return the index directly behind the value.
   */
  public int from(Bytes bytes_, int idx_) {
    int idxOfValue[] = {idx_};
    
    // A primitive tag is rejected before anything is changed. The tag is set only after setValue
    // succeeds, so a failed parse leaves both tag and children as they were.
    Tag newChildTag = new Tag(bytes_, idxOfValue);
    if(!newChildTag.isConstructed()) {
      throw new IllegalArgumentException("specified tag is not constructed");
    }
    
    int valueSize = internalValueFromBytes(bytes_, idxOfValue);

    setValue(bytes_, idxOfValue[0], valueSize);
    setTag(newChildTag);

    // Index just past the value; for example, a 1-byte tag at 0, a 1-byte length and 4 value bytes
    // give 6.
    return idxOfValue[0] + valueSize;  
  }
  

  public Tlv getChild(int idx_) {
    return (Tlv)_children.get(idx_);
  }

  
  /**
   * Returns a new array each time, but the Tlv elements in it are the live children.
   */
  public Tlv[] getChildren() {
    return (Tlv[])_children.toArray(new Tlv[_children.size()]);
  }


  /**
   * Pre-order iterator. A null cursor or this node gives the first child. When recursive, the next
   * node is the cursor's first child if it has one, else its next sibling, else the next sibling
   * of the nearest ancestor that has one; reaching this node yields null. For children A(B, C) and
   * D, repeated calls give A, B, C, D, then null.
   */
  public Tlv getNextChild(Tlv cursor_, boolean recursive_) {
    if((cursor_ == null)  ||  (cursor_ == this)) {
      if(_children.size() > 0) {
        return (Tlv)_children.get(0);
      } else {
        return null;
      }
    }
    
    assertCursor(cursor_);

    if(recursive_) {
      if(cursor_.hasChildren()) {
        return cursor_.getChild(0);
      }
      
      Tlv sibling = cursor_;
      do {
        int idx = sibling.getIndex();
        
        if(idx + 1 < sibling.getParent().getNumberOfChildren(false)) {
          return sibling.getParent().getChild(idx + 1);
        }

        sibling = sibling.getParent();
      } while(sibling != this);      
    } else {
      int idx = cursor_.getIndex();
      
      if(idx + 1 < cursor_.getParent().getNumberOfChildren(false)) {
        return cursor_.getParent().getChild(idx + 1);
      }
    }
    
    return null;
  }
  
  
  /**
   * With recursion, descendants at every depth are counted, not counting this node itself.
   */
  public int getNumberOfChildren(boolean recursive_) {
    int n = _children.size();
    if(recursive_) {
      for(int i = 0; i<_children.size(); i++) {
        n += ((Tlv)_children.get(i)).getNumberOfChildren(recursive_);
      }
    }
    
    return n;
  }
  
  
  public Bytes getValue() {
    // The value is the concatenation of the children's full encodings: the buffer is sized first,
    // then each child writes at idx and returns the next free index.
    Bytes res = new Bytes(getValueSize());
    int idx = 0;
    for(int i = 0; i<_children.size(); i++) {
      Tlv child = (Tlv)_children.get(i);
      idx = child.intoBytes(res, idx);
    }
    
    return res;
  }


  public int getValueSize() {
    // Summing in a long lets a total above Integer.MAX_VALUE be caught and thrown instead of
    // wrapping.
    long size = 0;
    for(int i = 0; i<_children.size(); i++) {
      Tlv child = (Tlv)_children.get(i);
      size += child.getTlvSize();
    }
    
    if(size > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("value size out of bounds");
    }
    
    return (int) size;
  }


  /**
   * Sum of the children's range-filtered sizes; it sizes the check in the filtered valueIntoBytes.
   */
  public int getValueSize(int tagNoFrom_, int tagNoTo_) {
    long size = 0;
    for(int i = 0; i<_children.size(); i++) {
      Tlv child = (Tlv)_children.get(i);
      size += child.getTlvSize(tagNoFrom_, tagNoTo_);
    }
    
    if(size > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("value size out of bounds");
    }
    
    return (int) size;
  }


  public boolean hasChildren() {
    return !_children.isEmpty();
  }


  /**
   * Returns a hash code for this ConstructedTlv object, based on the hash code of the tag
   * and the hash codes of all children.
   * 
   * @return A hash code for this ConstructedTlv object.
   */
  public int hashCode() {
    // Folds each child's hash into the tag-based hash with factor 37 in list order, matching
    // equals, which is also order-sensitive.
    int result = super.hashCode();

    for(int i = 0; i < _children.size(); i++) {
      Object o = _children.get(i);
      result = 37 * result + o.hashCode();
    }
    

    return result;

  }
  
  
  /**
   * A child from elsewhere is relocated and inserted at index_. A child already here is moved so
   * that it sits before the element currently at index_. Moving later adds first and then removes
   * the old slot; for [A,B,C,D], moving A to 3 gives [A,B,C,A,D] and then [B,C,A,D]. When the
   * current index is index_ or index_-1, it is already in place and nothing changes.
   */
  public Tlv insertChild(int index_, Tlv child_) {
    if(child_ != null) {
      if(this != child_.getParent()) {
        child_.relocate(this);
        _children.add(index_, child_);
      } else {
        int currentIndex = child_.getIndex();
        if(currentIndex > index_) {
          _children.remove(currentIndex);
          _children.add(index_, child_);
        } else if(currentIndex < index_ - 1) {
          _children.add(index_, child_);
          _children.remove(currentIndex);
        }
      }
    }
    
    return this;
  }


  /**
   * Inserts before the cursor in the cursor's own parent, which may be a deeper node; this node is
   * returned, not that parent.
   */
  public Tlv insertChild(Tlv cursor_, Tlv child_) {
    assertCursor(cursor_);
    
    int index = cursor_.getIndex();
    cursor_.getParent().insertChild(index, child_);
    
    return this;
  }


  public Tlv insertChildren(int index_, Tlv children_[]) {
    if(children_!=null) {
      // Inserting in reverse at one fixed index keeps the array order: [X,Y] at 1 into [A,B] gives
      // [A,Y,B] and then [A,X,Y,B]. Null entries are skipped by insertChild.
      for(int i = children_.length-1; i>=0; i-- ) {
        insertChild(index_, children_[i]);
      }
    }

    return this;
  }


  public boolean isConstructed() {
    return true;
  }


  public boolean isEmpty() {
    return _children.isEmpty();
  }


  public void loadXml(Element element_) throws XmlLoadException {
    try {
      // setTag rejects a primitive tag here. An absent Surplus attribute reads as an empty string
      // through DOM getAttribute and means no surplus.
      setTag(new Tag(element_.getAttribute(Xml.TagAttributeName)));
      String surplusStr = element_.getAttribute(Xml.SurplusAttributeName);
      _surplus = (surplusStr.length() > 0 ? new Bytes(surplusStr) : null);

      _children.clear();
      
      NodeList childNodes = element_.getChildNodes();
      // Only element nodes become children; whitespace text and other node kinds are skipped.
      for(int i= 0; i<childNodes.getLength(); i++) { 
        if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
          Tlv tlv = (Tlv)ModelTransformer.createModelFromXmlNode((Element)childNodes.item(i));
          tlv._parent = this;
          _children.add(tlv);
        }
      }

    }
    catch(XmlLoadException e_) {
      throw e_;
    }
    catch(Exception e_) {
      // Failures other than XmlLoadException are wrapped with this TLV as context.
      throw new XmlLoadException(this, e_);
    }
  }


  public Tlv removeChild(int idx_) {
    Tlv removed = (Tlv)_children.remove(idx_); 
    // The removed child is returned detached from this node.
    removed._parent = null;
    
    return removed;
  }


  /**
   * Removes the cursor from its own parent at whatever depth it sits, then returns this node.
   */
  public Tlv removeChild(Tlv cursor_) {
    assertCursor(cursor_);
    
    int index = cursor_.getIndex();
    cursor_.getParent().removeChild(index);
    
    return this;
  }


  /**
   * Returns the displaced child, or null when none was displaced. A null child_ removes the entry
   * at idx_. A child already in this list is written to idx_ and its old slot is then removed, so
   * the list shrinks by one; for [A,B,C], replaceChild(0, C) gives [C,B,C], then [C,B], and
   * returns A.
   */
  public Tlv replaceChild(int idx_, Tlv child_) {
    Tlv replacement = null;

    if(child_ != null) {
      replacement = (Tlv)_children.get(idx_);
      
      if(this != child_.getParent()) {
        child_.relocate(this);
        replacement._parent = null;
        _children.set(idx_, child_);
      } else {
        int currentIndex = child_.getIndex();
        if(currentIndex != idx_) {
          _children.set(idx_, child_);
          replacement._parent = null;
          _children.remove(currentIndex);
        } else {
          replacement = null;
        }
      }
    } else {
      replacement = removeChild(idx_);
    }
    
    return replacement;
  }

  
  /**
   * Replaces the cursor inside its own parent and drops the displaced child, returning this node.
   */
  public Tlv replaceChild(Tlv cursor_, Tlv child_) {
    assertCursor(cursor_);
    int index = cursor_.getIndex();
    cursor_.getParent().replaceChild(index, child_);
    
    return this;
  }

  
  public Element saveXml(Element parent_) throws XmlSaveException {
    return saveXml(parent_, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
  }


  public Element saveXml(Element parent_, String name_) throws XmlSaveException {
    return saveXml(parent_, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), name_);
  }
  
  
  /**
   * Children are written with the same namespace and prefix but a null name_. The element is
   * appended to parent_ only after all children have been built.
   */
  public Element saveXml(Element parent_, String ns_, String prefix_, String name_) throws XmlSaveException {
    try {
      Element tlvElement = Util.Dom.createElementNs(parent_, ns_, prefix_, name_, Xml.ElementName);
      // The tag's toString form is what loadXml feeds back into new Tag(String).
      tlvElement.setAttribute(Xml.TagAttributeName, _tag.toString());
      if(_surplus != null) {
        tlvElement.setAttribute(Xml.SurplusAttributeName, _surplus.toString());
      }
      
      for(int i = 0; i<_children.size(); i++) { 
        ((Tlv)_children.get(i)).saveXml(tlvElement, ns_, prefix_, null);
      }

      parent_.appendChild(tlvElement);   
      return tlvElement;
 
    }
    catch(XmlSaveException e_) {
      // XmlSaveException passes through unchanged; any other failure is wrapped with this TLV as
      // context.
      throw e_;
    }
    catch(Exception e_) {
      throw new XmlSaveException(this, e_);
    }
  }
  
  
  public Tlv setChildren(Tlv[] children_) {
    // clearValue detaches the old children before the new ones are appended.
    clearValue();
    appendChildren(children_);
    
    return this;
  }


  /**
   * The two-argument overload below can skip this primitive-tag check.
   */
  public Tlv setTag(Tag tag_) {
    if(!tag_.isConstructed()) {
      throw new IllegalArgumentException("tag is primitive");    
    }
    
    _tag = tag_;
    return this;
  }
  
  
  public Tlv setTag (Tag tag_, boolean checkTagIsConstructed_) {
    if(checkTagIsConstructed_ && !tag_.isConstructed()) {
      throw new IllegalArgumentException("tag is primitive");    
    }
    
    _tag = tag_;
    return this;
  }
  
  
  public Tlv setValue(Bytes value_) {
    return setValue(value_, 0, -1);
  }

  
  public Tlv setValue(Bytes value_, int offs_, int len_) {
    // The new children are parsed before the old ones are cleared, so a parse failure leaves the
    // current children intact.
    ArrayList newChildren = internalCreateTlvs(value_, offs_, len_, this);

    clearValue();
    _children = newChildren;

    return this;
  }

  public Tlv setValue(Bytes value_, int offs_, int len_, boolean checkChildrenAreConstructed_) {
    ArrayList newChildren = internalCreateTlvs(value_, offs_, len_, this, checkChildrenAreConstructed_);

    clearValue();
    _children = newChildren;

    return this;
  }

  
  public int valueIntoBytes(Bytes dest_, int idx_) {
    // Checks up front that the destination holds the whole value, so a short buffer fails before
    // any child is written.
    dest_.assertRange(idx_, getValueSize());

    int idx = idx_;
    for(int i = 0; i<_children.size(); i++) {
      Tlv child = (Tlv)_children.get(i);
      idx = child.intoBytes(dest_, idx);
    }

    return idx;
  }

  
  /**
   * Writes the TLVs value into the byte buffer. children tags will only be included,
   * if their tag numbers are between <code>tagNoFrom_</code> and <code>tagNoTo_</code>.
   * 
   * @param dest_ The destination byte buffer.
   * @param idx_ The offset into destination byte buffer.
   * @param tagnoFrom_ range of tag numbers to be included.
   * @param tagnoTo_ range of tag numbers to be included.
   * @return the offset in destination byte buffer directly behind the written value.
   */
  public int valueIntoBytes(Bytes dest_, int idx_, int tagnoFrom_, int tagnoTo_) {
    // The range check uses the filtered size, so the destination only needs room for the children
    // that pass the tag-number range.
    dest_.assertRange(idx_, getValueSize(tagnoFrom_, tagnoTo_));
    
    int idx = idx_;
    for(int i = 0; i<_children.size(); i++) {
      Tlv child = (Tlv)_children.get(i);
      
      idx = child.intoBytes(dest_, idx, tagnoFrom_, tagnoTo_);
    }
    
    return idx;
  }


  /**
   * Element and attribute names shared by saveXml and loadXml; changing one breaks reading files
   * written with the other.
   */
  public interface Xml {
    public static final XmlElementName ElementName = new XmlElementName("ConstructedTlv");

    public static final String TagAttributeName = "Tag";
    public static final String SurplusAttributeName = "Surplus";
  }
}
