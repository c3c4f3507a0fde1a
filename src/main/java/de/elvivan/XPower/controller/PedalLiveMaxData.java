/*
 * Shows each pedal's maximum power, cadence, torque and power balance, plus combined values and a
 * ride or recording timer, all read from the shared MainModel singleton. onCreateView fills four
 * two-entry view lists and the combined and time views. onResume registers a receiver for data and
 * connection broadcasts on the model's local broadcast manager and refreshes once; every matching
 * broadcast then runs updateViews again. onPause and onDestroy unregister that receiver.
 */
package de.elvivan.XPower.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class PedalLiveMaxData extends BaseFragment {

	/**
	 * Constant returned by getName.
	 */
	private final static String name = "InstantData";

	/**
	 * After onCreateView each list holds two views, index 0 for the right pedal and index 1 for
	 * the left. updateViews indexes them with DeviceItem.getIndex(), so that index has to be 0 or
	 * 1.
	 */
	private final List<TextView> powerTextView = new ArrayList<>();
	private final List<TextView> cadenceTextView = new ArrayList<>();
	private final List<TextView> torqueTextView = new ArrayList<>();
	private final List<TextView> powerBalanceTextView = new ArrayList<>();
	private TextView combPowerTextView;
	private TextView combCadenceTextView;
	private TextView combTorqueTextView;
	private TextView recordingTime;
	private TextView timeLabel;
	private Spinner storageIntervalSpinner;
	private TimerTask task;
	private int clickCount = 0;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only in onResume, after onCreateView has filled the
			// lists, so get(0) finds an entry to check.
			if (powerTextView.get(0) != null) {
				updateViews();
			}
		}
	};
	private final MainModel mainModel = MainModel.getInstance();


	/**
	 * Rewrites the displayed values from the data recorder's per-pedal maxima and combined fields.
	 * In the single-sided case only index 0 is filled and the other side shows n/a.
	 */
	private void updateViews() {

		int rightPower = 0;
		int leftPower = 0;
		if (mainModel.mainPedal.isSingleSided()) {
			leftPower = mainModel.dataRecorder.getMaxPower(0) + 0;
			powerTextView.get(1).setText(getString(R.string.n_a));
			powerBalanceTextView.get(0).setText(getString(R.string.n_a));
			powerBalanceTextView.get(1).setText(getString(R.string.n_a));
			torqueTextView.get(1).setText(getString(R.string.n_a));
			cadenceTextView.get(1).setText(getString(R.string.n_a));

			powerTextView.get(0).setText((Integer.toString(mainModel.dataRecorder.getMaxPower(0))));

			// Cadence is shown only when a positive maximum power exists; otherwise "0" is
			// written.
			if (mainModel.dataRecorder.getMaxPower(0) > 0) {
				cadenceTextView.get(0).setText(Integer.toString(mainModel.dataRecorder.getMaxCad(0)));
			} else {
				cadenceTextView.get(0).setText("0");
			}

			// Torque is written only with a positive maximum cadence; otherwise the view keeps its
			// previous text.
			if (mainModel.dataRecorder.getMaxCad(0) > 0) {
				float rightTorque = mainModel.dataRecorder.getMaxTorque(0);
				String torque = getResources().getString(R.string.NewtonMeters, rightTorque);
				torqueTextView.get(0).setText(torque);
			}



			combPowerTextView.setText(Integer.toString(leftPower));

		} else {
			for (DeviceItem p : mainModel.getPedals()) {
				// In zwift mode power, balance and torque show n/a for both sides, but the
				// per-pedal cadence below is still written.
				if (!mainModel.mainPedal.srmService.zwiftMode) {

					powerTextView.get(p.getIndex()).setText(Integer.toString(mainModel.dataRecorder.getMaxPower(p.getIndex())));

					if (p.isRightPedal()) {
						rightPower = mainModel.dataRecorder.getMaxPower(p.getIndex());
					} else {
						leftPower = mainModel.dataRecorder.getMaxPower(p.getIndex());
					}
					// Recomputed after each pedal, so the value left after the last pedal uses
					// both sides. Example: right 150 and left 100 give a sum of 250, so right
					// shows 60 and left 40. The int cast truncates, so 200 and 100 give 66 and 34.
					int sum = rightPower + leftPower;
					if (sum > 0) {
						int rightBalance = (int) (((double) rightPower / sum) * 100d);
						powerBalanceTextView.get(0).setText(Integer.toString(rightBalance));
						powerBalanceTextView.get(1).setText(Integer.toString(100 - rightBalance));
					} else {
						powerBalanceTextView.get(0).setText(Integer.toString(0));
						powerBalanceTextView.get(1).setText(Integer.toString(0));
					}
					// The maximum torque is formatted through the NewtonMeters string when that
					// pedal's maximum cadence is positive; otherwise it shows n/a.
					if (mainModel.dataRecorder.getMaxCad(p.getIndex()) > 0) {
						float maxTorque = mainModel.dataRecorder.getMaxTorque(p.getIndex());
						String torque = getResources().getString(R.string.NewtonMeters, maxTorque);
						torqueTextView.get(p.getIndex()).setText(torque);
					} else {
						torqueTextView.get(p.getIndex()).setText(getString(R.string.n_a));
					}
				} else {
					powerTextView.get(0).setText(getString(R.string.n_a));
					powerTextView.get(1).setText(getString(R.string.n_a));
					powerBalanceTextView.get(0).setText(getString(R.string.n_a));
					powerBalanceTextView.get(1).setText(getString(R.string.n_a));
					torqueTextView.get(0).setText(getString(R.string.n_a));
					torqueTextView.get(1).setText(getString(R.string.n_a));
				}
				cadenceTextView.get(p.getIndex()).setText(String.valueOf(Integer.toString(mainModel.dataRecorder.getMaxCad(p.getIndex()))));
			}
		}
		// The combined values come from recorder fields in every branch.
		combPowerTextView.setText(String.valueOf(mainModel.dataRecorder.combinedPower));
		combCadenceTextView.setText(String.valueOf(mainModel.dataRecorder.combinedCadence));
		String torque = getResources().getString(R.string.NewtonMeters, mainModel.dataRecorder.combinedTorque);
		combTorqueTextView.setText(torque);

		// The label is chosen on every refresh because the recording state can change while the
		// screen is shown.
		timeLabel.setText(getString(mainModel.isRecordingData ? R.string.recordingTime : R.string.rideTime));
		// With torque data while recording, elapsed time is the torque message count times 5 ms,
		// e.g. 12000 messages give 60000 ms, one minute; otherwise recordedTimeInMs is used.
		if (mainModel.supportTorqueData && mainModel.isRecordingData)
			recordingTime.setText(Global.getRelTimeString((long) (mainModel.liveModel.torqueMesgCountEvery5MS * 5.0F), true, true));
		else
			recordingTime.setText(Global.getRelTimeString(mainModel.liveModel.recordedTimeInMs, true, true));

	}


	@Override
	public void onDestroy() {
		// Any exception from unregistering is ignored, so super.onDestroy still runs even though
		// onPause has already unregistered the receiver.
		try {
			mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		try {
			mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Keeps the display awake while this screen is resumed; getView is set because
		// onCreateView has returned a view.
		getView().setKeepScreenOn(true);
		IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED");
		intentFilter.addAction("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Torque_RECEIVED");
		intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Cadence_RECEIVED");
		intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.TORQUE_SEND");
		mainModel.localBroadcastManager.registerReceiver(mReceiver, intentFilter);
		// Refreshes at once so values appear before the next broadcast arrives.
		updateViews();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_pedal_live_instant_data, container, false);

		// index 0 holds the right pedal views, index 1 the left pedal views
		powerTextView.clear();
		// The lists are cleared because the fragment instance and its final lists can outlive a
		// view; without this a recreated view would append to stale entries and index 0 would
		// point at old views.
		powerTextView.add(fragView.findViewById(R.id.powerRightTextView));
		cadenceTextView.clear();
		cadenceTextView.add(fragView.findViewById(R.id.cadenceRightTextView));
		torqueTextView.clear();
		torqueTextView.add(fragView.findViewById(R.id.torqueRightTextView));
		powerBalanceTextView.clear();
		powerBalanceTextView.add(fragView.findViewById(R.id.powerBalanceRightTextView));


		// Left views are added second so they land at index 1.
		powerTextView.add(fragView.findViewById(R.id.powerLeftTextView));

		cadenceTextView.add(fragView.findViewById(R.id.cadenceLeftTextView));
		torqueTextView.add(fragView.findViewById(R.id.torqueLeftTextView));
		powerBalanceTextView.add(fragView.findViewById(R.id.powerBalanceLeftTextView));

		combPowerTextView = fragView.findViewById(R.id.combinedPowerTextView);
		combTorqueTextView = fragView.findViewById(R.id.combinedTorqueTextView);
		combCadenceTextView = fragView.findViewById(R.id.combinedCadenceTextView);
		recordingTime = fragView.findViewById(R.id.recordingTimeTextView);
		timeLabel = fragView.findViewById(R.id.timeLabel);
		timeLabel.setText(getString(mainModel.isRecordingData ? R.string.recordingTime : R.string.rideTime));
		fragView.findViewById(R.id.lin3).setVisibility(View.GONE);

		return fragView;
	}


	@Override
	public String getName() {
		return name;
	}

}
