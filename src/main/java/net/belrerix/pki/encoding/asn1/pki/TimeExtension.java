/*
 * Wraps a Time value as an ExtensionObject and does all decoding, typing and encoding through
 * Time. decode parses bytes with Time.decode, getASN1Type returns Time's CHOICE type, and
 * getASN1Object returns whichever UTCTime or GeneralizedTime the Time holds.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;

/* ASN.1模板:
Time ::=  CHOICE {	-- 二选一
			   utcTime        		UTCTime,
			   generalTime    		GeneralizedTime 
}
*/
/* Time是CHOICE类型 */
public class TimeExtension extends ExtensionObject {
	private Time time;
	public TimeExtension(Time time){
		this.time=time;
	}
	private TimeExtension(byte[] bs) throws PkiException{//根据 asn1编码bs来生成
		time=net.belrerix.pki.encoding.asn1.pki.Time.decode(bs);
	}
	public static TimeExtension decode(byte[] bs) throws PkiException{
		return new TimeExtension(bs);
	}
	public static ASN1Type getASN1Type(){//返回类型
		return net.belrerix.pki.encoding.asn1.pki.Time.getASN1Type();
	}
	@Override
	public ASN1Object getASN1Object(){//返回底层的ASN.1对象
		return time.getASN1Object();
	}
	public Time getTime(){//取出时间
		return time;
	}
}
