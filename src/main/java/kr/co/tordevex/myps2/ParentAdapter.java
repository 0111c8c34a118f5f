/*
 * Base RecyclerView adapter that keeps its rows in one list and can show an optional header row at
 * position 0, so adapter position p then holds list item p-1. contentSize and contentItem
 * translate adapter positions to list indexes. createContentView builds a header or an inflated
 * item view and returns null on any error, and getContentView swaps that null for a blank
 * placeholder view. The adapter can also hold a dialog to dismiss, and it registers adapters in
 * AppApplication.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.co.tordevex.myps2.utilsmy.Utils;

public abstract class ParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final int TYPE_HEADER = 0;
    protected final int TYPE_ITEM = 1;
    // 在头部显示简单消息时使用
    protected String m_sz_message = "";
    // 显示提醒 Alert 对话框时使用
    protected DialogInterface m_dialogInterface = null;
    /**
     * Despite its name, this holds the rows. The constructor and setters cast their argument to
     * List<Object>, so a non-List argument fails with ClassCastException.
     */
    protected List<Object> m_listHeader = null;
    protected View m_view_default = null;
    protected boolean m_is_header;

    public <T> ParentAdapter(T listHeader) {
        if (listHeader != null) {
            m_listHeader = (List<Object>) listHeader;
        }

        // The placeholder is built with the activity registered in AppApplication, so one must be
        // registered when the adapter is constructed.
        m_view_default = new View(AppApplication.getCurrentActivity());
        m_view_default.setTag(null);
    }

    public <T> void setListHeader(T listHeader) {
        m_listHeader = (List<Object>) listHeader;
    }

    public <T> void clearDataHeader(T listHeader) {
        if (listHeader != null) {
            ((List<Object>) listHeader).clear();
            m_listHeader = (List<Object>) listHeader;
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        try {
            if (m_listHeader != null) {
                if (m_is_header) {
                    // With a header, adapter position 3 removes list index 2. Position 0 maps to
                    // -1, which List.remove rejects, and the catch below swallows that.
                    m_listHeader.remove(position - 1);
                } else {
                    m_listHeader.remove(position);
                }
            }
        } catch (IndexOutOfBoundsException unused) {
        }

        // The redraw runs even when the removal failed or the list is null.
        notifyDataSetChanged();
    }

    /**
     * getListHeader() 中的数据项数量（有标题时加 1）
     *
     * @return int
     */
    public int contentSize() {
        int item_count = 0;

        if (m_listHeader != null) {
            final int header_count = (m_is_header) ? 1 : 0;
            // A null list counts as 0 even with the header on; 5 items plus a header give 6.
            item_count = m_listHeader.size() + header_count;
        }

        return item_count;
    }

    /**
     * 获取 getListHeader() 中指定项的数据。
     *
     * @param position 列表中的位置；有标题时减去 1
     * @return One item of the getListHeader()
     */
    @Nullable
    public Object contentItem(int position) {
        if (m_listHeader == null) return null;
        // With the header on, position 0 gives index -1 and returns null, while position 1 returns
        // the first item.
        final int index = m_is_header ? position - 1 : position;

        if (0 <= index && index < m_listHeader.size()) return m_listHeader.get(index);

        return null;
    }

    public View createContentView(ViewGroup parent, int viewType, int item_resource_id) {
        View itemView = null;

        try {
            // getItemViewType reports TYPE_HEADER for position 0 even when the header is off; the
            // m_is_header check then makes that row an ordinary item.
            if (viewType == TYPE_HEADER && m_is_header) {
                itemView = createHeaderView(parent.getContext());
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                itemView = inflater.inflate(item_resource_id, parent, false);
            }

        } catch (AssertionError | Exception ignored) {

        }

        return itemView;
    }

    public View createContentViewNoHeader(ViewGroup parent, int item_resource_id) {
        View itemView = null;

        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemView = inflater.inflate(item_resource_id, parent, false);
        } catch (AssertionError | Exception ignored) {

        }

        return itemView;
    }

    public View getContentView(View item) {
        // This gives callers a non-null view after a failed inflation, until closeDialog clears
        // the placeholder.
        return (item == null) ? m_view_default : item;
    }

    public void setDialogInterface(DialogInterface dialogInterface) {
        m_dialogInterface = dialogInterface;
    }

    public void closeDialog() {
        if (m_dialogInterface != null) {
            m_dialogInterface.dismiss();
            m_dialogInterface = null;
        }

        // After this, getContentView returns null for a null item.
        m_view_default = null;
    }

    protected void createAdapter(ParentAdapter adapter) {
        AppApplication.setCurrentAdapter(adapter);
    }

    public void setHeader(boolean show_header) {
        m_is_header = show_header;
    }

    public void setHeaderMessage(String message) {
        m_sz_message = message;
    }

    protected View createHeaderView(Context context) {
        TextView view_header = new TextView(context);

        ViewGroup.MarginLayoutParams margin_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is 3 dp on every side, converted to pixels by Utils.getDpToPixel.
        final int small_margin = Utils.getDpToPixel(3);
        margin_param.setMargins(small_margin, small_margin, small_margin, small_margin);

        // This is the id that HeaderViewHolder looks up, so the holder finds this TextView.
        view_header.setId(R.id.tv_head_message);
        view_header.setLayoutParams(margin_param);
        view_header.setGravity(Gravity.CENTER);
        view_header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        view_header.setTextColor(Color.parseColor("#ff808080"));
        view_header.setText(R.string.str_more_50);

        return view_header;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Does nothing by default; subclasses override it to handle messages.
     */
    public void rxHandleMessage(Message msg) {
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_head_message;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tv_head_message = itemView.findViewById(R.id.tv_head_message);
        }
    }
}
