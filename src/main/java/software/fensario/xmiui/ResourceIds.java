package software.fensario.xmiui;

public final class ResourceIds {
	
	public static final class Styleable {

		/**
		 * Attribute ids for IconPreference; each index constant below gives the position in this
		 * array.
		 */
		public static final int[] IconPreference = {
			0x7f010000, 0x7f010001
		};
		public static final int IconPreference_icon = 0;
		public static final int IconPreference_entryIcons = 1;

		/**
		 * Index 0 is a framework attribute and the rest belong to the app; the constants that
		 * follow must stay in step with this order.
		 */
		public static final int[] SliderPreference = {
			0x010101e9, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006
		};
		public static final int SliderPreference_android_summary = 0;
		public static final int SliderPreference_isCheckable = 1;
		public static final int SliderPreference_min = 2;
		public static final int SliderPreference_max = 3;
		public static final int SliderPreference_interval = 4;
		public static final int SliderPreference_scale = 5;
	}
}
