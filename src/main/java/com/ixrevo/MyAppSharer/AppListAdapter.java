/*
 * Backs a RecyclerView list of installed apps whose APK path is outside /system, sorted by label,
 * with a check box on each row. startLoadingApps queries and sorts the apps on a background
 * thread, then starts icon loading and sends message what 1 through the supplied handler.
 * Scrolling, filtering and startup all feed startIconUpdate, which runs one loader thread at a
 * time. The loader keeps strong icons for the visible rows and soft-referenced icons for a wider
 * batch, and posts list refreshes back through the handler. Check states are keyed by position in
 * the shown list and drive the floating button. buildShareLinks and collectApkUris turn the
 * checked rows into share text or APK copies in a MyAppSharer folder on external storage,
 * reporting progress as message what 20.
 */
package com.ixrevo.MyAppSharer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = "MyAppSharer"; // Define log tag

    /**
     * Also the lower bound for the window that applyFilter passes on; applyFilter uses twice the
     * last visible count when that is larger.
     */
    private final int defaultCacheCount = 20; // Minimum count of icons to load around the visible area
    /**
     * Window size that requestUpdate always passes. loadVisibleIcons soft-caches about this many
     * entries around the start index, outside the visible range.
     */
    private final int batchSize = 100; // Count of icons to load around the visible area at one load
    /**
     * 7 days × 86400 seconds. clearExpiredTempFiles deletes exported files whose age in whole
     * seconds reaches this.
     */
    private final int tempFileExpirySeconds = 604800; // Seconds for one week

    private Context context = null;
    private PackageManager packageManager = null;
    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;

    /**
     * May be null, in which case row clicks and long clicks do nothing.
     */
    private MyAppSharer.ItemClickListener itemClickListener = null; // Item click listener from caller

    private FloatingActionButton fab = null; // Floating Action Button from caller, will control the fab's visibility when user
                                             // checked at least one item

    private int selectedIndex = -1;

    /**
     * Also carries messages to the caller: what 1 when the app list is fetched, and what 20 with a
     * "progress" int after each processed checked item.
     */
    private Handler handler = null; // Handler used for posting UI update event

    private LayoutInflater layoutInflater = null;

    /**
     * Taken only by loadVisibleIcons around its icon and label loads and cache writes. Binding and
     * sorting lock labelCache instead.
     */
    private Object iconLock = null; // Lock icon and label hash map

    /**
     * Null until the fetch thread assigns it. getItemCount, binding and the lookups treat null as
     * no data and return zero, nothing or null.
     */
    private List<ApplicationInfo> allApps = null; // Installed app list
    /**
     * Replaced by a new list on each applyFilter. It is read instead of allApps while filtering is
     * true, so every position then refers to this list.
     */
    private List<ApplicationInfo> filteredApps = null; // App list after applied filter

    /**
     * Holds strong references only for rows near the visible window. The loader removes entries
     * that fall outside it.
     */
    private Map<String, Drawable> iconCache = null; // Icon cache
    /**
     * Filled for a batch around the window. The garbage collector may clear entries, and the
     * loader then reloads them.
     */
    private Map<String, SoftReference<Drawable>> softIconCache = null; // Icon cache for no-displayed area
    /**
     * Labels are never evicted. Binding, sorting, export and the loader all write to it.
     */
    private Map<String, CharSequence> labelCache = null; // Label cache

    /**
     * -1 makes the next scroll callback request a load even if the position has not changed.
     * applyFilter sets it back to -1.
     */
    private int lastFirstVisible = -1; // Last first visible item index, used for loading around area
    /**
     * Last minus first visible position, which is one less than the number of visible rows.
     * loadVisibleIcons widens its strong range by this amount.
     */
    private int lastVisibleCount = defaultCacheCount; // Last visible icon count, used for loading around area

    /**
     * Maps recycler positions, which may include ad items, to app list positions. It must be set
     * before any scroll or filter, because getAdjustedFirstPosition dereferences it.
     */
    private AdRecyclerViewAdapter adAdapter;

    /**
     * Current icon loader thread, guarded by updateLock. It is null or dead when no load is
     * running.
     */
    private Thread updateThread = null;
    private Object updateLock = null;

    /**
     * Start index of a load requested while a loader was running; -1 means none. A newer request
     * overwrites an older one, so only the latest is kept.
     */
    private int pendingStartIndex = -1;

    private boolean filtering = false; // Is in certain filter or not

    /**
     * Keys are positions in whichever list is shown, not package names. applyFilter clears the map
     * so that old positions do not mark different apps. A stored false counts as unchecked.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>(); // Selected check box list

    /**
     * Only wires up fields and the scroll listener. startLoadingApps fills the list, and
     * setAdAdapter must be called before the user scrolls.
     */
    public AppListAdapter(Context context, RecyclerView recyclerView ,
                          MyAppSharer.ItemClickListener itemClickListener, FloatingActionButton fab, Handler handler) {
        this.context = context;
        this.recyclerView = recyclerView;
        // Throws ClassCastException if the recycler view uses a layout manager that is not a
        // LinearLayoutManager.
        this.layoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
        this.itemClickListener = itemClickListener;
        this.fab = fab;

        iconLock = new Object();

        updateLock = new Object();

        this.handler = handler;

        packageManager = this.context.getPackageManager();

        layoutInflater = LayoutInflater.from(context);

        allApps = null;
        filteredApps = new ArrayList<ApplicationInfo>();

        // The icon loader thread writes these maps while binding reads them on the UI thread.
        iconCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
        softIconCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        labelCache = Collections.synchronizedMap(new HashMap<String, CharSequence>());

        // Compares the first app position and the visible span with the last ones seen. A load is
        // requested only when the window shifts or changes size, not on every scroll callback.
        this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int origPosition = getAdjustedFirstPosition();
                // Example: rows 10 to 17 visible gives 7.
                int visibleCount = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();

                if(origPosition != lastFirstVisible || lastVisibleCount != visibleCount) {
                    lastVisibleCount = visibleCount;
                    lastFirstVisible = origPosition;

                    requestUpdate(origPosition); // Start visible icon load in background
                }
            }
        });
    }

    public void setAdAdapter(AdRecyclerViewAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    // Map the first visible position of the recycler view to the app list position
    private int getAdjustedFirstPosition() {
        return adAdapter.toAppPosition(layoutManager.findFirstVisibleItemPosition());
    }

    public boolean isFiltering() {
        return filtering;
    }

    /**
     * Runs the package query and the label sort on a new thread, keeping that work off the UI
     * thread. allApps is assigned from that thread. Icon loading then starts at index 0, because
     * startIconUpdate maps -1 to 0, and the handler receives what 1 so the caller can refresh.
     */
    public void startLoadingApps() {
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Fetch app thread run--------------------");

                allApps = queryNonSystemApps(); // Query installed app
                Log.v(TAG, "Fetch app finish --------------------");

                requestUpdate(-1); // Start visible icon load in background

                Message msg = handler.obtainMessage(); // Notify caller that fetching apps is done
                msg.what = 1;
                handler.sendMessage(msg);

                Log.v(TAG, "Fetch app thread end--------------------");
            }
        };
        Thread thread = new Thread(worker);
        thread.start();
    }

    /**
     * Every row uses the same layout; viewType is ignored.
     */
    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        View itemView = layoutInflater.inflate(R.layout.listitem, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    /**
     * Picks the app from the filtered or full list. The icon comes from the strong cache, then
     * from a live soft reference, then from a placeholder. The label comes from the cache or is
     * loaded now. A null allApps or an out-of-range position leaves the recycled row as it was.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        AppViewHolder holder = (AppViewHolder)viewHolder;

        if(allApps != null) {
            ApplicationInfo app = null;
            if(filtering) {
                if(position < filteredApps.size()) {
                    app = filteredApps.get(position);
                }
            } else {
                if(position < allApps.size()) {
                    app = allApps.get(position);
                }
            }

            if (app != null) {
                Drawable icon = null;
                if(iconCache.containsKey(app.packageName)) {
                    icon = iconCache.get(app.packageName);
                } else if(softIconCache.containsKey(app.packageName)) {
                    SoftReference<Drawable> iconRef = softIconCache.get(app.packageName);
                    // The soft reference may already be cleared. The placeholder then shows until
                    // the loader reloads the icon and posts a refresh.
                    if(iconRef != null && iconRef.get() != null) {
                        icon = iconRef.get();
                    }
                }
                if(icon == null) {
                    icon = context.getResources().getDrawable(R.drawable.ic_unknown);
                }

                CharSequence name;
                if(labelCache.containsKey(app.packageName)) {
                    name = labelCache.get(app.packageName);
                } else {
                    // This UI-thread load only happens for rows the loader or the sort has not
                    // labelled yet.
                    synchronized (labelCache) {
                        name = app.loadLabel(packageManager);
                        labelCache.put(app.packageName, name);
                    }
                }

                // Holders are recycled across rows, so every bound view is reset: background,
                // icon, title, check state and listeners.
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.app_item_bg));
                holder.iconView.setImageDrawable(icon);
                holder.titleView.setText(name);
                // A missing key or a stored false shows the box unchecked.
                holder.checkBox.setCheckedNoAnimation(checkedStates.containsKey(position)
                        && checkedStates.get(position) == true);

                holder.checkBox.setVisibility(View.VISIBLE);

                // The listeners capture the bound position. The caller's listener receives it as
                // an index into the currently shown list, filtered or full.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returns true, which consumes the long click, only when a listener exists
                        // to receive it.
                        boolean r = false;
                        if (itemClickListener != null) {
                            itemClickListener.onItemLongClick(position);
                            r = true;
                        }
                        return r;
                    }
                });

                // Stores the new state and drives the floating button. The first check shows it;
                // an uncheck hides it only once getCheckedCount reaches zero. Example: two rows
                // checked, one unchecked gives a count of 1, so the button stays.
                holder.checkBox.setOncheckListener(new MyCheckBox.OnCheckListener() {
                    @Override
                    public void onCheck(boolean c) {
                        setChecked(position, c);
                        if(c == true && fab.isVisible() == false) {
                            fab.show(true);
                        } else if(c == false && fab.isVisible() == true) {
                            if(getCheckedCount() <= 0) {
                                fab.hide(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Zero until apps are loaded. While filtering it is the filtered size, otherwise the full list
     * size.
     */
    @Override
    public int getItemCount() {
        int r = 0;
        if(allApps != null) {
            if(filtering) {
                if(filteredApps != null) {
                    r = filteredApps.size();
                }
            } else {
                r = allApps.size();
            }
        }
        return r;
    }

    /**
     * Stores false rather than removing the key. getCheckedCount and the share builders therefore
     * test the value, not just the presence of the key.
     */
    public void setChecked(int pos, boolean check) {
        checkedStates.put(pos, check);
    }

    /**
     * Unchecking clears the whole map. Checking marks indexes 0 to allApps.size()-1 as true, which
     * requires allApps to be loaded. Then every row refreshes and the floating button is shown or
     * hidden to match.
     */
    public void setAllChecked(boolean check) {
        if(check == false) {
            checkedStates.clear();
        } else {
            for (int i = 0; i < allApps.size(); i++) {
                checkedStates.put(i, true);
            }
        }
        notifyDataSetChanged();

        if(check == true && fab.isVisible() == false) {
            fab.show();
        } else if(check == false && fab.isVisible() == true) {
            fab.hide();
        }
    }

    /**
     * position must lie within the shown list, or the list's get throws. Returns null only when
     * apps are not loaded yet.
     */
    public ApplicationInfo getAppInfo(int position) {
        ApplicationInfo app = null;
        if(allApps != null) {
            if(filtering) {
                app = filteredApps.get(position);
            } else {
                app = allApps.get(position);
            }
        }
        return app;
    }

    /**
     * Loads the label through the package manager on each call, not from labelCache. The same
     * position rule as getAppInfo applies.
     */
    public String getAppLabel(int position) {
        if(allApps != null) {
            ApplicationInfo app = null;
            if(filtering) {
                app = filteredApps.get(position);
            } else {
                app = allApps.get(position);
            }
            if (app != null) {
                return app.loadLabel(packageManager).toString();
            }
        }
        return null;
    }

    /**
     * Same position rule as getAppInfo.
     */
    public String getAppPackageName(int position) {
        if(allApps != null) {
            ApplicationInfo app = null;
            if(filtering) {
                app = filteredApps.get(position);
            } else {
                app = allApps.get(position);
            }
            if (app != null) {
                return app.packageName;
            }
        }
        return null;
    }

    /**
     * Copies the app's APK from publicSourceDir to MyAppSharer/<package>.apk on external storage
     * and returns a file Uri. Returns null if storage is removed, apps are not loaded, the
     * position is out of range, the copy throws, or fewer bytes arrive than the source size.
     */
    public Uri exportApkUri(int position) {
        Uri apkFileUri = null;

        if(allApps != null) {
            String sdStatus = Environment.getExternalStorageState();
            if (sdStatus.equals(Environment.MEDIA_REMOVED)) {
                apkFileUri = null;
            } else {
                File sdcardPath = Environment.getExternalStorageDirectory(); // Get sd card path
                // Parent plus name rebuilds the storage directory path itself, with the
                // MyAppSharer folder appended.
                File savePath = new File(sdcardPath.getParent() + "/" +
                        sdcardPath.getName() + "/MyAppSharer");

                if (!savePath.exists()) {
                    // A failed mkdirs is only logged. Opening the output file below then throws an
                    // IOException, and the method returns null.
                    if(!savePath.mkdirs()) {
                        Log.e(TAG, "Failed to create dir path: " + savePath.getAbsolutePath());
                    }
                }

                ApplicationInfo app = null;
                if(filtering) {
                    if(filteredApps.size() > position) {
                        app = filteredApps.get(position);
                    }
                } else {
                    if(allApps.size() > position) {
                        app = allApps.get(position);
                    }
                }

                if(app == null) {
                    // Do nothing
                } else {
                    String originApkPath = app.publicSourceDir;
                    CharSequence name;
                    if(labelCache.containsKey(app.packageName)) {
                        name = labelCache.get(app.packageName);
                    } else {
                        synchronized (labelCache) {
                            name = app.loadLabel(packageManager);
                            labelCache.put(app.packageName, name);
                        }
                    }

                    String packageName = app.packageName;

                    try {
                        File fileIn = new File(originApkPath);
                        File fileOut = new File(savePath.getParent() + "/" +
                                savePath.getName() + "/" + packageName + ".apk");

                        if (fileOut.exists()) fileOut.delete();

                        FileInputStream in = new FileInputStream(fileIn);
                        FileOutputStream out = new FileOutputStream(fileOut);
                        FileChannel inChannel = in.getChannel();
                        FileChannel outChannel = out.getChannel();

                        // Copies from position 0 up to the source size in one call. It may move
                        // fewer bytes than asked, and the size check below treats that as failure.
                        long size = outChannel.transferFrom(inChannel, 0, inChannel.size());
                        Log.d(TAG, "Transfer apk size: " + size);

                        if (size == inChannel.size()) {
                            apkFileUri =  Uri.fromFile(fileOut);
                        }

                        inChannel.close();
                        in.close();
                        outChannel.close();
                        out.close();

                    } catch (IOException e) {
                        Log.e(TAG, "Error when copy apk to sdcard, " + e);
                    }
                }
            }
        }

        return apkFileUri;
    }

    /**
     * Builds one "label: store link" line per checked row and sends what 20 with a running count
     * after each one. The lines are then sorted, so their order follows the labels. Indexes refer
     * to filteredApps while filtering, otherwise to allApps. Example: rows labelled Zed and Alpha
     * checked gives progress 1 then 2 and the list Alpha…, Zed….
     */
    public ArrayList<String> buildShareLinks() {
        int progress = 0;
        ArrayList<String> strList = new ArrayList<String>();
        if(allApps != null && checkedStates.size() > 0) {
            Iterator<Integer> iter = checkedStates.keySet().iterator();
            while (iter.hasNext()) {
                int i = iter.next();

                // While filtering, the loop ends at the first key it meets that lies past the end
                // of the filtered list.
                if(filtering && filteredApps != null && i >= filteredApps.size()) {
                    break;
                }

                // setChecked only stores boxed primitives, so unboxing a value read through the
                // map's own key set does not meet null.
                boolean checked = checkedStates.get(i);

                if(checked == true) {
                    ApplicationInfo app = null;

                    if(filtering) {
                        app = filteredApps.get(i);
                    } else {
                        app = allApps.get(i);
                    }

                    if (app == null) {
                        Log.e(TAG, "Error while query app info for index: " + i + ", use search: " + filtering);
                    } else {
                        CharSequence name = app.loadLabel(packageManager);
                        String packageName = app.packageName;
                        // The label and package name are joined as they are, with no escaping.
                        String nameAndLink = name + ": https://play.google.com/store/apps/details?id=" + packageName;
                        strList.add(nameAndLink);

                        progress++;
                        Message msg = handler.obtainMessage(); // Add progress
                        msg.what = 20;
                        Bundle b = new Bundle();
                        b.putInt("progress", progress);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }
        }
        Collections.sort(strList);
        return strList;
    }

    /**
     * Exports each checked row through exportApkUri on the calling thread and collects the Uris
     * that succeeded. Progress counts every checked row tried, failed exports included, so the
     * last reported count can exceed the returned list's size.
     */
    public ArrayList<Uri> collectApkUris() {
        int progress = 0;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if(allApps != null && checkedStates.size() > 0) {
            Iterator<Integer> iter = checkedStates.keySet().iterator();
            while(iter.hasNext()) {
                int i = iter.next();

                if(filtering && filteredApps != null && i >= filteredApps.size()) {
                    break;
                }

                boolean checked = checkedStates.get(i);

                if(checked == true) {
                    Uri uri = exportApkUri(i);
                    if(uri != null) {
                        uris.add(uri);
                    }
                    progress++;

                    Message msg = handler.obtainMessage(); // Add progress
                    msg.what = 20;
                    Bundle b = new Bundle();
                    b.putInt("progress", progress);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }
        return uris;
    }

    /**
     * Counts only true values. Keys that setChecked stored as false are not counted.
     */
    public int getCheckedCount() {
        int count = 0;
        if(checkedStates.size() == 0) {
        } else {
            Iterator<Integer> iter = checkedStates.keySet().iterator();
            while (iter.hasNext()) {
                boolean checked = checkedStates.get(iter.next());
                if (checked == true) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Matches labels by case-insensitive substring. An empty filter turns filtering off. In either
     * case checks are cleared, icons reload from the first visible app position, and
     * lastFirstVisible is reset so the next scroll requests a load again. Nothing happens before
     * apps are loaded or when none were found.
     */
    public void applyFilter(String filter) {
        int minCacheCount = defaultCacheCount;
        // Example: lastVisibleCount 7 gives 14, which is below 20, so 20 is used; lastVisibleCount
        // 15 gives 30.
        if(defaultCacheCount < (lastVisibleCount * 2)) {
            minCacheCount = lastVisibleCount * 2;
        }
        if((allApps != null) && (allApps.isEmpty() == false)) {
            // A new list, so an icon loader still reading the old one by index is not cut short.
            filteredApps = new ArrayList<ApplicationInfo>();
            Log.d(TAG, "Filter list by " + filter);
            if (filter.length() == 0) {
                filtering = false;
                setAllChecked(false); // Clear all checked status
                startIconUpdate(getAdjustedFirstPosition(), minCacheCount); // Start visible icon load in background
                lastFirstVisible = -1;
            } else {
                filtering = true;
                PackageManager pm = context.getPackageManager();

                for (int i = 0; i < allApps.size(); i++) {
                    ApplicationInfo app = allApps.get(i);
                    // Loads every label through the package manager rather than labelCache, on the
                    // calling thread, so the cost grows with the number of apps.
                    CharSequence name = app.loadLabel(pm);
                    if (name.toString().toLowerCase().contains(filter.toLowerCase())) {
                        filteredApps.add(app);
                    }
                }

                setAllChecked(false);
                startIconUpdate(getAdjustedFirstPosition(), minCacheCount); // Start visible icon load in background
                lastFirstVisible = -1;
            }
        }
    }

    /**
     * Sums the lengths of the entries directly inside the MyAppSharer folder; files inside
     * subfolders are not counted. Returns 0 if storage is removed, the folder is missing or not
     * writable, or any exception occurs.
     */
    public long getCacheSize() {
        long cacheSize = 0;
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_REMOVED)) {
            // Do nothing
        } else {
            try {
                File sdcardPath = Environment.getExternalStorageDirectory(); // Get sd card path
                File savePath = new File(sdcardPath.getParent() + "/" +
                        sdcardPath.getName() + "/MyAppSharer");

                if (savePath.exists() && savePath.canWrite()) {
                    // If listFiles returns null, the loop throws and the catch reports 0.
                    File[] fileList = savePath.listFiles();
                    for(File f:fileList) {
                        cacheSize += f.length();
                    }
                }
            } catch (Exception e){
                Log.e(TAG, "Error when get cache size, error: " + e.toString());
                cacheSize = 0;
            }
        }
        return cacheSize;
    }

    /**
     * Deletes every regular file in the folder on a new thread and returns at once. Directories
     * are left in place, and errors are only logged.
     */
    public void clearTempFiles() {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_REMOVED)) {
            // Do nothing
        } else {
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        File sdcardPath = Environment.getExternalStorageDirectory(); // Get sd card path
                        File savePath = new File(sdcardPath.getParent() + "/" +
                                sdcardPath.getName() + "/MyAppSharer");

                        if (savePath.exists() && savePath.canWrite()) {
                            File[] fileList = savePath.listFiles();
                            for(File f:fileList) {
                                if(f.isFile()) {
                                    Log.d(TAG, "Delete temp file: " + f.getAbsolutePath());
                                    f.delete();
                                }
                            }
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Error when delete temp file, error: " + e.toString());
                    }
                }
            };
            Thread thread = new Thread(worker);
            thread.start();
        }
    }

    /**
     * Works like clearTempFiles but deletes only files older than tempFileExpirySeconds. Example:
     * a file modified 8 days ago is 691200 s old, which is at least 604800, so it is deleted; one
     * from 6 days ago is 518400 s old and is kept.
     */
    public void clearExpiredTempFiles() {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_REMOVED)) {
            // Do nothing
        } else {
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        File sdcardPath = Environment.getExternalStorageDirectory(); // Get sd card path
                        File savePath = new File(sdcardPath.getParent() + "/" +
                                sdcardPath.getName() + "/MyAppSharer");

                        if (savePath.exists() && savePath.canWrite()) {
                            long currentTime = System.currentTimeMillis();
                            File[] fileList = savePath.listFiles();
                            for(File f:fileList) {
                                if(f.isFile()) {
                                    // Integer division truncates the age to whole seconds.
                                    long passedSeconds = (currentTime - f.lastModified()) / 1000;
                                    if(passedSeconds >= tempFileExpirySeconds) {
                                        Log.d(TAG, "Delete temp file: " + f.getAbsolutePath() +
                                                ", diff: " + passedSeconds);
                                        f.delete();
                                    }
                                }
                            }
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Error when delete temp file, error: " + e.toString());
                    }
                }
            };
            Thread thread = new Thread(worker);
            thread.start();
        }
    }

    /* Internal methods */
    private List<ApplicationInfo> queryNonSystemApps () {
        PackageManager pm = packageManager;

        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        List<ApplicationInfo> nonSysPackages = new ArrayList<ApplicationInfo>();

        for(ApplicationInfo app : packages) {
            if(!app.publicSourceDir.startsWith("/system")){
                nonSysPackages.add(app);
            }
        }
        if(nonSysPackages.isEmpty() == false) {
            checkedStates.clear(); // Clear all checked status before clean the app list
            // A raw Comparator forwards to a typed helper. The list holds only ApplicationInfo, so
            // the casts succeed.
            Collections.sort(nonSysPackages, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareApps((ApplicationInfo)lhs, (ApplicationInfo)rhs);
                }
                public int compareApps(final ApplicationInfo app0, final ApplicationInfo app1) {
                    String pname0 = app0.packageName;
                    String pname1 = app1.packageName;

                    CharSequence name0;
                    CharSequence name1;

                    if(labelCache.containsKey(pname0)) {
                        name0 = labelCache.get(pname0);
                    } else {
                        name0 = app0.loadLabel(pm);
                        synchronized (labelCache) {
                            labelCache.put(pname0, name0);
                        }
                    }

                    if(labelCache.containsKey(pname1)) {
                        name1 = labelCache.get(pname1);
                    } else {
                        name1 = app1.loadLabel(pm);
                        synchronized (labelCache) {
                            labelCache.put(pname1, name1);
                        }
                    }

                    // String.compareTo is case-sensitive, so uppercase ASCII labels sort before
                    // lowercase ones: "Zed" comes before "alpha".
                    return name0.toString().compareTo(name1.toString());
                }
            });
        }
        return nonSysPackages;
    }

    /**
     * Used by scrolling and startup, always with the batchSize window.
     */
    private void requestUpdate(int startIndex) {
        startIconUpdate(startIndex, batchSize);
    }

    /**
     * Allows one loader thread at a time. If one is alive, only the start index is kept in
     * pendingStartIndex; count is dropped, and the replay uses batchSize. A negative start becomes
     * 0.
     */
    private void startIconUpdate(int startIndex, int count) {
        final int fIndex = startIndex >= 0 ? startIndex : 0;

        synchronized (updateLock) {
            if(updateThread != null && updateThread.isAlive()) {
                pendingStartIndex = fIndex;
                return;
            }
        }

        Runnable updateWorker = new Runnable() {
            @Override
            public void run() {
                // The filtering flag and the list are read when the thread runs, not when the load
                // was requested.
                if(filtering) {
                    loadVisibleIcons(filteredApps, fIndex, count);
                } else {
                    loadVisibleIcons(allApps, fIndex, count);
                }

                // Cleared before pendingStartIndex is checked, so the replayed requestUpdate finds
                // no live loader and starts a new thread.
                synchronized (updateLock) {
                    updateThread = null;
                }

                // Example: a scroll to 40 during a load from 0 leaves pending at 40, and a load
                // from 40 starts when that load ends. Later scrolls in the meantime overwrite the
                // pending index.
                if(pendingStartIndex >= 0) {
                    int nextStartIndex = pendingStartIndex;
                    pendingStartIndex = -1;
                    requestUpdate(nextStartIndex);
                }
            }
        };

        synchronized (updateLock) {
            updateThread = new Thread(updateWorker);
            updateThread.start();
        }
    }

    /**
     * Makes two passes over the whole list. The first gives the near-visible range strong icons
     * and labels, promoting live soft references before loading, and drops strong icons everywhere
     * else. The second soft-caches icons for a count-wide window outside that range. Each pass
     * ends by posting a refresh.
     */
    private void loadVisibleIcons(List<ApplicationInfo> currentAppList, int startIndex, int count) {
        if(currentAppList != null) {
            // Handle visible icons
            for (int i = 0; i < currentAppList.size(); i++) {
                ApplicationInfo app = currentAppList.get(i);
                // Example: startIndex 10 and lastVisibleCount 7 cover indexes 9 to 18 inclusive.
                if(i >= (startIndex - 1) && i <= (lastVisibleCount + startIndex + 1)) {
                    if (iconCache.containsKey(app.packageName)) {
                    } else {
                        boolean read = true;
                        if(softIconCache.containsKey(app.packageName)) {
                            SoftReference<Drawable> iconRef = softIconCache.get(app.packageName);
                            if(iconRef.get() != null) {
                                synchronized (iconLock) {
                                    iconCache.put(app.packageName, iconRef.get());
                                    read = false;
                                }
                            }
                        }
                        if(read == true) {
                            synchronized (iconLock) {
                                try {
                                    if (packageManager != null) {
                                        Drawable icon = app.loadIcon(packageManager);
                                        iconCache.put(app.packageName, icon);
                                    }
                                } catch (OutOfMemoryError err) {
                                    Log.e(TAG, "Got OutOfMemoryError when load icon for " + app.packageName);
                                }
                            }
                        }
                    }

                    if (labelCache.containsKey(app.packageName)) {
                    } else {
                        synchronized (iconLock) {
                            if (packageManager != null) {
                                CharSequence name = app.loadLabel(packageManager);
                                labelCache.put(app.packageName, name);
                            }
                        }
                    }
                } else {
                    // Dropping strong references outside the range bounds memory use. Soft entries
                    // may still serve these rows.
                    if(iconCache.containsKey(app.packageName)) {
                        iconCache.remove(app.packageName);
                    }
                }
            }
            // Posted through the handler, so notifyDataSetChanged does not run on this worker
            // thread.
            postNotifyChanged();

            // Handle caches
            int beStartIndex = 0;
            if(startIndex == 0) {
                beStartIndex = 0;
            } else {
                if(startIndex - (count / 2) < 0) {
                    beStartIndex = 0;
                } else if((startIndex + (count / 2)) >= currentAppList.size()) {
                    if((currentAppList.size() - count) >= 0) {
                        beStartIndex = (currentAppList.size() - count);
                    } else {
                        beStartIndex = 0;
                    }
                } else {
                    beStartIndex = startIndex - (count / 2);
                }
            }

            for (int i = 0; i < currentAppList.size(); i++) {
                if(!(i >= (startIndex - 1) && i <= (lastVisibleCount + startIndex + 1))) {
                    ApplicationInfo app = currentAppList.get(i);
                    if(app != null) {
                        // Both ends are inclusive, so the window spans up to count+1 indexes, less
                        // those in the near-visible range.
                        if( i >= beStartIndex && i <= (beStartIndex + count)) {
                            boolean read = false;
                            if (!softIconCache.containsKey(app.packageName)) {
                                read = true;
                            } else {
                                SoftReference<Drawable> iconRef = softIconCache.get(app.packageName);
                                if (iconRef.get() == null) { // Soft icon cache cleared by system, need to read again
                                    read = true;
                                }
                            }
                            if (read == true) {
                                synchronized (iconLock) {
                                    try {
                                        if (packageManager != null) {
                                            Drawable icon = app.loadIcon(packageManager);
                                            SoftReference<Drawable> iconRef =
                                                    new SoftReference<Drawable>(icon);
                                            softIconCache.put(app.packageName, iconRef);
                                        }
                                    } catch (OutOfMemoryError err) {
                                        Log.e(TAG, "Got OutOfMemoryError when load icon for " + app.packageName);
                                    }
                                }
                            }

                            if (labelCache.containsKey(app.packageName)) {
                            } else {
                                synchronized (iconLock) {
                                    if (packageManager != null) {
                                        CharSequence name = app.loadLabel(packageManager);
                                        labelCache.put(app.packageName, name);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            postNotifyChanged();
        }
    }

    /**
     * Runs notifyDataSetChanged on the handler's thread. Background loaders use it to refresh the
     * list.
     */
    private void postNotifyChanged() {
        Runnable notifyUpdate = new Runnable(){
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        handler.post(notifyUpdate);
    }

    /**
     * Looks up the row's icon, title and check box once, so binding does not search the view
     * hierarchy each time a holder is reused.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView iconView;
        public TextView titleView;
        public MyCheckBox checkBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.appItemIcon);
            titleView = (TextView) itemView.findViewById(R.id.appItemTitle);
            checkBox = (MyCheckBox)itemView.findViewById(R.id.appItemIconCheckbox);
        }
    }
}
