package welrevan.util;

import android.util.Log;

/**
 * Log helpers that tag each line with the calling class's simple name and prefix it with the
 * calling method, then end it with "(File.java:line)" so the log links back to the call site.
 */
public class WelrevanLog {
    public static int e(String format, Object... args) {
        // The message goes through String.format, so a literal '%' in a message with no matching
        // argument throws instead of logging.
        String content = String.format(format, args);
        return Log.e(getTag(), getPrefix() + content + getSuffix());
    }

    public static int d(String format, Object... args) {
        String content = String.format(format, args);
        return Log.d(getTag(), getPrefix() + content + getSuffix());
    }

    private static String getTag() {
        // getCaller names the code that called e() or d() only while this helper is called
        // straight from them; adding a wrapper layer names the wrong caller.
        StackTraceElement stackTraceElement = getCaller();
        String className = stackTraceElement.getClassName();
        int index = className.lastIndexOf('.');
        return className.substring(index + 1);
    }

    private static String getPrefix() {
        StackTraceElement stackTraceElement = getCaller();
        String methodName = stackTraceElement.getMethodName();
        return methodName + ": ";
    }

    private static String getSuffix() {
        StackTraceElement stackTraceElement = getCaller();
        String fileName = stackTraceElement.getFileName();
        int lineNumber = stackTraceElement.getLineNumber();
        return "(" + fileName + ":" + lineNumber + ")";
    }

    private static StackTraceElement getCaller() {
        // Runtimes put a different number of frames above this one (Android adds VMStack's), so
        // the count starts here: this method, the helper, e() or d(), then their caller.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int index = 0;
        while (!WelrevanLog.class.getName().equals(stackTrace[index].getClassName())) {
            ++index;
        }
        return stackTrace[index + 3];
    }
}
