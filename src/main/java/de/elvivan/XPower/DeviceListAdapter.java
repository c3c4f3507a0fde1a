package de.elvivan.XPower;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.elvivan.XPower.Model.DeviceItem;

/**
 * One row per found pedal: its name and its signal strength.
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {

    public DeviceListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        DeviceItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDeviceName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getContext().getString(R.string.decibel, item.rssi));
        return view;
    }
}
