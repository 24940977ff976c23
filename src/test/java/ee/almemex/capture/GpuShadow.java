package ee.almemex.capture;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A GPU for the JVM: the texture size query (ViewUtils.getMaxTextureSize) answers 4096. */
@Implements(GLES10.class)
public class GpuShadow {
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
            params[offset] = 4096;
        }
    }
}
