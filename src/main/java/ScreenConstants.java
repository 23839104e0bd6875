/**
 * Half of GameCanvasBase.screenHeight, read once when this interface initializes.
 */
public interface ScreenConstants {
	int halfScreen = GameCanvasBase.screenHeight >> 1;
}
