/*
 * Builds the rows of a list of Wi-Fi Direct peers. For each position, getView inflates a row and
 * shows the device name on the first line. The second line shows a localized label chosen from the
 * device's status code.
 */
package com.talnotor.sublimemusicmanager.adapters;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.R;

import java.util.List;

public class WifiDirectListAdapter extends ArrayAdapter<WifiP2pDevice> {

    private final Context context;
    private final List<WifiP2pDevice> values;

    public WifiDirectListAdapter(Context context, List<WifiP2pDevice> values) {
        // The -1 resource id only satisfies the super constructor, because getView below inflates
        // its own row layout.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and convertView is never reused, so no recycled
        // row can carry text from another device.
        View rowView = inflater.inflate(R.layout.wifi_direct_list_item, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
        TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);

        WifiP2pDevice thisItem = values.get(position);

        // Starting with the loading label means that any status code other than the five checked
        // below still shows some text.
        String status = context.getString(R.string.loading);

        if (thisItem.status == WifiP2pDevice.AVAILABLE) {
            status = context.getString(R.string.available);
        } else if (thisItem.status == WifiP2pDevice.CONNECTED) {
            status = context.getString(R.string.connected);
        } else if (thisItem.status == WifiP2pDevice.FAILED) {
            status = context.getString(R.string.failed);
        } else if (thisItem.status == WifiP2pDevice.INVITED) {
            status = context.getString(R.string.invited);
        } else if (thisItem.status == WifiP2pDevice.UNAVAILABLE) {
            status = context.getString(R.string.unavailable);
        }

        // Set the text on the TextView
        firstLine.setText(thisItem.deviceName);
        secondLine.setText(status);

        return rowView;
    }
}
