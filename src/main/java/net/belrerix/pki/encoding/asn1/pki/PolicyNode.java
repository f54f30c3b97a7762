/*
 * Adapts an internal PolicyTreeNode of a PolicyTree to the java.security.cert.PolicyNode
 * interface. It keeps only the tree and node references. Depth and parent are found on each call
 * by scanning the tree's level lists by identity. Children, expected policies and qualifiers are
 * copied into new wrappers, sets or iterators on every call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.belrerix.pki.PkiException;

final class PolicyNode implements java.security.cert.PolicyNode {

    PolicyNode(PolicyTree tree, PolicyTreeNode treeNode) {
        this.tree = tree;
        this.treeNode = treeNode;
    }

    private PolicyTree tree;

    private PolicyTreeNode treeNode;

    public Iterator<? extends java.security.cert.PolicyNode> getChildren() {

        List<PolicyNode> list;
        // A leaf has a null childList, which yields an empty iterator rather than null.
        if (this.treeNode.childList != null) {

            int size = this.treeNode.childList.size();
            PolicyNode[] a = new PolicyNode[size];
            for (int i = 0; i < size; i++)
                a[i] = new PolicyNode(this.tree, this.treeNode.childList.get(i));

            // Arrays.asList gives a fixed-size list, so remove through the returned iterator
            // throws UnsupportedOperationException.
            list = Arrays.asList(a);

        } else {
            list = Arrays.asList(new PolicyNode[0]);
        }

        return list.iterator();
    }

    /**
     * Depth is the index of the level list that holds this exact node, compared with ==. The root
     * level gives 0, and a node that is no longer on any level gives -1.
     */
    public int getDepth() {
        ArrayList<PolicyTreeNode> list;
        int size = this.tree.tree.size();
        for (int i = 0; i < size; i++) {
            list = this.tree.tree.get(i);
            for (int j = 0; j < list.size(); j++)
                if (list.get(j) == this.treeNode)
                    return i;
        }
        return -1;
    }

    /**
     * Returns null, not an empty set, when the node has no expected policy list; duplicate entries
     * collapse into one in the HashSet.
     */
    public Set<String> getExpectedPolicies() {

        ArrayList<String> expected_policy_set = this.treeNode.expected_policy_set;
        if (expected_policy_set == null)
            return null;

        Set<String> result = new HashSet<String>();
        int size = expected_policy_set.size();
        for (int i = 0; i < size; i++)
            result.add(expected_policy_set.get(i));

        return result;
    }

    /**
     * Nodes keep no parent link, so this searches every node's childList on every level for this
     * node by identity. The first holder found becomes the parent, wrapped in a new object. The
     * root, or a node absent from all child lists, gives null.
     */
    public java.security.cert.PolicyNode getParent() {

        ArrayList<PolicyTreeNode> list;
        PolicyTreeNode _treeNode;
        ArrayList<PolicyTreeNode> childList;
        int size = this.tree.tree.size();
        for (int i = 0; i < size; i++) {
            list = this.tree.tree.get(i);
            for (int j = 0; j < list.size(); j++) {
                _treeNode = list.get(j);
                childList = _treeNode.childList;
                // The null check on childList skips leaves.
                for (int k = 0; childList != null && k < childList.size(); k++)
                    if (childList.get(k) == this.treeNode)
                        return new PolicyNode(this.tree, _treeNode);
            }
        }

        return null;
    }

    /**
     * Converts each internal qualifier to the JDK PolicyQualifierInfo by DER-encoding it and
     * parsing the bytes. Returns null when the node has no qualifier list. An entry whose encoding
     * or parsing throws is left out of the set.
     */
    public Set<? extends java.security.cert.PolicyQualifierInfo> getPolicyQualifiers() {

        ArrayList<PolicyQualifierInfo> qualifier_set = this.treeNode.qualifier_set;
        if (qualifier_set == null)
            return null;

        int size = qualifier_set.size();
        Set<java.security.cert.PolicyQualifierInfo> set = new HashSet<java.security.cert.PolicyQualifierInfo>();
        PolicyQualifierInfo pqi;
        for (int i = 0; i < size; i++) {
            pqi = qualifier_set.get(i);
            try {
                java.security.cert.PolicyQualifierInfo pi = new java.security.cert.PolicyQualifierInfo(pqi.getASN1Object().encode());
                set.add(pi);
            } catch (IOException | PkiException ex) {
            }
        }

        return set;
    }

    public String getValidPolicy() {
        return this.treeNode.valid_policy;
    }

    public boolean isCritical() {
        return this.treeNode.isCritical;
    }
}
