package com.valvofen.paint.utils;

import java.io.Reader;

/**
 * The project files' JSON reader: Gson's streaming reader.
 */
public class JsonReader extends com.google.gson.stream.JsonReader {

    public JsonReader(Reader in) {
        super(in);
    }
}
