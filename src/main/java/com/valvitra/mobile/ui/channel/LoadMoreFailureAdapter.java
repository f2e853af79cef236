/*
 * The footer of a paged list, placed after the items in a ConcatAdapter: no row while paging
 * goes well, one "Couldn't load more" row with a retry button after a page failed. The failed flag
 * is its only state; the retry runnable is the screen's load of the next page.
 */
package com.valvitra.mobile.ui.channel;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;

final class LoadMoreFailureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Runnable mRetry;
    private boolean mFailed;

    LoadMoreFailureAdapter(Runnable retry) {
        mRetry = retry;
    }

    void setFailed(boolean failed) {
        if (failed == mFailed) {
            return;
        }
        mFailed = failed;
        if (failed) {
            notifyItemInserted(0);
        } else {
            notifyItemRemoved(0);
        }
    }

    boolean isFailed() {
        return mFailed;
    }

    @Override
    public int getItemCount() {
        return mFailed ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mobile_load_more_failed, parent, false)) {};
        holder.itemView.findViewById(R.id.mobile_load_more_retry).setOnClickListener(v -> mRetry.run());
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }
}
