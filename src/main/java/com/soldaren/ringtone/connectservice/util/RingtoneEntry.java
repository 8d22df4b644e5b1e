/*
 * Holds one ringtone request as parseRingtones reads it from the XML attributes, each "" until
 * filled.
 */
package com.soldaren.ringtone.connectservice.util;

public class RingtoneEntry
{
	public String name = "";
	public String artist = "";
	public String canRemoveSourceFile = "";
	public String id = "";
	public String sourceUrl = "";
	public String type = "";
	public String path = "";
	public String newFileName = "";
}
