package net.belrerix.pki.impl.jce;

import java.util.Date;

/**
 * The token a time-stamp authority gave and the time in it.
 */
class TimeStampRespInfo {
	byte[] token;
	Date time;
}
