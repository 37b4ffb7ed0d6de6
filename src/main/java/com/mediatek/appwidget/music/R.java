package com.mediatek.appwidget.music;

/* auto-generated */
public final class R {
	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int no_songs = 0x7f060001;
		public static final int unknown_album = 0x7f060002;
		public static final int unknown_artist = 0x7f060003;
	}
	public static final class layout {
		public static final int music_widget = 0x7f030000;
	}
	public static final class id {
		public static final int album_art_place_holder = 0x7f070001;
		public static final int albumart_veil = 0x7f070003;
		public static final int artist_album = 0x7f070006;
        public static final int background = 0x7f070000;
        public static final int button_next = 0x7f070009;
		public static final int button_pause_play = 0x7f070008;
		public static final int button_prev = 0x7f070007;
		public static final int info_layout = 0x7f070004;
		public static final int music_widget_view = 0x7f070002;
		public static final int track = 0x7f070005;
	}
	public static final class drawable {
		public static final int albumart_unknown = 0x7f020000;
		public static final int albumart_veil = 0x7f020001;
		public static final int background = 0x7f020002;
		public static final int background_full = 0x7f020003;
		public static final int btn_next = 0x7f020004;
		public static final int btn_pause = 0x7f020005;
		public static final int btn_play = 0x7f020006;
		public static final int btn_prev = 0x7f020007;
		public static final int widget_icon = 0x7f020010;
        public static final int next_default = 0x7f020008;
        public static final int next_pressed = 0x7f020009;
        public static final int pause_default = 0x7f02000a;
        public static final int pause_pressed = 0x7f02000b;
        public static final int play_default = 0x7f02000c;
        public static final int play_pressed = 0x7f02000d;
        public static final int prev_default = 0x7f02000e;
        public static final int prev_pressed = 0x7f02000f;
	}
	public static final class color {
		public static final int artist_album = 0x7f050001;
		public static final int track_name = 0x7f050002;
		public static final int transparent = 0x7f050000;
	}
	public static final class attr {
	}
	public static final class xml {
		public static final int app_provider = 0x7f040000;
	}
}
