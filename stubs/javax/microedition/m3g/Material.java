/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

public class Material extends Object3D {
    public void setColor(int target, int argb) {
    }

    public void setShininess(float shininess) {
    }
}
