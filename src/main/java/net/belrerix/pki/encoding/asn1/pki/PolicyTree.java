/*
 * Builds and prunes a layered certificate-policy tree: tree holds one list of PolicyTreeNode per
 * depth, starting with a lone root at depth 0. procCertificatePolicies appends a new deepest level
 * of children under the current deepest level. procPolicyMappings and procLastPolicyMappings then
 * rewrite or prune that level. intersection trims the tree against a user policy set and records
 * the survivors in valid_policy_node_set, and getPolicySet reads the resulting policies. Nodes
 * link only downward through childList, so deletion and parent search scan whole levels by
 * identity.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.belrerix.pki.PkiException;

class PolicyTree {

    //一层层的tree
    ArrayList<ArrayList<PolicyTreeNode>> tree = new ArrayList<ArrayList<PolicyTreeNode>>();

    /**
     * Null until intersection runs, which getRemPolicy and updateAnyPolicy depend on. Afterwards
     * it holds the nodes kept for the user set plus the replacements created by updateAnyPolicy.
     */
    ArrayList<PolicyTreeNode> valid_policy_node_set;

    //最开始需要有的策略树根节点，为AnyPolicy,并新建第一层
    PolicyTree() {
        PolicyTreeNode anyPolicyNode = new PolicyTreeNode();
        ArrayList<PolicyTreeNode> rootList = new ArrayList<PolicyTreeNode>();

        rootList.add(anyPolicyNode);
        tree.add(rootList);
    }

    //删除节点所有的分支
    private void deleteNode(int index, PolicyTreeNode node) {
        int i = index + 1;
        int j;
        ArrayList<PolicyTreeNode> list;
        PolicyTreeNode parentNode;

        // Children are deleted from the end first, because deleting a child removes it from this
        // node's childList and shrinks the list being walked.
        if (i != tree.size())
            for (j = node.childList.size() - 1; j >= 0; j--)
                deleteNode(i, node.childList.get(j));

        //删除tree中指向该节点的叶子对象
        list = tree.get(index - 1);
        // index must be at least 1, since level index-1 is read. Every node on that level is
        // scanned because a node does not know its parent.
        for (i = list.size() - 1; i >= 0; i--) {
            parentNode = list.get(i);
            deleteNode(parentNode.childList, node);
        }

        //从tree中无条件删除该节点
        list = tree.get(index);
        deleteNode(list, node);
    }

    /**
     * Removes every entry identical (==) to node, walking backwards so that removals don't shift
     * indices not yet visited; nothing happens if node is absent.
     */
    private void deleteNode(ArrayList<PolicyTreeNode> list, PolicyTreeNode node) {
        int i;
        PolicyTreeNode node2;
        for (i = list.size() - 1; i >= 0; i--) {
            node2 = list.get(i);
            if (node == node2)
                list.remove(i);
        }
    }

    /**
     * Returns the first node on the list whose valid_policy is the anyPolicy OID, or null.
     */
    private PolicyTreeNode getAnyPolicyNode(ArrayList<PolicyTreeNode> list) {
        int i, size;
        PolicyTreeNode node;

        size = list.size();

        for (i = 0; i < size; i++) {
            node = list.get(i);
            if (node.valid_policy.equals("2.5.29.32.0"))
                return node;
        }

        return null;
    }

    private ArrayList<PolicyInformation> getPolicySet(int nextIndex) throws PkiException {

        //如果现在树的最后一候没添加，说明table无候选节点，出来的结果没有valid_policy_table
        //对于调用者来说，就属于valid_policy_tree!=NULL,但是算法后的 user-constrained-policy-set==null
        if (tree.size() < nextIndex + 1)
            return null;

        ArrayList<PolicyTreeNode> list = tree.get(nextIndex);
        PolicyTreeNode anyPolicyNode = getAnyPolicyNode(list);
        ArrayList<PolicyInformation> policySet = new ArrayList<PolicyInformation>();


        // An anyPolicy node on the target level stands for every policy, so the result is that
        // single entry.
        if (anyPolicyNode != null)
            policySet.add(anyPolicyNode.toPolicyInformation());
        else {
            int j;
            PolicyTreeNode node;
            PolicyTreeNode _node;
            int i = 0;
            // Otherwise, for each anyPolicy node above the target level, each non-anyPolicy child
            // that still reaches the deepest level is reported. For example, with levels 0 to 2,
            // child A of the root counts only if A has a child on level 2.
            for (; i < nextIndex; i++) {

                list = tree.get(i);

                for (j = 0; j < list.size(); j++) {

                    node = list.get(j);

                    if (!node.valid_policy.equals("2.5.29.32.0")) continue;
                    if (node.childList == null) continue;

                    for (int k = 0; k < node.childList.size(); k++) {
                        _node = node.childList.get(k);
                        if (!_node.valid_policy.equals("2.5.29.32.0"))
                            if (isValidNode(_node, i + 1))
                                policySet.add(_node.toPolicyInformation());
                    }
                }
            }
        }

        // Returns null rather than an empty list when nothing qualifies.
        if (policySet.size() == 0)
            return null;

        return policySet;
    }

    /**
     * Lists the user policies, in input order, that match no node in valid_policy_node_set by
     * exact string; user set {A, B} with valid nodes [A] gives [B], and repeated user entries stay
     * repeated.
     */
    private ArrayList<String> getRemPolicy(String[] userInitialPolicySet) {

        ArrayList<String> rem_policy = new ArrayList<String>();
        PolicyTreeNode node;
        boolean in_rem;
        int i, j;
        int size = valid_policy_node_set.size();
        for (i = 0; i < userInitialPolicySet.length; i++) {
            in_rem = false;
            for (j = 0; j < size; j++) {
                node = valid_policy_node_set.get(j);
                if (node.valid_policy.equals(userInitialPolicySet[i])) {
                    in_rem = true;
                    break;
                }
            }
            if (!in_rem) {
                rem_policy.add(userInitialPolicySet[i]);
            }
        }
        return rem_policy;
    }

    private boolean isInUserInitialPolicySet(String[] userInitialPolicySet, String valid_policy) {
        int i;
        for (i = 0; i < userInitialPolicySet.length; i++) {
            if (valid_policy.equals(userInitialPolicySet[i])) {
                return true;
            }
        }
        return false;
    }

    //判断该节点是否是有效节点
    private boolean isValidNode(PolicyTreeNode node, int i_valid) {
        if (i_valid == tree.size() - 1)
            return true;
        if (node.childList == null)
            return false;
        for (int i = 0; i < node.childList.size(); i++) {
            if (isValidNode(node.childList.get(i), i_valid + 1))
                return true;
        }
        return false;
    }

    /**
     * Replaces an anyPolicy node on the deepest level i_valid with one node per user policy not
     * yet covered, as computed from valid_policy_node_set so far.
     */
    private void updateAnyPolicy(String[] userInitialPolicySet, int i_valid, PolicyTreeNode anyPolicyNode) {

        ArrayList<String> rem_policy = getRemPolicy(userInitialPolicySet);
        ArrayList<PolicyTreeNode> list = tree.get(i_valid - 1);
        PolicyTreeNode parent = null, node;
        boolean anyPolicy_in_parent = false;

        int i, j;

        // Searches level i_valid-1 from the end; only the first parent found to hold this node is
        // changed and reused below.
        for (i = list.size() - 1; i >= 0; i--) {
            parent = list.get(i);
            for (j = parent.childList.size() - 1; j >= 0; j--) {
                node = parent.childList.get(j);
                if (anyPolicyNode == node) {
                    // With no policies left to add, the node is deleted from every parent and from
                    // its level. Otherwise it is only unhooked from this parent, so that the
                    // replacements can take its place there.
                    if (rem_policy.size() == 0) {
                        deleteNode(i_valid, anyPolicyNode);
                    } else {
                        parent.childList.remove(j);
                    }
                    anyPolicy_in_parent = true;
                    break;
                }
            }
            if (anyPolicy_in_parent)
                break;
        }

        // The node is taken off its level in every case, even when no parent held it.
        list = tree.get(i_valid);
        deleteNode(list, anyPolicyNode);

        // Without a parent there is nowhere to hang replacements, so none are made.
        if (!anyPolicy_in_parent)
            return;

        PolicyTreeNode newNode;
        int size = rem_policy.size();
        for (i = 0; i < size; i++) {
            // Each replacement takes the anyPolicy node's criticality, qualifier list and
            // childList object, and is registered with the parent, the level and
            // valid_policy_node_set.
            newNode = new PolicyTreeNode(anyPolicyNode.isCritical, rem_policy.get(i), anyPolicyNode.qualifier_set);
            newNode.childList = anyPolicyNode.childList;
            parent.childList.add(newNode);
            list.add(newNode);
            valid_policy_node_set.add(newNode);
        }

    }

    //得到user-constrained-policy-set
    ArrayList<PolicyInformation> getPolicySet() throws PkiException {

        // Targets the deepest level; tree always keeps at least the root level, so the index is
        // never negative.
        return getPolicySet(tree.size() - 1);
    }

    /**
     * Resets valid_policy_node_set and walks level 1 from the end, because the recursive pass may
     * delete entries from that list. Needs at least one level below the root, since tree.get(1) is
     * read.
     */
    void intersection(String[] userInitialPolicySet) {

        PolicyTreeNode node;
        valid_policy_node_set = new ArrayList<PolicyTreeNode>();
        ArrayList<PolicyTreeNode> list = tree.get(1);


        for (int i = list.size() - 1; i >= 0; i--) {
            node = list.get(i);
            intersection(userInitialPolicySet, 1, node);
        }

    }

    void intersection(String[] userInitialPolicySet, int i_valid, PolicyTreeNode node) {

        // A requested policy that reaches the deepest level is kept, and its subtree is not
        // visited.
        if (isInUserInitialPolicySet(userInitialPolicySet, node.valid_policy) && isValidNode(node, i_valid)) {
            valid_policy_node_set.add(node);
        } else if (node.valid_policy.equals("2.5.29.32.0")) {
            // An anyPolicy node not kept above is expanded into user policies if it sits on the
            // deepest level. Otherwise its children are checked one level down, from the end
            // because those checks may delete them.
            if (i_valid == tree.size() - 1) {
                updateAnyPolicy(userInitialPolicySet, i_valid, node);
                return;
            }

            for (int i = node.childList.size() - 1; i >= 0; i--) {
                intersection(userInitialPolicySet, i_valid + 1, node.childList.get(i));
            }

        } else {
            // Any other node is deleted with its subtree, including a requested policy with no
            // path to the deepest level; for user set {A}, a level-1 node B is removed.
            deleteNode(i_valid, node);
        }
    }

    /**
     * If the given level holds an anyPolicy node, adds a sibling next to it whose valid_policy is
     * issuerDomainPolicy and whose expected_policy_set is the given subject list. Needs at least
     * two levels, since tree.get(tree.size() - 2) is read.
     */
    void procAnyPolicyMapping(ArrayList<PolicyTreeNode> valid_policy_node_set,
                              String issuerDomainPolicy, ArrayList<String> subjectDomainPolicySet) {

        int size = valid_policy_node_set.size();
        PolicyTreeNode node = null;
        boolean anyPolicyPresent = false;

        for (int i = 0; i < size; i++) {
            node = valid_policy_node_set.get(i);
            if (node.valid_policy.equals("2.5.29.32.0")) {
                anyPolicyPresent = true;
                break;
            }
        }

        if (anyPolicyPresent) {
            // Criticality and qualifiers come from the first anyPolicy node found; the subject
            // list object is stored as given.
            PolicyTreeNode newNode = new PolicyTreeNode(node.isCritical, issuerDomainPolicy, node.qualifier_set);
            newNode.expected_policy_set = subjectDomainPolicySet;

            boolean added = false;

            ArrayList<PolicyTreeNode> parentList = tree.get(tree.size() - 2);
            for (int i = 0, n = parentList.size(); i < n; i++) {
                PolicyTreeNode parentNode = parentList.get(i);
                for (int j = 0, n2 = parentNode.childList.size(); j < n2; j++) {
                    PolicyTreeNode childNode = parentNode.childList.get(j);
                    if (childNode == node) {
                        parentNode.childList.add(newNode);
                        added = true;
                        break;
                    }
                }
                if (added)
                    break;
            }

            // The new node joins the deepest level only when a parent was found, so it is never
            // left on a level without a parent.
            if (added) {
                tree.get(tree.size() - 1).add(newNode);
            }
        }
    }

    /**
     * Grows the tree by one level for one set of certificate policies, each matched against the
     * current deepest level. New nodes are kept out of parents so that a node made for one entry
     * never becomes a parent for another. The level is appended only if a node was made, and the
     * result says whether the tree grew.
     */
    boolean procCertificatePolicies(boolean isCritical, CertificatePolicies certPolicies, boolean anyPolicyNotMapping) throws PkiException {
        int i, n;

        n = certPolicies.size();

        int last = tree.size() - 1;
        ArrayList<PolicyTreeNode> list = tree.get(last);
        ArrayList<PolicyTreeNode> parents = list;
        ArrayList<PolicyTreeNode> children = new ArrayList<PolicyTreeNode>();// 创建新的children列表，这个才是最后保存的children
        boolean isDif = false;

        for (i = 0; i < n; i++) {
            boolean b = procPolicyInformation(isCritical, parents, children, certPolicies.get(i), anyPolicyNotMapping);
            if (b)
                isDif = true;
        }

        if (isDif)
            tree.add(children);

        return isDif;
    }

    /**
     * Drops every node on the given list whose valid_policy equals issuerPolicy, both from that
     * list and from the childList of each node one level up.
     */
    void procLastPolicyMapping(ArrayList<PolicyTreeNode> valid_policy_node_set, String issuerPolicy, String subjectPolicy) {

        PolicyTreeNode node;

        // Walks from the end because matching entries are removed from the list in place.
        for (int i = valid_policy_node_set.size() - 1; i >= 0; i--) {
            node = valid_policy_node_set.get(i);

            // 删除valid_policy为issuer-domain的节点
            if (node.valid_policy.equals(issuerPolicy)) {
                valid_policy_node_set.remove(i);
                // With only the root level there is no level above to unhook from.
                if (tree.size() > 1)
                    for (PolicyTreeNode parent : tree.get(tree.size() - 2))
                        deleteNode(parent.childList, node);
            }
        }
    }

    /**
     * Applies each mapping to the deepest level itself, so nodes leave the tree, and reports
     * whether any node remains there. For example, level [A, B] with mappings A to C and B to D
     * ends empty and returns false.
     */
    boolean procLastPolicyMappings(PolicyMappingsExtension policyMappings) throws PkiException {
        int last = tree.size() - 1;
        ArrayList<PolicyTreeNode> list = tree.get(last);
        int size = policyMappings.size();
        PolicyMapping pm;
        for (int i = 0; i < size; i++) {
            pm = policyMappings.get(i);
            String issuerDomainPolicy = pm.getIssuerDomainPolicy();
            String subjectDomainPolicy = pm.getSubjectDomainPolicy();
            procLastPolicyMapping(list, issuerDomainPolicy, subjectDomainPolicy);
        }
        return list.size() != 0;
    }

    /**
     * Adds nodes for one PolicyInformation under nodes of parentList, appends each to childList,
     * and returns whether any was added.
     */
    boolean procPolicyInformation(boolean isCritical, ArrayList<PolicyTreeNode> parentList, ArrayList<PolicyTreeNode> childList, PolicyInformation policyInformation, boolean anyPolicyNotMapping) throws PkiException {
        String policyId = policyInformation.getPolicyIdentifier();
        PolicyTreeNode node;
        boolean isDif = false;

        //普通证书策略
        if (!policyId.equals("2.5.29.32.0")) {
            // One node object is built and shared by every parent it is attached to.
            node = new PolicyTreeNode(isCritical, policyId, policyInformation.getPolicyQualifiers());
            boolean isSet = false;
            int size = parentList.size();
            for (int i = 0; i < size; i++) {
                PolicyTreeNode _node = parentList.get(i);
                // First choice is each parent whose expected policies include policyId, as judged
                // by isExpectedPolicy.
                if (_node.isExpectedPolicy(policyId)) {
                    _node.addChild(node);
                    childList.add(node);
                    isSet = true;
                    isDif = true;
                }
            }

            // Only a policy that no parent expected falls back to the anyPolicy parents.
            if (isSet)
                return isDif;

            // 如果anyPolicy没有被禁止
            if (!anyPolicyNotMapping) {
                // Attaches under every anyPolicy parent on the level; with anyPolicyNotMapping
                // true, such a policy adds nothing.
                for (int i = 0; i < size; i++) {
                    PolicyTreeNode _node = parentList.get(i);
                    if (_node.valid_policy.equals("2.5.29.32.0")) {
                        _node.addChild(node);
                        childList.add(node);
                        isDif = true;
                    }
                }
            }
        } else if (!anyPolicyNotMapping) { //如果anyPolicy没有被禁止
            // An anyPolicy entry gives each parent one child per expected policy that the parent
            // lacks, as judged by isInChild, each child carrying this entry's qualifiers. A parent
            // expecting [A, B] that already has child A gets one new child B.
            int size = parentList.size();
            for (int i = 0; i < size; i++) {
                PolicyTreeNode parentNode = parentList.get(i);
                int size1 = parentNode.expected_policy_set.size();
                for (int j = 0; j < size1; j++) {
                    String _policyId = parentNode.expected_policy_set.get(j);
                    if (!parentNode.isInChild(_policyId)) {
                        node = new PolicyTreeNode(isCritical, _policyId, policyInformation.getPolicyQualifiers());
                        parentNode.addChild(node);
                        childList.add(node);
                        isDif = true;
                    }
                }
            }
        }

        return isDif;
    }

    /**
     * Calls update with the issuer and its subject list on every node whose valid_policy equals
     * the issuer, and returns whether any node matched.
     */
    boolean procPolicyMapping(ArrayList<PolicyTreeNode> valid_policy_node_set, String issuerDomainPolicy, ArrayList<String> subjectDomainPolicySet) {

        int size = valid_policy_node_set.size();
        boolean sucess = false;
        PolicyTreeNode node;

        for (int i = 0; i < size; i++) {
            node = valid_policy_node_set.get(i);
            if (node.valid_policy.equals(issuerDomainPolicy)) {
                node.update(issuerDomainPolicy, subjectDomainPolicySet);
                sucess = true;
            }
        }
        return sucess;
    }

    /**
     * Groups the mappings by issuer and applies them to the deepest level. Only if no key matched
     * any node does it fall back to anyPolicy handling for all keys, so a single match skips the
     * fallback for every other key. Keys come in HashMap order, which is unspecified.
     */
    void procPolicyMappings(PolicyMappingsExtension policyMappings) throws PkiException {

        int last = tree.size() - 1;
        ArrayList<PolicyTreeNode> list = tree.get(last);
        HashMap<String, ArrayList<String>> name = toPolicyMappingInfo(policyMappings);

        Set<String> keys = name.keySet();
        boolean bReplace = false;

        for (String key : keys) {
            if (procPolicyMapping(list, key, name.get(key)))
                bReplace = true;
        }

        //如果没有对有效策略节点进行替换，再按anyPolicy节点处理
        if (!bReplace) {
            for (String key : keys)
                procAnyPolicyMapping(list, key, name.get(key));
        }
    }

    /**
     * Maps each issuer policy to its subject policies, keeping input order and duplicates. For
     * example, A to X, A to Y and B to Z give {A: [X, Y], B: [Z]}.
     */
    HashMap<String, ArrayList<String>> toPolicyMappingInfo(PolicyMappingsExtension pmExt) throws PkiException {
        HashMap<String, ArrayList<String>> policyMappings = new HashMap<String, ArrayList<String>>();
        int i, n = pmExt.size();

        PolicyMapping tbsPolicyMapping;
        String issuerDomainPolicy, subjectDomainPolicy;
        ArrayList<String> subjectDomainPolicySet;

        for (i = 0; i < n; i++) {
            tbsPolicyMapping = pmExt.get(i);

            issuerDomainPolicy = tbsPolicyMapping.getIssuerDomainPolicy();
            subjectDomainPolicy = tbsPolicyMapping.getSubjectDomainPolicy();

            subjectDomainPolicySet = policyMappings.get(issuerDomainPolicy);

            if (subjectDomainPolicySet == null) {
                subjectDomainPolicySet = new ArrayList<String>();
                subjectDomainPolicySet.add(subjectDomainPolicy);
                policyMappings.put(issuerDomainPolicy, subjectDomainPolicySet);
            } else {
                subjectDomainPolicySet.add(subjectDomainPolicy);
            }
        }
        return policyMappings;
    }
}
