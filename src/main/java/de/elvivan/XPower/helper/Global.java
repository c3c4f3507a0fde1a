package de.elvivan.XPower.helper;

import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.PleaseWaitFragment;

public class Global {

    public static int SUCCESS_COLOR = Color.parseColor("#FF4CAF50");
    public static int ERROR_COLOR = Color.parseColor("#FFF44336");
    public static final int minHeightInDP = 650;

    public static void showPassword(boolean activate, TextView textView) {
        if (activate) {
            textView.setTransformationMethod(null);
            // Clearing the transformation alone is not enough to show the text; the
            // visible-password input type also stops the text from being masked.
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Moves from one fragment to another fragment
     *
     * @param lastTag    tag to hide (if empty do not hide a fragment)
     * @param newTag     tag to show
     * @param fragment   fragment to be shown
     * @param showOnTemp true if fragment to show temporarily (like a dialog over current fragment), else false
     */
    public static void moveToFragment(String lastTag, String newTag, Fragment fragment, boolean showOnTemp) {

        // Fragment transactions must run on the UI thread, so callers may call this from any
        // thread.
        MainModel.getInstance().mainActivity.runOnUiThread(() -> {
            MainModel model = MainModel.getInstance();
            FragmentTransaction transaction = model.fragmentActivity.getSupportFragmentManager().beginTransaction();
            Fragment currentFragment = model.currentFragment;
            // An empty lastTag keeps the current fragment, so the new one is added over it with no
            // record of lastFragment.
            if (currentFragment != null && !lastTag.isEmpty()) {
                // remove/hide the old fragment
                transaction.remove(currentFragment);
                model.currentFragment = null;
                model.lastFragment = lastTag;
            }
            if (showOnTemp) { // show a fragment temporarily (like a dialog over current fragment
                transaction.replace(R.id.frame_layout, fragment, newTag);
            } else {
                // remove the pedal fragment and replace the container
                transaction.remove(model.pedal);
                // The pedal fragment is torn down by hand as well as removed, so any state it
                // holds is lost right away.
                model.pedal.onDestroy();

                transaction.replace(R.id.container, fragment, newTag);
            }

            model.currentFragment = fragment;
            Log.d("Transaction", "commit");
            transaction.commit();
        });
    }


    public static PleaseWaitFragment showPleaseWaitFragment(String text) {
        MainModel model = MainModel.getInstance();
        PleaseWaitFragment fragment = new PleaseWaitFragment();

        FragmentTransaction transaction = model.fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment);
        // commit is asynchronous, so the text is set before the fragment's view exists;
        // setActivityText has to cope with that.
        transaction.commit();
        fragment.setActivityText(text);
        return fragment;
    }

    /**
     * Returns the relative time in a string (separated by :)
     *
     * @param milliSec    time to transform in milliseconds
     * @param showMinutes indicator if minute should be printed
     * @param showSeconds indicator if second should be printed
     * @return the relative time in a string (separated by :)
     */
    public static String getRelTimeString(long milliSec, boolean showMinutes, boolean showSeconds) {
        // Leftover milliseconds are truncated, and minutes and seconds wrap at 60; for example,
        // 3725000 ms gives "01:02:05".
        long sec = milliSec / 1000;
        StringBuilder seconds = new StringBuilder(Integer.toString((int) (sec % 60)));
        StringBuilder minutes = new StringBuilder(Integer.toString((int) ((sec % 3600) / 60)));
        StringBuilder hours = new StringBuilder(Integer.toString((int) (sec / 3600)));

        // Two passes are enough to pad a value to two digits, while hours of 100 or more keep all
        // their digits.
        for (int i = 0; i < 2; i++) {
            if (seconds.length() < 2)
                seconds.insert(0, "0");
            if (minutes.length() < 2)
                minutes.insert(0, "0");
            if (hours.length() < 2)
                hours.insert(0, "0");
        }

        String retStr = String.valueOf(hours); // always show hours
        if (showMinutes)
            retStr += ":" + minutes;
        if (showSeconds)
            retStr += ":" + seconds;

        return retStr;
    }


    /**
     * Compares two dotted firmware versions part by part, numbers as numbers, so "1.1.10" is
     * newer than "1.1.9"; a part that is not a number compares as text. The sign is as in compareTo.
     */
    public static int compareVersions(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            String part = i < parts.length ? parts[i] : "", otherPart = i < otherParts.length ? otherParts[i] : "";
            int result = part.matches("\\d+") && otherPart.matches("\\d+")
                    ? Long.compare(Long.parseLong(part), Long.parseLong(otherPart)) : part.compareTo(otherPart);
            if (result != 0)
                return result;
        }
        return 0;
    }

    /**
     * Returns true if at least one of the values is greater than 0.
     */
    public static Boolean isDataValid(double... dData) {
        for (double d : dData) {
            if (d > 0) {
                return true;
            }
        }
        return false;

    }
}
