/*
 * Draws a textured, lit cube with M3G that spins and drifts toward and away from the camera. The
 * constructor builds every scene object once: the texture comes from an M3G-loadable byte array,
 * and the background only exists for a non-negative colour. Each draw call binds the given
 * Graphics, renders one frame, then moves the angle and depth forward, so repeated calls animate
 * the cube.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class CubeRenderer
{
    private Graphics3D renderer;
    private Camera camera;
    private Light light;
    private Transform transform;
    private Background background;
    private VertexBuffer vertexBuffer;
    private IndexBuffer indexBuffer;
    private Appearance appearance;
    /**
     * Added to depth on each frame; its sign flips at the ends of the 20 to 30 range.
     */
    private float bobStep;
    private float depth;
    /**
     * Grows by one per frame; the cube turns twice this many degrees about x and three times about
     * y.
     */
    private float angle;
    
    public CubeRenderer(final byte[] textureData, final int backgroundColor) {
        this.bobStep = 0.1f;
        this.depth = 25.0f;
        this.renderer = Graphics3D.getInstance();
        (this.camera = new Camera()).setPerspective(60.0f, 0.75f, 1.0f, 100.0f);
        (this.light = new Light()).setMode(130);
        this.light.setColor(16777200);
        this.light.setIntensity(0.5f);
        this.transform = new Transform();
        // Twenty-four vertices, four per face, spanning -5 to 5 on each axis; a face's corners are
        // not shared with other faces, so each can carry its own normal and texture coordinates.
        final short[] positions = { 5, 5, 5, -5, 5, 5, 5, -5, 5, -5, -5, 5, -5, 5, -5, 5, 5, -5, -5, -5, -5, 5, -5, -5, -5, 5, 5, -5, 5, -5, -5, -5, 5, -5, -5, -5, 5, 5, -5, 5, 5, 5, 5, -5, -5, 5, -5, 5, 5, 5, -5, -5, 5, -5, 5, 5, 5, -5, 5, 5, 5, -5, 5, -5, -5, 5, 5, -5, -5, -5, -5, -5 };
        final VertexArray positionArray;
        (positionArray = new VertexArray(positions.length / 3, 3, 2)).set(0, positions.length / 3, positions);
        // One unit normal per face, repeated for its four vertices, with 127 and -127 as the byte
        // forms of plus and minus one.
        final byte[] normals = { 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, Byte.MAX_VALUE, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0 };
        final VertexArray normalArray;
        (normalArray = new VertexArray(normals.length / 3, 3, 1)).set(0, normals.length / 3, normals);
        // The coordinates run 0 to 8 and are scaled by 0.125 below, so 4 becomes 0.5 in the
        // texture.
        final short[] texCoords = { 0, 4, 2, 4, 0, 0, 2, 0, 2, 4, 4, 4, 2, 0, 4, 0, 4, 4, 6, 4, 4, 0, 6, 0, 6, 4, 8, 4, 6, 0, 8, 0, 0, 8, 2, 8, 0, 4, 2, 4, 2, 8, 4, 8, 2, 4, 4, 4 };
        final VertexArray texCoordArray;
        (texCoordArray = new VertexArray(texCoords.length / 2, 2, 2)).set(0, texCoords.length / 2, texCoords);
        // Six strips of four indices each, so each face is two triangles taken from consecutive
        // vertices.
        final int[] stripLengths = { 4, 4, 4, 4, 4, 4 };
        (this.vertexBuffer = new VertexBuffer()).setPositions(positionArray, 1.0f, null);
        this.vertexBuffer.setNormals(normalArray);
        this.vertexBuffer.setTexCoords(0, texCoordArray, 0.125f, null);
        this.indexBuffer = new TriangleStripArray(0, stripLengths);
        this.appearance = new Appearance();
        final Material material;
        (material = new Material()).setColor(8192, 16777215);
        material.setShininess(32.0f);
        this.appearance.setMaterial(material);
        final PolygonMode polygonMode;
        (polygonMode = new PolygonMode()).setPerspectiveCorrectionEnable(this.isPerspectiveSupported());
        this.appearance.setPolygonMode(polygonMode);
        // If the texture data cannot be loaded, the trace is printed and the cube is drawn with
        // its material only.
        try {
            final Texture2D texture2D;
            (texture2D = new Texture2D((Image2D)Loader.load(textureData, 0)[0])).setFiltering(210, 210);
            texture2D.setWrapping(240, 240);
            texture2D.setBlending(224);
            this.appearance.setTexture(0, texture2D);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        if (backgroundColor >= 0) {
            (this.background = new Background()).setColor(backgroundColor);
        }
    }
    
    private boolean isPerspectiveSupported() {
        return ((Boolean)Graphics3D.getProperties().get("supportPerspectiveCorrection")).booleanValue();
    }
    
    public final void draw(final Graphics graphics) {
        this.renderer.bindTarget(graphics, false, 12);
        if (this.background != null) {
            this.renderer.clear(this.background);
        }
        this.transform.setIdentity();
        // The camera sits on the z axis at 50 minus depth, so with depth 25 it is 25 units from
        // the cube at the origin.
        this.transform.postTranslate(0.0f, 0.0f, 50.0f - this.depth);
        this.renderer.setCamera(this.camera, this.transform);
        this.renderer.resetLights();
        // The light uses the camera's transform, so it sits at the camera.
        this.renderer.addLight(this.light, this.transform);
        this.transform.setIdentity();
        this.transform.postRotate(this.angle * 2.0f, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(this.angle * 3.0f, 0.0f, 1.0f, 0.0f);
        this.renderer.render(this.vertexBuffer, this.indexBuffer, this.appearance, this.transform);
        this.renderer.releaseTarget();
        ++this.angle;
        this.depth += this.bobStep;
        // Depth reverses only after passing a bound while moving toward it. From 25 at step 0.1 it
        // climbs just past 30, then falls just below 20.
        if ((this.depth > 30.0f && this.bobStep > 0.0f) || (this.depth < 20.0f && this.bobStep < 0.0f)) {
            this.bobStep = -this.bobStep;
        }
    }
}
