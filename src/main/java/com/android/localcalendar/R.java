package com.android.localcalendar;

public final class R {
    public static final class xml {
        public static final int authenticator=0x7f030000;
        public static final int syncadapter=0x7f030001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int Theme_LocalCalendar=0x7f050002;
    }
    public static final class string {
        public static final int label=0x7f040000;
        public static final int account_type=0x7f040001;
        public static final int account_existed=0x7f040002;
        public static final int missing_permissions=0x7f040003;
        public static final int turn_on_permission=0x7f040004;
    }
    public static final class mipmap {
        public static final int ic_launcher_calendar=0x7f020000;

    }
    public static final class attr {}
}
