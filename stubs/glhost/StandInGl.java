// Stand-in for the device's OpenGL ES 2.0 driver (libGDX's GL20 and the renderer's GL10): it hands
// out fresh object ids, reports shaders compiled, programs linked and framebuffers complete, names
// itself "OpenGL ES 2.0", and draws nothing.
package glhost;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

public final class StandInGl implements InvocationHandler {
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** A GL that is both GL20 and GL10, as AndroidGraphics takes it. */
    public static Object create() {
        return Proxy.newProxyInstance(StandInGl.class.getClassLoader(), new Class<?>[] {GL20.class, GL10.class}, new StandInGl());
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(StandInGl.class.getClassLoader(), new Class<?>[] {GL10.class}, new StandInGl());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenBuffer": case "glGenTexture": case "glGenFramebuffer": case "glGenRenderbuffer":
            case "glCreateShader": case "glCreateProgram":
                return nextId.getAndIncrement();
            case "glGenBuffers": case "glGenTextures": case "glGenFramebuffers": case "glGenRenderbuffers":
                int n = (Integer) args[0];
                if (args[1] instanceof IntBuffer) {
                    IntBuffer ids = (IntBuffer) args[1];
                    for (int i = 0; i < n; i++) ids.put(ids.position() + i, nextId.getAndIncrement());
                } else {
                    for (int i = 0; i < n; i++) ((int[]) args[1])[(Integer) args[2] + i] = nextId.getAndIncrement();
                }
                return null;
            case "glGetShaderiv": case "glGetProgramiv":
                int pname = (Integer) args[1];
                // Every shader and program reports success here, whatever its source, whereas a
                // real OpenGL ES driver compiles and links it and can report failure.
                if (pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS) {
                    IntBuffer status = (IntBuffer) args[2];
                    status.put(status.position(), GL20.GL_TRUE);
                }
                return null;
            case "glCheckFramebufferStatus":
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            case "glGetString":
                // Extensions read as an empty list here, whereas a real driver returns the
                // extensions it supports.
                return (Integer) args[0] == GL20.GL_EXTENSIONS ? "" : "OpenGL ES 2.0 stand-in";
            default:
                Class<?> type = method.getReturnType();
                if (type == String.class) return "";
                if (type == int.class) return 0;
                if (type == boolean.class) return false;
                if (type == float.class) return 0f;
                return null;
        }
    }
}
