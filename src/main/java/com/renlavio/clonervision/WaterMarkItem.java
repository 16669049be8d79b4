/*
 * Plain data holder for one watermark entry: type, label, text, picture string and orientation.
 */
package com.renlavio.clonervision;

public class WaterMarkItem {
    public int type;
    public String typestr;
    public String watermarktext;
    public String watermarkpic;
    public int orientation;
}
