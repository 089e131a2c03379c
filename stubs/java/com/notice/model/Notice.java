package com.notice.model;

/**
 * Stand-in for the in-app notice library's notice (stubs/).
 */
public class Notice {
    private final int id;
    private String icon;
    private String title;
    private String content;
    private String time;
    private String link;

    public Notice(int id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    /** Base64 image data, or "" for none. */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
