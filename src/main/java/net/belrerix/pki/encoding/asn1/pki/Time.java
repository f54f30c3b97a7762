/*
 * Represents the Time CHOICE, keeping both the chosen ASN.1 object (UTCTime or GeneralizedTime)
 * and a Date. The form can be forced, chosen from the year, or taken from a decoded object. In
 * every case the Date is read back from the ASN.1 object, not kept from the input.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.UTCTime;

/*ASN.1模板:
Time ::= CHOICE {     --二选一
	utcTime 	UTCTime,
	generalTime GeneralizedTime
}*/
public final class Time{//此类无继承、无软件实现接口(也无硬件实现接口)
	private static final ChoiceType type=(ChoiceType)ASN1TypeManager.getInstance().get("Time");
	private ASN1Object timeObj;
	private Date time;
	public Time(Date date) throws ASN1Exception{//自动选择 使用CHOICE的那一个
		this(date,false);
	}
	public Time(Date date,boolean allowGeneralizedFractional) throws ASN1Exception{//自动选择 使用CHOICE的那一个
		// The year is taken in UTC so the choice matches the encoded value. For example,
		// 2050-01-01 01:00 at UTC+8 is 2049-12-31 in UTC and becomes UTCTime, while any UTC year
		// before 1950 or from 2050 on becomes GeneralizedTime.
		Calendar cd=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cd.setTime(date);
		int year=cd.get(Calendar.YEAR);
		if(year>=1950&&year<2050){
			this.timeObj=new UTCTime(date);
			this.time=((UTCTime)timeObj).getTime();
		}
		else{
			this.timeObj=new GeneralizedTime(date,allowGeneralizedFractional);
			this.time=((GeneralizedTime)timeObj).getTime();
		}
	}
	public Time(ASN1Object obj) throws PkiException{
		// Any object other than the two CHOICE alternatives, null included, fails both instanceof
		// tests and is rejected.
		if(obj instanceof UTCTime){
			this.timeObj=obj;
			this.time=((UTCTime)this.timeObj).getTime();
		}
		else if(obj instanceof GeneralizedTime){
			this.timeObj=obj;
			this.time=((GeneralizedTime)this.timeObj).getTime();
		}
		else throw new PkiException("not Time");
	}
	public Time(boolean generalized/*true表示使用generalTime*/,Date date,boolean allowGeneralizedFractional/*当generalized==true才有意义*/) throws ASN1Exception{
		if(generalized){
			this.timeObj=new GeneralizedTime(date,allowGeneralizedFractional);
			this.time=((GeneralizedTime)timeObj).getTime();
		}
		else{
			this.timeObj=new UTCTime(date);
			this.time=((UTCTime)this.timeObj).getTime();
		}
	}
	public static Time decode(byte[] bs) throws PkiException{
		/* Time ::= CHOICE {
			   utcTime        UTCTime,
			   generalTime    GeneralizedTime }
		*/
		ASN1Object obj=ASN1Object.decode(bs,type);
		return new Time(obj);
	}
	public static ChoiceType getASN1Type(){
		return type;
	}
	public ASN1Object getASN1Object(){
		return this.timeObj;
	}
	public Date getTime(){
		return time;
	}
}
