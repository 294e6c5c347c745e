package io.github.galrirel.newland;

/** The resource IDs that Newland's own code touches. */
public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f020000;
        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        private mipmap() {}
    }
}
