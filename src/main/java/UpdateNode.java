public abstract class UpdateNode {

    private static UpdateNode head;

    private UpdateNode next;

    public void setVolume(int volume) {
    }

    public void setLoopCount(int count) {
    }

    public boolean isPlaying() {
        return false;
    }

    public void play() {
    }

    public void stop() {
    }

    /**
     * Prepends to a singly linked list, so stopAll visits the most recently registered node
     * first.
     */
    public static void register(UpdateNode node) {
        node.next = head;
        head = node;
    }

    public static void stopAll() {
        UpdateNode currentNode = head;

        while (currentNode != null) {
            currentNode.stop();
            currentNode = currentNode.next;
        }
    }
}
