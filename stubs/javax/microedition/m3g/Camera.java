/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

public class Camera extends Object3D {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
