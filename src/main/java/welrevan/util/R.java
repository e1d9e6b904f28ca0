package welrevan.util;

/**
 * Wrapper for the real R class
 *
 * This class doesn't include all resource variables. You can add them when you need them
 *
 * This class isn't supposed to be instantiated
 *
 */
public final class R {
    private R() {

    }

    /**
     *
     * see {@link android.R}
     *
     */
    public static final class string {
        public static int app_name = 0x7f0f0020;

        private string() {

        }
    }
}
