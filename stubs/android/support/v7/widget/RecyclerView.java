// Stand-in for the support library's RecyclerView (com.android.support is not served here): shows
// its adapter's rows in the framework's scrolling vertical ListView, one ViewHolder per row view.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : adapter.bridge);
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // The real setLayoutManager accepts null; this stub throws a NullPointerException on it.
        layoutManager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * The flag is ignored here; the real RecyclerView keeps it to skip relayout when the adapter
     * contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        /**
         * The real RecyclerView can report different adapter and layout positions while updates
         * are pending; here both are the position last bound.
         */
        public final int getLayoutPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final BaseAdapter bridge = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return Adapter.this.getItemId(position);
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                // getViewTypeCount is 1, so unlike the real RecyclerView, a row view of any view
                // type can be handed back for reuse and rebound without checking getItemViewType.
                VH holder = convertView == null ? null : (VH) convertView.getTag();
                if (holder == null) {
                    holder = onCreateViewHolder(parent, getItemViewType(position));
                    holder.itemView.setTag(holder);
                }
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_POSITION;
        }

        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }
    }
}
