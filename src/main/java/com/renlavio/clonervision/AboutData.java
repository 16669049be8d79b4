package com.renlavio.clonervision;

/**
 * One row of the about list.
 */
public class AboutData {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
