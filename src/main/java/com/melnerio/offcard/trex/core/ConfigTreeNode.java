package com.melnerio.offcard.trex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of class <code>ConfigTreeNode</code> represents a single tree node of a
 * {@link com.melnerio.offcard.trex.core.ConfigSection}. A set of <code>ConfigTreeNode</code>s
 * may construct a tree like structure for easy manipulation in case several paths in a configuration
 * file share a common sub-path.
 */

final class ConfigTreeNode
    implements ConfigSection.TreeNode
{
    private String value;
    private List<ConfigSection.TreeNode> children;

    /**
     * Creates a new instance of class <code>ConfigTreeNode</code> with the given value.
     *
     * @param value
     * the value for this instance of <code>ConfigTreeNode</code>.
     */
    ConfigTreeNode(String value)
    {
        // A null value is caught only with assertions enabled, but an empty value is always
        // rejected.
        assert value != null : "configuration tree node cannot have <null> value";
        if (value.length() == 0)
            throw new UnsupportedOperationException("configuration tree node cannot have empty value");

        this.value = value;
        // The list stays null until the first add, so a null list is what marks a leaf.
        this.children = null;
    }

    @Override
    public String getValue()
    {
        return this.value;
    }

    @Override
    public boolean isLeaf()
    {
        return this.children == null;
    }

    @Override
    public Iterator<ConfigSection.TreeNode> iterator()
    {
        // A leaf yields an empty iterator rather than null.
        return (this.children == null ?
                new ArrayList<ConfigSection.TreeNode>().iterator() : this.children.iterator());
    }

    @Override
    public int size()
    {
        return (this.children == null ? 0 : this.children.size());
    }

    @Override
    public boolean contains(String value)
    {
        // Matches this node's own value as well as the value of any descendant.
        if (this.value.equals(value))
            return true;
        if (this.children != null)
        {
            for (ConfigSection.TreeNode i : this.children)
            {
                if (i.contains(value))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality and hash depend only on the value, not on children, so nodes with the same
        // value count as the same node in the checks made by add.
        return object instanceof ConfigTreeNode && this.value.equals(((ConfigTreeNode)object).value);
    }

    @Override
    public int hashCode()
    {
        return this.value.hashCode();
    }

    @Override
    public String toString()
    {
        int childCount = (this.children == null ? 0 : this.children.size());
        // e.g. "ConfigTreeNode[key|1 child]" or "ConfigTreeNode[key|0 children]".
        return "ConfigTreeNode[" + this.value + "|" + childCount + (childCount == 1 ? " child]" : " children]");
    }

    /**
     * Adds the given child to this <code>ConfigTreeNode</code>'s list of child nodes.
     *
     * @param child
     * the tree node to be added.
     */
    void add(ConfigTreeNode child)
    {
        assert child != null : "cannot add <null> tree node to " + this;
        // Rejects a child whose value already occurs below this node. Also rejects a child whose
        // subtree already holds this node's value, which would form a cycle.
        if (this.contains(child))
            throw new UnsupportedOperationException(child + "is already child of " + this);
        if (child.contains(this))
            throw new UnsupportedOperationException(this + "is already child of " + child);

        if (this.children == null)
            this.children = new ArrayList<ConfigSection.TreeNode>();
        this.children.add(child);
    }

    /**
     * Checks if the given node is a child of this <code>ConfigTreeNode</code>.
     *
     * @param child
     * the tree node to be checked.
     * @return
     * <code>true</code> if the given node is a child of this <code>ConfigTreeNode</code>.
     */
    boolean contains(ConfigTreeNode child)
    {
        // Searches descendants only, so this node never counts as its own child.
        if (this.children != null)
        {
            if (this.children.contains(child))
                return true;
            for (ConfigSection.TreeNode i : this.children)
            {
                // The cast holds because add accepts only ConfigTreeNode children.
                if (((ConfigTreeNode)i).contains(child))
                    return true;
            }
        }
        return false;
    }

    /**
     * Makes the child list of the beginning tree node immutable, if there are any children. All children
     * are also made immutable.
     *
     * @return
     * the current tree node, now immutable created.
     */
    ConfigTreeNode seal()
    {
        if (this.children != null)
        {
            for (ConfigSection.TreeNode i : this.children)
                ((ConfigTreeNode)i).seal();
            // After sealing, adding to a node that already has children throws
            // UnsupportedOperationException from the wrapped list.
            this.children = Collections.unmodifiableList(this.children);
        }
        return this;
    }
}
