/**
 * Holder with no behaviour; every field is public.
 */
public final class MeshData {

    public int vertexCount;
    public int[] offsets;
    public byte[][] blockData;
    public int[][] lookupTable;
    public short[][] pairTable;
    public byte kind;
    public boolean visible;
    
}
