/*
 * Represents an ASN.1 UTCTime, keeping both its encoded characters and the Date they stand for. A
 * Date is formatted in UTC as YYMMDDHHmmssZ; an encoding is parsed as YYMMDDHHmm, optional
 * seconds, then Z or a signed HHmm offset, and converted to a Date in UTC. Equality and content
 * length come from the encoded bytes only, so the same instant written with an offset and with Z
 * compares unequal.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>表示UTCTime(世界标准时间)</p>
 */
public final class UTCTime extends ASN1Object
{
	private byte[] encode;
	private Date time;
	private ASN1Type type;

    /**
     * 构造函数
     * @param dt Date
     */
	public UTCTime(Date dt) throws ASN1Exception
	{
		init(dt,UTCTimeType.getInstance());
	}

	/**
	 * Package-private constructor for raw content bytes. At least 11 bytes are needed, the
	 * shortest form being ten digits plus Z.
	 */
	UTCTime(byte[] encode) throws ASN1Exception
	{
		this.encode=encode;
		type=UTCTimeType.getInstance();

		if(encode.length<11) throw new ASN1Exception("bad UTCTime encode length");
		int i;
		for(i=0;i<10;i++)
		{
			if((encode[i]<'0')||(encode[i]>'9')) throw new ASN1Exception("bad UTCTime encode format");
		}

		// YYMMDDHHmm
		int year=GetInteger(encode,0,2);
		int month=GetInteger(encode,2,2);
		int day=GetInteger(encode,4,2);
		int hour=GetInteger(encode,6,2);
		int minute=GetInteger(encode,8,2);
		int second=0;

		// Two-digit years pivot at 50: 50 to 99 map to 1950 to 1999, and 00 to 49 map to 2000 to
		// 2049.
		if(year>=50) year+=1900;
		else year+=2000;
		if((month<=0)||(month>12)) throw new ASN1Exception("bad UTCTime month value");
		if((day<=0)||(day>31)) throw new ASN1Exception("bad UTCTime day value");
		if(hour>24) throw new ASN1Exception("bad UTCTime hour value");
		if(minute>60) throw new ASN1Exception("bad UTCTime minute value");

		// optional seconds
		i=10;
		// A digit at position 10 starts optional seconds, which need a second digit; otherwise
		// position 10 must hold the zone marker.
		if((encode[i]>='0')&&(encode[i]<='9'))
		{
			// ss
			if(i+1==encode.length) throw new ASN1Exception("bad UTCTime encode format");
			if((encode[i+1]<'0')||(encode[i+1]>'9')) throw new ASN1Exception("bad UTCTime encode format");
			second=GetInteger(encode,i,2);
			if(second>61) throw new ASN1Exception("bad UTCTime second value");
			i+=2;
		}
		if(i==encode.length) throw new ASN1Exception("bad UTCTime encode format");

		// Z, or +/- followed by HHmm
		if(encode[i]=='Z')
		{
			Calendar calendar=Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.set(year,month-1,day,hour,minute,second);
			calendar.set(Calendar.MILLISECOND,0);
			time=calendar.getTime();
			
			i++;
			if(i!=encode.length) throw new ASN1Exception("bad UTCTime encode format");
		}
		else
		{
			// + or -
			int sign;
			// The offset is local minus UTC, so it is applied with the opposite sign: local 10:30
			// with +0130 gives sign -1, and the calendar moves back to 09:00 UTC.
			if(encode[i]=='+') sign=-1;
			else
			{
				if(encode[i]=='-') sign=1;
				else throw new ASN1Exception("bad UTCTime encode format");
			}
			i++;

			// HHmm
			if(encode.length-i!=4) throw new ASN1Exception("bad UTCTime encode format");
			int hour2=GetInteger(encode,i,2);
			int minute2=GetInteger(encode,i+2,2);

			if(hour2>24) throw new ASN1Exception("bad UTCTime hour2 value");
			if(minute2>60) throw new ASN1Exception("bad UTCTime minute2 value");

			Calendar calendar=Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.set(year,month-1,day,hour,minute,second);
			calendar.set(Calendar.MILLISECOND,0);

			// shift the local time by the offset to get UTC
			calendar.add(Calendar.HOUR_OF_DAY,hour2*sign);
			calendar.add(Calendar.MINUTE,minute2*sign);

			time=calendar.getTime();
		}
	}

	/**
	 * Reads L ASCII digits starting at off as a decimal number; the bytes '0','7' give 7.
	 */
	private int GetInteger(byte[] p,int off,int L)
	{
		int i,j=0;
		for(i=0;i<L;i++)
		{
			j=j*10+(p[i+off]-'0');
		}
		return j;
	}

	private static String getTimeFormat(int year,int month,int day,int hour,int minute,int second)
	{
		// Thirteen characters: six two-digit fields and a trailing Z.
		char[] format=new char[13]; // YYMMDDHHmmssZ

		writeInt(format,0,year,2);
		writeInt(format,2,month,2);
		writeInt(format,4,day,2);
		writeInt(format,6,hour,2);
		writeInt(format,8,minute,2);
		writeInt(format,10,second,2);
		format[12]='Z';

		return new String(format);
	}

	private void init(Date dt,ASN1Type type) throws ASN1Exception
	{
		Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(dt);

		int _year=calendar.get(Calendar.YEAR);
		int year=0;
		// Only years 1950 to 2049 fit two digits under the pivot used when parsing; others are
		// refused.
		if((_year>=1950)&&(_year<2000)) year=_year-1900;
		else if((_year>=2000)&&(_year<2050)) year=_year-2000;
		else throw new ASN1Exception("bad year "+_year);

		String s=getTimeFormat(year,calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DATE),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));

		this.encode=new byte[s.length()];
		char[] format=s.toCharArray();
		for(int i=0;i<this.encode.length;i++)
		{
			this.encode[i]=(byte)format[i];
		}

		// time keeps the Date as given, including milliseconds, while the encoding stops at
		// seconds.
		this.time=dt;
		this.type=type;
	}

	/**
	 * Writes v right-aligned in c characters with leading zeros: 7 in 2 gives "07"; a value with
	 * more than c digits keeps only its first c.
	 */
	private static void writeInt(char[] buff,int off,int v,int c)
	{
		char[] str=new java.lang.Integer(v).toString().toCharArray();
		int beginPos=off;
		
		for(int i=0;i<c;i++)
		{
			buff[off+i]='0';
		}
		if(str.length<c)
		{
			beginPos+=c-str.length;
			c=str.length;
		}

		for(int i=0;i<c;i++)
		{
			buff[beginPos+i]=str[i];
		}
	}

	public boolean equals(Object object)
	{
		if(object instanceof UTCTime==false) return false;

		UTCTime ut=(UTCTime)object;
		int imax=this.encode.length;
		byte[] te=ut.getEncode();
		if(imax!=te.length) return false;
		for(int i=0;i<imax;i++)
		{
			if(te[i]!=this.encode[i]) return false;
		}

		return true;
	}

	public ASN1Type getASN1Type()
	{
		return type;
	}

	public long getContentLength()
	{
		return encode.length;
	}

	byte[] getEncode()
	{
		return encode;
	}

	public int getTagClass()
	{
		// universal
		return 0;
	}

	public int getTagNumber()
	{
		// UTCTime
		return 23;
	}

	public boolean isConstructed()
	{
		return false;
	}

	public boolean isIndefiniteFormLength()
	{
		return false;
	}

	/**
	 * 返回UTC格式的时间
	 */
	public Date getTime() throws ASN1Exception
	{
		if(time==null) throw new ASN1Exception("bad UTCTime");
		return time;
	}
}
