/*
 * Reads and forces the size of display 0 through the system window manager service, which the code
 * reaches by reflection. A nested holder resolves the service and a physical size once, on first
 * use. The two setSize methods keep one side of the screen and derive the other from an aspect
 * ratio, rounded up to a multiple of align. They skip the call when the base size already matches,
 * and log the base size before and after.
 */
package com.cylara.utils;

import android.graphics.Point;
import android.os.IBinder;

import com.zallevan.client.player.LogBuilderUtils;


public final class WindowSizeUtil {

    /**
     * Class initialisation runs once, on first access to either field, so both values stay cached
     * for the life of the process.
     */
    public static class WindowManagerHolder {
        public static final Object /*IWindowManager*/ windowManager;
        public static final Point physicalSize;

        static {
            // windowManager must be set first, because fetchPhysicalSize can fall back to
            // getInitialDisplaySize, which calls getWindowManager. During this nested
            // initialisation physicalSize is still null, so that fallback queries the service
            // instead of the cache.
            windowManager = fetchWindowManager();
            physicalSize = fetchPhysicalSize();
        }

        /**
         * Looks up the window service binder by name and wraps it with the stub's asInterface; any
         * failure is printed and gives null.
         */
        public static Object fetchWindowManager() {
            try {
                final Object wrapper = ReflectUtil.findClass("android.view.IWindowManager$Stub");
                final Object base = ReflectUtil.findClass("android.os.ServiceManager");
                final IBinder binder = (IBinder) ReflectUtil.invoke(base, "checkService", "window");
                return ReflectUtil.invoke(wrapper, "asInterface", binder);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Prefers the size parsed from command output and falls back to the service's initial
         * display size.
         */
        public static Point fetchPhysicalSize() {
            final Point rt = parseSize("hysical");
            return rt != null ? rt : getInitialDisplaySize();
        }

        /**
         * Returns the size from the first output line containing name, or null when no line
         * matches or parsing throws.
         */
        public static Point parseSize(final String name) {
            try {
                final String[] commands = {"", "size"};
                final String text = ProcessUtils.execForOutput(commands, null, 128);
                final String[] items = text.split("\n");
                for (String it : items) {
                    if (it.contains(name)) {
                        final String[] its = it.split(":")[1].split("");
                        return new Point(Integer.valueOf(its[0].trim()),
                            Integer.valueOf(its[1].trim()));
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Returns the cached physical size when it is known; otherwise a new Point is filled by the
     * service, or null if that call throws.
     */
    public static Point getInitialDisplaySize() {
        try {
            Point out;
            if ((out = WindowManagerHolder.physicalSize) != null) {
                return out;
            }
            out = new Point();
            ReflectUtil.invoke(getWindowManager(),
                "getInitialDisplaySize", Integer.valueOf(0), out);
            return out;
        } catch (final Throwable e) {
            Log.error("IWindowManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the service for the current base size on every call, with no caching, so a forced size
     * shows up; null on failure.
     */
    public static Point getBaseDisplaySize() {
        try {
            final Point out = new Point();
            ReflectUtil.invoke(getWindowManager(),
                "getBaseDisplaySize", Integer.valueOf(0), out);
            return out;
        } catch (final Throwable e) {
            Log.error("IWindowManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public static Point getDisplaySize() {
        return getInitialDisplaySize();
    }

    public static Object getWindowManager() {
        return WindowManagerHolder.windowManager;
    }

    /**
     * Keeps the longer side and divides it by frameAspect to get the other side. A non-positive
     * width or height means the initial display size is used. Returns false if that size is
     * unknown or if the result equals the current base size.
     */
    public static boolean setSizeFromWidth(final float frameAspect,
                                           int width, int height, final int align) {
        final Point prev = getBaseDisplaySize();
        if (width <= 0 || height <= 0) {
            final Point pp = getInitialDisplaySize();
            if (pp == null) {
                return false;
            }
            width = pp.x;
            height = pp.y;
        }
        // Rounding with mask needs align to be a power of two; align 1 leaves the value unchanged.
        // For 1920x1080, aspect 16/9 and align 16: 1920 / (16/9) is 1080, and (1080 + 15) & ~15
        // gives 1088.
        final int mask = align - 1;
        if (width > height) {
            height = ((int) (width / frameAspect) + mask) & ~mask;
        } else {
            width = ((int) (height / frameAspect) + mask) & ~mask;
        }
        try {
            // The finally block also runs on this early return, so the before and after sizes are
            // logged either way.
            if (new Point(width, height).equals(prev)) {
                return false;
            }
            // A true result only means a new size was requested; setForcedDisplaySize logs its own
            // failures and does not throw.
            setForcedDisplaySize(width, height);
        } finally {
            final Point curr = getBaseDisplaySize();
            if (prev != null && curr != null) {
                LogBuilderUtils.appendAndLog(new StringBuilder("wmsize1:").
                    append(prev.x).
                    append("").
                    append(prev.y).
                    append("->").
                    append(curr.x).
                    append("").
                    append(curr.y).
                    append(", frameAspect:").
                    append(frameAspect).
                    append(", align:"), align, "IWindowManager");
            }
        }
        return true;
    }

    /**
     * Passes 0 as the display argument, as the other service calls do, and logs any reflection
     * error instead of throwing it.
     */
    public static void setForcedDisplaySize(final int width, final int height) {
        try {
            ReflectUtil.invoke(getWindowManager(),
                "setForcedDisplaySize", Integer.valueOf(0),
                Integer.valueOf(width), Integer.valueOf(height));
        } catch (final Throwable e) {
            Log.error("IWindowManager", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Mirror of setSizeFromWidth that keeps the shorter side and multiplies it by frameAspect.
     */
    public static boolean setSizeFromHeight(final float frameAspect,
                                            int width, int height, final int align) {
        final Point prev = getBaseDisplaySize();
        if (width <= 0 || height <= 0) {
            final Point pp = getInitialDisplaySize();
            if (pp == null) {
                return false;
            }
            width = pp.x;
            height = pp.y;
        }
        final int mask = align - 1;
        if (width > height) {
            // For 1920x1080, aspect 16/9 and align 16, width becomes (1920 + 15) & ~15 = 1920, so
            // if the base size is already 1920x1080 nothing is forced.
            width = ((int) (height * frameAspect) + mask) & ~mask;
        } else {
            height = ((int) (width * frameAspect) + mask) & ~mask;
        }
        try {
            if (new Point(width, height).equals(prev)) {
                return false;
            }
            setForcedDisplaySize(width, height);
        } finally {
            final Point curr = getBaseDisplaySize();
            if (prev != null && curr != null) {
                LogBuilderUtils.appendAndLog(new StringBuilder("wmsize0:").
                    append(prev.x).
                    append("").
                    append(prev.y).
                    append("->").
                    append(curr.x).
                    append("").
                    append(curr.y).
                    append(", frameAspect:").
                    append(frameAspect).
                    append(", align:"), align, "IWindowManager");
            }
        }
        return true;
    }

}
