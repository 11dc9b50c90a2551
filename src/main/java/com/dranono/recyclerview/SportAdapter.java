/*
 * Turns one mixed list into rows. Sport items become run rows that open TrackListActivity when
 * tapped, and AdView items become banner rows. An empty list shows a single placeholder row with a
 * retry button. getItemCount, getItemViewType and onCreateViewHolder agree on that empty case, so
 * the placeholder at position 0 never reads the list. The list given to the constructor is kept by
 * reference, so addItems grows the caller's list as well. Any item that is not an AdView is cast
 * to Sport when it is bound.
 */
package com.dranono.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.tracking.R;
import com.google.android.gms.ads.AdView;
import com.stock.trackportfolios.TrackListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the all-runs list: a run for each Sport, a banner for each AdView, and, while the list
 * is empty, one row whose retry button calls Callback.onEmptyViewRetryClick.
 */
public class SportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Callback {
        void onEmptyViewRetryClick();
    }

    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_AD = 2;

    private final List<Object> items;
    private Callback mCallback;

    public SportAdapter(List<Object> items) {
        this.items = items;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Appends the new items and redraws every row. The first non-empty batch also replaces the
     * placeholder, since getItemCount then switches from 1 to the list size.
     */
    public void addItems(ArrayList<Object> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With no items there is still one row, at position 0, and it must not index the empty
        // list.
        if (items.isEmpty()) {
            return VIEW_TYPE_EMPTY;
        }
        return items.get(position) instanceof AdView ? VIEW_TYPE_AD : VIEW_TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The default branch serves VIEW_TYPE_EMPTY and any other type number.
        switch (viewType) {
            case VIEW_TYPE_NORMAL:
                return new SportViewHolder(inflater.inflate(R.layout.sport_row, parent, false));
            case VIEW_TYPE_AD:
                return new AdViewHolder(inflater.inflate(R.layout.sport_banner, parent, false));
            default:
                return new EmptyViewHolder(inflater.inflate(R.layout.sport_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder falls through with nothing to bind, because its button was wired
        // in its constructor.
        if (holder instanceof SportViewHolder) {
            ((SportViewHolder) holder).bind((Sport) items.get(position));
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bind((AdView) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports 1 row for the placeholder; a list of three items reports 3.
        return items.isEmpty() ? 1 : items.size();
    }

    class SportViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        TextView price;

        SportViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.sport_name);
            description = (TextView) itemView.findViewById(R.id.sport_description);
            price = (TextView) itemView.findViewById(R.id.sport_price);
        }

        void bind(final Sport sport) {
            name.setText(sport.getName());
            description.setText(sport.getDescription());
            price.setText(sport.getPrice());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same extras as the statistics list gives its runs.
                    Context context = v.getContext();
                    Intent intent = new Intent(context, TrackListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("track_id", sport.getId());
                    // Tabs in the date label become three spaces, so "Mon\t10:00" is sent as "Mon
                    // 10:00".
                    intent.putExtra("timeTracks", sport.getPrice().replace("\t", "   "));
                    // Joins distance and description with a space and turns each newline into
                    // three spaces, so both fit on one line.
                    intent.putExtra("durationTracks", (sport.getName() + " " + sport.getDescription()).replace("\n", "   "));
                    context.startActivity(intent);
                }
            });
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        AdViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.banner_container);
        }

        void bind(AdView adView) {
            // A banner is one view: take it from the row that showed it before.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // A recycled row may still hold an earlier banner, so it is cleared first and each row
            // then holds only this one.
            container.removeAllViews();
            container.addView(adView);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
            Button retry = (Button) itemView.findViewById(R.id.btn_retry);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retry tapped before setCallback is called does nothing.
                    if (mCallback != null) {
                        mCallback.onEmptyViewRetryClick();
                    }
                }
            });
        }
    }
}
