/*
 * A plain record of one listed file: path, display name, size, date, serial, thumbnail data, cover
 * URL and flags. getStableId derives an id from the name, size and date only, so two entries with
 * those three equal get the same id even when their paths differ.
 */
package kr.co.tordevex.myps2;

public class clsMainFileData {
    public int position = 0;
    public String namePath;
    public String name;
    public long date = 0;
    public long fileSize = 0;
    public String serial = "";
    public String thumb = "";
    public String thumbKey = "1";
    public String coverUrl = "";
    public boolean isDocument = false;
    public boolean thumbNetFailed = false;

    public clsMainFileData() {
    }

    public clsMainFileData(String namePath, String name, long fileSize, long date) {
        this();
        this.namePath = namePath;
        this.name = name;
        this.fileSize = fileSize;
        this.date = date;
    }

    public clsMainFileData(String namePath, String name, boolean isDocument, long fileSize, long date) {
        this();
        this.namePath = namePath;
        this.name = name;
        this.isDocument = isDocument;
        this.fileSize = fileSize;
        this.date = date;
    }

    // 이름, 파일 크기, 수정 시간이 같으면 동일한 아이템으로 판단
    public long getStableId() {
        // (name + fileSize + date)를 조합하여 해시값 생성
        int result = (name != null) ? name.hashCode() : 0;
        // Each long is folded to an int by XOR of its high and low halves before the 31-multiplier
        // mix; the int result can be negative once widened to long.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (int) (date ^ (date >>> 32));
        return result;
    }
}
