/*
 * Callback a list row uses to report a tap with its book's details.
 */
package com.tellerex.interfaces;

public interface OnClick {

    void position(int position, String type, String id, String subId, String title, String fileType, String fileUrl, String otherData);
}
