/*
 * Immutable name and data pair: toString returns the name for display, getData returns the paired
 * value, and the no-argument constructor sets both to empty strings.
 */
package kr.co.tordevex.myps2.utilsmy;

public class SpinnerMyData {
    private final String szName, szData;
    public SpinnerMyData() {
        this.szName = "";
        this.szData = "";
    }
    public SpinnerMyData(final String szName, final String szData) {
        this.szName = szName;
        this.szData = szData;
    }

    public String getData() {
        return this.szData;
    }

    @Override
    public String toString() {
        return this.szName;
    }
}
