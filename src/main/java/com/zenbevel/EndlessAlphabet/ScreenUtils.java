/*
 * Static holder for the main activity and its display metrics. It also provides scale math that
 * fits a fixed 1152x768 design canvas to the screen, and simple dialog helpers. init must run
 * first, because the scale methods, getDisplayMetrics and the dialogs read the fields it sets.
 * getDeviceScale computes its value once and caches it. deviceDynamicScaleMeasured is rewritten
 * each time VideoView measures itself.
 */
package com.zenbevel.EndlessAlphabet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenUtils {
    public static final int videoWidth = 1152;
    public static final int videoHeight = 768;
    /**
     * Scale derived from the video view's measured size. It stays 0 until the first measure.
     */
    public static float deviceDynamicScaleMeasured = 0.0f;

    public static class Size {
        int x;
        int y;
    }

    private static Activity mainActivity;
    private static DisplayMetrics dm;

    private static float deviceScale = 0.0f;
    /**
     * Zero means the value has not been computed yet. For a 1920x1080 screen: max(1920/1152,
     * 1080/768) = 1.667, and the ratio 0.5625 is not ultra-wide. For 2400x1080: the scale is
     * 2.083, diff = 1 - 0.45/0.5625 = 0.2, and the scale becomes 2.083 * 0.9 = 1.875.
     */
    public static float getDeviceScale() {
        if (deviceScale == 0) {
            float scaleWidth = dm.widthPixels / ((float) videoWidth);
            float scaleHeight = dm.heightPixels / ((float) videoHeight);
            deviceScale = Math.max(scaleWidth, scaleHeight);

            float targetRatio = ((float) dm.heightPixels) / dm.widthPixels;
            if (isUltraWideDevice()) {
                // 16:9 aspect ratio
                float expectedRatio = 0.5625f;
                double diff = 1.0 - (targetRatio / expectedRatio);
                deviceScale = (float) (deviceScale * (1.0 - (diff / 2.0)));
            }
        }
        return deviceScale;
    }

    /**
     * True when height/width is below 0.5625, meaning the screen is wider than 16:9. A portrait
     * screen has a ratio above 1, so it is never ultra-wide.
     */
    public static boolean isUltraWideDevice() {
        float targetRatio = ((float) dm.heightPixels) / dm.widthPixels;
        // 16:9 aspect ratio
        float expectedRatio = 0.5625f;
        return targetRatio < expectedRatio;
    }

    /**
     * The larger of the two axis scales, e.g. 1920x1440 gives max(1.667, 1.875) = 1.875.
     */
    public static void setDynamicallyMeasuredVideoSize(int measuredWidth, int measuredHeight) {
        deviceDynamicScaleMeasured = Math.max(measuredWidth / (float) videoWidth, measuredHeight / (float) videoHeight);
    }

    /**
     * Looks up getRealMetrics by reflection. When it exists it is used; otherwise getMetrics fills
     * dm. Reflection failures are only printed, and dm is then left as a fresh DisplayMetrics.
     */
    public static void init(Activity activity) {
        mainActivity = activity;

        dm = new DisplayMetrics();
        Method getRealMetricsMethod = null;
        try
        {
            getRealMetricsMethod = mainActivity.getWindowManager().getDefaultDisplay().getClass().getMethod("getRealMetrics", new Class[] {DisplayMetrics.class} );
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }

        try
        {
            if( getRealMetricsMethod != null )
            {
                getRealMetricsMethod.invoke(mainActivity.getWindowManager().getDefaultDisplay(), dm);
            }else
            {
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return dm;
    }

    /**
     * Always false, so useRes always returns res1.
     */
    public static boolean isHD() {
        return false;
    }

    public static int useRes(int res1, int hdres) {
        if (isHD())
            return hdres;
        return res1;
    }

    public static void MessageBox(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(title);
        // A null listener still dismisses the dialog when "ok" is tapped.
        builder.setPositiveButton("ok", null);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(message);
        builder.show();
    }

    public interface OnQuestionBox {
        void clickNO();

        void clickYes();
    }

    /**
     * onQuestionBox may be null; either button then only dismisses the dialog.
     */
    public static void QuestionBox(String title, String message, final OnQuestionBox onQuestionBox) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onQuestionBox != null)
                    onQuestionBox.clickYes();
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (onQuestionBox != null)
                    onQuestionBox.clickNO();

            }
        });
        builder.show();
    }

    /**
     * With inJustDecodeBounds set, decodeResource fills only outWidth, outHeight and the MIME
     * type, and allocates no bitmap.
     */
    public static BitmapFactory.Options getImageBounds(Resources res, int resId ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        return options;
    }
}
