package com.torvifen.canone;

/**
 * Wrapper class for the Android resources that this library exposes.
 */
public final class R {

	/**
	 * Attribute wrapper class
	 */
	public final static class attr {
		public static final int prompt_layout = 0x7F010000;
		public static final int bar_height = 0x7F010001;
		public static final int bar_width = 0x7F010002;
		public static final int bar_margin_top = 0x7F010003;
		public static final int divider_height = 0x7F010004;
		public static final int divider_width = 0x7F010005;
		public static final int divider_margin_top = 0x7F010006;
		public static final int slider_height = 0x7F010007;
		public static final int slider_width = 0x7F010008;
		public static final int slider_margin_top = 0x7F010009;
		public static final int select_on_click = 0x7F01000A;
	}

	/**
	 * Styleable attribute wrapper class
	 */
	public final static class styleable {
		/**
		 * Styleable attributes for SliderSelector view
		 */
		public static final int[] SliderSelector = new int[] {
			R.attr.bar_height,
			R.attr.bar_width,
			R.attr.bar_margin_top,
			R.attr.divider_height,
			R.attr.divider_width,
			R.attr.divider_margin_top,
			R.attr.slider_height,
			R.attr.slider_width,
			R.attr.slider_margin_top,
			R.attr.select_on_click
		};
		public static final int SliderSelector_bar_height = 0;
		public static final int SliderSelector_bar_width = 1;
		public static final int SliderSelector_bar_margin_top = 2;
		public static final int SliderSelector_divider_height = 3;
		public static final int SliderSelector_divider_width = 4;
		public static final int SliderSelector_divider_margin_top = 5;
		public static final int SliderSelector_slider_height = 6;
		public static final int SliderSelector_slider_width = 7;
		public static final int SliderSelector_slider_margin_top = 8;
		public static final int SliderSelector_select_on_click = 9;
		public static final int SpinnerButton[] = {
			R.attr.prompt_layout
		};
		public static final int SpinnerButton_prompt_layout = 0;
	}

	/**
	 * Drawable wrapper class
	 */
	public final static class drawable {
		public static final int bg_divider = 0x7F020005;
		public static final int bg_slider = 0x7F020006;
		public static final int bg_slider_selector = 0x7F020007;
	}

	/**
	 * Integer wrapper class
	 */
	public final static class integer {
		public static final int service_timeout_connection = 0x7F070000;
		public static final int service_timeout_socket = 0x7F070001;
	}

	/**
	 * String wrapper class
	 */
	public final static class string {
		public static final int btn_ok = 0x7F060000;
	}
	
	/**
	 * Id wrapper class
	 */
	public final static class id {
		public static final int fill_parent = 0x7F0C0000;
		public static final int match_parent = 0x7F0C0001;
	}

}
