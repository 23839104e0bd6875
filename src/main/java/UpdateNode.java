public abstract class UpdateNode {

    private static UpdateNode head;

    private UpdateNode next;

    public void onPulse(int i) {
    }

    public void onEvent(int i) {
    }

    public boolean isBusy() {
        return false;
    }

    public void onStart() {
    }

    public void update() {
    }

    /**
     * Prepends to a singly linked list, so updateAll visits the most recently registered node
     * first.
     */
    public static void register(UpdateNode node) {
        node.next = head;
        head = node;
    }

    public static void updateAll() {
        UpdateNode currentNode = head;

        while (currentNode != null) {
            currentNode.update();
            currentNode = currentNode.next;
        }
    }
}
