/*
 * Gson-filled reply to getMyBook: a status and the bought books, left null if the JSON has no
 * bookLists.
 */
package com.tellerex.response;

import com.tellerex.item.DownloadList;

import java.util.List;

public class MyBookBuy {

    private String status;
    private List<DownloadList> bookLists;

    public String getStatus() {
        return status;
    }

    public List<DownloadList> getBookLists() {
        return bookLists;
    }
}
