// Stand-in for the device's javax.microedition.khronos.egl.EGLContext: the real one hands out the
// native EGLImpl, which can't load on the host. getEGL() here gives an EGL10 for one display that
// reports one RGBA8888 config with a 16-bit depth buffer, which is what libGDX's setup asks about.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };
    private static final EGLContext CURRENT = new EGLContextImpl(1);
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay": return DISPLAY;
                    case "eglGetCurrentContext": return CURRENT;
                    case "eglGetError": return EGL10.EGL_SUCCESS;
                    case "eglInitialize":
                        int[] version = (int[]) args[1];
                        if (version != null) { version[0] = 1; version[1] = 0; }
                        return true;
                    case "eglChooseConfig":
                        EGLConfig[] configs = (EGLConfig[]) args[2];
                        if (configs != null && configs.length > 0 && (Integer) args[3] > 0) configs[0] = CONFIG;
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        int attribute = (Integer) args[2];
                        ((int[]) args[3])[0] = attribute == EGL10.EGL_DEPTH_SIZE ? 16
                                : attribute >= EGL10.EGL_ALPHA_SIZE && attribute <= EGL10.EGL_RED_SIZE ? 8 : 0;
                        return true;
                    default:
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
