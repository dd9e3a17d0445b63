/*
 * Switches the status bar to dark icons on the vendor systems that SystemUtil detects. On MIUI it
 * sets a vendor window extra flag by reflection; on Flyme it ORs a vendor bit into a hidden
 * LayoutParams field. The MIUI path also applies setLightStatusBar on API 23 and later, which uses
 * the standard light status bar flag with a white bar. Reflection failures are swallowed, so on
 * builds without those members the calls change nothing.
 */
package com.calbenor.base.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {
    
    public static void setStatusBarDarkMode(Activity activity) {
        if(activity == null) {
            return;
        }
        
        // MIUI is checked before Flyme, and a device matching neither is left unchanged.
        if(isMiuiDevice()) {
            setMiuiDarkStatusBar(activity);
        } else if(SystemUtil.isFlymeDevice()) {
            setFlymeDarkStatusBar(activity);
        }
    }
    
    /**
     * Uses API 23 calls and a non-null activity; callers must check the version, as
     * setMiuiDarkStatusBar does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setLightStatusBar(Activity activity) {
        Window window = activity.getWindow();
        
        // setStatusBarColor has no effect while the bar is translucent, so that flag is cleared
        // first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  // this make color take effect
        
        // dark status bar icons, layout drawn behind the status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The white bar pairs with the dark icons requested just above.
        window.setStatusBarColor(Color.WHITE);
    }
    
    private static void setMiuiDarkStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if(window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                // Greater than LOLLIPOP_MR1 means API 23 (M) or later, which setLightStatusBar
                // needs.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    setLightStatusBar(activity);
                }
            } catch(Exception e) {
            
            }
        }
    }
    
    private static void setFlymeDarkStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if(window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // getInt(null) works because the bit field is static, while meizuFlags is read
                // from this window's lp.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                // The changed flags only take effect once lp is handed back to the window.
                window.setAttributes(lp);
            } catch(Exception e) {
            
            }
        }
    }
    
    private static boolean isMiuiDevice() {
        return SystemUtil.isMiuiV5OrAbove();
    }
    
}
