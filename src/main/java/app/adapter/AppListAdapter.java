/*
 * Two ArrayAdapter-style list adapters (this one and LayoutListAdapter) show AppItem rows, an icon
 * and a label each, from a list the caller supplies. getView reuses the row view the ListView
 * passes back when it can and inflates item_app_row only when none is given.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AppItem;

import com.free.vpn.supervpn.R;

import java.util.ArrayList;

/**
 * Positions run from 0 to items.size() - 1, and getItem and getView read the item at that index.
 */
public class AppListAdapter extends BaseAdapter {

    public AppListAdapter(Context ctx, ArrayList<AppItem> list) {
        items = new ArrayList<AppItem>();
        context = ctx;
        // The caller's list is kept by reference, so the caller's own changes to it show up after
        // the adapter is told its data changed.
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are stable only while the list order does not
        // change.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.item_app_row, null);
        }
        // Every call rebinds both views, so a recycled row never keeps the icon or label of the
        // item it showed before.
        ImageView icon = view.findViewById(R.id.ivAppIcon);
        TextView label = view.findViewById(R.id.tvAppName);
        icon.setImageDrawable(items.get(i).getIcon());
        label.setText(items.get(i).getLabel());
        return view;
    }

    public Context context;
    public ArrayList<AppItem> items;
}
