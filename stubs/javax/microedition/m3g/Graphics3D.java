/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();
    private Graphics target;

    public static Graphics3D getInstance() {
        return instance;
    }

    /**
     * This stub reports only this one property; M3G's getProperties also lists others, such as
     * maxLights.
     */
    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("supportPerspectiveCorrection", Boolean.FALSE);
        return properties;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    /** Fills the bound target with the background colour; the scene itself is not drawn. */
    public void clear(Background background) {
        target.setColor(background.color);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
    }

    public int addLight(Light light, Transform transform) {
        return 0;
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void releaseTarget() {
        target = null;
    }
}
