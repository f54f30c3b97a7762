package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;

/**
 * A list of ContentInfo responses together with the ASN.1 node built from them.
 */
public final class SCVPResponses
{
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance()
			.get("SCVPResponses");

	private ArrayList<ContentInfo> list;

	private SequenceOf seqOf;

	/**
	 * 创建一个空的SCVPResponses 对象
	 */
	public SCVPResponses()
	{
		list = new ArrayList<ContentInfo>();
	}

	/**
	 * 从SequenceOf节点创建一个SCVPResponses。
	 * @param seqOf SequenceOf节点
	 * @throws PkiException SequenceOf节点结构错误
	 */
	public SCVPResponses(SequenceOf seqOf) throws PkiException
	{
		this();
		if (!type.match(seqOf))
			throw new PkiException("not SCVPResponses");

		int count = seqOf.size();
		for (int i = 0; i < count; i++)
		{
			ASN1Object v = seqOf.get(i);
			// Each element is cast to Sequence. The schema check above guarantees that shape.
			add(new ContentInfo((Sequence)v));
		}

		// Keeps the decoded node, so getASN1Object returns it unchanged instead of rebuilding it
		// from the list.
		this.seqOf = seqOf;
	}

	public static SCVPResponses decode(byte[] der) throws PkiException
	{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(der, type);
		return new SCVPResponses(seqOf);
	}

	public static SequenceOfType getASN1Type()
	{
		return type;
	}

	/**
	 * 添加一个ContentInfo 对象
	 * @param cInfo 要添加的ContentInfo对象
	 */
	public void add(ContentInfo cInfo)
	{
		list.add(cInfo);
		seqOf = null;
	}

	/**
	 * 获得指定位置的ContentInfo对象
	 * @param index [0 ~ size()-1]
	 * @return 指定位置的ContentInfo对象
	 */
	public ContentInfo get(int index)
	{
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException.
		return list.get(index);
	}

	/**
	 * 获得内部的 ASN.1 节点对象
	 * @return
	 */
	public SequenceOf getASN1Object() throws ASN1Exception
	{
		// The node is built from the list once and cached. Later calls return that same node until add is called.
		if (seqOf != null)
			return seqOf;

		SequenceOf seqOf = new SequenceOf(type);
		int size = size();
		for (int i = 0; i < size; i++)
		{
			ContentInfo cinfo = get(i);
			seqOf.add(cinfo.getASN1Object());
		}
		this.seqOf = seqOf;
		return seqOf;
	}

	/**
	 * 获得Responses的数量
	 * @return
	 */
	public int size()
	{
		return list.size();
	}
}
