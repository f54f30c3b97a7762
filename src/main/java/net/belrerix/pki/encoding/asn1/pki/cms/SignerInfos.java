/*
 * Keeps a SignerInfos SET OF node and a parallel list of SignerInfo wrappers. The decoding
 * constructor wraps each element in set order, and add appends to both, so list index i and set
 * element i refer to the same signer. SignedData reads signers through get and getList.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * SignerInfos ::= SET OF SignerInfo, kept in the order added so that indexes stay stable.
 */
public final class SignerInfos {

	private static final SetOfType type = (SetOfType) ASN1TypeManager.getInstance().get("SignerInfos");

	private SetOf set;
	/**
	 * Parallel to set. Indexes used by SignedData refer to this list.
	 */
	private ArrayList<SignerInfo> list = new ArrayList<SignerInfo>();

	public SignerInfos() {
		// Starts empty for building.
		set = new SetOf(type, true);
	}

	public SignerInfos(SetOf set) throws PkiException {
		if (!type.match(set))
			throw new PkiException("not SignerInfos");
		this.set = set;
		// Each element must pass SignerInfo's type check, or the whole construction throws.
		for (int i = 0; i < set.size(); i++)
			list.add(new SignerInfo((Sequence) set.get(i)));
	}

	public void add(SignerInfo signerInfo) throws ASN1Exception {
		// set is added first, so when it throws the list is left unchanged and the two stay
		// aligned.
		set.add(signerInfo.getASN1Object());
		list.add(signerInfo);
	}

	public SignerInfo get(int i) {
		return list.get(i);
	}

	public int size() {
		return list.size();
	}

	/**
	 * Package-private. It returns the live list, not a copy.
	 */
	ArrayList<SignerInfo> getList() {
		return list;
	}

	public SetOf getASN1Object() {
		return set;
	}
}
