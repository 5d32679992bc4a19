package com.calnovo.customer.models;

import com.google.gson.Gson;

/**
 * A database row that stores an object as JSON text. DatabaseHelper writes and reads the text
 * with the shared gson.
 */
public interface IJson {

    Gson gson = new Gson();

    String getData();
}
