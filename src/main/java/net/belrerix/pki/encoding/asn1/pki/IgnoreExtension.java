/*
 * Claims every OID in its list and processes each one as a no-op, so those extensions are accepted
 * without any effect.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

public class IgnoreExtension implements IProcessExtension
{
	public ArrayList<String> list = new ArrayList<String>();
	
	public IgnoreExtension()
	{
		super();
	}

	public IgnoreExtension(String oid)
	{
		super();
		this.list.add(oid);
	}
	
	public void add(String oid)
	{
		this.list.add(oid);
	}

	@Override
	public boolean canProcess(String oid)
	{
		int count = this.list.size();
		for(int i=0;i<count;i++)
		{
			// This is a plain linear scan using equals, so duplicate OIDs in the list do no harm.
			if(this.list.get(i).equals(oid)) return true;
		}
		return false;
	}

	@Override
	public void process(Extension ext, X509Certificate[] certchain, int index)
	{
	}
}
