package kr.co.tordevex.myps2.ftp;

/**
 * Port is kept as text, and unset fields default to empty strings.
 */
public class classFtpConnect {

	public int nNo = 0;

	public String host = "";		// 접속 할 IP
	public String port = "";		// 접속 할 Port
	public String user = "";		// ID
	public String pw = "";			// Password

	public String url = "";
	public String buffer = "";
	public String encode = "";

	public boolean isAnonymous = false;
	
	public long date = 0;
	
	public classFtpConnect() {
    }
}
