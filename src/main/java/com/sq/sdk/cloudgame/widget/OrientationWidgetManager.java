/*
 * Process-wide list of OrientationWidget instances, reached through a lazily created holder
 * singleton. Widgets are added here to receive orientation changes.
 */
package com.sq.sdk.cloudgame.widget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 方向控件注册表：云机方向变化时逐个通知
 */
public class OrientationWidgetManager {
    /**
     * Copy-on-write, so a widget may unregister itself while being notified.
     */
    public final List<OrientationWidget> widgets = new CopyOnWriteArrayList<>();

    public static OrientationWidgetManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE on the first getInstance call, without explicit locking.
     */
    public static final class Holder {
        public static final OrientationWidgetManager INSTANCE = new OrientationWidgetManager();
    }

    public void register(OrientationWidget widget) {
        // Null and already-registered widgets are ignored, so registering twice does not double
        // the notifications.
        if (widget != null && !widgets.contains(widget)) {
            widgets.add(widget);
        }
    }
}
