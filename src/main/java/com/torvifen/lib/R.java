package com.torvifen.lib;

public final class R {
    public static final class attr {
        public static final int bar_height=0x7f010001;
        public static final int bar_margin_top=0x7f010003;
        public static final int bar_width=0x7f010002;
        public static final int divider_height=0x7f010004;
        public static final int divider_margin_top=0x7f010006;
        public static final int divider_width=0x7f010005;
        public static final int prompt_layout=0x7f010000;
        public static final int select_on_click=0x7f01000a;
        public static final int slider_height=0x7f010007;
        public static final int slider_margin_top=0x7f010009;
        public static final int slider_width=0x7f010008;
    }
    public static final class drawable {
        public static final int bg_divider=0x7f020005;
        public static final int bg_slider=0x7f020006;
        public static final int bg_slider_selector=0x7f020007;
    }
    public static final class id {
        public static final int fill_parent=0x7f0c0000;
        public static final int match_parent=0x7f0c0001;
    }
    public static final class string {
        public static final int btn_ok=0x7f060000;
    }
    public static final class styleable {
        public static final int[] SliderSelector={
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009, 0x7f01000a
        };
        public static final int SliderSelector_bar_height=0;
        public static final int SliderSelector_bar_margin_top=2;
        public static final int SliderSelector_bar_width=1;
        public static final int SliderSelector_divider_height=3;
        public static final int SliderSelector_divider_margin_top=5;
        public static final int SliderSelector_divider_width=4;
        public static final int SliderSelector_select_on_click=9;
        public static final int SliderSelector_slider_height=6;
        public static final int SliderSelector_slider_margin_top=8;
        public static final int SliderSelector_slider_width=7;
        public static final int[] SpinnerButton={
            0x7f010000
        };
        public static final int SpinnerButton_prompt_layout=0;
    }
}
