/*
 * Mutable label and value pair held in two public fields.
 */
package kr.co.tordevex.myps2.utilsmy;

public class ToggleItem {
    public String label;
    public String value;

    public ToggleItem(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
