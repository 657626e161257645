/*
 * Declares two form-encoded POSTs to the one api endpoint, which the method_name field tells
 * apart: the user's bought books and one book's file reply.
 */
package com.tellerex.rest;

import com.tellerex.response.*;

import retrofit2.Call;
import retrofit2.http.*;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("api")
    Call<MyBookBuy> getMyBook(@Field("method_name") String methodName, @Field("user_id") String userId);

    @FormUrlEncoded
    @POST("api")
    Call<BookUrlRp> getEncryptFile(@Field("book_id") String bookId, @Field("user_id") String userId, @Field("method_name") String methodName);
}
