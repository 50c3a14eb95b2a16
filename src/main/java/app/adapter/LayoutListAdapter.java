/*
 * Same row binding as AppListAdapter, but the caller picks the row layout by resource id. That
 * layout must contain an ImageView item_image and a TextView item_text. If either is missing,
 * findViewById returns null and the set call in getView throws.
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

public class LayoutListAdapter extends BaseAdapter {

    public LayoutListAdapter(Context ctx, int layoutId, ArrayList<AppItem> list) {
        items = new ArrayList<AppItem>();
        context = ctx;
        layout = layoutId;
        // The caller's list is held directly, not copied.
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
        // The row position is returned as its id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
        {
            // Inflation happens only when no recycled view is offered. Later calls rebind the
            // reused view.
            view = LayoutInflater.from(context).inflate(layout, null);
        }
        ImageView icon = view.findViewById(R.id.item_image);
        TextView label = view.findViewById(R.id.item_text);
        icon.setImageDrawable(items.get(i).getIcon());
        label.setText(items.get(i).getLabel());
        return view;
    }

    public Context context;
    public ArrayList<AppItem> items;
    /**
     * The row layout resource id. getView inflates it for each new row.
     */
    public int layout;
}
