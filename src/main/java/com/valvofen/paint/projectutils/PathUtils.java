/*
 * Replays a serialized path string onto a PaintPath. Each command ends with ';': M and L take one
 * "x:y" point, and Q takes two points separated by a space. For example, "M1:2;L3.5:4;Q5:6 7:8;"
 * gives moveTo(1,2), lineTo(3.5,4) and quadTo(5,6,7,8).
 */
package com.valvofen.paint.projectutils;

import com.valvofen.paint.utils.PaintPath;

public class PathUtils {

    /**
     * Null or empty input does nothing. Text after the last ';' is never processed, so "M1:2;L3:4"
     * only moves.
     */
    public static final void processPathData(PaintPath path, String pathData) {
        if (pathData != null && !pathData.isEmpty()) {
            int operationStart = 0;
            int nextOperationPosition;

            while ((nextOperationPosition = pathData.indexOf(";", operationStart)) != -1) {
                // An empty segment, such as the one between ";;", reaches processPathAction as ""
                // and makes substring(0, 1) throw StringIndexOutOfBoundsException.
                String operation = pathData.substring(operationStart, nextOperationPosition);
                operationStart = nextOperationPosition + 1;

                processPathAction(path, operation);
            }
        }
    }

    /**
     * The first character picks the command, and any other letter is ignored.
     */
    private static final void processPathAction(PaintPath path, String action) {
        String actionName = action.substring(0, 1);

        if ("M".equals(actionName)) {
            processMoveToAction(path, action.substring(1));
        } else if ("L".equals(actionName)) {
            processLineToAction(path, action.substring(1));
        } else if ("Q".equals(actionName)) {
            processQuadToAction(path, action.substring(1));
        }


    }

    /**
     * Splits at the first colon. A missing colon throws from substring, and a malformed number
     * throws NumberFormatException from Float.valueOf.
     */
    private static final void processMoveToAction(PaintPath path, String actionCoordinates) {
        int indexOfDevider = actionCoordinates.indexOf(":");
        String x = actionCoordinates.substring(0, indexOfDevider);
        String y = actionCoordinates.substring(indexOfDevider + 1);

        path.moveTo(Float.valueOf(x), Float.valueOf(y));
    }

    private static final void processLineToAction(PaintPath path, String actionCoordinates) {
        int indexOfDevider = actionCoordinates.indexOf(":");
        String x = actionCoordinates.substring(0, indexOfDevider);
        String y = actionCoordinates.substring(indexOfDevider + 1);

        path.lineTo(Float.valueOf(x), Float.valueOf(y));
    }

    /**
     * Splits at the first space into the control point and the end point, the order quadTo
     * expects.
     */
    private static final void processQuadToAction(PaintPath path, String actionCoordinates) {
        int indexOfSpace = actionCoordinates.indexOf(" ");

        String firstPointCoordinates = actionCoordinates.substring(0, indexOfSpace);
        String secondPointCoordinates = actionCoordinates.substring(indexOfSpace + 1);

        int indexOfDevider = firstPointCoordinates.indexOf(":");
        String x1 = firstPointCoordinates.substring(0, indexOfDevider);
        String y1 = firstPointCoordinates.substring(indexOfDevider + 1);

        indexOfDevider = secondPointCoordinates.indexOf(":");
        String x2 = secondPointCoordinates.substring(0, indexOfDevider);
        String y2 = secondPointCoordinates.substring(indexOfDevider + 1);

        path.quadTo(Float.valueOf(x1), Float.valueOf(y1), Float.valueOf(x2), Float.valueOf(y2));
    }

}
