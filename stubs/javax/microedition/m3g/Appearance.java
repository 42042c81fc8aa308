/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setMaterial(Material material) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
