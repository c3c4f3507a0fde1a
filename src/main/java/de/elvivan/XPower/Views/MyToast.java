/*
 * Builds a vertically centered toast whose view is a plain TextView with white text on a
 * translucent primary-colored background, and fades that background out once shown. The
 * string-resource makeText resolves its text and delegates to the CharSequence one, which does all
 * the setup. Colors and text size come from MainModel's mainActivity resources, not from the
 * passed Context, so that activity must be set before makeText or show runs.
 */
package de.elvivan.XPower.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.graphics.ColorUtils;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so instances come only from the makeText factories.
 */
public class MyToast extends Toast {

    private MyToast(Context context) {
        super(context);
    }

    /**
     * Shows the toast at once and fades its background alpha from 200 down to 0 over 4000 ms. A
     * second super.show() is scheduled one second later on a single-thread scheduler that ends after it.
     */
    @Override
    public void show() {
        super.show();
        // fade the background out over the display time
        ValueAnimator va = ValueAnimator.ofInt(200, 0);
        // Each animation frame keeps the RGB of colorPrimary_transparent and swaps in the animated
        // alpha, 200 on the first frame and 0 on the last; getView() returns the TextView that
        // makeText installed.
        va.addUpdateListener(animation -> {
            getView().setBackgroundColor(ColorUtils.setAlphaComponent(MainModel.getInstance().mainActivity.getResources().
                    getColor(R.color.colorPrimary_transparent), (int) animation.getAnimatedValue()));
        });
        va.setDuration(4000);
        va.setRepeatCount(0);
        va.start();
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(super::show, 1, TimeUnit.SECONDS);
        // The scheduled show still runs; then the scheduler's thread ends.
        scheduler.shutdown();
    }

    public static MyToast makeText(@NonNull Context context, @StringRes int resId, int duration)
            throws Resources.NotFoundException {
        // The text is looked up through the passed context, so an unknown resId throws
        // Resources.NotFoundException before any toast is built.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static MyToast makeText(@NonNull Context context, @NonNull CharSequence text, int duration) {
        MyToast result = new MyToast(context);

        result.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // This LENGTH_LONG is replaced by the caller's duration further down.
        result.setDuration(Toast.LENGTH_LONG);

        TextView tv = new TextView(context);
        tv.setText(text);
        // getDimension returns a value already converted to pixels, so the size is applied with
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainModel.getInstance().mainActivity.getResources().getDimension(R.dimen.toastFontSize));
        result.setView(tv);

        result.setDuration(duration);

        // The TextView was just set as the view, so toastView and tv are the same object here.
        View toastView = result.getView();
        // The two-argument getColor with a null theme exists only from API 23; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toastView.setBackgroundColor(MainModel.getInstance().mainActivity.getResources().getColor(R.color.colorPrimary_transparent, null));
            tv.setTextColor(MainModel.getInstance().mainActivity.getResources().getColor(R.color.white, null));
            tv.setBackgroundColor(MainModel.getInstance().mainActivity.getResources().getColor(R.color.colorPrimary_transparent, null));
        }
        else {
            toastView.setBackgroundColor(MainModel.getInstance().mainActivity.getResources().getColor(R.color.colorPrimary_transparent));
            tv.setTextColor(MainModel.getInstance().mainActivity.getResources().getColor(R.color.white));
            tv.setBackgroundColor(MainModel.getInstance().mainActivity.getResources().getColor(R.color.colorPrimary_transparent));
        }

        return result;
    }
}
