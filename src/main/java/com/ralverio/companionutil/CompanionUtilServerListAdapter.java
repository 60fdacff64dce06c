package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List of the consoles found, for the discovery screen: one row (the given layout, a TextView
 * android.R.id.text1) per CompanionUtilServerData, showing its name. The adapter works on the
 * caller's list, so add, remove and clear change that list too.
 */
class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {

    private final int mResource;
    private final LayoutInflater mInflater;

    /**
     * @param context  Context
     * @param resource layout of a row
     * @param list     the servers shown
     */
    CompanionUtilServerListAdapter(Context context, int resource, List<CompanionUtilServerData> list) {
        super(context, resource, list);
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mResource, parent, false);
        }
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        CompanionUtilServerData serverData = getItem(position);
        if (text != null && serverData != null) {
            text.setText(serverData.getName());
        }
        return view;
    }
}
