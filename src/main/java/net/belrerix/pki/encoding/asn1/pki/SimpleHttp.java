/*
 * Fetches a response body over HTTP or HTTPS with HttpURLConnection, using either GET or POST with
 * a caller-supplied body. Both requests end in getDataFromResponse, which checks the status,
 * records the response Content-Type and reads the body into a byte array. respContentType is a
 * per-instance field that each response passing the status check overwrites, so getRespContentType
 * reports the latest such response and is shared by every call made on the same object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belrerix.pki.PkiException;

final public class SimpleHttp implements IHttp{
	private String respContentType=null;
	/**
	 * Any status outside 200..299 (for example 404 or 302) disconnects and throws before the body
	 * is read. With no Content-Length header the stream is read to EOF; with one, at most that
	 * many bytes are read, and an early EOF ends the loop, so the result can be shorter than
	 * declared.
	 */
	private byte[] getDataFromResponse(HttpURLConnection conn) throws IOException,PkiException{
		int respStatus=conn.getResponseCode();
		int status=conn.getResponseCode();
		if(status<200||status>299){
			conn.disconnect();
			throw new PkiException("bad resp status "+respStatus);
		}
		String respContentType=conn.getHeaderField("Content-Type");
		this.respContentType=respContentType;
		String sLen=conn.getHeaderField("Content-Length");
		if(sLen==null){
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			BufferedInputStream bis=new BufferedInputStream(conn.getInputStream());
			while(true){
				int b=bis.read();
				if(-1==b)		break;
				bos.write(b);
			}
			conn.disconnect();
			return bos.toByteArray();
		}
		// A non-numeric header makes parseInt throw NumberFormatException. A negative value is
		// rejected below, and zero returns an empty array without opening the input stream.
		int len=Integer.parseInt(sLen);
		if(len<0){
			conn.disconnect();
			throw new PkiException("bad Content-Length "+sLen);
		}
		if(len!=0){
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			BufferedInputStream bis=new BufferedInputStream(conn.getInputStream());
			for(int i=0;i<len;++i){
				int b=bis.read();
				if(-1==b){
					break;
				}
				bos.write(b);
			}
			bis.close();
			conn.disconnect();
			this.respContentType=respContentType;
			return bos.toByteArray();
		}
		else{
			conn.disconnect();
			return new byte[0];
		}
	}
	static boolean isHttp(String url){
		if(url.regionMatches(true,0,"http://",0,7))	return true;
		if(url.regionMatches(true,0,"https://",0,8))	return true;
		return false;
	}
	@Override
	public byte[] getData(String url) throws IOException,PkiException{
		if(!isHttp(url))
			throw new PkiException("not http url:"+url);
		URL u=new URL(url);
		HttpURLConnection conn=(HttpURLConnection)u.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		conn.connect();
		return getDataFromResponse(conn);
	}
	@Override
	public String getRespContentType(){
		return this.respContentType;
	}
	@Override
	public  byte[] postData(String url,String contentType,byte[] data,int offset, int len) throws IOException,PkiException{
		if(!isHttp(url))	throw new PkiException("not http url:"+url);
		URL u=new URL(url);
		HttpURLConnection conn=(HttpURLConnection)u.openConnection();
		conn.setRequestMethod("POST");
		if(contentType!=null)
			conn.setRequestProperty("Content-Type",contentType);//ex:"application/base64"
		conn.setRequestProperty("Content-Length", new Integer(len).toString());
		conn.setDoOutput(true);
		conn.connect();
		OutputStream os=conn.getOutputStream();
		BufferedOutputStream bos=new BufferedOutputStream(os);
		bos.write(data,offset,len);
		bos.flush();
		os.close();
		return getDataFromResponse(conn);
	}
}
