/*
 * Robolectric shadow of GLES20 that records what the text layer draws. Both records are static, so
 * tests compare before and after, or clear first.
 */
package ly.img.android.pesdk.backend.layer;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Robolectric's GLES20 that also records the quads drawn: vertex arrays in order, and draw calls. */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    static final List<float[]> pointers = new ArrayList<>();
    static volatile int draws;

    @Implementation
    protected static synchronized void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer buffer) {
        // Duplicating and rewinding reads every float from index 0 without moving the caller's
        // buffer position.
        FloatBuffer floats = ((FloatBuffer) buffer).duplicate();
        floats.position(0);
        float[] values = new float[floats.remaining()];
        floats.get(values);
        pointers.add(values);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws++;
    }
}
