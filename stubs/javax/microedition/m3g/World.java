// Stand-in for the M3G (JSR-184) scene root javax.microedition.m3g.World, which no registry
// serves. The canvases only hand a World on to Graphics3D.render; it holds no nodes.
package javax.microedition.m3g;

public class World {
}
