/*
 * Logging through AppLog into duoduo_proxy.log. FileLogger fixes the log path when first loaded,
 * so the whole job is one test in a JVM of its own (surefire reuses no fork).
 */
package com.soldaren.ringtone.connectservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest
{
	@Test
	public void appendsOnlyToAnExistingLogFile() throws Exception
	{
		// Starts the host environment first so that external storage is mounted before the log
		// path under it is used.
		PhoneHost.start();
		File log = new File(Environment.getExternalStorageDirectory(), "duoduo_proxy.log");
		AppLog.logDebug("Tag", "before");
		assertFalse(log.exists());

		assertTrue(log.createNewFile());
		AppLog.logDebug("Tag", "one");
		AppLog.logError("Tag", "two");
		IOException boom = new IOException("boom");
		AppLog.logException(boom);
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		// Each entry is a bracketed month-day and time with milliseconds, a tab, a level letter
		// and log name, then the caller's tag, a number in parentheses and the message.
		assertTrue(lines.get(0), lines.get(0).matches("\\[\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]\tD/DDLog: Tag\\(\\d+\\):one"));
		assertTrue(lines.get(1), lines.get(1).matches(".*\tE/DDlog: Tag\\(\\d+\\):two"));
		assertTrue(lines.get(2), lines.get(2).matches(".*\tE/DuoduoException\\(\\d+\\):java.io.IOException: boom"));
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).endsWith("):" + FileLogger.stackTraceToString(boom) + "\n"));

		// A null throwable yields an empty string, and a cause shows up in the text as a "Caused
		// by:" line.
		assertEquals("", FileLogger.stackTraceToString(null));
		assertTrue(FileLogger.stackTraceToString(new IOException("x", boom)).contains("Caused by: java.io.IOException: boom"));
	}
}
