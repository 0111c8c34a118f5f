/*
 * Lists saved FTP connection entries in a RecyclerView, each row showing a numbered label, the URL
 * and whether login is guest or authenticated. The delete, modify and connect buttons on a row
 * pass that row's classFtpConnect to Utils.SendMessageDialog with codes 2, 3 and 1. Connect also
 * closes the hosting dialog through the base adapter. Storing the data, inflating views and
 * handling the dialog come from ParentAdapter, which receives the dialog object passed to the
 * constructor.
 */
package kr.co.tordevex.myps2.ftp.local;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import kr.co.tordevex.myps2.ParentAdapter;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.classFtpConnect;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class FtpConnectSettingsListAdapter extends ParentAdapter {
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_no;
        TextView tv_login_info;
        TextView tv_url_info;
        Button btn_delete;
        Button btn_modify;
        Button btn_connect;
        
        
        public ViewHolder(View v) {
            super(v);
            tv_no = v.findViewById(R.id.tv_no);
            tv_login_info = v.findViewById(R.id.tv_login_info);
            tv_url_info = v.findViewById(R.id.tv_url_info);
            btn_delete = v.findViewById(R.id.btn_delete);
            btn_modify = v.findViewById(R.id.btn_modify);
            btn_connect = v.findViewById(R.id.btn_connect);
        }
    }
    
    public <T> FtpConnectSettingsListAdapter(T dlg) {
        super(dlg);
    }
    
    @Override
    public int getItemCount() {
        return contentSize();
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_connect_settings_data));
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's current adapter position instead of the argument, and skips holders
        // that are no longer bound to a position.
        position = holder.getBindingAdapterPosition();
        if(position == RecyclerView.NO_POSITION) return;
        if(holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            
            classFtpConnect item = (classFtpConnect) contentItem(position);
            if(item == null) return;
            
            // Zero-padded to two digits: nNo 7 shows "NO. 07" while 123 shows "NO. 123". Locale.US
            // keeps the digits ASCII.
            vh.tv_no.setText(String.format(Locale.US, "NO. %02d", item.nNo));
            vh.tv_url_info.setText(item.url);
            if(item.isAnonymous)
                vh.tv_login_info.setText(R.string.str_login_info_guest);
            else
                vh.tv_login_info.setText(R.string.str_login_info_auth);
            
            // Each listener captures the item from this bind; the first argument picks the action
            // and the other two are passed as zero.
            vh.btn_delete.setOnClickListener((v_tmp) -> {
                Utils.SendMessageDialog(2, 0,0, item);
            });
            
            vh.btn_modify.setOnClickListener((v_tmp) -> {
                Utils.SendMessageDialog(3, 0,0, item);
            });
            
            vh.btn_connect.setOnClickListener((v_tmp) -> {
                Utils.SendMessageDialog(1, 0,0, item);
                // Only connect closes the hosting dialog, and it does so after the message is
                // sent.
                closeDialog();
            });
        }
        
    }
}
