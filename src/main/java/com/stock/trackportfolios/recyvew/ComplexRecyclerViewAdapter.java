/*
 * Shows a mixed list of statistics items in a RecyclerView. getItemViewType picks the row kind
 * from each item's class, onCreateViewHolder inflates the matching layout or builds an ad banner,
 * and onBindViewHolder tests the class again to fill that row's text views. Any object that is not
 * a record_, recordkm or recordgraph gets a banner. The unit suffix is read from
 * Common.getConversionUnits on every bind, so a unit change shows up on rows bound afterwards.
 */
package com.stock.trackportfolios.recyvew;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.tracking.Common;
import com.galronor.tracking.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.stock.trackportfolios.record_;
import com.stock.trackportfolios.recordgraph;
import com.stock.trackportfolios.recordkm;

import java.util.List;
import java.util.Locale;

/**
 * The statistics list: one row kind per item kind. A record_ is the totals row, a recordkm the
 * best splits, a recordgraph its labelled values, and the "ads" text a banner.
 */
public class ComplexRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values serve as view types and must stay distinct. Any type not matched in
     * onCreateViewHolder falls to the banner branch.
     */
    private static final int TOTALS = 0;
    private static final int SPLITS = 1;
    private static final int GRAPH = 2;
    private static final int BANNER = 3;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * The caller's list is kept by reference, so the caller must notify the adapter after changing
     * it.
     */
    private final List<Object> items;
    private final Context context;

    public ComplexRecyclerViewAdapter(List<Object> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof record_) {
            return TOTALS;
        } else if (item instanceof recordkm) {
            return SPLITS;
        } else if (item instanceof recordgraph) {
            return GRAPH;
        }
        return BANNER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // ViewHolder is abstract, so each row kind uses an empty anonymous subclass. Its views are
        // looked up by id on every bind, not cached.
        switch (viewType) {
            case TOTALS:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.record_, parent, false)) {
                };
            case SPLITS:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.recordkm, parent, false)) {
                };
            case GRAPH:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.recordgraph, parent, false)) {
                };
            default:
                // Each banner holder gets its own AdView, which loads its ad once, here. Binding
                // does nothing for banners, so a recycled banner keeps its ad.
                AdView adView = new AdView(parent.getContext());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(AD_UNIT_ID);
                adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                adView.loadAd(new AdRequest.Builder().build());
                return new RecyclerView.ViewHolder(adView) {
                };
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        View view = holder.itemView;
        // A stored value of "0" selects miles, and any other value selects kilometres. Only the
        // labels change: the numbers are shown as the items hold them.
        boolean miles = "0".equals(Common.getConversionUnits());
        String unit = miles ? " mi" : " km";
        if (item instanceof record_) {
            record_ record = (record_) item;
            ((TextView) view.findViewById(R.id.record_time)).setText(
                    context.getString(R.string.timexStrng) + ": " + hms(record.getTime()));
            ((TextView) view.findViewById(R.id.record_distance)).setText(context.getString(R.string.dist) + ": "
                    + String.format(Locale.US, "%.2f", record.getDistance()) + unit);
            ((TextView) view.findViewById(R.id.record_speed)).setText(
                    context.getString(miles ? R.string.AVG_SPEED_TEXT_IMPERIAL : R.string.AVG_SPEED_TEXT_METRIC)
                            + ": " + String.format(Locale.US, "%.2f", record.getAverageSpeed()));
        } else if (item instanceof recordkm) {
            recordkm splits = (recordkm) item;
            ((TextView) view.findViewById(R.id.recordkm_1)).setText("1" + unit + ": " + hms(splits.getBest1()));
            ((TextView) view.findViewById(R.id.recordkm_5)).setText("5" + unit + ": " + hms(splits.getBest5()));
            ((TextView) view.findViewById(R.id.recordkm_10)).setText("10" + unit + ": " + hms(splits.getBest10()));
            ((TextView) view.findViewById(R.id.recordkm_21)).setText("21" + unit + ": " + hms(splits.getBest21()));
            ((TextView) view.findViewById(R.id.recordkm_42)).setText("42" + unit + ": " + hms(splits.getBest42()));
        } else if (item instanceof recordgraph) {
            // The pairs ("Jan", 12.5) and ("Feb", 3.0) in kilometres show as "Jan: 12.50 km" and
            // "Feb: 3.00 km" on two lines.
            StringBuilder text = new StringBuilder();
            for (Pair<String, Float> value : ((recordgraph) item).getValues()) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(value.first).append(": ").append(String.format(Locale.US, "%.2f", value.second)).append(unit);
            }
            ((TextView) view.findViewById(R.id.recordgraph_values)).setText(text.toString());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Seconds as h:mm:ss, so 3725 gives 1:02:05. */
    private static String hms(long seconds) {
        // Hours do not wrap at 24, so 90000 seconds gives 25:00:00.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
