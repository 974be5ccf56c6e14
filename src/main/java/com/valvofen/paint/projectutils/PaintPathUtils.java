/*
 * Writes one painted path as a JSON object with one-letter keys: "a" for the path id, "b" for its
 * style id and "c" for its coordinate string.
 */
package com.valvofen.paint.projectutils;

import com.valvofen.paint.utils.JsonWriter;

import java.io.IOException;

public class PaintPathUtils {

    private static final String ID = "a";
    private static final String STYLE_ID = "b";
    private static final String COORDS =  "c";

	/**
	 * The writer must be at a point where a value is allowed, such as inside an array.
	 */
	public static final void writePaintPath(long id, long configId, String coords, JsonWriter writer) throws IOException {
		writer.beginObject();
        writer.name(ID).value(id);
        writer.name(STYLE_ID).value(configId);
        writer.name(COORDS).value(coords);
        writer.endObject();
	}

}
