/*
 * Native part of com.valvofen.paint.utils.BitmapUtils. The pixels are read through the Bitmap's
 * own Java methods (getWidth, getHeight, getPixels), one row at a time, so the library needs
 * nothing but JNI.
 */
#include <jni.h>

typedef int (*RowVisitor)(const jint *row, jint width, jint y, void *state);

/* Calls visit for each row of the bitmap until it returns non-zero. */
static void forEachRow(JNIEnv *env, jobject bitmap, RowVisitor visit, void *state) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (width <= 0 || height <= 0) {
        return;
    }
    jintArray rowArray = (*env)->NewIntArray(env, width);
    for (jint y = 0; y < height; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, rowArray, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
        jint *row = (*env)->GetIntArrayElements(env, rowArray, NULL);
        int stop = visit(row, width, y, state);
        (*env)->ReleaseIntArrayElements(env, rowArray, row, JNI_ABORT);
        if (stop) {
            break;
        }
    }
    (*env)->DeleteLocalRef(env, rowArray);
}

typedef struct {
    jint left, top, right, bottom;
} Bounds;

static int growBounds(const jint *row, jint width, jint y, void *state) {
    Bounds *bounds = (Bounds *) state;
    for (jint x = 0; x < width; x++) {
        if (((unsigned int) row[x] >> 24) != 0) {
            if (bounds->left == -1 || x < bounds->left) bounds->left = x;
            if (x + 1 > bounds->right) bounds->right = x + 1;
            if (bounds->top == -1) bounds->top = y;
            bounds->bottom = y + 1;
        }
    }
    return 0;
}

static int findTransparent(const jint *row, jint width, jint y, void *state) {
    for (jint x = 0; x < width; x++) {
        if (((unsigned int) row[x] >> 24) < 255) {
            *(jboolean *) state = JNI_TRUE;
            return 1;
        }
    }
    return 0;
}

/*
 * Sets rect to the bounds of the pixels that are not fully transparent, right and bottom
 * exclusive, or all four edges to -1 when there are none.
 */
JNIEXPORT void JNICALL
Java_com_valvofen_paint_utils_BitmapUtils_getDirtyRect(JNIEnv *env, jclass clazz, jobject bitmap, jobject rect) {
    Bounds bounds = {-1, -1, -1, -1};
    forEachRow(env, bitmap, growBounds, &bounds);
    jclass rectClass = (*env)->GetObjectClass(env, rect);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rectClass, "left", "I"), bounds.left);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rectClass, "top", "I"), bounds.top);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rectClass, "right", "I"), bounds.right);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rectClass, "bottom", "I"), bounds.bottom);
}

/* True when any pixel's alpha is below 255. */
JNIEXPORT jboolean JNICALL
Java_com_valvofen_paint_utils_BitmapUtils_nativeHasTransparentPixels(JNIEnv *env, jclass clazz, jobject bitmap) {
    jboolean found = JNI_FALSE;
    forEachRow(env, bitmap, findTransparent, &found);
    return found;
}
