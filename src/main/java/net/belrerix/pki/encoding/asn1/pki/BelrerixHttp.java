/*
 * Sends GET and POST requests through the single shared HttpUtil field and turns any status
 * outside 200 to 299 into a PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.HttpUtil;
import net.belrerix.pki.PkiException;

public final class BelrerixHttp implements IHttp 
{
	private HttpUtil http = new HttpUtil();

	@Override
	public byte[] getData(String strUrl) throws PkiException
	{
		byte[] data = this.http.get3(strUrl);
		int status = this.http.getStatus();
		// Example: 204 passes, while 199, 301 or 404 throw, and the body already read is
		// discarded.
		if (status < 200 || status >= 300)
			throw new PkiException("http get fail,http status:" + status);
		return data;		
	}

	@Override
	public String getRespContentType() throws PkiException 
	{
		return this.http.getText();
	}

	@Override
	public byte[] postData(String strUrl, String reqContentType, byte[] data, int start, int len)
			throws PkiException 
	{
		// The content type is sent as a single header line; "text/plain" becomes
		// "Content-Type:text/plain".
		String contentTypeHdr = "Content-Type:" + reqContentType;
		byte[] bytes = this.http.post2(strUrl, new String[] { contentTypeHdr }, data, start, len);
		int status = this.http.getStatus();
		if (status < 200 || status >= 300)
			throw new PkiException("http post fail,http status:" + status);
		return bytes;		
	}
}
