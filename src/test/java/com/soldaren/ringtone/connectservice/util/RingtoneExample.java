/*
 * The library's example, run under Robolectric as the host app would use it:
 * mvn -q test -Dtest=RingtoneExample -Drequest=request.xml
 * It parses the XML request file, installs the file that the request's path names, and prints
 * the parsed entry, the result, the installed file and the default titles read back.
 */
package com.soldaren.ringtone.connectservice.util;

import android.app.Application;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class RingtoneExample
{
	@Test
	public void run() throws Exception
	{
		// The host must be started before init, so that init reads the mounted storage, version
		// name and device id it sets up.
		Application app = PhoneHost.start();
		CommonUtils.init(app);
		System.out.println("version name: " + CommonUtils.getVersionName());
		System.out.println("device id: " + CommonUtils.getDeviceId());
		System.out.println("storage: " + CommonUtils.getExternalStoragePath());
		System.out.println("rooted: " + CommonUtils.isRooted());

		// The XML file path comes from the request system property set with -Drequest on the
		// command line.
		String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), StandardCharsets.UTF_8);
		RingtoneEntry entry = CommonUtils.parseRingtones(xml);
		// A null entry means parseRingtones refused the XML, so the example stops before trying
		// any install.
		if (null == entry)
		{
			System.out.println("request refused: no ringtone could be read from it");
			return;
		}
		System.out.println("name=" + entry.name + " artist=" + entry.artist + " can_remove_source_file="
				+ entry.canRemoveSourceFile + " id=" + entry.id + " source_url=" + entry.sourceUrl + " type="
				+ entry.type + " path=" + entry.path + " new_file_name=" + entry.newFileName);

		// The request's path is the source file to copy; its type and new_file_name choose the
		// folder and file name.
		boolean installed = CommonUtils.installRingtone(entry.path, entry.name, entry.artist, entry.type, entry.newFileName);
		System.out.println("installRingtone: " + installed);
		if (installed)
		{
			// The type string indexes this array: "0" gives ringtone, "1" notification and "2"
			// alarm; this only runs after a successful install, and installRingtone refuses types
			// outside that range.
			int type = new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
					RingtoneManager.TYPE_ALARM }[Integer.parseInt(entry.type)];
			// The default URI names a media store row, so the DATA column is queried to find the
			// installed file on disk.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			try (Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
			{
				// The cursor is moved to its first row before the file path is read from column 0.
				c.moveToFirst();
				File file = new File(c.getString(0));
				System.out.println("installed file: " + file + " (" + file.length() + " bytes)");
			}
		}
		else
		{
			System.out.println("request refused by installRingtone");
		}

		// The default titles are printed whether or not the install succeeded.
		RingtoneTitles titles = CommonUtils.getDefaultRingtoneTitles();
		System.out.println("default titles: ringtone=\"" + titles.phoneRingtoneTitle + "\" notification=\""
				+ titles.messageRingtoneTitle + "\" alarm=\"" + titles.alarmRingtoneTitle + "\"");
	}
}
