/*
 * Declares only an empty nested listener interface, with no methods or behavior.
 */
package com.valvofen.paint.utils;

public class TouchProcessor {
    public static interface TouchProcessorListener {
        
    }
}
