/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

public class IndexBuffer extends Object3D {
}
