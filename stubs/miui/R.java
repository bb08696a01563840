// Stand-in for the ROM's SDK: the ROM's resources; its arrow is the platform's play arrow here.
package miui;

public final class R {
	public static final class drawable {
		public static final int arrow_right = android.R.drawable.ic_media_play;
	}
}
