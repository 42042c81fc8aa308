/* Stand-in for the M3G renderer (JSR-184), which MicroEmulator lacks: the members CubeRenderer calls, drawing nothing. */
package javax.microedition.m3g;

public class Loader {
    /** Decodes no M3G file: the texture is left out. */
    public static Object3D[] load(byte[] data, int offset) throws java.io.IOException {
        throw new java.io.IOException("M3G files are not supported by this stand-in");
    }
}
