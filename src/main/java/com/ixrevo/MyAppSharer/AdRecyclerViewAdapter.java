package com.ixrevo.MyAppSharer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garleno.nativead.GarleNoAdLoader;
import com.garleno.nativead.NativeAd;

/**
 * Shows the rows of AppListAdapter, and above them one ad row while a loaded ad is set.
 */
public class AdRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_AD = 1; // AppListAdapter's rows are of type 0

    private final Context context;
    private final AppListAdapter appListAdapter;
    private GarleNoAdLoader adLoader = null;

    public AdRecyclerViewAdapter(Context context, AppListAdapter appListAdapter) {
        this.context = context;
        this.appListAdapter = appListAdapter;
        // The app list's changes reach the recycler view through this adapter
        appListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the ad of a loader that has loaded one; null takes the ad row away.
     */
    public void setAdLoader(GarleNoAdLoader adLoader) {
        this.adLoader = adLoader;
        notifyDataSetChanged();
    }

    private boolean hasAd() {
        return adLoader != null && adLoader.getNativeAd() != null;
    }

    // Map a position of the recycler view to the app list position
    public int toAppPosition(int position) {
        return hasAd() ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        return hasAd() && position == 0 ? TYPE_AD : 0;
    }

    @Override
    public int getItemCount() {
        return appListAdapter.getItemCount() + (hasAd() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ad_item, parent, false);
            return new RecyclerView.ViewHolder(itemView) {};
        }
        return appListAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_AD) {
            appListAdapter.onBindViewHolder(holder, toAppPosition(position));
            return;
        }
        final GarleNoAdLoader loader = adLoader;
        final NativeAd ad = loader.getNativeAd();
        View itemView = holder.itemView;
        ((TextView) itemView.findViewById(R.id.adTitle)).setText(ad.title);
        ((TextView) itemView.findViewById(R.id.adDescription)).setText(ad.description);
        ((RatingBar) itemView.findViewById(R.id.adRating)).setRating((float) ad.starRating);
        ((TextView) itemView.findViewById(R.id.adCta)).setText(ad.cta);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.trackClick();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.storeUrl)));
            }
        });
    }
}
