package com.valvofen.paint.utils;

import java.io.Writer;

/**
 * The project files' JSON writer: Gson's streaming writer.
 */
public class JsonWriter extends com.google.gson.stream.JsonWriter {

    public JsonWriter(Writer out) {
        super(out);
    }
}
