/*
 * Holds FTP server settings. A Gson instance built to honour @Expose reads and writes only the
 * annotated fields and leaves out the four address fields.
 */
package kr.co.tordevex.myps2.ftp;

import com.google.gson.annotations.Expose;

public class classMyFtpConfig {
    @Expose public String ftp_port;
    @Expose public String ftp_user;
    @Expose public String ftp_password;
    @Expose public boolean is_anonymous;
    @Expose public boolean is_viewallfiles;
    @Expose public boolean is_storage_capacity;
    @Expose public String homepage_roms;
    @Expose public String file_path = "";
    
    public String local_ip;
    public String public_ip;
    public String local_ftp;
    public String public_ftp;

    public classMyFtpConfig() {
        reset();
    }

    /**
     * Restores the defaults for every field except file_path, which keeps its current value.
     * file_path is set to "" only when the object is constructed.
     */
    public void reset() {
        ftp_port = "2221";
        ftp_user = "admin";
        ftp_password = "12345678";
        is_anonymous = false;
        is_viewallfiles = true;
        is_storage_capacity = true;
        homepage_roms = "https://www.google.com";

        local_ip = "";
        public_ip = "";
        local_ftp = "";
        public_ftp = "";
    }
}
