// Stand-in for Jira's API.
package com.atlassian.jira.avatar;

public class Selection {

    private final int topLeftX;
    private final int topLeftY;
    private final int width;
    private final int height;

    public Selection(int topLeftX, int topLeftY, int width, int height) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.width = width;
        this.height = height;
    }

    public int getTopLeftX() {
        return topLeftX;
    }

    public int getTopLeftY() {
        return topLeftY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
