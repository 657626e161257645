/*
 * Shows each bought book's title in a row and reports a tap to the OnClick callback with the row's
 * position, the adapter's type and the book's id, title and url, leaving the other arguments
 * empty.
 */
package com.tellerex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellerex.R;
import com.tellerex.interfaces.OnClick;
import com.tellerex.item.DownloadList;

import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<DownloadList> downloadLists;
    private String type;
    private OnClick onClick;

    public DownloadAdapter(Activity activity, List<DownloadList> downloadLists, String type, OnClick onClick) {
        this.downloadLists = downloadLists;
        this.type = type;
        this.onClick = onClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The download_adapter layout's root must be a TextView, as onBindViewHolder casts
        // itemView to one.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.download_adapter, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DownloadList book = downloadLists.get(position);
        ((TextView) holder.itemView).setText(book.getTitle());
        holder.itemView.setOnClickListener(v -> onClick.position(position, type, book.getId(), "", book.getTitle(), "", book.getUrl(), ""));
    }

    @Override
    public int getItemCount() {
        return downloadLists.size();
    }
}
