/*
 * Plain data holder pairing a numeric effect type with its text label.
 */
package com.renlavio.clonervision;

public class VideoEffect {
    public int type;
    public String typestr;
}
