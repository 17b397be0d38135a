package com.welmelio;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static final int ic_launcher=2131230960;
	}

	public static final class layout {
		private layout() {}

		public static final int activity_main=2131492904;
	}

	public static final class string {
		private string() {}

		public static final int app_name=2131886130;
		public static final int hello_world=2131886255;
		public static final int menu_settings=2131886307;
	}

	public static final class style {
		private style() {}

		public static final int AppBaseTheme=2131951623;

		public static final int AppTheme=2131951624;
	}
}
