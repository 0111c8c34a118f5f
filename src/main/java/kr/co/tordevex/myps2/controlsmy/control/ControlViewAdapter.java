/*
 * Shows ControlPalette entries as buttons in a RecyclerView and lets the user pick one. A click
 * unchecks the previously picked entry, checks the new one and stores its key and resource ids,
 * which callers read through the getters. All three getters return -1 until something is picked.
 * onBindViewHolder tints checked entries red and the others a fixed colour, and uses each entry's
 * resource as the button background. The list passed in is kept by reference, so changes made
 * elsewhere appear on the next rebind.
 */
package kr.co.tordevex.myps2.controlsmy.control;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class ControlViewAdapter extends RecyclerView.Adapter<ControlViewAdapter.ViewHolder> {

    private int colorPosition = -1;
    private int keyId = -1;
    private int resId = -1;

    private final ArrayList<ControlPalette> mDataset;

    public int getSelectedKeyId() {
        return keyId;
    }

    public int getSelectedResId() {
        return resId;
    }

    public int getColorPosition() {
        return colorPosition;
    }

    public  class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AppCompatButton buttonItem;

        public ViewHolder(View itemView) {
            super(itemView);

            buttonItem = itemView.findViewById(R.id.btn_picker_button);
            buttonItem.setOnClickListener(this);
            // The cast needs the button's parent in color_palette_item to be a LinearLayout; 5 dp
            // is converted to pixels and applied to every side.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonItem.getLayoutParams();
            int padding = Utils.getDpToPixel(5);
            lp.setMargins(padding, padding, padding, padding);
        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            // Clearing and redrawing the old row first keeps at most one entry checked; clicking
            // the same row again skips this step.
            if (colorPosition != -1 && colorPosition != position) {
                mDataset.get(colorPosition).setCheck(false);
                notifyItemChanged(colorPosition);
            }
            colorPosition = position;

            ControlPalette controlPalette = mDataset.get(position);

            keyId = controlPalette.getKeyId();
            resId = controlPalette.getResId();

            mDataset.get(position).setCheck(true);
            notifyItemChanged(colorPosition);
        }
    }

    public ControlViewAdapter(ArrayList<ControlPalette> list) {
        mDataset = list;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_palette_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any failure while binding is swallowed, and the row keeps whatever it showed before.
        try {
            ControlPalette controlPalette = mDataset.get(position);
            if (controlPalette.isCheck()) {
                holder.buttonItem.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            } else {
                holder.buttonItem.setBackgroundTintList(ColorStateList.valueOf(0xFF69B00B));
            }
            holder.buttonItem.setBackgroundResource(controlPalette.getResId());
            holder.buttonItem.setTag(controlPalette);
        } catch (Exception e) {
            // ignored
        }
    }
}
