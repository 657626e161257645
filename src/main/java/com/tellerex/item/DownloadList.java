/*
 * A bought book's id, title and file url, filled by Gson from the server's JSON.
 */
package com.tellerex.item;

public class DownloadList {

    private String id, title, url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
