/*
 * Pairs a thumbnail string with a key taken from the creation time in milliseconds, so each new
 * instance normally gets a fresh key.
 */
package kr.co.tordevex.myps2;

public class clsMainFileCache {
    public String thumb = null;
    public String thumbKey = "";

    public clsMainFileCache(String thumb) {
        this.thumb = thumb;
        this.thumbKey = String.valueOf(System.currentTimeMillis());
    }
}
