/*
 * Shows installed apps in a RecyclerView, one row per ApplicationInfo taken from the ParentAdapter
 * content, with the app label, package name, icon and a backup button. Tapping backup puts the app
 * label and its publicSourceDir path into a Bundle. That Bundle is sent with code 204 to the
 * ServerMuxingResultReceiver given at construction, or, when none was given, the same two values
 * go straight to MyFtpUtils.backupApk. Labels and icons are loaded through the PackageManager of
 * the base adapter's default view context.
 */
package kr.co.tordevex.myps2.ftp.local;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.myps2.ParentAdapter;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.MyFtpUtils;
import kr.co.tordevex.myps2.ftp.ServerMuxingResultReceiver;

public class AppInfoListAdapter extends ParentAdapter {
    /**
     * Java runs this initialiser after super(dlg) returns, so the base constructor must already
     * have set m_view_default.
     */
    private final PackageManager  m_packageManager = m_view_default.getContext().getPackageManager();
    private final ServerMuxingResultReceiver m_resultReceiver;
    public <T> AppInfoListAdapter(T dlg, ServerMuxingResultReceiver rx) {
        super(dlg);
        m_resultReceiver = rx;
    }
    
    @Override
    public int getItemCount() {
        return contentSize();
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_app_item));
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A holder of any other type is left unbound.
        ViewHolder vh = holder instanceof ViewHolder ? (ViewHolder) holder : null;
        if(vh == null) {
            return;
        }
    
        // Any exception while binding ends the bind silently, so the fields after the failing step
        // keep whatever the recycled row last showed.
        try {
            ApplicationInfo item = (ApplicationInfo) contentItem(position);
            if (item == null) return;
    
            vh.tv_name.setText(item.loadLabel(m_packageManager));
            vh.tv_package.setText(item.packageName);
            // The click handler reads the app back from the tag, so it acts on whatever item was
            // last bound to this button.
            vh.btn_backup.setTag(item);
            vh.btn_backup.setOnClickListener(v -> {
                ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
                if(appInfo == null) {
                    return;
                }
                String name;
                try {
                    // loadLabel returns a CharSequence; when that is not a String the cast throws
                    // and the name falls back to empty.
                    name = (String) appInfo.loadLabel(m_packageManager);
                } catch (Exception ignore) {
                    name = "";
                }
    
                Bundle args = new Bundle();
                args.putString("name", name);
                args.putString("content", appInfo.publicSourceDir);
    
                if (m_resultReceiver != null)
                    m_resultReceiver.send(204, args);
                else
                    MyFtpUtils.backupApk(name, appInfo.publicSourceDir);
            });
    
            vh.iv_thumb.setBackground(item.loadIcon(m_packageManager));
        } catch (Exception ignore) {}
    
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
    
        ImageView iv_thumb;
        TextView tv_name;
        TextView tv_package;
        Button  btn_backup;
    
        public ViewHolder(View v) {
            super(v);
            iv_thumb = v.findViewById(R.id.iv_thumb);
            tv_name = v.findViewById(R.id.tv_name);
            tv_package = v.findViewById(R.id.tv_package);
            btn_backup = v.findViewById(R.id.btn_backup);
        }
    }
}
