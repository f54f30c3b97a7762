/*
 * Describes an ASN.1 SET OF whose items all share one item type and whose item count must lie
 * between min and max inclusive. Decoding reads one item after another until the content bytes run
 * out or, in indefinite form, until an end-of-contents marker arrives, then checks the count.
 * Encoding calls sort on the SetOf and writes each item's full encoding. The match methods walk a
 * stream the same way without building objects, and matchTag accepts only a constructed universal
 * tag 17.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 集合(SET OF)类型描述
 */
public final class SetOfType extends ASN1Type
{
	private ASN1Type type;
	/**
	 * Bounds are inclusive; the defaults of 0 and Integer.MAX_VALUE leave the count unrestricted
	 * when a constructor omits them.
	 */
	private int min = 0;
	private int max = java.lang.Integer.MAX_VALUE;

    /**
     * 构造函数
     * @param itemType ASN1Type
     */
	public SetOfType(ASN1Type itemType)
	{
		this.type=itemType;
	}

    /**
     * 构造函数
     * @param itemType ASN1Type
     * @param minItemCount int 至少包含的项个数
     */
	public SetOfType(ASN1Type itemType,int minItemCount)
	{
		this.type=itemType;
		this.min=minItemCount;
	}

    /**
     * 构造函数
     * @param itemType ASN1Type
     * @param minItemCount int 至少包含的项个数
     * @param maxItemCount int 至多包含的项个数
     */
	public SetOfType(ASN1Type itemType,int minItemCount,int maxItemCount)
	{
		this.type=itemType;
		this.min=minItemCount;
		this.max=maxItemCount;
	}

	protected ASN1Object decodeContent(boolean isConstructed,byte[] content) throws ASN1Exception
	{
		int size;
		SetOf  so;

		// A SET OF is always constructed, so primitive content is rejected before any parsing.
		if(isConstructed==false) throw new ASN1Exception("setof  must be constructed");

		try
		{
			so=new SetOf(this,true);
			ByteArrayInputStream in=new ByteArrayInputStream(content);

			// Each pass decodes one complete item encoding from the remaining bytes, so the loop
			// ends once the content is used up; empty content gives zero items.
			while(in.available()>0)
			{
				ASN1Object.LongOutputParam contentLength=new ASN1Object.LongOutputParam();
				so.add(ASN1Object.decode(in,type,contentLength));
			}
			
			size=so.size();
		}
		catch(IOException e)
		{
			throw new ASN1Exception("read content fail");
		}

		// The count is checked only after the whole content is decoded; with min 1, empty content
		// decodes to zero items and fails here.
		if(size<min) throw new ASN1Exception("too little item");
		if(size>max) throw new ASN1Exception("too much item");

		return so;
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException,ASN1Exception
	{
		// Offering end-of-contents as a second alternative lets one decode call return either the
		// next item or the terminator.
		ChoiceType choiceType=new ChoiceType();
		choiceType.add("type",type);
		choiceType.add("endofContents",EndofContentsType.getInstance());

		SetOf  so=new SetOf(this,true);
		long contentLen=0;
		ASN1Object.LongOutputParam len=new ASN1Object.LongOutputParam();
		
		for(;;)
		{
			ASN1Object tobj=ASN1Object.decode(in,choiceType,len);
			// The terminator's length is added before the break, so the reported content length
			// covers every item plus the end-of-contents bytes.
			contentLen+=len.value;
			if(tobj instanceof EndofContents) break;
			so.add(tobj);
		}

		if(so.size()<min) throw new ASN1Exception("too little item");
		if(so.size()>max) throw new ASN1Exception("too much item");

		contentLength.value=contentLen;

		return so;
	}

	protected void encodeContent(OutputStream out,ASN1Object obj) throws IOException,ASN1Exception
	{
		SetOf so=(SetOf)obj;

		// Items are written in the order the SetOf holds after sort(), each through its own type's
		// encode, so tag and length are included.
		so.sort();

		int imax=so.size();

		for(int i=0;i<imax;i++)
		{
			ASN1Object item=so.get(i);
			item.getASN1Type().encode(out,item);
		}
	}

	public boolean equals(Object object)
	{
		if(object instanceof SetOfType==false) return false;
		SetOfType st=(SetOfType)object;

		if(type.equals(st.type)==false) return false;
		if(min!=st.min) return false;
		if(max!=st.max) return false;

		return true;
	}

	/**
	 * 返回类型描述中对应的项类型
	 */
	public ASN1Type getItemType()
	{
		return type;
	}

	/**
	 * 返回集合类型描述中的最大项个数
	 */
	public int getMaxItemCount()
	{
		return max;
	}

	/**
	 * 返回集合类型描述中的最小项个数
	 */
	public int getMinItemCount()
	{
		return min;
	}

	/**
	 * 判断Object是否匹配当前的SetOfType。
	 * @param o SetOf
	 */
	public boolean match(ASN1Object o)
	{
		if(o instanceof SetOf==false) return false;

		SetOf so=(SetOf)o;
		int size=so.size();
		// Count bounds are checked before the per-item type test, so an out-of-range set fails
		// without inspecting items.
		if((size<min)||(size>max)) return false;

		for(int i=0;i<size;i++)
		{
			if(type.match(so.get(i))==false) return false;
		}

		return true;
	}

	protected boolean matchConstructed(boolean constructed)
	{
		if(constructed==true) return true;
		return false;
	}

	protected boolean matchContent(boolean constructed,boolean allowIndefiniteFormLength,InputStream in,long length) throws IOException
	{
		int count=0;
		long len=length;
		
		if(constructed==false)return false;
		
		// Each item's reported length is subtracted from the declared length; the loop stops at
		// zero or below, so a negative remainder means the last item ran past the declared content
		// and the check below fails.
		while(len>0)
		{
			ASN1Object.LongOutputParam contentLength=new ASN1Object.LongOutputParam();
			if(ASN1Object.match(constructed,in,type,contentLength)==false) return false;
			len-=contentLength.value;
			count++;
		}
		
		if(len!=0) return false;
		
		if(count<min) return false;
		if(count>max) return false;
		
		return true;
	}

	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException
	{
		ChoiceType choiceType=new ChoiceType();
		try
		{
			choiceType.add("type",type);
			choiceType.add("endofContents",EndofContentsType.getInstance());
		}
		catch(ASN1Exception e)
		{
			return false;
		}

		ASN1Type matchType;
		ASN1Object.LongOutputParam lParam;
		
		long length=0;
		lParam=new ASN1Object.LongOutputParam();
		int count=0;
		
		for(;;)
		{
			// Matching uses the same item-or-terminator choice as indefinite decoding; null means
			// neither alternative fit the next encoding.
			matchType=ASN1Object.getMatchType(allowIndefiniteFormLength,in,choiceType,lParam);
			if(matchType==null) return false;

			length+=lParam.value;
			
			if(matchType instanceof EndofContentsType) break;
			
			count++;
		}
		
		if(count<min) return false;
		if(count>max) return false;
		
		contentLength.value=length;
		
		return true;
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{
		return true;
	}

	protected boolean matchTag(int tagClass,boolean constructed,int tagNumber)
	{
		// universal class, constructed, SET (17)
		if(tagClass!=ASN1Object.Universal) return false;
		if(constructed==false) return false;
		if(tagNumber!=17) return false;

		return true;
	}
}
