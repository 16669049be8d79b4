package com.renlavio.clonervision;

/**
 * One recorded file in the list Utils saves as JSON. The full path is path + name, so path ends
 * with a separator; the thumbnail is thumbPath + name + ".png".
 */
public class Files {
    private int type;        // 0 video, 1 image (snapshot or GIF)
    private String path;
    private String name;
    private long size;       // bytes
    private String uuid;
    private int length;      // seconds, 0 for images
    private boolean check;   // selected in the file browser
    private String thumbPath;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
}
