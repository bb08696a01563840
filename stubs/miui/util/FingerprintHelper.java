// Stand-in for the ROM's SDK: asks the platform whether the device has a fingerprint sensor.
package miui.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class FingerprintHelper {
	public static boolean isFingerprintHardwareDetected(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
	}
}
