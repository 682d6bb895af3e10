package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.ArrayList;

/**
 * A TLV node that is either primitive (holding a value) or constructed (holding child TLVs).
 */
public class GenericTlv implements Cloneable {
    /**
     * Back link to the containing TLV, or null for a root. It is kept in step with the parent's
     * children list by relocate(), removeChild(), clear() and clone(). The parser sets it
     * directly.
     */
    GenericTlv _parent;
    private ITag _tag;
    /**
     * Exactly one of _value and _children is non-null: _children for a constructed tag, _value for
     * a primitive one. isConstructed() checks which field is set, not the tag, so setTag() refuses
     * to switch between the two kinds.
     */
    private Bytes _value;
    private ArrayList _children;

    // ---------------------------------------------------------------------------

    /**
     * Creates an empty TLV, constructed or primitive depending on the tag.
     */
    public GenericTlv(ITag tag) {
        if (tag.isConstructed())
            _children = new ArrayList();
        else
            _value = new Bytes();
        _tag = tag;
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates a primitive TLV.
     */
    public GenericTlv(ITag tag, Bytes value) {
        if (tag.isConstructed())
            throw new IllegalArgumentException("constructed property mismatch");
        _tag = tag;
        // The given Bytes is kept as the value itself, so later appendValue() or setValue() calls
        // change the caller's object too.
        if (value == null)
            _value = new Bytes();
        else
            _value = value;
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates a constructed TLV with a single child.
     */
    public GenericTlv(ITag tag, GenericTlv child) {
        if (!tag.isConstructed())
            throw new IllegalArgumentException("constructed property mismatch");
        _tag = tag;
        _children = new ArrayList();
        // appendChild() detaches the child from any former parent first.
        appendChild(child);
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates a constructed TLV, providing its initial children.
     */
    public GenericTlv(ITag tag, GenericTlv[] children) {
        if (!tag.isConstructed())
            throw new IllegalArgumentException("constructed property mismatch");
        _tag = tag;
        _children = new ArrayList();
        appendChildren(children);
    }

    // ---------------------------------------------------------------------------

    /**
     * Appends a child TLV. If the child is already part of another GenericTlv instance
     * it is removed from there and moved to this parent. A null child is ignored.
     * 
     * @param child
     *            The new sub TLV.
     * @return Reference to this instance with the sub TLV appended
     * @throws UnsupportedOperationException
     *             if this instance is primitive.
     * @throws IllegalArgumentException
     *             if the child is this instance or one of its ancestors.
     */
    public GenericTlv appendChild(GenericTlv child) {
        if (!isConstructed())
            throw new UnsupportedOperationException(
                    "constructed TLV operation not possilbe for primitive TLV");
        if (child != null) {
            // relocate() runs before the add, so the child leaves its old list first. A child
            // already in this list is removed and added again, so it ends up last. For this
            // instance or one of its ancestors, relocate() throws before the list is touched.
            child.relocate(this);
            _children.add(child);
        }
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Checks that the specified cursor is a descendant of this instance.
     */
    void assertCursor(GenericTlv cursor) {
        // The cursor must be a strict descendant. This instance itself is rejected, and the walk
        // follows parent links up until it meets this instance or a root.
        if (cursor == null || cursor == this)
            throw new IllegalArgumentException("invalid cursor child TLV");
        for (GenericTlv iter = cursor.getParent(); iter != null; iter = iter.getParent()) {
            if (iter == this)
                return;
        }
        throw new IllegalArgumentException("invalid cursor child TLV");
    }

    // ---------------------------------------------------------------------------

    /**
     * Appends child TLVs one after the other, see {@link #appendChild(GenericTlv)}.
     * 
     * @param children
     *            The new sub TLVs.
     * @return Reference to this instance with the sub TLVs appended
     * @throws UnsupportedOperationException
     *             if this instance is primitive and a child is given.
     */
    public GenericTlv appendChildren(GenericTlv[] children) {
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                appendChild(children[i]);
            }
        }
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Appends the specified value to the current one.
     * 
     * @throws RuntimeException
     *             if this instance is constructed.
     */
    public GenericTlv appendValue(Bytes value) {
        if (isConstructed())
            throw new UnsupportedOperationException(
                    "primitive TLV operation not possilbe for constructed TLV");
        _value.append(value);
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Clears all values of this instance by clearing the children list if constructed;
     * or clearing the value field in case of a primitive TLV. The parent links of the
     * removed children are cleared as well.
     * 
     * @return Reference to this instance.
     */
    public GenericTlv clear() {
        if (isConstructed()) {
            // Parent links are cleared before the list is emptied. Otherwise the detached children
            // would still name this as parent, and getIndex() on them would throw.
            for (int i = 0; i < _children.size(); ++i) {
                ((GenericTlv) _children.get(i))._parent = null;
            }
            _children.clear();
        }
        else
            _value.empty();
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates a deep nested clone of this instance. The clone has no parent.
     * 
     * @return The cloned instance.
     */
    public Object clone() {
        try {
            // super.clone() copies the fields shallowly, so the tag, value and children list are
            // replaced below to avoid sharing them with the original.
            GenericTlv copy = (GenericTlv) super.clone();
            copy._tag = (ITag) _tag.clone();
            if (_value != null)
                copy._value = (Bytes) _value.clone();
            if (_children != null) {
                // The cloned list briefly holds the original children. Each slot is then
                // overwritten with a deep clone whose parent is the copy.
                copy._children = (ArrayList) _children.clone();
                for (int i = 0; i < _children.size(); ++i) {
                    GenericTlv child = (GenericTlv) _children.get(i);
                    GenericTlv copyChild = (GenericTlv) child.clone();
                    copyChild._parent = copy;
                    copy._children.set(i, copyChild);
                }
            }
            // The copy is a root even when this instance has a parent, because it is not in that
            // parent's children list.
            copy._parent = null;
            return copy;
        }
        catch (CloneNotSupportedException e) {
            // Cannot occur, since this class implements Cloneable.
            throw new RuntimeException("internal error while cloning a Tlv");
        }
    }

    // ---------------------------------------------------------------------------

    /**
     * Verifies if 2 TLVs are equivalent, not necessarily the same.
     * 
     * @param obj
     * @return true if the objects are of the same tag and content.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof GenericTlv))
            return false;

        // Equality is structural: tag, primitive value and children in order. The parent is
        // ignored. Because of this the tree code finds nodes by identity (==) and never by
        // List.indexOf() or remove(Object), which would match the first equal sibling.
        GenericTlv tlv = (GenericTlv) obj;

        // check tag

        if (!_tag.equals(tlv._tag))
            return false;

        // check primitive value if in use

        if (_value != null) { // compare the primitive values
            if (!_value.equals(tlv._value))
                return false;
        }
        else if (tlv._value != null)
            return false;

        // check content if in use

        if (_children != null) { // compare the sub tlvs
            if (tlv._children == null)
                return false;
            if (_children.size() != tlv._children.size())
                return false;

            // Children are compared in order and recursively, so the same children in another
            // order are not equal.
            for (int i = 0; i < _children.size(); ++i) {
                if (!_children.get(i).equals(tlv._children.get(i)))
                    return false;
            }
        }
        else if (tlv._children != null)
            return false;

        return true;
    }

    // ---------------------------------------------------------------------------

    /**
     * Searches the children of this TLV for the first one with the given tag.
     * 
     * @param tag
     *            The tag to be searched.
     * @param recursiveSearch
     *            true to also search the sub-levels of each child (depth first).
     * @return The found TLV or null.
     */
    public GenericTlv findChild(ITag tag, boolean recursiveSearch) {
        if (isConstructed()) {
            for (int i = 0; i < _children.size(); ++i) {
                GenericTlv child = (GenericTlv) _children.get(i);
                // Each child is tested before its own sub-levels, so the search is depth first in
                // pre-order.
                if (child.getTag().equals(tag))
                    return child;
                if (recursiveSearch) {
                    GenericTlv recursive = child.findChild(tag, recursiveSearch);
                    if (recursive != null)
                        return recursive;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------

    /**
     * Searches for the next TLV with the given tag that follows the cursor.
     * 
     * @param tag
     *            The tag to be searched.
     * @param cursor
     *            The TLV after which the search starts. If null or this instance, the
     *            search starts at the first child.
     * @param recursiveSearch
     *            false searches only the following siblings of the cursor. true searches
     *            depth first in the sub-levels of the cursor, then in its following
     *            siblings and their sub-levels, and then the same on each upper level up
     *            to this instance.
     * @return The found TLV or null.
     * @throws IllegalArgumentException
     *             if the cursor is not a descendant of this instance
     */
    public GenericTlv findChild(ITag tag, GenericTlv cursor, boolean recursiveSearch) {
        if (cursor == null || cursor == this)
            return findChild(tag, recursiveSearch);

        // After this check every level walked below is a descendant of this instance. getParent()
        // is therefore never null inside the loop, and the loop ends at this instance.
        assertCursor(cursor);

        if (recursiveSearch) {
            // search in the sub levels of the cursor

            GenericTlv recursive = cursor.findChild(tag, true);
            if (recursive != null)
                return recursive;

            // search the following siblings, going up one level each time until this instance is reached

            GenericTlv level = cursor;
            do {
                // Only siblings after the current level are scanned, since earlier ones come
                // before the cursor in the walk. Example: for this -> [A -> [A1, A2], B] with
                // cursor A1, the search covers A1's sub-levels, then A2, then B.
                for (int i = level.getIndex() + 1; i < level.getParent().getNumberOfChildren(false); ++i) {
                    GenericTlv sibling = level.getParent().getChild(i);
                    if (sibling.getTag().equals(tag))
                        return sibling;
                    recursive = sibling.findChild(tag, true);
                    if (recursive != null)
                        return recursive;
                }
                level = level.getParent();
            } while (level != this);
        }
        else { // just check the following siblings
            for (int i = cursor.getIndex() + 1; i < cursor.getParent().getNumberOfChildren(false); ++i) {
                GenericTlv sibling = cursor.getParent().getChild(i);
                if (sibling.getTag().equals(tag))
                    return sibling;
            }
        }
        return null; // nothing found
    }

    // ---------------------------------------------------------------------------

    /**
     * Gets the specified child of this TLV.
     * 
     * @param index
     *            The index of the child in this TLV.
     * @return The found child TLV.
     * @throws IndexOutOfBoundsException
     *             if this instance is primitive or the specified index is invalid.
     */
    public GenericTlv getChild(int index) {
        if (isConstructed())
            return (GenericTlv) _children.get(index);
        throw new IndexOutOfBoundsException("not supported for primitive TLV");
    }

    // ---------------------------------------------------------------------------

    /**
     * Retrieves an array of this TLVs children or an empty array if primitive. The
     * children can be inspected or re-added.
     * 
     * @return An array of this TLVs children.
     */
    public GenericTlv[] getChildren() {
        if (isConstructed())
            return (GenericTlv[]) _children.toArray(new GenericTlv[_children.size()]);
        return new GenericTlv[] {}; // return size-0 instance
    }

    // ---------------------------------------------------------------------------

    /**
     * Searches and returns the index of a TLV based on its parent.
     * 
     * @return Actual index of the TLV within its parent, or -1 if it has no parent.
     */
    protected int getIndex() {
        // the root
        if (_parent == null)
            return -1;
        // Identity comparison, since equals() is structural and two equal siblings would otherwise
        // both report the first one's index. Reaching the throw below means the parent link and
        // the parent's list disagree.
        for (int i = 0; i < _parent._children.size(); i++) {
            if (this == _parent._children.get(i))
                return i;
        }
        // assertion
        throw new InvalidDataException("internal inconsistency in the TLV tree structure");
    }

    // ---------------------------------------------------------------------------

    /**
     * Retrieves the TLV's value length.
     * 
     * @return The value length.
     */
    public int getLength() {
        return getValueSize();
    }

    // ---------------------------------------------------------------------------

    /**
     * Gets the size of the length field used for this TLV.
     * 
     * @return The length of the length-encoded stuff in bytes.
     */
    public int getLengthSize() {
        // The length field size depends on the value size, which for a constructed TLV means a
        // walk over all descendants.
        return _tag.getLengthCodec().getLengthSize(getValueSize());
    }

    // ---------------------------------------------------------------------------

    /**
     * Gets the TLV that follows the cursor.
     * 
     * @param cursor
     *            The current TLV. If null or this instance, the first child is returned.
     * @param recursiveSearch
     *            false returns the next sibling of the cursor. true walks the tree depth
     *            first: the first child of the cursor, otherwise the next sibling of the
     *            cursor or of its nearest ancestor below this instance.
     * @return The next TLV or null.
     * @throws IllegalArgumentException
     *             if this instance is primitive or the cursor is not a descendant of it.
     */
    public GenericTlv getNextChild(GenericTlv cursor, boolean recursiveSearch) {
        if (!isConstructed())
            throw new IllegalArgumentException(
                    "constructed TLV operation not possilbe for primitive TLV");

        // no cursor starts the iteration at the first child

        if (cursor == null || cursor == this) {
            if (_children.size() > 0)
                return (GenericTlv) _children.get(0);
            return null;
        }

        assertCursor(cursor);

        // descend in the sub level(s)

        if (recursiveSearch) {
            // Pre-order walk: the first child if there is one, otherwise the next sibling of the
            // cursor or of its nearest ancestor that has one. Example: for this -> [A -> [A1], B],
            // A gives A1, A1 gives B, and B gives null.
            if (cursor.hasChildren())
                return cursor.getChild(0);

            // iterate to those levels up where also a sibling exist

            GenericTlv level = cursor;
            do {
                int itIndex = level.getIndex();

                // check for sibling

                if (itIndex + 1 < level.getParent().getNumberOfChildren(false))
                    return level.getParent().getChild(itIndex + 1);

                // nothing found for the current iteration, return to the parent level

                level = level.getParent();
            } while (level != this);
        }
        else { // just check for sibling
            int itIndex = cursor.getIndex();
            if (itIndex + 1 < cursor.getParent().getNumberOfChildren(false))
                return cursor.getParent().getChild(itIndex + 1);
        }
        return null;
    }

    // ---------------------------------------------------------------------------

    /**
     * Calculates how many (sub and sub-sub) children this TLV contains.
     * 
     * @param recursiveSearch
     *            Whether also sub-levels should be counted.
     * @return Number of children of this TLV.
     */
    public int getNumberOfChildren(boolean recursiveSearch) {
        if (!isConstructed())
            return 0;

        int numberOfChildren = _children.size();

        if (recursiveSearch) {
            for (int i = 0; i < _children.size(); ++i) {
                GenericTlv child = (GenericTlv) _children.get(i);
                numberOfChildren += child.getNumberOfChildren(recursiveSearch);
            }
        }

        return numberOfChildren;
    }

    // ---------------------------------------------------------------------------

    /**
     * Gets the parent TLV of this instance if available. The parent relation is set by
     * the child operations and kept consistent via relocate().
     * 
     * @return This instances parent or null, if none appropriate.
     */
    public GenericTlv getParent() {
        return _parent;
    }

    // ---------------------------------------------------------------------------

    /**
     * Retrieves the TLV's tag.
     * 
     * @return The tag of this TLV.
     */
    public ITag getTag() {
        return _tag;
    }

    // ---------------------------------------------------------------------------

    /**
     * Gets the total size of the TLV in bytes including all value and sub-level. In case
     * of constructed TLVs this method has to calculate the total size each time it is
     * called.
     * 
     * @return The TLV size in bytes.
     */
    public int getTlvSize() {
        // Summed as a long so the tag, length field and value sizes cannot overflow int before the
        // check. For example, a 2-byte tag, a 1-byte length field and 130 value bytes give 133.
        // The value size is computed twice here, once inside getLengthSize().
        long res = (long) _tag.getSize() + getLengthSize() + getValueSize();
        if (res > Integer.MAX_VALUE)
            throw new InvalidDataException("TLV size out of bounds");
        return (int) res;
    }

    // ---------------------------------------------------------------------------

    /**
     * Retrieves the TLV's value. In case of constructed TLVs this method has to calculate
     * the value each time it is called.
     * 
     * @return The value.
     */
    public Bytes getValue() {
        if (isConstructed()) {
            // For a constructed TLV a new buffer is serialized on each call, so changing it does
            // not change the children. A primitive TLV returns its own value object, and changes
            // to that do alter this TLV.
            Bytes res = new Bytes(getValueSize());
            for (int i = 0, index = 0; i < _children.size(); ++i)
                index = ((GenericTlv) _children.get(i)).intoBytes(res, index);
            return res;
        }
        return _value;
    }

    // ---------------------------------------------------------------------------

    /**
     * Gets the total size of all children TLVs in bytes This method has to calculate the
     * total size of all children TLVs each time it is called.
     * 
     * @return The value size in bytes.
     * @throws IndexOutOfBoundsException
     *             if the value out of bounds.
     */
    public int getValueSize() {
        if (isConstructed()) {
            long res = 0;
            // Each child's full TLV size counts, tag and length field included, because the value
            // of a constructed TLV is its serialized children.
            for (int i = 0; i < _children.size(); ++i) {
                GenericTlv child = (GenericTlv) _children.get(i);
                res += child.getTlvSize();
            }
            if (res > Integer.MAX_VALUE)
                throw new IndexOutOfBoundsException("value size out of bounds");
            return (int) res;
        }
        return _value.getLength();
    }

    // ---------------------------------------------------------------------------

    /**
     * Determines if the GenericTlv contains child TLVs.
     * 
     * @return true if this instance is constructed and has at least one child.
     */
    public boolean hasChildren() {
        if (isConstructed())
            return !_children.isEmpty();
        return false;
    }

    // ---------------------------------------------------------------------------

    /**
     * Computes the hash code from the tag, the value and the children.
     * 
     * @return hash code.
     */
    public int hashCode() {
        // Uses the same fields as equals() and ignores the parent, so equal nodes hash alike. The
        // hash changes with every content edit, so a node must not be modified while it is a key
        // in a hash-based collection.
        int hash = 17;
        hash = 37 * hash + _tag.hashCode();
        if (_value != null)
            hash = 37 * hash + _value.hashCode();
        if (_children != null)
            for (int i = 0; i < _children.size(); ++i) {
                hash = 37 * hash + ((GenericTlv) _children.get(i)).hashCode();
            }
        return hash;
    }

    // ---------------------------------------------------------------------------

    /**
     * Inserts a child TLV to this TLV. If the child is already part of this TLV the index
     * changes. Otherwise the child is removed from its original parent and inserted at
     * the given location of this TLV. A null child is ignored.
     * 
     * @param index
     *            The new location of the child TLV.
     * @param child
     *            The child TLV to be inserted.
     * @return This TLV with the new inserted child.
     * @throws UnsupportedOperationException
     *             if this instance is primitive.
     */
    public GenericTlv insertChild(int index, GenericTlv child) {
        if (child != null) {
            if (!isConstructed())
                throw new UnsupportedOperationException(
                        "constructed TLV operation not possilbe for primitive TLV");
            // A child of another parent, or of none, is detached by relocate() before the insert.
            // relocate() also rejects this instance and its ancestors.
            if (this != child.getParent()) {
                child.relocate(this);
                _children.add(index, child);
            }
            else { // moving within this TLV: order the steps so the removal does not shift the target index
                // Within this TLV, index is the position before which the child lands, counted
                // before the move. Example: moving A to index 3 in [A, B, C, D] gives [A, B, C, A,
                // D] after the add and [B, C, A, D] after the removal, so A sits before D. When
                // oldIndex is index or index - 1, nothing changes.
                int oldIndex = child.getIndex();
                if (oldIndex > index) {
                    _children.remove(oldIndex);
                    _children.add(index, child);
                }
                else if (oldIndex < index - 1) {
                    _children.add(index, child);
                    _children.remove(oldIndex);
                }
                // Java mechanic already prevents invalid indices
            }
        }
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Inserts a child TLV at the position of the cursor, i.e. before the cursor, into the
     * cursor's parent.
     * 
     * @param cursor
     *            The cursor to be inserted before.
     * @param child
     *            The child TLV to be inserted.
     * @return This TLV.
     * @throws IllegalArgumentException
     *             if the specified cursor is not a descendant of this instance
     */
    public GenericTlv insertChild(GenericTlv cursor, GenericTlv child) {
        assertCursor(cursor);
        // The child goes into the cursor's own parent, which may be deeper than this instance, and
        // ends up directly before the cursor.
        int cursorIndex = cursor.getIndex();
        cursor.getParent().insertChild(cursorIndex, child);

        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Inserts a list of TLVs as 'one group' at the given position, see
     * {@link #insertChild(int, GenericTlv)}.
     * 
     * @param index
     *            The new location of the child TLVs.
     * @param children
     *            The TLV array to be inserted in the given sequence.
     * @throws UnsupportedOperationException
     *             if this instance is primitive and a TLV gets added.
     * @return This TLV with the new inserted array of children.
     */
    public GenericTlv insertChildren(int index, GenericTlv[] children) {
        if (children != null) {
            // to put the array into the index in the right order, start with the tail
            for (int i = children.length - 1; i >= 0; --i) {
                // Inserting back to front at the same index keeps the given order. For example,
                // inserting [A, B] at 0 into [X] gives [B, X] and then [A, B, X].
                insertChild(index, children[i]);
            }
        }
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Sends the TLV into the specified Bytes object starting at a specific position.
     * 
     * @param bytes
     *            The buffer in which the TLV is serialized to.
     * @param index
     *            The position in the Bytes to start the serialization.
     * @return Position of the next sequential byte to be handled after the TLV was sent
     *         to the Bytes.
     */
    public int intoBytes(Bytes bytes, int index) {
        // The range of the whole TLV is checked before any byte is written, so a buffer that is
        // too small fails with no partial output. getTlvSize() walks all descendants, and each
        // child repeats this for its own subtree.
        bytes.assertRange(index, getTlvSize());
        index = _tag.intoBytes(bytes, index);
        index = _tag.getLengthCodec().lengthIntoBytes(getValueSize(), bytes, index);
        return valueIntoBytes(bytes, index);
    }

    // ---------------------------------------------------------------------------

    /**
     * Retrieves the TLV representation type.
     * 
     * @return True if this instance is intended for composite TLVs, i.e. with value being
     *         sub-TLVs. False if primitive.
     */
    public boolean isConstructed() {
        return _children != null;
    }

    // ---------------------------------------------------------------------------

    /**
     * Determines if there are either no children or a zero length byte buffer (value).
     * 
     * @return true if there is nothing stored in this instance's children or value.
     */
    public boolean isEmpty() {
        if (isConstructed())
            return _children.isEmpty();
        return _value.isEmpty();
    }

    // ---------------------------------------------------------------------------

    /**
     * Removes this TLV from its current parent's children and sets the new parent. The
     * caller is responsible for adding this TLV to the new parent's children.
     * 
     * @param newParent
     *            The new logical parent of this TLV.
     * @throws IllegalArgumentException
     *             if the new parent is this TLV or one of its descendants.
     */
    protected void relocate(GenericTlv newParent) {
        // this TLV in the parent chain of the new parent would create a loop
        for (GenericTlv parent = newParent; parent != null; parent = parent.getParent()) {
            // Meeting this instance while walking up from the new parent means the new parent is
            // this TLV or one of its descendants, which would create a cycle. The check runs
            // before anything is changed.
            if (parent == this)
                throw new IllegalArgumentException("illegal request to relocate an ancestor");
        }
        // actual removal of the child from the former parent
        if (_parent != null) {
            // Removal by identity, for the same reason as in getIndex(). Adding this TLV to the
            // new parent's list is left to the caller.
            for (int i = 0; i < _parent._children.size(); i++) {
                if (this == _parent._children.get(i)) {
                    _parent._children.remove(i);
                    break;
                }
            }
        }
        _parent = newParent;
    }

     // ---------------------------------------------------------------------------

    /**
     * Removes the requested child.
     * 
     * @param index
     *            Specifies the child to be removed.
     * @return The removed child TLV.
     * @throws IndexOutOfBoundsException
     *             if this instance is primitive or index is out of range (invalid index).
     */
    public GenericTlv removeChild(int index) {
        if (isConstructed()) {
            // remove the link of the removed child to this parent
            GenericTlv child = (GenericTlv) _children.remove(index);
            // The link is cleared so the removed node becomes a root, and assertCursor() and
            // getIndex() no longer treat it as a child of this TLV.
            child._parent = null;
            return child;
        }
        throw new IndexOutOfBoundsException(
                "constructed TLV operation not possilbe for primitive TLV");
    }

    // ---------------------------------------------------------------------------

    /**
     * Removes the given cursor from its parent.
     * 
     * @param cursor
     *            Specifies the child to be removed.
     * @return Reference to this instance.
     * @throws IllegalArgumentException
     *             if the specified cursor is not a descendant of this instance
     */
    public GenericTlv removeChild(GenericTlv cursor) {
        assertCursor(cursor);
        int cursorIndex = cursor.getIndex();
        // Removes from the cursor's own parent, which may be at any level below this instance.
        cursor.getParent().removeChild(cursorIndex);
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Replaces a specific child TLV with the new child. If the new child TLV is already a
     * child of this TLV it is moved from its former location to the given one. Otherwise
     * it is removed from its originating parent. A null child removes the child at the
     * given location.
     * 
     * @param index
     *            The location of the specific TLV.
     * @param newChild
     *            The TLV that is to be used as replacement for the former one.
     * @return The replaced TLV or null if no replacement has taken place.
     * @throws IndexOutOfBoundsException
     *             in case of primitive or accidental index
     */
    public GenericTlv replaceChild(int index, GenericTlv newChild) {
        if (!isConstructed())
            throw new IndexOutOfBoundsException(
                    "constructed TLV operationt not possible for primitive TLV");

        GenericTlv oldChild = null;

        if (newChild != null) {
            oldChild = (GenericTlv) _children.get(index);
            // The new child leaves its old parent through relocate(). The old child is unlinked
            // and returned.
            if (this != newChild.getParent()) { // comes from a different location
                newChild.relocate(this);
                oldChild._parent = null; // remove link to this parent for the removed oldChild
                _children.set(index, newChild);
            }
            else { // treat the request as a simple location change within this TLV
                int oldIndex = newChild.getIndex();
                if (oldIndex != index) {
                    // set() comes before remove(), so the list briefly holds newChild twice, and
                    // removing by oldIndex drops the old slot. Example: replaceChild(0, C) on [A,
                    // B, C] gives [C, B, C], then [C, B]. When oldIndex is below index the later
                    // entries shift left, so replaceChild(2, A) on [A, B, C] gives [B, A].
                    _children.set(index, newChild);
                    oldChild._parent = null;
                    _children.remove(oldIndex);
                }
                else // replacement does not take place
                    oldChild = null;
            }
        }
        else
            // null acts as stand-in for removeChild()
            oldChild = removeChild(index);
        return oldChild;
    }

    // ---------------------------------------------------------------------------

    /**
     * Replaces the cursor in its parent with the new child, see
     * {@link #replaceChild(int, GenericTlv)}.
     * 
     * @param cursor
     *            Specifies the child to be replaced.
     * @param newChild
     *            The TLV that is to be used as replacement for the former one.
     * @return The changed instance.
     * @throws IllegalArgumentException
     *             if the cursor is currently not a descendant of this instance.
     */
    public GenericTlv replaceChild(GenericTlv cursor, GenericTlv newChild) {
        assertCursor(cursor);
        int cursorIndex = cursor.getIndex();
        // Replaces within the cursor's own parent. The replaced node is not returned here.
        cursor.getParent().replaceChild(cursorIndex, newChild);
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Sets all children of this instance, thereby implicitely clearing the current ones.
     * 
     * @param children
     *            The new children to be handled.
     * @return Reference to this TLV with the new children replacing the old ones.
     * @throws UnsupportedOperationException
     *             if this instance is primitive.
     */
    public GenericTlv setChildren(GenericTlv[] children) {
        if (isConstructed()) {
            // clear() unlinks the old children first, so any of them passed again is re-added
            // without relocate() searching the old list. The children end up in the array's order.
            clear();
            appendChildren(children);
        }
        else
            throw new UnsupportedOperationException(
                    "constructed TLV operationt not possible for primitive TLV");
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Sets the TLVs tag.
     * 
     * @param tag
     *            The new tag
     * @throws IllegalArgumentException
     *             if the representation of the current and the new instance do not
     *             correspond, i.e. if one is primitive and the other is constructed.
     */
    public GenericTlv setTag(ITag tag) {
        // Keeps the field rule: a tag of the other kind would leave isConstructed() and the tag
        // disagreeing.
        if (_tag.isConstructed() != tag.isConstructed())
            throw new IllegalArgumentException("constructed property mismatch");
        _tag = tag;
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Sets the TLVs primitive value.
     * 
     * @see #setValue(Bytes, int, int)
     */
    public GenericTlv setValue(Bytes value) {
        // Per the length parameter description, -1 takes as many bytes as the source provides.
        return setValue(value, 0, -1);
    }

    // ---------------------------------------------------------------------------

    /**
     * Sets a primitive value.
     * 
     * @param value
     *            The Bytes used as source of the new value.
     * @param index
     *            The position inside the specified Bytes to be used as start of the new
     *            value.
     * @param length
     *            The number of bytes to be taken or maximum number if -1.
     * @return Reference to this instance with the value set.
     * @throws UnsupportedOperationException
     *             if this instance is constructed.
     * @throws IndexOutOfBoundsException
     *             if the specified parameters are out of bounds or no suitable value can
     *             be acquired.
     */
    public GenericTlv setValue(Bytes value, int index, int length) {
        if (isConstructed())
            throw new UnsupportedOperationException(
                    "primitive TLV operation not possilbe for constructed TLV");
        _value.assign(value, index, length);
        return this;
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates and returns a Bytes object containing this TLV serialized with all
     * contained sub-TLVs.
     * 
     * @return A binary buffer containing the serialized TLV.
     */
    public Bytes toBytes() {
        // The buffer is sized exactly to getTlvSize(), so the same steps as intoBytes() run
        // without its range check.
        Bytes res = new Bytes(getTlvSize());
        int index = _tag.intoBytes(res, 0);
        index = _tag.getLengthCodec().lengthIntoBytes(getValueSize(), res, index);
        valueIntoBytes(res, index);
        return res;
    }

    // ---------------------------------------------------------------------------

    /**
     * Prints the TLV including all its contents.
     * 
     * @return The String representation.
     * @see Bytes#toString()
     */
    public String toString() {
        return toBytes().toString();
    }

    // ---------------------------------------------------------------------------

    /**
     * Serializes the TLV's value into the specified Bytes object.
     * 
     * @param bytes
     *            The Bytes used as destination for the serialization.
     * @param index
     *            The position inside the specified Bytes to be used as start of the
     *            serialisation.
     * @return Position of the next sequential byte to be handled after the TLVs value was
     *         sent to the Bytes.
     */
    public int valueIntoBytes(Bytes bytes, int index) {
        if (isConstructed()) {
            // Children serialize one after another, each with its own tag and length field. The
            // returned index points past the last child.
            bytes.assertRange(index, getValueSize());
            for (int i = 0; i < _children.size(); ++i) {
                index = ((GenericTlv) _children.get(i)).intoBytes(bytes, index);
            }
            return index;
        }
        else {
            bytes.set(index, _value, 0, -1);
            return index + _value.getLength();
        }
    }
}
