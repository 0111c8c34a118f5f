/*
 * Pairs a request code with a result code; the one-argument constructor starts resCode at -1.
 */
package kr.co.tordevex.myps2.ftp.local;

public class ServerFetchResult {
	public final int reqCode;
	public int resCode;

	public ServerFetchResult(int reqCode) {
		this.reqCode = reqCode;
		resCode = -1;
	}

	public ServerFetchResult(int reqCode, int resCode) {
		this.reqCode = reqCode;
		this.resCode = resCode;
	}
}
