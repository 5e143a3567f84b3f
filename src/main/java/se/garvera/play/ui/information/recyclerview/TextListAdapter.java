/*
 * Binds a replaceable list of TextListItem rows to RecyclerView rows that show each row's title,
 * and turns a tap on a row into that row's current adapter position for the InfoItemClickListener.
 * setItems swaps the whole list and redraws every row, while getItems hands out the live list
 * itself, so changes made through it appear only after the adapter is notified.
 */
package se.garvera.play.ui.information.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hko.screen.R;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.ui.information.TextListItem;

/**
 * Text rows for the information and settings lists; a tap reports the row's position to the
 * listener.
 */
public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextViewHolder> {

    private final InfoItemClickListener listener;
    private List<TextListItem> items = new ArrayList<>();

    public TextListAdapter(InfoItemClickListener listener) {
        this.listener = listener;
    }

    public List<TextListItem> getItems() {
        return items;
    }

    public void setItems(List<TextListItem> items) {
        // A null list becomes an empty one, so getItemCount and binding never meet null.
        this.items = items != null ? items : new ArrayList<TextListItem>();
        notifyDataSetChanged();
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_list_item, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        // Only the title is bound; the caller maps the reported position back to the row's link.
        holder.titleView.setText(items.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;

        TextViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_list_item_textview_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // While a row is being removed, or the data was just replaced and not laid out yet,
            // the position is NO_POSITION and the tap is dropped instead of reporting a stale
            // index.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
            }
        }
    }
}
