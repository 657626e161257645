/*
 * Gson-filled reply to getEncryptFile: a status, the book file's url and a keyUser string.
 */
package com.tellerex.response;

public class BookUrlRp {

    private String status, book_file_url, keyUser;

    public String getStatus() {
        return status;
    }

    public String getBook_file_url() {
        return book_file_url;
    }

    public String getKeyUser() {
        return keyUser;
    }
}
