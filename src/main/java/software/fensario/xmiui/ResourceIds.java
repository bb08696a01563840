/*
 * Holds attribute-id arrays for two custom preference views, each paired with index constants that
 * give an attribute's position in its array when styled attributes are read.
 */
package software.fensario.xmiui;

public final class ResourceIds {
	
	public static final class Styleable {

		public static final int[] IconPreference = {
			R.attr.icon, R.attr.entryIcons
		};
		public static final int IconPreference_icon = 0;
		public static final int IconPreference_entryIcons = 1;

		/**
		 * Each index constant below must match its attribute's position in this array, so
		 * reordering entries without renumbering the constants breaks the lookups.
		 */
		public static final int[] SliderPreference = {
			android.R.attr.summary, R.attr.isCheckable, R.attr.min, R.attr.max, R.attr.interval, R.attr.scale
		};
		public static final int SliderPreference_android_summary = 0;
		public static final int SliderPreference_isCheckable = 1;
		public static final int SliderPreference_min = 2;
		public static final int SliderPreference_max = 3;
		public static final int SliderPreference_interval = 4;
		public static final int SliderPreference_scale = 5;
	}
}
