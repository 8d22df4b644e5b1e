/*
 * Static helpers that install an audio file as the device's ringtone, notification or alarm sound,
 * and read back the current default titles. init stores the context, device id, external storage
 * root and version name in static fields, so it must run before getRingtoneDir, installRingtone or
 * getDefaultRingtoneTitles. parseRingtones turns an XML request into a RingtoneEntry whose fields
 * can feed installRingtone. installRingtone copies the file under the storage root, registers it
 * in the media store and sets it as the default for the requested type. Failures are logged
 * through AppLog and reported as null or false rather than thrown.
 */
package com.soldaren.ringtone.connectservice.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommonUtils
{
	/**
	 * Stays "" until init reads the package info, and also when the package lookup fails.
	 */
	static private String versionName = "";
	static private Context appContext = null;
	static private String deviceId = "";
	/**
	 * Snapshot of the external storage root taken in init; it is null when storage was not mounted
	 * at that moment, and then getRingtoneDir returns null for every type.
	 */
	static private String storageRoot = null;

	public static void init(Context context)
	{
		// Kept in a static field and used later for the content resolver and RingtoneManager
		// calls.
		appContext = context;
		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(
					Context.TELEPHONY_SERVICE);
		// A missing telephony service leaves deviceId at "".
		if (null != tm)
			deviceId = tm.getDeviceId();

		storageRoot = CommonUtils.getExternalStoragePath();
		
		PackageManager packageManager = appContext.getPackageManager();  
		PackageInfo packInfo;
		try
		{
			packInfo = packageManager.getPackageInfo(appContext.getPackageName(),0);
			versionName = packInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	static public String getVersionName()
	{
		return versionName;
	}
	
	/**
	 * 给定一个URL或路径，分离出文件扩展名（不含点）。
	 */
	public static String getFileExtension(String url)
	{
		// Returns the text after the last dot, or null for empty input, no dot, or a trailing dot;
		// e.g. "music/song.mp3" gives "mp3" and "song." gives null.
		String extension = null;
		if (!TextUtils.isEmpty(url))
		{
			int dotPos = url.lastIndexOf(".");
			if (-1 != dotPos)
			{
				String ext = url.substring(dotPos + 1, url.length());
				if (!TextUtils.isEmpty(ext))
				{
					extension = ext;
				}
			}
		}
		return extension;
	}
	
	public static boolean copyFile(File src, File dst)
	{
		// Streams src into dst in 2048-byte chunks, overwriting any existing dst. Returns true
		// only when the whole copy finished, and false when src does not exist or any read or
		// write fails. Both streams are closed in finally, even after an error.
		boolean rst = false;
		if (src.exists())
		{
			byte[] buffer = new byte[2048];
			int read;
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try
			{
				fis = new FileInputStream(src);
				fos = new FileOutputStream(dst);
				while ((read = fis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, read);
				}
				rst = true;
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (null != fis)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (null != fos)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return rst;
	}

	static synchronized public String getDeviceId()
	{
		return deviceId;
	}

	public static String getExternalStoragePath()
	{
		// Reads the storage state on every call, so the result can differ from the storageRoot
		// captured in init; it is null whenever external storage is not mounted.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		File sdDir = null; 
		if (sdCardExist) 
		{   
			sdDir = Environment.getExternalStorageDirectory();//获取根目录
		}
		String dirString = null;
		if (null != sdDir)
		{
			dirString = sdDir.toString();
		}
		
		return dirString;
	}
	
	public static Context getAppContext()
	{
		return appContext;
	}
	
	public static boolean isRooted()
	{
	    // Returns true as soon as a file named "su" exists in any of the five listed directories,
	    // and false otherwise or if the checks throw.
	    String[] paths = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
	    try
	    {
	        for (int i = 0; i < paths.length; i++)
	        {
	            File file = new File(paths[i] + "su");
	            if (null != file && file.exists())
	            {
	                return true;
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return false;
	}
	
	static public boolean  checkRingtoneDirs()
	{
		// Re-reads the storage root and creates the ringtones, notifications and alarms folders
		// under it as needed. Returns true only when all three end up as directories, and false
		// when storage is unmounted.
		String rootPath = getExternalStoragePath();
		if (null != rootPath)
		{
			File ringDir = new File(rootPath + "/media/audio/ringtones/");
			boolean ringTonesDir = ringDir.isDirectory() ? true : ringDir.mkdirs();
			
			File notificationDir = new File(rootPath + "/media/audio/notifications/");
			boolean notificationsDir = notificationDir.isDirectory() ? true : notificationDir.mkdirs();
			
			File alarmDir = new File(rootPath + "/media/audio/alarms/");
			boolean alarmsDir = alarmDir.isDirectory() ? true : alarmDir.mkdirs();
			
			if (ringTonesDir && notificationsDir && alarmsDir)
			{
				return true;
			}
		}
		return false;
	}
	
	public static RingtoneEntry parseRingtones (String ringsXml)
	{
		// Parses the text as UTF-8 and fills a RingtoneEntry from the attributes of the <ringtone>
		// elements, with missing attributes becoming "". Returns null when there is no <ringtone>
		// element, when a parser step yields null, or when a caught exception is logged.
		RingtoneEntry ringtone = null;
		
		try
		{
			DocumentBuilderFactory dbFactory;
			DocumentBuilder db;
			dbFactory = DocumentBuilderFactory.newInstance();
			if (null == dbFactory)
			{
				AppLog.logDebug("CommonUtils", "error 5");
				return ringtone;
			}

			try
			{
				// Makes the parser reject any document that contains a DOCTYPE declaration;
				// parsers that lack this feature go on parsing without it.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}

			db = dbFactory.newDocumentBuilder();
			if (null == db)
			{
				AppLog.logDebug("CommonUtils", "error 4");
				return ringtone;
			}
						
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(ringsXml.getBytes("utf-8"))));
			if (null == doc)
			{
				AppLog.logDebug("CommonUtils", "error 3");
				return ringtone;
			}
			Element root = doc.getDocumentElement();
			if (null == root)
			{
				AppLog.logDebug("CommonUtils", "error 2");
				return ringtone;
			}
			NodeList NodeRingtoneList = root.getElementsByTagName("ringtone");
			if (null != NodeRingtoneList)
			{
				// only the last <ringtone> element is returned
				for (int i = 0; i < NodeRingtoneList.getLength(); ++i)
				{
					ringtone = new RingtoneEntry();
					Node CurrNode = NodeRingtoneList.item(i);
					
					NamedNodeMap attrs = CurrNode.getAttributes();
					
					ringtone.name = getAttribute(attrs, "name");
					ringtone.artist = getAttribute(attrs, "artist");
					ringtone.canRemoveSourceFile = getAttribute(attrs, "can_remove_source_file");
					ringtone.id = getAttribute(attrs, "id");
					ringtone.sourceUrl = getAttribute(attrs, "source_url");
					ringtone.type = getAttribute(attrs, "type");
					ringtone.path = getAttribute(attrs, "path");
					ringtone.newFileName = getAttribute(attrs, "new_file_name");
				}
				return ringtone;
			}
			else
			{
				AppLog.logDebug("CommonUtils", "error 1");
				return ringtone;
			}
		}
		catch (IOException e) 
		{
			AppLog.logException(e);
		}
		catch (DOMException e)
		{
			AppLog.logException(e);
		} 
		catch (SAXException e) 
		{
			AppLog.logException(e);
		}
		catch (ParserConfigurationException e)
		{
			AppLog.logException(e);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			AppLog.logException(e);
		}
		catch (Throwable e)
		{
			// Anything not caught above, including other runtime exceptions and errors, reaches
			// the caller unchanged.
			throw e;
		}
		
		return null;
	}
	
	/** 获取铃声类型的目录
	 * @param cmd RingtoneManager.TYPE_XXXX
	 * @return 目录路径，未知类型或无存储时为null
	 */
	public static String getRingtoneDir(int cmd)
	{
		// Returned paths end with a slash, so installRingtone can append the file name directly.
		String dir = null;
		if (null == storageRoot)
		{
			return null;
		}
		if (cmd == RingtoneManager.TYPE_RINGTONE)
		{
			dir = storageRoot + "/media/audio/ringtones/";
		}
		else if (cmd == RingtoneManager.TYPE_NOTIFICATION)
		{
			dir = storageRoot + "/media/audio/notifications/";
		}
		else if (cmd == RingtoneManager.TYPE_ALARM)
		{
			dir = storageRoot + "/media/audio/alarms/";
		}
		return dir;
	}
	
	private static boolean isInsideDir(String dir, File file) throws IOException
	{
		if (null == dir)
		{
			return false;
		}
		// Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
		// The added trailing separator keeps a sibling such as ".../ringtonesX/a.mp3" from
		// matching the base ".../ringtones". A null dir gives false.
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/*
	 * 从NamedNodeMap获取某个属性的值
	 */
	public static String getAttribute(NamedNodeMap attrs, String name)
	{
		// Both a missing attribute and one with a null value produce "", so callers never receive
		// null from here.
		Node attr = attrs.getNamedItem(name);
		String value;
		if (null == attr)
		{
			value = "";
		}
		else 
		{
			value = attr.getNodeValue();
			if (null == value)
			{
				value = "";
			}
		}
		return value;
	}
	
	/** 安装一首曲子为铃声
	 * @param sourcePath 曲子的完整路径
	 * @param ring_name 铃声在铃声设置程序中的显示名称。
	 * @param artist 歌手姓名。
	 * @param ring_type 铃声类型。0：来电铃声。1：短信铃声。2：闹钟。
	 * @param new_file_name 目标文件名（不含扩展名），为空时使用"名称_歌手"。
	 * @return 安装结果
	 * @retval true 安装成功。
	 * @retval false 安装失败。
	 */
	public static boolean installRingtone(String sourcePath, String ring_name, String artist, String ring_type, String new_file_name)
	{
		// Steps run in a fixed order: measure the source, build and check the destination, create
		// folders, copy, delete any old media-store row for that path, insert a new one, then set
		// it as the default. A failing step returns false and skips the rest.
		String destPath;
		int lengthInBytes;
		boolean setRing = false;
		boolean setNotification = false;
		boolean setAlarmRing = false;
		
		try
		{
			FileInputStream fileStream = new FileInputStream(sourcePath);
			// This size goes into the media-store row. Opening the stream also throws
			// FileNotFoundException, caught below, when the source is missing.
			lengthInBytes = fileStream.available();
			fileStream.close();
			
			File sourceFile = new File(sourcePath);
			
			// Only "0", "1" and "2" map to a type. Any other value leaves -1, so getRingtoneDir
			// returns null and destPath starts with "null". isInsideDir(null, ...) is then false,
			// and the method returns false before copying.
			int ringtoneType = -1;
			if (ring_type.equals("0"))
			{
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setRing = true;
			}
			if (ring_type.equals("1"))
			{
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setNotification = true;
			}
			if (ring_type.equals("2"))
			{
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setAlarmRing = true;
			}
			String ringFileName;
			if (new_file_name == null || new_file_name.equals(""))	//旧安装的模式
			{
				ringFileName = ring_name + "_" + artist;
			}
			else
			{
				ringFileName = new_file_name;
			}
			String ringDir = getRingtoneDir(ringtoneType);
			// Example: ring_type "0", empty new_file_name, ring_name "Rain", artist "Lee" and
			// source "/x/a.mp3" give storageRoot + "/media/audio/ringtones/Rain_Lee.mp3".
			destPath = ringDir + ringFileName + "." + getFileExtension(sourcePath);
			AppLog.logDebug("CommonUtils", "destFile Path:" + destPath);
			File destFile = new File(destPath);
			// Runs before the folders are created, because getCanonicalPath works on paths that do
			// not exist yet. A file name such as "../x" resolves outside ringDir and is refused.
			if (!isInsideDir(ringDir, destFile))
			{
				AppLog.logError("CommonUtils", "invalid ringtone file name");
				return false;
			}
			
			if (!checkRingtoneDirs())
			{
				AppLog.logError("CommonUtils", "checkRingtoneDir error");
				return false;
			}
			
			if (!copyFile(sourceFile, destFile))
			{
				AppLog.logError("CommonUtils", "copy file error");
				return false;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			AppLog.logError("CommonUtils", "ringtone file missing!");
			return false;
		}
		
		AppLog.logDebug("CommonUtils", "ringtone path: " + destPath);
	
		ContentValues cv = new ContentValues();
		// The MIME type is chosen from the destination suffix alone; any suffix other than mp3 or
		// aac ends the install with false.
		if (destPath.endsWith("mp3"))
		{
			cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		}
		else if (destPath.endsWith("aac"))
		{
			cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac");
		}
		else
		{
			AppLog.logError("CommonUtils", "format data not support");
			return false;
		}
		cv.put(MediaStore.MediaColumns.DATA, destPath);
		cv.put(MediaStore.MediaColumns.TITLE, ring_name);
		cv.put(MediaStore.MediaColumns.SIZE, lengthInBytes);
		cv.put(MediaStore.Audio.Media.ARTIST, artist);
		// All three flags are set whatever ring_type was, so the file is listed in every sound
		// picker; only the requested type becomes the default below.
		cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		cv.put(MediaStore.Audio.Media.IS_ALARM, true);
		cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// media store content URI of the volume holding destPath
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(destPath);
		if (null == uri)
		{
			AppLog.logDebug("CommonUtils", "setringtone:uri is NULL!");
			return false;
		}
		AppLog.logDebug("CommonUtils", "uri = " + uri.toString());
		AppLog.logDebug("CommonUtils", "uri = " + uri.getPath());
		// 删除当前目标目录下的同名文件，若有
		try
		{
			// Removing any row with the same DATA path keeps a reinstall from leaving two
			// media-store entries for one file. A failed delete is ignored and the insert still
			// runs.
			appContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { destPath });
		}
		catch(Exception t)
		{
		}
			
		Uri newUri;
		try
		{
			// insert returns the new row's content URI, and that URI is what
			// setActualDefaultRingtoneUri stores as the default.
			newUri = appContext.getContentResolver().insert(uri, cv);
		}
		catch(Exception t)
		{
			return false;
		}
		if (null == newUri)
		{
			AppLog.logDebug("CommonUtils", "setringtone: newURI is NULL!");
			return false;
		}
		// At most one of these flags is true, since each matches a distinct ring_type value.
		if (setRing)
		{
			AppLog.logDebug("CommonUtils", "setringtone");
			RingtoneManager.setActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE, newUri);
		}
		if (setNotification)
		{
			AppLog.logDebug("CommonUtils", "setMsg");
			RingtoneManager.setActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_NOTIFICATION, newUri);
		}
		if (setAlarmRing)
		{
			AppLog.logDebug("CommonUtils", "setAlarm");
			RingtoneManager.setActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_ALARM, newUri);
		}
		
		return true;
	}
	
	public static RingtoneTitles getDefaultRingtoneTitles()
	{
		// Looks up the current default ringtone, notification and alarm sounds through appContext.
		// A title stays "" when the lookup returns no Ringtone.
		Ringtone r = RingtoneManager.getRingtone(appContext, 
				RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE));
		Ringtone msgRing = RingtoneManager.getRingtone(appContext, 
				RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_NOTIFICATION));
		Ringtone alarmRing = RingtoneManager.getRingtone(appContext, 
				RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_ALARM));
		
		RingtoneTitles rt = new RingtoneTitles();
		if (null != r)
		{
			AppLog.logDebug("CommonUtils", "phone ring:" + r.getTitle(appContext));
			rt.phoneRingtoneTitle = r.getTitle(appContext);
		}
		if (null != msgRing)
		{
			AppLog.logDebug("CommonUtils", "msg ring:" + msgRing.getTitle(appContext));
			rt.messageRingtoneTitle = msgRing.getTitle(appContext);
		}
		if (null != alarmRing)
		{
			AppLog.logDebug("CommonUtils", "alarm ring:" + alarmRing.getTitle(appContext));
			rt.alarmRingtoneTitle = alarmRing.getTitle(appContext);
		}
		
		return rt;
	}
}
