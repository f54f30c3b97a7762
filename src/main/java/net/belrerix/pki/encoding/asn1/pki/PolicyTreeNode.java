/*
 * Represents one node of a certificate policy tree. Each node holds a valid policy OID, the set of
 * policy OIDs it expects, its qualifiers and its child nodes. Every constructor starts the
 * expected set with the same OID as the valid policy. Children are linked with addChild and
 * searched with isInChild, and toPolicyInformation turns a node back into an encoded policy entry.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

class PolicyTreeNode {
    String valid_policy;

    ArrayList<String> expected_policy_set;

    ArrayList<PolicyQualifierInfo> qualifier_set;

    ArrayList<PolicyTreeNode> childList;

    boolean isCritical;

    PolicyTreeNode()
    {
        // Default node: both the valid policy and the single expected policy are the fixed OID
        // 2.5.29.32.0, with no qualifiers.
        valid_policy = "2.5.29.32.0";
        expected_policy_set = new ArrayList<String>();
        expected_policy_set.add("2.5.29.32.0");
        qualifier_set = new ArrayList<PolicyQualifierInfo>();
        childList = new ArrayList<PolicyTreeNode>();
        isCritical = false;
    }

    PolicyTreeNode(boolean isCritical,String parent_policy,ArrayList<PolicyQualifierInfo> qualifier_set)
    {
        this.isCritical = isCritical;
        valid_policy = parent_policy;
        expected_policy_set = new ArrayList<String>();
        expected_policy_set.add(parent_policy);
        // The caller's list is kept by reference, so later changes to it show in this node.
        this.qualifier_set = qualifier_set;
        childList = new ArrayList<PolicyTreeNode>();
    }

    PolicyTreeNode(boolean isCritical,String parent_policy,PolicyQualifiers data) throws PkiException
    {
        this.isCritical = isCritical;
        valid_policy = parent_policy;
        expected_policy_set = new ArrayList<String>();
        expected_policy_set.add(parent_policy);
        qualifier_set = new ArrayList<PolicyQualifierInfo>();
        // Null data leaves the qualifier set empty; otherwise each entry is copied into a list
        // this node owns.
        if(data != null)
        {
            int count = data.size();
            for (int i=0;i<count;i++)
            {
                qualifier_set.add(data.get(i));
            }
        }
        childList = new ArrayList<PolicyTreeNode>();
    }

    void addChild(PolicyTreeNode childNode)
    {
        childList.add(childNode);
    }

    /**
     * Linear search by string equality; policy must not be null, since equals is called on it.
     */
    boolean isExpectedPolicy(String policy)
    {
        int count = expected_policy_set.size();
        for (int i=0;i<count;i++)
        {
            if (policy.equals(expected_policy_set.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Searches direct children only, not grandchildren.
     */
    boolean isInChild(String policy)
    {
        int count = childList.size();
        for (int i=0;i<count;i++)
        {
            if (policy.equals(childList.get(i).valid_policy))
                return true;
        }
        return false;
    }


    PolicyInformation toPolicyInformation()throws PkiException
    {
        String oid = valid_policy;
        PolicyQualifiers data = null;
        int count = qualifier_set.size();
        // With no qualifiers, data stays null, so PolicyInformation is built without a qualifier
        // list.
        if (count != 0)
        {
            data = new PolicyQualifiers();
            for (int i=0;i<count;i++)
            {
                data.add(qualifier_set.get(i));
            }
        }
        return new PolicyInformation(oid,data);
    }

    /**
     * The given list replaces the expected set by reference and is not copied.
     */
    void update(String oid,ArrayList<String> oids)
    {
        valid_policy = oid;
        expected_policy_set = oids;
    }
}
