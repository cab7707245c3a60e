// Stand-in for Android's com.google.android.gles_jni.EGLContextImpl: the real one builds a native
// GLImpl, which can't load on the host. This one keeps the context handle and gives the stand-in GL.
package com.google.android.gles_jni;

import glhost.StandInGl;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return StandInGl.gl10();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
