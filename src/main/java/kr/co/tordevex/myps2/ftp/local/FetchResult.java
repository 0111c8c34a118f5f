/*
 * Pairs a result code with an optional list of classExplorer entries, which stays null when only
 * the code is given.
 */
package kr.co.tordevex.myps2.ftp.local;

import java.util.List;

import kr.co.tordevex.myps2.ftp.classExplorer;

public class FetchResult {
    public final int resCode;
    public List<classExplorer> list = null;
    
    public FetchResult(int code) {
        resCode = code;
    }
    
    public FetchResult(List<classExplorer> list, int code) {
        this.list = list;
        resCode = code;
    }
}
