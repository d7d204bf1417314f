package beldetia.marvin.modules.mprop;

/**
 * Values sampled on a regular 3D grid, as filled in by a grid importer.
 *
 */
public class VolumetricData {
    /** Number of grid points along each axis. */
    public int[] size = new int[3];
    /** Distance between neighbouring grid points along each axis. */
    public float[] step = new float[3];
    /** Position of the first grid point. */
    public float[] origo = new float[3];
    /** The grid values, indexed as in <code>size</code>. */
    public float[][][] grid;
}
