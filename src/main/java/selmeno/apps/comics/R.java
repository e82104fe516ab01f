package selmeno.apps.comics;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int gray=0x7f050000;
    }
    public static final class drawable {
        public static final int alert=0x7f020000;
        public static final int file=0x7f020001;
        public static final int folder=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class id {
        public static final int ScrollView01=0x7f060008;
        public static final int editBig=0x7f060011;
        public static final int editLBalloon1=0x7f06000b;
        public static final int editLBalloon2=0x7f06000c;
        public static final int editLFooter=0x7f06000a;
        public static final int editLHeader=0x7f060009;
        public static final int editlBalloon3=0x7f06000d;
        public static final int editrBalloon1=0x7f06000e;
        public static final int editrBalloon2=0x7f06000f;
        public static final int editrBalloon3=0x7f060010;
        public static final int fdButtonQuit=0x7f060004;
        public static final int fdButtonSelect=0x7f060003;
        public static final int fdLinearLayoutList=0x7f060001;
        public static final int fdLinearLayoutSelect=0x7f060002;
        public static final int fdrowimage=0x7f060006;
        public static final int fdrowtext=0x7f060007;
        public static final int path=0x7f060005;
        public static final int relativeLayout01=0x7f060000;
    }
    public static final class layout {
        public static final int clear=0x7f030000;
        public static final int file_dialog_main=0x7f030001;
        public static final int file_dialog_row=0x7f030002;
        public static final int labels=0x7f030003;
        public static final int main=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int cancel=0x7f040008;
        public static final int cant_read_folder=0x7f040003;
        public static final int create=0x7f040009;
        public static final int err=0x7f04000b;
        public static final int file_name=0x7f040007;
        public static final int hello=0x7f040000;
        public static final int location=0x7f040002;
        public static final int nnew=0x7f040004;
        public static final int no_data=0x7f04000a;
        public static final int quit=0x7f040006;
        public static final int select=0x7f040005;
    }
}
