/*
 * Tracks live activities in creation order through the lifecycle callbacks and maps each
 * swipe-enabled activity to its ParallaxBackLayout. A layout asks getPreviousActivity for the
 * activity to draw under its content, so the helper must be registered before activities are
 * created or they are missing from the list. Entries leave the list and the map when the activity
 * is destroyed.
 */
package com.calbenor.base.widget.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the stack of running activities (registered for the whole application) and the swipe-back
 * layout of each @ParallaxBack activity, so a swipe can show the activity underneath.
 */
public class ParallaxBackHelper implements Application.ActivityLifecycleCallbacks {
    /**
     * One shared instance; the static methods always use it.
     */
    private static final ParallaxBackHelper instance = new ParallaxBackHelper();

    /**
     * Ordered by creation; holds the activities strongly until onActivityDestroyed removes them.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Weak keys, so an activity that is gone but never reported as destroyed does not keep its
     * layout alive.
     */
    private final Map<Activity, ParallaxBackLayout> layouts = new WeakHashMap<>();

    private ParallaxBackHelper() {
    }

    public static ParallaxBackHelper getInstance() {
        return instance;
    }

    /**
     * The activity's swipe-back layout, made and put around its content when create is set; null
     * for an activity not marked @ParallaxBack.
     */
    public static ParallaxBackLayout getParallaxBackLayout(Activity activity, boolean create) {
        // Because the annotation is @Inherited, a subclass of a marked activity passes this check
        // too.
        if (activity == null || !activity.getClass().isAnnotationPresent(ParallaxBack.class)) {
            return null;
        }
        ParallaxBackLayout layout = instance.layouts.get(activity);
        // The map ensures attachTo runs once per activity; a second call returns the same layout
        // instead of wrapping the content again.
        if (layout == null && create) {
            layout = new ParallaxBackLayout(activity);
            layout.attachTo(activity);
            instance.layouts.put(activity, layout);
        }
        return layout;
    }

    /**
     * Like getParallaxBackLayout with create, turning the swipe gesture on or off.
     */
    public static ParallaxBackLayout attach(Activity activity, boolean enableGesture) {
        // Returns null and changes nothing for an activity not marked @ParallaxBack.
        ParallaxBackLayout layout = getParallaxBackLayout(activity, true);
        if (layout != null) {
            layout.setEnableGesture(enableGesture);
        }
        return layout;
    }

    /**
     * The activity started just before this one and still alive, or null.
     */
    public Activity getPreviousActivity(Activity activity) {
        // Example: with the list [A, B, C], C gives B and A gives null; an activity not in the
        // list has index -1 and also gives null.
        int index = activities.indexOf(activity);
        return index > 0 ? activities.get(index - 1) : null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        layouts.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
