/*
 * Holds one entry of a file listing: its name, size, timestamp and flags for directory, parent
 * link, selection and zip, all kept in public fields. The four-argument constructor marks the ".."
 * entry as the parent. getStableId turns the fields into a numeric identifier and returns -1 for
 * the parent.
 */
package kr.co.tordevex.myps2.ftp;

public class classExplorer {

    public int nNo = 0;

    public int count = 0;
    public long date = 0;
    public long fileSize = 0;

    public boolean isParent = false;
    public boolean isDirectory = false;
    public boolean isSelected = false;
    public boolean isZip = false;

    public String name = "";
    
    public classExplorer(){
    	 nNo = 0;
    	 count = 0;
    	 date = 0;
    	 fileSize = 0;
    	 isDirectory = false;
    	 name = "";
    }
    public classExplorer(boolean _isDirectory, String _name, long _fileSize, long _date) {
    	this();
    	isDirectory = _isDirectory;
        this.name = _name;
        this.fileSize = _fileSize;
        this.date = _date;
        // isParent depends on the name alone, while isParentDirectory also requires isDirectory,
        // so the two can differ for a file entry named "..".
        if(_name.equals("..")) isParent = true;
    }

    /**
     * 부모 디렉토리(..) 항목 여부 확인
     */
    public boolean isParentDirectory() {
        return isDirectory && "..".equals(name);
    }

    /**
     * 안정적인 ID 생성
     * 파일/폴더 식별을 위해 이름, 크기, 수정 시간 등을 조합
     */
    public long getStableId() {
        if (isParent) {
            return -1; // 부모 디렉토리는 특별 처리
        }
        // Mixes the fields with multiplier 31, folding each long into an int first. The result
        // stays within int range even though it is returned as a long.
        int hash = name != null ? name.hashCode() : 0;
        hash = 31 * hash + (int)(fileSize ^ (fileSize >>> 32));
        hash = 31 * hash + (int)(date ^ (date >>> 32));
        hash = 31 * hash + (isDirectory ? 1 : 0);
        return hash;
    }
}
