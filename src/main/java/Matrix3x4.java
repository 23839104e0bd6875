public final class Matrix3x4 {

    /**
     * Twelve ints filled in stream order by readFrom, and null after clear.
     */
    public int[] values = new int[12];

    /**
     * 스트림에서 12개의 값을 순서대로 읽어온다.
     *
     * @param r DataReader
     * @return 값이 채워진 자기 자신 (체이닝용)
     */
    public final Matrix3x4 readFrom(DataReader r) {
        for (int i = 0; i < values.length; i++) {
            values[i] = r.readInt();
        }
        return this;
    }

    /**
     * 배열 참조를 해제한다.
     */
    public final void clear() {
        values = null;
    }
}
