/*
 * Keeps a node's children in two immutable maps: the inherited one keyed by name, and one keyed by
 * name plus priority, ordered by NodeUtilities.NameAndPriorityComparator. Updates rebuild both
 * maps into a new node instead of changing this one. Iteration, visiting, first/last and
 * predecessor lookups read the second map, so callers see children in sorted order with only the
 * name as key.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Iterator;
import java.util.Map;

public class SortedChildrenNode extends ChildrenNode{

  /**
   * Holds the same children as children; each key must carry the child's current priority, or the
   * removal by key in updateImmediateChild misses the entry.
   */
  private ImmutableSortedMap<NameAndPriority, Node> sortedChildren;

  /**
   * Walks other's children, pairing each name with that child's own priority; other's name-keyed
   * map and priority are reused as they are.
   */
  public static SortedChildrenNode from(ChildrenNode other) {
    Iterator<Map.Entry<String, Node>> iter = other.getIterator();
    ImmutableSortedMap<NameAndPriority, Node> sortedChildren = new ImmutableSortedMap<NameAndPriority, Node>(NodeUtilities.NameAndPriorityComparator);
    while (iter.hasNext()) {
      Map.Entry<String, Node> entry = iter.next();
      Node node = entry.getValue();
      NameAndPriority nameAndPriority = new NameAndPriority(entry.getKey(), node.getPriority());
      sortedChildren = sortedChildren.insert(nameAndPriority, node);
    }
    return new SortedChildrenNode(other.priority, other.children, sortedChildren);
  }

  public SortedChildrenNode(NodePriority priority, ImmutableSortedMap<String, Node> children, ImmutableSortedMap<NameAndPriority, Node> sortedChildren) {
    super(priority, children);
    this.sortedChildren = sortedChildren;
  }

  /**
   * Only this node's priority changes; both child maps are shared with the new node.
   */
  @Override
  public SortedChildrenNode updatePriority(NodePriority priority) {
    return new SortedChildrenNode(priority, this.children, this.sortedChildren);
  }

  /**
   * Removes the entry under its old name-and-priority key, because the new priority forms a
   * different key and would leave the old entry behind. An empty new child is not re-inserted,
   * which deletes it. For example, moving child a from priority 1 to 2 drops (a,1) and adds (a,2).
   */
  @Override
  public Node updateImmediateChild(String name, Node newChildNode) {
    Node prevChild = this.getImmediateChild(name);
    ImmutableSortedMap<String, Node> newChildren = this.children.remove(name);
    NameAndPriority prevKey = new NameAndPriority(name, prevChild.getPriority());
    ImmutableSortedMap<NameAndPriority, Node> newSortedChildren = this.sortedChildren.remove(prevKey);
    if (!newChildNode.isEmpty()) {
      newChildren = newChildren.insert(name, newChildNode);
      NameAndPriority newKey = new NameAndPriority(name, newChildNode.getPriority());
      newSortedChildren = newSortedChildren.insert(newKey, newChildNode);
    }
    return new SortedChildrenNode(this.priority, newChildren, newSortedChildren);
  }

  @Override
  public String getPredecessorChildName(String childName, Node childNode) {
    // The key uses the given node's priority, so the result is the child sorted just before that
    // position, or null when none precedes it.
    NameAndPriority key = this.sortedChildren.getPredecessorKey(new NameAndPriority(childName, childNode.getPriority()));
    return key == null ? null : key.getName();
  }

  @Override
  public Iterator<Map.Entry<String, Node>> getIterator() {
    // Adapts the sorted map's iterator; setValue and remove throw because the maps are immutable.
    final Iterator<Map.Entry<NameAndPriority, Node>> iter = this.sortedChildren.getIterator();
    return new Iterator<Map.Entry<String, Node>>() {
      @Override
      public boolean hasNext() {
        return iter.hasNext();
      }

      @Override
      public Map.Entry<String, Node> next() {
        final Map.Entry<NameAndPriority, Node> wrapped = iter.next();
        return new Map.Entry<String, Node>(){

          @Override
          public String getKey() {
            return wrapped.getKey().getName();
          }

          @Override
          public Node getValue() {
            return wrapped.getValue();
          }

          @Override
          public Node setValue(Node value) {
            throw new UnsupportedOperationException("setValue called on immutable collection");
          }
        };
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("remove called on immutable collection");
      }
    };
  }

  @Override
  public void forEachChild(final ChildVisitor visitor) {
    LLRBNode.NodeVisitor<NameAndPriority, Node> wrapper = new LLRBNode.NodeVisitor<NameAndPriority, Node>() {
      @Override
      public void visitEntry(NameAndPriority key, Node value) {
        visitor.visitEntry(key.getName(), value);
      }
    };
    // In-order traversal of the sorted map, so children arrive in sorted order, not name order.
    this.sortedChildren.inOrderTraversal(wrapper);
  }

  @Override
  public void forEachChild(final ShortCircuitingChildVisitor visitor, final boolean reverse) {
    LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node> wrapper = new LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node>() {
      @Override
      public boolean shouldContinue(NameAndPriority key, Node value) {
        return visitor.shouldContinue(key.getName(), value);
      }
    };
    // reverse walks from the largest sorted key down; otherwise from the smallest up.
    if (reverse) {
      this.sortedChildren.shortCircuitingReverseOrderTraversal(wrapper);
    } else {
      this.sortedChildren.shortCircuitingInOrderTraversal(wrapper);
    }
  }

  @Override
  public String getFirstChildName() {
    // A null minimum or maximum key yields a null name here and in getLastChildName.
    NameAndPriority minKey = this.sortedChildren.getMinKey();
    if (minKey != null) {
      return minKey.getName();
    } else {
      return null;
    }
  }

  @Override
  public String getLastChildName() {
    NameAndPriority maxKey = this.sortedChildren.getMaxKey();
    if (maxKey != null) {
      return maxKey.getName();
    } else {
      return null;
    }
  }
}
