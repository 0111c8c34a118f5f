/*
 * Plain holder pairing an int position with a lastModified text and a long timestamp, all public
 * and set once by the constructor.
 */
package kr.co.tordevex.myps2;

public class clsSaveLoadData {
    public int position;
    public String lastModified;
    public long timestamp;

    public clsSaveLoadData(int position, String lastModified, long timestamp) {
        this.position = position;
        this.lastModified = lastModified;
        this.timestamp = timestamp;
    }
}
