/*
 * Hands out sequential long ids starting from 0, or from the value last given to setId.
 */
package com.valvofen.paint.projectutils;

public class IncrementalIdGenerator {

    private long mId = 0;

    public void setId(long id) {
        mId = id;
    }

    /**
     * Returns the current value and then advances. For example, after setId(5), calls return 5,
     * then 6.
     */
    public long nextId() {
        long id = mId;
        mId++;

        return id;
    }

}
