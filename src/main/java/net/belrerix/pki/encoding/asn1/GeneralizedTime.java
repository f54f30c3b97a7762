/*
 * Represents an ASN.1 GeneralizedTime (universal tag 24) as both its ASCII content bytes and the
 * Date they denote. Building from a Date formats the time in UTC with a trailing Z, optionally
 * with trimmed milliseconds. Building from bytes parses the layouts described above into a Date,
 * converting offsets to UTC and treating a bare 14-digit time as local. equals compares the bytes,
 * not the instant.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*YY：4个数字YYYY
DD：2个数字Day
HH：2个数字Hour
MM：2个数字Minute

SS： 秒的整数部分由两位数字组成
fff： 三位毫秒数字

编码后的值应使用去除毫秒中可选0:
    如
    20061010172203.500Z 编码为 20061010172203.5Z
    20070907160358.002Z 编码为 20070907160358.002Z 不能编码为160358.02
    20070907160358Z     也支持	
    
此类支持的编码内容至少为14字节 YYYYMMDDHHMMSS, 精确到秒:
YYYYMMDDHHMMSS.fffZ	

YYYYMMDDHHMMSSZ	
YYYYMMDDHHMMSS+HHMM	
YYYYMMDDHHMMSS-HHMM

	结尾的Z表示UTC
*/

public final class GeneralizedTime extends ASN1Object {
	/**
	 * ASCII content exactly as encoded or decoded; GeneralizedTimeType writes it out unchanged.
	 */
	private byte[] encode;
	private ASN1Type type;
	private Date time;
	
	public GeneralizedTime(Date time) throws ASN1Exception {
		init(time, false, GeneralizedTimeType.getInstance());
	}
	
	public GeneralizedTime(Date time, boolean useMillis) throws ASN1Exception {
		init(time, useMillis, GeneralizedTimeType.getInstance());
	}
	
	GeneralizedTime(byte[] content) throws ASN1Exception {
		encode = content;
		type = GeneralizedTimeType.getInstance();
		if (content.length < 14) { 			
			throw new ASN1Exception("bad GeneralizedTime encode length");
		}
		// 4位年+2位月+日+时+分+秒

		for (int i = 0; i < 14; i++) {
			// Only the first 14 bytes must be digits; the branches below validate whatever suffix
			// follows them.
			if ((content[i] < '0') || (content[i] > '9')) {				
				throw new ASN1Exception("bad GeneralizedTime encode format");
			}
		}
		int year = GetInteger(content, 0, 4);
		int month = GetInteger(content, 4, 2);
		int day = GetInteger(content, 6, 2);
		int hour = GetInteger(content, 8, 2);
		int minute = GetInteger(content, 10, 2);
		int seconds = GetInteger(content, 12, 2);
		// The range checks are loose: the day is not checked against its month, and hour 24,
		// minute 60 and second 61 all pass. Calendar is lenient by default, so such values roll
		// over into the next unit.
		if (month <= 0 || month > 12) {			
			throw new ASN1Exception("bad GeneralizedTime month value");
		}
		if (day <= 0 || day > 31) {			
			throw new ASN1Exception("bad GeneralizedTime day value");
		}
		if (hour > 24) {		
			throw new ASN1Exception("bad GeneralizedTime hour value");
		}
		if (minute > 60) {
			throw new ASN1Exception("bad GeneralizedTime minute value");
		}
		if (seconds > 61) { //为了闰秒
			throw new ASN1Exception("bad GeneralizedTime second value");
		}
		
		Calendar c;

		// With no suffix, the time is read in the JVM's default time zone.
		if (content.length == 14) {
			c = Calendar.getInstance();
			c.set(year, month - 1, day, hour, minute, seconds);
			c.set(Calendar.MILLISECOND, 0);
		} else if (content.length == 15) { //'Z'结尾的情况
			if (content[14] != 'Z') {				
				throw new ASN1Exception("bad GeneralizedTime encode format");
			}
			
			c = Calendar.getInstance();
			
			// The zone is set before the fields, so the fields are taken as UTC.
			c.setTimeZone(TimeZone.getTimeZone("UTC"));
			c.set(year, month - 1, day, hour, minute, seconds);
			c.set(Calendar.MILLISECOND, 0);
		} else  {
			int len = content.length;
			boolean isUTC;			
			// A trailing Z marks UTC. Otherwise the rest must be a fraction, a +HHMM or -HHMM
			// offset, or a fraction followed by an offset.
			if (content[len-1] == 'Z') {
				isUTC = true;
			} else {
				isUTC = false;
			}
			int milliseconds = 0;
			int pos = 14;
			if (content[14] == '.') {
				if (15 == len || content[15] < '0' || content[15] > '9') { //最后一个字符应该是一个数字
					throw new ASN1Exception("bad GeneralizedTime encode format");
				}
				// Scans to the first non-digit, leaving pos just past the fraction.
				for (pos = 15; pos < len; pos++) {
					if ((content[pos] < '0') || (content[pos] > '9')) {
						break;
					}
				};
				// Only the first three fraction digits count: .25 gives 250 ms, and .1234 gives
				// 123 ms.
				milliseconds = (content[15] - '0') * 100;
				int lenms = pos - 15;
				if (lenms > 1) {
					milliseconds += (content[16] - '0') * 10;
				}
				if (lenms > 2) {
					milliseconds += (content[17] - '0');
				}
				
				
			}
			// The suffix must end right after the fraction (local time) or after the fraction plus
			// Z (UTC); anything else is parsed as an offset.
			if ((pos == len && !isUTC) || (pos+1 == len && isUTC)) {
				c = Calendar.getInstance();
				if (isUTC) {
					c.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				c.set(year, month - 1, day, hour, minute, seconds);
				c.set(Calendar.MILLISECOND, milliseconds);
			} else {			
				
				int sign = 1;
				// The offset is subtracted to reach UTC, so '+' gives a negative sign: 12:00+0130
				// becomes 10:30 UTC.
				if (content[pos] == '+') {
					sign = -1;
				} else if (content[pos] != '-') {
					throw new ASN1Exception("bad GeneralizedTime encode format");
				}
				// An offset needs exactly four characters after the sign, so +08 or +08:00 fails.
				if (content.length - pos - 1 != 4) {
					throw new ASN1Exception("bad GeneralizedTime encode format");
				}
				int hour2 = GetInteger(content, pos+1, 2);
				int minute2 = GetInteger(content, pos+3, 2);
				if (hour2 > 24) {
					throw new ASN1Exception("bad GeneralizedTime hour2 value");					
				}
				if (minute2 > 60) {
					throw new ASN1Exception("bad GeneralizedTime minute2 value");
				}
				// The fields are set as UTC and then shifted by the offset, so the stored Date is
				// the UTC instant.
				Calendar cUTC = Calendar.getInstance();
				cUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
				cUTC.set(year, month - 1, day, hour, minute, seconds);
				cUTC.set(Calendar.MILLISECOND, milliseconds);
				cUTC.add(Calendar.HOUR_OF_DAY, sign * hour2);
				cUTC.add(Calendar.MINUTE, sign * minute2);
				
				time = cUTC.getTime();
				return;
				
			}
		}
		time = c.getTime();
	}
	/**
	 * Converts len ASCII digits starting at start into an int without validating them; for
	 * example, "2006" gives 2006.
	 */
	private int GetInteger(byte[] buf, int start, int len) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			v = v * 10 + (buf[i+start] - '0');
		}
		return v;
	}
	/**
	 * Returns either 18 characters (a dot and three millisecond digits, no Z) or 15 characters
	 * ending in Z. In the first case the caller appends the Z.
	 */
	private static String getTimeFormat(int year, int month, int day, int hour,
			int minute, int second, boolean saveMillSeconds, int millSeconds) {
		char[] buf = new char[saveMillSeconds ? 18 : 15];
		writeInt(buf, 0, year, 4);
		writeInt(buf, 4, month, 2);
		writeInt(buf, 6, day, 2);
		writeInt(buf, 8, hour, 2);
		writeInt(buf, 10, minute, 2);
		writeInt(buf, 12, second, 2);
		if (saveMillSeconds) {
			buf[14] = '.';
			writeInt(buf, 15, millSeconds, 3);
		} else {
			buf[14] = 'Z';
		}
		return new String(buf);
	}
	private void init(Date time, boolean useMillis, ASN1Type type) throws ASN1Exception {
		// Fields are read in UTC so that the encoding can always end in Z.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(time);
		int year = c.get(Calendar.YEAR);
		// Only years that fit the four-digit YYYY field are accepted.
		if (year > 9999 || year < 0) {
			throw new ASN1Exception("bad year " + year); 
		}
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		int milliseconds = c.get(Calendar.MILLISECOND);
		// Zero milliseconds fall through to the shorter form, so useMillis never produces a bare
		// dot.
		if (useMillis && milliseconds != 0) {
			String s = getTimeFormat(year, month, day, hour, minute, seconds, true, milliseconds);
			char[] b = s.toCharArray();
			int len = b.length;
			// Strips trailing zero digits: 120 ms gives .12 and 100 ms gives .1. The three-zero
			// case cannot occur because milliseconds is non-zero here.
			if (b[len-1] == '0') {
				len--;
				if (b[len-1] == '0') {
					len--;
					if (b[len-1] == '0') {
						len -= 2;
					}
				}
			}
			// One extra byte holds the closing Z.
			encode = new byte[len+1];
			for (int i = 0; i < encode.length - 1; i++) {
				encode[i] = (byte)b[i];
			}
			encode[encode.length - 1] = 'Z';
		} else {
			String s = getTimeFormat(year, month, day, hour, minute, seconds, false, 0);
			encode = new byte[s.length()];
			char[] b = s.toCharArray();
			for (int i = 0; i < encode.length; i++) {
				encode[i] = (byte)b[i];
			}
		}
		this.time = time;
		this.type = type;
	}
	
    /**
     * Writes i right-aligned and zero-padded into len characters; for example, 7 with len 2 gives
     * 07. If i has more digits than len, only its leading len digits are written.
     */
    private static void writeInt(char[] buf, int offset, int i, int len) {
        char[] temp = (new java.lang.Integer(i)).toString().toCharArray();

        for (int j = 0; j < len; j++) {
            buf[offset + j] = '0';
        }
        if (temp.length < len) {
            offset = offset + len - temp.length;
            len = temp.length;
        }
        for (int j = 0; j < len; j++) {
            buf[offset + j] = temp[j];
        }
    }	
	/**
	 * Compares encoded bytes, so the same instant written with Z and with an offset, or with and
	 * without a fraction, is unequal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof GeneralizedTime)) {
			return false;
		}
		GeneralizedTime t = (GeneralizedTime)obj;
		int tsCount = encode.length;
		byte[] tsCont = t.getEncode();
		if (tsCount != tsCont.length) {
			return false;
		}
		for (int i = 0; i < tsCount; i++) {
			if (tsCont[i] != encode[i]) {
				return false;
			}
		}
		return true;				
	}
	public ASN1Type getASN1Type() {
		return type;
	}
	public long getContentLength() {
		return encode.length;
	}
	byte[] getEncode() {
		return encode;
	}
	public int getTagClass() {
		return Universal;
	}
	public int getTagNumber() {
		return 24;
	}
	/**
	 * 返回编码所代表的数值
	 * @return java.util.Date
	 * @throws net.belrerix.pki.encoding.asn1.ASN1Exception
	 */
	public Date getTime() throws ASN1Exception {
		if (time == null) {
			throw new ASN1Exception("bad GeneralizedTime");
		}
		return time;
	}
	public boolean isConstructed() {
		return false;
	}
	public boolean isIndefiniteFormLength() {
		return false;
	}
}
