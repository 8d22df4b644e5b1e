/*
 * Holds the three default sound titles, each "" until filled.
 */
package com.soldaren.ringtone.connectservice.util;

public class RingtoneTitles
{
	public String phoneRingtoneTitle = "";
	public String messageRingtoneTitle = "";
	public String alarmRingtoneTitle = "";
}
