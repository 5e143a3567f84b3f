/*
 * Shows a list of Benefit items in a RecyclerView, one row per item with a title and a details
 * text. onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder, which
 * inflate the row layout and fill its two text views. The adapter keeps the list reference it was
 * given rather than a copy.
 */
package se.garvera.play.ui.premium;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hko.screen.R;

import java.util.List;

import se.garvera.play.model.Benefit;

public class PremiumAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<Benefit> items;



	public PremiumAdapter(Context context, List<Benefit> objects) {
		this.context = context;
		this.items = objects;
	}

	public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.premium_recycler_view_item, parent, false);
		ItemViewHolder holder = new ItemViewHolder(v);
		return holder;
	}

	/**
	 * Each text view is filled only when the row layout provided it.
	 */
	public void bindHolder(ItemViewHolder holder, int position) {
		Benefit item = getItem(position);
		if (holder.titleView != null)
			holder.titleView.setText(item.getTitle());
		if (holder.detailsView != null)
			holder.detailsView.setText(item.getDetails());

	}

	public Benefit getItem(int location) {
		return items.get(location);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates ItemViewHolder instances.
		bindHolder((ItemViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {

		TextView titleView;
		TextView detailsView;

		public ItemViewHolder(View itemView) {
			super(itemView);

			titleView = itemView.findViewById(R.id.premium_recycler_view_item_textview_title);
			detailsView = itemView.findViewById(R.id.premium_recycler_view_item_textview_details);
		}
    }

}
