/*
 * Shows firewall filter rules as list rows. setFirewallFilters swaps in a copy of the list on the
 * main thread and refreshes the whole list. onBindViewHolder colors each row by its enabled and
 * active state, trims the saved filter text out of its comment and forwards taps to the
 * ItemClickListener given at construction. The filter text is read from the "lt.ralralix.mtik"
 * preferences on every bind, so a changed filter shows on the next refresh.
 */
package lt.ralralix.mtik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lt.ralralix.mtik.R;
import lt.ralralix.mtik.items.FirewallFilter;

public class FirewallFilterAdapter extends RecyclerView.Adapter<FirewallFilterAdapter.FilterViewItem>{

    /**
     * Starts empty, so getItemCount is 0 before the first setFirewallFilters call. After that the
     * field is replaced on the main thread rather than changed in place.
     */
    private List<FirewallFilter> firewallFilters = new ArrayList<>();
    private Context context;
    /**
     * May be null, in which case taps on rows do nothing.
     */
    private ItemClickListener itemClickListener;

    public FirewallFilterAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    /**
     * The list is copied on the calling thread, and the copy replaces the old one on the main
     * looper together with the refresh, so the rows never change under a layout pass.
     */
    public void setFirewallFilters(List<FirewallFilter> firewallFilters) {
        final List<FirewallFilter> copy = new ArrayList<>(firewallFilters);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirewallFilterAdapter.this.firewallFilters = copy;
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public FilterViewItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewItem(LayoutInflater.from(context).inflate(R.layout.item_filter_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewItem holder, final int position) {
        final FirewallFilter firewallFilter = firewallFilters.get(position);

        int color;
        int background;

        // Disabled takes priority over inactive. A disabled rule is gray whatever its "invalid"
        // value, an enabled rule that is not active is red, and only an enabled, active rule is
        // black.
        if (!firewallFilter.isEnabled()) {
            color = context.getColor(R.color.gray);
            background = R.drawable.gray_border;
        } else if (!firewallFilter.isActive()) {
            color = context.getColor(R.color.red);
            background = R.drawable.red_border;
        } else {
            color = context.getColor(R.color.black);
            background = R.drawable.black_border;
        }

        // Strip the first occurrence of the configured filter text from the comment
        String comment = firewallFilter.getParam("comment");
        SharedPreferences sharedPreferences = context.getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE);
        String filter = sharedPreferences.getString("filter", "");
        // Both sides are lowercased, so the match ignores case. With filter "web" and comment "Web
        // block", at is 0 and the row shows " block".
        int at = comment.toLowerCase().indexOf(filter.toLowerCase());
        // indexOf with an empty filter returns 0 for every comment, so the empty check is what
        // keeps this branch from running when no filter is set.
        if (!filter.isEmpty() && at != -1) {
            // The end index is clamped to the comment length in case lowercasing changed the
            // string length, which could push at plus the filter length past the end.
            comment = comment.substring(0, at) + comment.substring(at + filter.length() > comment.length() ? comment.length() : at+filter.length());
        }

        // Rows are numbered from 1 by adapter position.
        holder.comment.setText((position+1) + ". " + comment);
        holder.time.setText(firewallFilter.getParam("time"));
        holder.root.setBackgroundResource(background);
        holder.comment.setTextColor(color);
        holder.time.setTextColor(color);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked(firewallFilters.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return firewallFilters.size();
    }


    public interface ItemClickListener {
        void onItemClicked(FirewallFilter firewallFilter);
    }

    /**
     * Holds the row root and its two text views, looked up once for each inflated row.
     */
    public static class FilterViewItem extends RecyclerView.ViewHolder {

        public View root;
        public TextView comment;
        public TextView time;

        public FilterViewItem(View itemView) {
            super(itemView);
            root = itemView;
            comment = root.findViewById(R.id.comment);
            time = root.findViewById(R.id.time);
        }
    }
}
