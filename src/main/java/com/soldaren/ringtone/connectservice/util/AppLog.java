/*
 * Routes logging through FileLogger with prefixed tags; its static block switches FileLogger to
 * file output once AppLog is first loaded.
 */
package com.soldaren.ringtone.connectservice.util;

public final class AppLog 
{
	static
	{
		FileLogger.logToLogcat = false;
	}
	
	static public void logException(Exception e) 
	{
		FileLogger.logThrowable("DuoduoException", e);
	}

	static public void logDebug(String tag, String info) 
	{
		FileLogger.logDebug("DDLog: " + tag, info);
	}

	static public void logError(String tag, String info) 
	{
		FileLogger.logError("DDlog: " + tag, info);
	}
}
