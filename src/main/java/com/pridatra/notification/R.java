package com.pridatra.notification;

public final class R {

	private R() {
	}

	public static final class layout {
		public static int view_notification = 2131558620;
		public static int view_notification_big = 2131558621;
        public static int activity_notification = 2131558429;

		private layout() {
		}
	}

	public static final class color {
		public static int notify_title_color = 2131099942;
		public static int notify_message_color = 2131099939;
		public static int notify_message_color_1 = 2131099940;
		public static int notify_message_color_2 = 2131099941;
		public static int notify_title_color_1 = 2131099943;
		public static int notify_title_color_2 = 2131099944;

		private color() {
		}
	}

	public static final class id {
		public static int fl_content = 2131362115;
		public static int icon = 2131362176;
		public static int ll_notification = 2131362241;
		public static int iv_background = 2131362224;
		public static int iv_notification_icon = 2131362226;
		public static int tv_notification_title = 2131362628;
		public static int tv_notification_message = 2131362627;
        public static int iv_app_icon = 2131362223;
        public static int iv_close = 2131362225;
        public static int tv_btn_text = 2131362626;

		private id() {
		}
	}

	public static final class drawable {
		public static int notify_icon = 2131231360;
		public static int img_1 = 2131231093;
		public static int img_2 = 2131231094;
		public static int img_3 = 2131231095;
		public static int img_4 = 2131231096;
        public static int ic_close = 2131231077;
        public static int btn_green1 = 2131230878;
        public static int btn_green2 = 2131230879;
        public static int hand = 2131231042;

		public static int bg1 = 2131230864;
		public static int bg2 = 2131230865;
		public static int bg3 = 2131230866;
		public static int bg4 = 2131230867;
        public static int bg5 = 2131230868;

		private drawable() {
		}
	}

	public static final class raw {
		public static int silent_recall_button = 2131820559;

		private raw() {
		}
	}

	public static final class style {
        public static int Transparent = 2131952007;
        public static int full_dialog = 2131952122;
        public static int app_translucent = 2131952086;

		private style() {
		}
	}
}
