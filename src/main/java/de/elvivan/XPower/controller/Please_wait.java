/*
 * A wait overlay that shows a title and an info text, which must be set before its view is created
 * because onCreateView copies them into the text views. Creating the view starts a timer whose
 * first task fires after 12 seconds and schedules a second one 3 seconds later. That second task
 * removes the fragment through the activity's fragment manager, so the overlay closes itself about
 * 15 seconds after it appears. It stays only if the timer is cancelled first by close or
 * onDestroyView.
 */
package de.elvivan.XPower.controller;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;

import java.util.Timer;
import java.util.TimerTask;

public class Please_wait extends Fragment {
    private final MainModel mainModel = MainModel.getInstance();

    private Timer timer;
    private Fragment frag;

    private String title;
    private String info;
    private TextView titleTextView;
    private TextView infoTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so the nested timer tasks can name the fragment, since inside them this
        // refers to the task.
        frag = this;
        View rootView = inflater.inflate(R.layout.please_wait, container, false);
        infoTextView = rootView.findViewById(R.id.infoTextView);
        infoTextView.setText(info);
        titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        timer = new Timer();
        // After 12 s, schedule removal of this fragment 3 s later
        TimerTask t1 = new TimerTask() {
            @Override
            public void run() {
                TimerTask t2 = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the timer's thread; commitAllowingStateLoss lets the removal
                            // go through even after the activity's state is saved, and any
                            // exception, such as a null activity once the fragment is detached, is
                            // caught and ignored.
                            getActivity().getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                };
                timer.schedule(t2,3000);
            }
        };
        timer.schedule(t1,12000);
        return rootView;
    }

    public static Please_wait newInstance() {
        return new Please_wait();
    }
    public void setInfoText(String s) {
        info = s;
    }
    public void setTitleText(String s) {
        title = s;
    }
    /**
     * Cancels the pending tasks but does not remove the fragment; timer is created in
     * onCreateView, so this needs the view to have been created.
     */
    public void close() {
        timer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.cancel();
    }
}
