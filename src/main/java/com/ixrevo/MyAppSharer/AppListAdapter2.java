/*
 * Backs a list view of share targets. Callers add AppInfo entries with addApp and can then call
 * sortApps; the view draws each row from the shared apps list through getCount, getItem and
 * getView. Sorting puts the most-used packages first when prioritization is on, using the usage
 * map passed to the constructor, and otherwise orders by title alone. Tapping a row hands its
 * AppInfo to the listener set through setOnAppClickListener.
 */
package com.ixrevo.MyAppSharer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class AppListAdapter2 extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private PackageManager packageManager;
	private boolean prioritize;
	/**
	 * Maps a package name to its usage count. It may be null, in which case sorting ignores usage.
	 */
	private Map<String, Integer> usageCounts;
	
	public interface OnAppClickListener {
		abstract void onAppClick(AppInfo appinfo);
	}
	
	private ArrayList<AppInfo> apps; 
	
	private OnAppClickListener listener;
	/**
	 * The listener may be left unset; taps are then ignored.
	 */
	public void setOnAppClickListener(OnAppClickListener listener) {
		this.listener = listener;
	}
	
	public AppListAdapter2(Context context, boolean prioritize, Map<String, Integer> topUsedApps) {
		this.context = context;
		this.packageManager = context.getPackageManager();
		this.inflater = LayoutInflater.from(context);
		this.prioritize = prioritize;
		this.usageCounts = topUsedApps;
		this.apps = new ArrayList<AppInfo>();
	}
	
	public void addApp(AppInfo app) {
		apps.add(app);
	}
	
	/**
	 * Sorts the shared list in place, so rows drawn afterwards follow the new order.
	 */
	public void sortApps() {
		Collections.sort(apps, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareApps((AppInfo)lhs, (AppInfo)rhs);
			}

			public int compareApps(AppInfo a, AppInfo b) {
				int ac = 0, bc = 0;
				// Packages missing from the map count as 0, and so does every package when
				// prioritize is false or the map is null; the order then falls back to titles
				// alone.
				if (prioritize && usageCounts != null) { 
					if (usageCounts.containsKey(a.packageName)) 
						ac = usageCounts.get(a.packageName);
					if (usageCounts.containsKey(b.packageName))
						bc = usageCounts.get(b.packageName);
				}
								
				// Higher counts sort first. With a at 5 and b at 2, ac > bc returns -1 and a comes
				// before b. With equal counts the titles decide, so "Notes" comes before "Photos".
				if (ac < bc)
					return 1;
				else if (ac > bc) 
					return -1;
				else
					return a.title.compareTo(b.title);
			}
		});
	}

	@Override
	public int getCount() {
		return apps != null ? apps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return apps != null ? apps.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (convertView == null) 
		{
			rowView = inflater.inflate(R.layout.share_item, parent, false);

			holder = new ViewHolder();
			holder.titleView = (TextView)rowView.findViewById(R.id.text_view);
			holder.iconView = (ImageView)rowView.findViewById(R.id.image_view);
			
			rowView.setTag(holder);
		} 
		else 
		{
			// A recycled row already carries the ViewHolder stored in its tag when it was first
			// inflated, which skips the findViewById lookups.
			holder = (ViewHolder)convertView.getTag();
		}

		if (position >= apps.size())
			rowView = null;
		else
		{
			final AppInfo appinfo = apps.get(position);
			holder.titleView.setText(appinfo.title);
			holder.iconView.setImageDrawable(appinfo.icon);
			rowView.setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View view) {
						// The item is looked up again by position at tap time, so the listener
						// gets whatever entry sits at that position when the row is tapped.
						final AppInfo appinfo = apps.get(position);
						if (listener != null) {
							listener.onAppClick(appinfo);
						}
					}
				});
		}

		return rowView;
	}
	
	static class ViewHolder 
	{
        TextView titleView;
        ImageView iconView;
	}
	
	/**
	 * Holds the data for one share target. Its title drives alphabetical sorting and its
	 * packageName keys the usage map.
	 */
	public static class AppInfo {
		public int shareType;
		public String title;
		public Drawable icon;
		public String packageName;
		public String mimeType;
		public boolean zipEnabled;

		public AppInfo(int shareType, String title, Drawable icon,
				String packageName, String mimeType, boolean zipEnabled) {
			this.shareType = shareType;
			this.title = title;
			this.icon = icon;
			this.packageName = packageName;
			this.mimeType = mimeType;
			this.zipEnabled = zipEnabled;
		}
	}
}
