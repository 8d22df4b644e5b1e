/*
 * CommonUtils as an app calls it, on the PhoneHost stand-in: init, the file helpers, the ringtone
 * folders, parsing a request and installing a ringtone with its titles read back.
 */
package com.soldaren.ringtone.connectservice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.RingtoneManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import host.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest
{
	private Application app;
	private String root;

	/**
	 * Runs before every test, so storage is mounted again even when an earlier test unmounted it.
	 */
	@Before
	public void setUp() throws Exception
	{
		app = PhoneHost.start();
		root = Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * The size is also the seed, so equal sizes give equal content and different sizes give
	 * different lengths.
	 */
	private static byte[] bytes(int size)
	{
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void initKeepsTheHostsValues()
	{
		// init stores the version name, device id and context that the getters return afterwards.
		CommonUtils.init(app);
		assertEquals(PhoneHost.VERSION_NAME, CommonUtils.getVersionName());
		assertEquals(PhoneHost.DEVICE_ID, CommonUtils.getDeviceId());
		assertSame(app, CommonUtils.getAppContext());
		assertEquals(root, CommonUtils.getExternalStoragePath());

		// The path comes back null after an unmount without another init, so the storage state is
		// read on each call rather than kept from init.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(CommonUtils.getExternalStoragePath());
	}

	@Test
	public void getFileExtension()
	{
		// An extension is returned only after a dot with at least one character following it;
		// null, empty, no dot and a trailing dot all give null.
		assertEquals("mp3", CommonUtils.getFileExtension("music/song.mp3"));
		assertNull(CommonUtils.getFileExtension(null));
		assertNull(CommonUtils.getFileExtension(""));
		assertNull(CommonUtils.getFileExtension("music/song"));
		assertNull(CommonUtils.getFileExtension("song."));
	}

	@Test
	public void copyFileOverwritesTheDestination() throws Exception
	{
		File src = new File(root, "src.bin");
		File dst = new File(root, "dst.bin");
		byte[] data = bytes(5000);
		Files.write(src.toPath(), data);
		// The destination starts longer than the source (7000 against 5000 bytes), so matching
		// bytes prove it is replaced in full and not just overwritten at the front.
		Files.write(dst.toPath(), bytes(7000));
		assertTrue(CommonUtils.copyFile(src, dst));
		assertArrayEquals(data, Files.readAllBytes(dst.toPath()));

		// A missing source makes the copy fail without leaving a destination file behind.
		assertFalse(CommonUtils.copyFile(new File(root, "missing.bin"), new File(root, "out.bin")));
		assertFalse(new File(root, "out.bin").exists());
	}

	@Test
	public void isRootedIsFalseWithoutSu()
	{
		assertFalse(CommonUtils.isRooted());
	}

	@Test
	public void ringtoneDirs()
	{
		CommonUtils.init(app);
		// checkRingtoneDirs creates the three folders under media/audio, which the loop below
		// confirms; each path from getRingtoneDir ends with a slash.
		assertTrue(CommonUtils.checkRingtoneDirs());
		assertEquals(root + "/media/audio/ringtones/", CommonUtils.getRingtoneDir(RingtoneManager.TYPE_RINGTONE));
		assertEquals(root + "/media/audio/notifications/", CommonUtils.getRingtoneDir(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(root + "/media/audio/alarms/", CommonUtils.getRingtoneDir(RingtoneManager.TYPE_ALARM));
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
		{
			assertTrue(new File(CommonUtils.getRingtoneDir(type)).isDirectory());
		}
		// Only the ringtone, notification and alarm types map to a folder; TYPE_ALL gives null.
		assertNull(CommonUtils.getRingtoneDir(RingtoneManager.TYPE_ALL));

		// With storage unmounted, init followed by checkRingtoneDirs reports false, and no folder
		// path is given for any type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CommonUtils.init(app);
		assertFalse(CommonUtils.checkRingtoneDirs());
		assertNull(CommonUtils.getRingtoneDir(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void parseRingtonesReadsTheLastRingtone()
	{
		// Two ringtone elements are given and every value asserted comes from the second one, with
		// the snake_case attributes landing in the matching camelCase fields.
		RingtoneEntry entry = CommonUtils.parseRingtones("<request><ringtone name=\"First\"/>"
				+ "<ringtone name=\"Rain\" artist=\"Lee\" can_remove_source_file=\"1\" id=\"42\""
				+ " source_url=\"http://example.com/r.mp3\" type=\"2\" path=\"/x/r.mp3\" new_file_name=\"rain\"/></request>");
		assertEquals("Rain", entry.name);
		assertEquals("Lee", entry.artist);
		assertEquals("1", entry.canRemoveSourceFile);
		assertEquals("42", entry.id);
		assertEquals("http://example.com/r.mp3", entry.sourceUrl);
		assertEquals("2", entry.type);
		assertEquals("/x/r.mp3", entry.path);
		assertEquals("rain", entry.newFileName);

		// An attribute missing from the element leaves its field at the empty string.
		assertEquals("", CommonUtils.parseRingtones("<request><ringtone name=\"Rain\"/></request>").artist);
	}

	@Test
	public void parseRingtonesRefusals()
	{
		// null is returned for a request with no ringtone element, for one that declares a DOCTYPE
		// entity and for one that is not well formed.
		assertNull(CommonUtils.parseRingtones("<request><song name=\"Rain\"/></request>"));
		assertNull(CommonUtils.parseRingtones("<?xml version=\"1.0\"?><!DOCTYPE request [<!ENTITY n \"Rain\">]>"
				+ "<request><ringtone name=\"&n;\"/></request>"));
		assertNull(CommonUtils.parseRingtones("<request><ringtone name=\"Rain\"></request>"));
	}

	@Test
	public void installRingtoneSetsTheDefaultOfItsTypeOnly() throws Exception
	{
		CommonUtils.init(app);
		File src = new File(root, "source.mp3");
		byte[] data = bytes(3000);
		Files.write(src.toPath(), data);

		// Type "0" installs under ringtones; with an empty new file name the file is named from
		// name and artist, so Rain and Lee become Rain_Lee.mp3.
		assertTrue(CommonUtils.installRingtone(src.getPath(), "Rain", "Lee", "0", ""));
		assertArrayEquals(data, Files.readAllBytes(new File(root, "media/audio/ringtones/Rain_Lee.mp3").toPath()));
		RingtoneTitles titles = CommonUtils.getDefaultRingtoneTitles();
		assertEquals("Rain", titles.phoneRingtoneTitle);
		// A type that has no default set yet reads back as the empty string.
		assertEquals("", titles.messageRingtoneTitle);
		assertEquals("", titles.alarmRingtoneTitle);

		// Type "1" installs under notifications with the new file name plus .mp3, and the ringtone
		// default set by the earlier call stays unchanged.
		assertTrue(CommonUtils.installRingtone(src.getPath(), "Bell", "Lee", "1", "bell"));
		assertTrue(new File(root, "media/audio/notifications/bell.mp3").isFile());
		titles = CommonUtils.getDefaultRingtoneTitles();
		assertEquals("Rain", titles.phoneRingtoneTitle);
		// The title read back is the name passed in ("Bell"), not the file name "bell".
		assertEquals("Bell", titles.messageRingtoneTitle);
		assertEquals("", titles.alarmRingtoneTitle);

		assertTrue(CommonUtils.installRingtone(src.getPath(), "Wake", "Lee", "2", "wake"));
		assertTrue(new File(root, "media/audio/alarms/wake.mp3").isFile());
		assertEquals("Wake", CommonUtils.getDefaultRingtoneTitles().alarmRingtoneTitle);
	}

	@Test
	public void installRingtoneRefusals() throws Exception
	{
		CommonUtils.init(app);
		File src = new File(root, "source.mp3");
		Files.write(src.toPath(), bytes(100));

		// A type outside 0 to 2 is refused.
		assertFalse(CommonUtils.installRingtone(src.getPath(), "Rain", "Lee", "5", ""));
		// A new file name containing ".." is refused and nothing is written outside the ringtone
		// folders.
		assertFalse(CommonUtils.installRingtone(src.getPath(), "Rain", "Lee", "0", "../evil"));
		assertFalse(new File(root, "media/audio/evil.mp3").exists());
		assertFalse(CommonUtils.installRingtone(new File(root, "missing.mp3").getPath(), "Rain", "Lee", "0", ""));
		// None of the three refusals above created the media folder, so they are all rejected
		// before any folder is made.
		assertFalse(new File(root, "media").exists());

		File wav = new File(root, "source.wav");
		Files.write(wav.toPath(), bytes(100));
		// A .wav source is refused and leaves the phone ringtone default unset.
		assertFalse(CommonUtils.installRingtone(wav.getPath(), "Rain", "Lee", "0", ""));
		assertEquals("", CommonUtils.getDefaultRingtoneTitles().phoneRingtoneTitle);
	}
}
