/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public void setColor(int argb) {
        color = argb;
    }
}
