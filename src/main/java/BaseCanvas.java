/**
 * Superclass of GameCanvasBase. It has no members.
 */
public abstract class BaseCanvas {
}
