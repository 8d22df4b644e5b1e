/*
 * Stand-in for the phone and the app that include the library, under Robolectric: it mounts
 * external storage, grants READ_PHONE_STATE and WRITE_SETTINGS, gives a device id and the app's
 * version name, registers the media store (MediaStoreProvider) and lets the media player take
 * any audio source, as a device does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import mediastore.MediaStoreProvider;

public class PhoneHost
{
	public static final String DEVICE_ID = "356938035643809";
	public static final String VERSION_NAME = "2.4.1";

	public static Application start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		info.versionName = VERSION_NAME;
		shadowOf(app.getPackageManager()).installPackage(info);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		return app;
	}
}
