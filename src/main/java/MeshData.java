/**
 * Plain data holder for a mesh's radius, vertices, faces, colours and shades.
 */
public final class MeshData {

    public int radius;
    public int[] vertices;
    public byte[][] faces;
    public int[][] colors;
    public short[][] shades;
    public byte spriteId;
    public boolean attribute;
    
}
