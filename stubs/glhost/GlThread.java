// Stand-in for the GLSurfaceView's GL thread, which never renders under Robolectric (there is no
// surface): it gives libGDX the stand-in GL, brings the surface up with a size (create, resize)
// and then draws one frame (posted runnables, input events, render) per call.
package glhost;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.khronos.opengles.GL10;

public final class GlThread {
    private final AndroidGraphics graphics;
    private final GL10 gl;

    public GlThread(AndroidApplication app, int width, int height) {
        graphics = (AndroidGraphics) app.getGraphics();
        Object standIn = StandInGl.create();
        gl = (GL10) standIn;
        graphics.setGL20((GL20) standIn);
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, width, height);
    }

    public void frame() {
        graphics.onDrawFrame(gl);
    }

    /**
     * Runs action (a pause or finish) while a daemon thread keeps drawing frames, since the
     * activity's pause waits for the GL thread to take it up on its next frame.
     */
    public void whileDrawing(Runnable action) throws InterruptedException {
        AtomicBoolean drawing = new AtomicBoolean(true);
        Thread thread = new Thread(() -> {
            while (drawing.get()) {
                graphics.onDrawFrame(gl);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GLThread");
        thread.setDaemon(true);
        thread.start();
        try {
            action.run();
        } finally {
            drawing.set(false);
            thread.join(2000);
        }
    }
}
