/**
 * Holds the game's shared state in static fields, plus per-scene camera and drawing state, for a
 * pseudo-3D track game whose concrete scenes supply update and onTick. followCamera and updateView
 * move the camera toward a point behind the followed target and derive the yaw terms (cosA, sinA)
 * and pitch terms (viewScale, viewTilt). project and updateObjectVertices then use those terms to
 * bring points into view space. renderScene walks the gridVerts slice ring from far to near,
 * filling road bands, drawing roadside models through drawEffect and drawFaces, and drawing
 * renderList objects as they clear each slice's depth test. Key handlers turn key codes into bit
 * masks in pressedKeys and heldKeys, which handleMenuInput (the cheat menu) and steerPlayer read.
 * findNearestSlice, constrainPlayer and onLanded share the scratch vectors to keep entities on the
 * track and on the ground.
 */
public abstract class GameState {

	public static int stage;
	/**
	 * Set to 3 by enterPlayState, 2 by enterMenuState and 0 by onPause.
	 */
	public static int screenMode = 0;
	/**
	 * Upper bound for cheat menu row 4, and the divisor that splits killXpTotal into XP per kill.
	 */
	public static byte maxEnemiesKilled;
	public static byte maxDataCollected;
	public static byte ammoCount;
	public static byte healthRegen;
	public static int playerLevel = 1;
	public static int kills;
	public static int[] levelRecords;
	public static int experience;
	public static int score;
	public static int upgradeCost;
	public static short killXp;
	public static byte levelKills;
	public static short fragmentXp;
	public static byte levelFragments;
	public static byte[] tileData;
	public static boolean running = true;
	public static short mainMissionXp;
	public static int fragmentsCollected;
	public static int phase;
	/**
	 * Indexed by stage - 1, except that stage 7 marks entry 8 and stage 9 marks entry 6 when the
	 * cheat menu ends a level.
	 */
	public static boolean[] sideMissionsByLevel;
	public static boolean sideMissionDone;
	public static short sideMissionXp;
	public static boolean muted;
	public static boolean soundOn;
	public static int shakeAmount;
	public static boolean paused;
	public static byte minLevel;
	public static byte maxLevel;
	public static boolean[] visitedLevels;
	public static short rank;
	public static int alertY;
	public static boolean upgradeAvailable;
	public static String statusText;
	public static short killXpTotal;
	public static boolean cheatSideMissionDone;
	public static boolean needsRedraw;
	/**
	 * Mask of the most recent key press only, from keyToMask. handleMenuInput clears it once it
	 * has acted, so each press is handled once.
	 */
	public static int pressedKeys;
	/**
	 * OR of the masks of all keys still held. onKeyReleased clears bits, and resetKeys clears
	 * everything.
	 */
	public static int heldKeys;
	/**
	 * While true, both key handlers return at once, so presses and releases in that time are lost.
	 */
	public static boolean inputLocked = false;
	/**
	 * Nonzero means a command is waiting; isPendingExit reports it and onReset clears it.
	 */
	public static int pendingCommand;
	public static int lastCommand;
	/**
	 * Set by keys 13 and 15 and by enterPlayState, and cleared by enterMenuState. While it is set,
	 * isPendingExit skips onTick.
	 */
	public static boolean resetPending;
	public static int pitch;
	public static int burstCount;
	public static int viewWidth;
	public static int viewHeight;
	public static Painter graphics;
	/**
	 * Fractions of 1.0 in 16.16. thresholdLow is the band above the ground within which
	 * constrainPlayer and onLanded set an object onto it.
	 */
	public static final int thresholdHigh = FixedMath.percent(65536, 95);
	public static final int thresholdMid = FixedMath.percent(65536, 90);
	public static final int thresholdLow = FixedMath.percent(65536, 5);
	public int currentSpeed = 4;
	public static byte yawAngle;
	public static int shotCooldown;
	public static int totalXp;
	public static int followDistance;
	public static int horizon;
	public static int nearPlane;
	public static int followHeight;
	public static int eyeHeight;
	public static int roadWidth;
	public static int roadHeight;
	public static int heightOffset;
	public static int horizonDepth;
	public static int farFade;
	/**
	 * Cap on how far updateView moves the camera in one call when horizonEffect is null.
	 */
	public static int farClip = 10000;
	public static int centerX;
	public static int centerY;
	/**
	 * 16.16 factor applied by screenX, screenY and screenDelta. renderScene also uses it to pick
	 * the road sprite for a row.
	 */
	public static int projectionScale;
	public static int startX;
	public static int startY;
	/**
	 * Size of the gridVerts ring and of sliceScales. Every slice number is reduced modulo this
	 * value before it is used as an index.
	 */
	public static int segmentCount;
	public static int sliceLength;
	public static int viewDistance;
	public static int[] segmentOrder;
	/**
	 * Lateral half-width of the track. constrainPlayer compares the ship's sideways offset with it
	 * and with 80, 90 and 95 percent of it.
	 */
	public static int fovLimit;
	/**
	 * In auto-steer mode, constrainPlayer clamps the sideways offset to plus or minus this value.
	 */
	public static int cameraDistance;
	public static int turnRate;
	public static int climbRate;
	public static final int[] weaponSlots = {4, 5, 6, 7, 8};
	public static byte[] spriteData;
	public static byte[] tileSet;
	public static short[] lineWidths;
	public static byte[] paletteA;
	public static short[] paletteB;
	public static byte[] pathFlags;
	public static byte[] objectTypes;
	public static byte[] objectFlags;
	public static byte[] effectTypes;
	public static int slicesAhead;
	public static int slicesBehind;
	public static int frameTimer;
	public static int baseHeight;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int rangeLimit;
	public static int alphaLevel;
	public static int loopLength;
	public static int viewLength;
	public static int finishSlice;
	public static int currentSlice;
	public static long seed;
	public static int sparkCount;
	public static int levelsGained;
	public static int upgradePoints;
	public static int gravity;
	public static int[] depthBuffer;
	public static int[] xpThresholds;
	public static byte[] abilityLevels;
	public static byte[] levelIds;
	public static byte[] upgradeCosts;
	public static boolean mainMissionDone;
	public static boolean levelAlreadyDone;
	/**
	 * Index of the current weapon. It selects HUD images 6 + n and 20 + n and indexes
	 * reloadTotals, so it must stay in 0 to 4.
	 */
	public static int reloadTimer = 0;
	public static int reloadRemaining = 0;
	public static int comboCount = 0;
	public int baseReloadRate = 10;
	public static int walkSpeed;
	public static final int[] reloadRate = new int[5];
	public static final int[] reloadTotals = new int[5];
	public static final int[] recoilOffsets = new int[3];
	public static int frameCount;
	public static long startTime;
	public static int elapsedTime;
	public static int shakeTimer;
	public static TrackScene gameLoop = null;
	public static final Vector3 aimPoint = new Vector3();
	public static final Vector3 tmpVecB = new Vector3();
	/**
	 * Copy of the followed point. followCamera pulls it back along the direction while recoil is
	 * positive.
	 */
	public final Vector3 followTarget = new Vector3();
	public final Vector3 followDirection = new Vector3();
	/**
	 * World position of the camera. updateView writes it; project, depthAlong and
	 * updateObjectVertices subtract it.
	 */
	public final Vector3 cameraPos = new Vector3();
	/**
	 * Smoothed offset from followTarget to the camera. updateView moves it toward the resting
	 * offset by a bounded step each call, and resetCameraOffset places it there at once.
	 */
	public final Vector3 cameraOffset = new Vector3();
	public final Vector3 viewDirection = new Vector3();
	/**
	 * Scratch vertex array. updateObjectVertices writes one entry per model vertex and drawIcon
	 * uses entries 0 and 1, so it must hold at least the largest vertex count drawn.
	 */
	public Vector3[] projectedVerts;
	/**
	 * 16.16 pull-back distance. followCamera lowers it by 6553 (about 0.1) per call down to 0.
	 */
	public int recoil;
	/**
	 * Lowers the resting camera height by the full value and the eye height by a quarter of it.
	 * followCamera lowers it by 3276 per call.
	 */
	public int lift;
	public int horizonY;
	/**
	 * renderFloor tiles this image across the row at baseY. When it is null, renderFloor draws
	 * nothing and updateView leaves floorScroll alone.
	 */
	public Image2 skyImage;
	public Image2 defaultSkyImage;
	/**
	 * Tiled by renderFloor along the row at wallY, scrolled by wallScroll. When it is null,
	 * wallScroll stays fixed.
	 */
	public Image2 groundImage;
	public Image2 defaultGroundImage;
	public int wallOffset;
	public int floorTileWidth;
	public int wallTileWidth;
	public static short[] floorRowOffsets;
	public static short[] wallRowOffsets;
	/**
	 * 16.16 scroll offset, kept in [0, floorTileWidth) by updateView; its integer part is the
	 * pixel shift in renderFloor.
	 */
	public int floorScroll;
	public int wallScroll;
	public MeshData currentModel;
	/**
	 * Band fill colours indexed by the slice's distance in renderScene. Entry 0 is used for the
	 * nearest slices, and the last entry for every slice further away than the array covers.
	 */
	public int[] roadsideColors;
	/**
	 * Scroll step per updateView call. The index grows with the camera's catch-up distance, so a
	 * faster camera scrolls the floor faster.
	 */
	public int[] floorSpeeds;
	public int[] wallSpeeds;
	public int sliceCount;
	public Image2 backgroundImage;
	public static Image2 statusIcon;
	public static Image2 progressFrame;
	public static Image2 progressFull;
	public static int progressMax;
	public static int progressHeight;
	public static int progressTotal;
	/**
	 * Road sprites indexed by row depth in renderScene, which caps the index at 145.
	 */
	public Image2[] roadSprites;
	public Matrix3x4[] segments;
	public int viewLeft;
	public int viewTop;
	public int viewRight;
	public int viewBottom;
	/**
	 * Cosine and sine of the view heading in the ground plane. updateView gets them by dividing
	 * viewDirection's x and y by its horizontal length.
	 */
	public int cosA;
	public int sinA;
	/**
	 * Negated z of the view direction. With viewScale it forms the pitch rotation in project, and
	 * it scales horizonDepth into horizonY.
	 */
	public int viewTilt;
	public int viewScale;
	public static int freezeTimer;
	public static int endTimer;
	public static int startDelay;
	/**
	 * Ring of per-slice vertex sets. Entry 0 is the world track point and entry 2 its direction (x
	 * and y as heading, z as slope). Entry 1's y is a view depth. Entry 3 is the projected centre:
	 * its x and z go to screenX and screenY, and its y is used as depth.
	 */
	public static Vector3[][] gridVerts;
	/**
	 * Per-slice scale for roadside model vertices and for the icon size in drawIcon, indexed like
	 * gridVerts.
	 */
	public int[] sliceScales;
	/**
	 * minSlice and maxSlice bound the walk in findNearestSlice. renderScene draws from maxSlice
	 * down toward startSlice.
	 */
	public static int minSlice;
	public static int startSlice;
	public static int endSlice;
	public static int maxSlice;
	public static int firstVisible;
	public static int lastVisible;
	/**
	 * Roadside effect descriptors. Each is active only for slices inside its inclusive
	 * [startSlice, endSlice] range, as isEffectActive tests.
	 */
	public SpriteData leftLine;
	public SpriteData topLine;
	public SpriteData rightLine;
	public SpriteData bottomLine;
	public SpriteData sideA;
	public SpriteData sideB;
	public SpriteData iconEffect;
	public SpriteData extraEffect;
	public SpriteData horizonEffect;
	/**
	 * Slot 1 holds scenery from buildObjects and slot 2 holds enemies from buildEnemies. Each call
	 * replaces its slot with a new array.
	 */
	public Entity[][] objectsByType;
	public SpriteData[] effects;
	public SpawnPoint[] spawnPoints;
	public byte lightLevel;
	public byte lightMax = 4;
	/**
	 * tableInts[38][0] is the XP per collected fragment in the cheat menu.
	 */
	public static int[][] tableInts;
	public static byte[][] tableBytes;
	public static short[][] tableShorts;
	/**
	 * renderScene consumes it from the last index toward 0, so its order must match the
	 * far-to-near slice walk.
	 */
	public static ObjectList renderList;
	public static ObjectList activeEntities;
	public static ObjectList survivingEntities;
	public static Boss player;
	/**
	 * Used by steerPlayer as the half-width of the allowed lateral position. constrainPlayer sets
	 * it between 70 and 140 depending on how close the ship is to the edge.
	 */
	public static int cameraTilt;
	public static int holdCounter;
	public Unit primaryShot;
	public Unit secondaryShot;
	public BossActor sparkEffect;
	public Unit aimTarget;
	/**
	 * Largest vertex count seen by readModelVersioned.
	 */
	public static int maxVertices;
	public static int skyColor;
	public static int fogColor;
	public static int groundColor;
	public static int[] skyColors;
	public static int[] groundColors;
	/**
	 * immortal and oneLife are toggled by keys 'D' and 'U' in onCheatKey; cheatMenu is toggled by
	 * 'f'.
	 */
	public static boolean immortal = false;
	public static boolean oneLife = false;
	public static boolean cheatMenu = false;
	/**
	 * Selected row of the cheat menu, clamped to 0 through menuLabels.length - 1.
	 */
	public static int cursorIndex;
	/**
	 * First row drawn by renderMenu. handleMenuInput moves it to keep the cursor on screen.
	 */
	public static int scrollOffset;
	/**
	 * Last row renderMenu fitted on screen. -1 until the first draw, and while it is -1, moving
	 * down never scrolls.
	 */
	public static int lastDrawnRow;

	/**
	 * Row order matches menuValues and the cases in handleMenuInput and getMenuValueText.
	 * renderMenu also compares two of these labels by reference.
	 */
	public static final String[] menuLabels = { 
			"GAME END", 
			"EXP HAS", 
			"EXP NEW", 
			"EXP MUL",
			"ENEMIES KILLED", 
			"DATA COLLECTED", 
			"SECONDARY OBJECTIVE", 
			"AHCIE MUL", 
			"ACHIE 0", 
			"ACHIE 1", 
			"ACHIE 2", 
			"ACHIE 3" };

	// 作弊選單各項目的數值
	public static final int[] menuValues = new int[12];static {
		// Row 3 is the step that rows 1 and 2 move by per press. Rows 8 to 11 start at these
		// values but step by row 4's value in handleMenuInput.
		menuValues[2] = 10;
		menuValues[3] = 1;
		menuValues[7] = 5;
		menuValues[8] = 5;
		menuValues[9] = 25;
		menuValues[10] = 50;
		menuValues[11] = 100;
	}

	/**
	 * Returned by trackPoint, so callers must copy it before calling trackPoint again.
	 */
	private static Vector3 tmpTrackPoint = new Vector3(); // 暫存向量 A
	private static Vector3 tmpSideDir = new Vector3(); // 暫存向量 B
	public static int tickCount;
	/**
	 * Shared by findNearestSlice, constrainPlayer, onLanded and updateView, so none of these may
	 * run while another is in progress.
	 */
	public static final Vector3 scratchA = new Vector3();
	public static final Vector3 scratchB = new Vector3();
	public static final Vector3 scratchC = new Vector3();
	public static final Vector3 scratchD = new Vector3();
	/**
	 * -1 means nothing is queued. queueMusic sets it and playQueuedMusic consumes it.
	 */
	public static int pendingMusic = -1;

	public abstract void update();

	/* ---------- 地圖渲染 ---------- */

	public static final int screenX(final int n) { return centerX + (FixedMath.mul(n, projectionScale) >> 16); } // 說明：投影後螢幕 X 座標
	/**
	 * The sign is flipped, so a larger n moves up the screen.
	 */
	public static final int screenY(final int n) { return centerY - (FixedMath.mul(n, projectionScale) >> 16); } // 說明：投影後螢幕 Y 座標
	public static final int screenDelta(final int n) { return FixedMath.mul(n, projectionScale) >> 16; } // 說明：距離投影為屏幕尺寸

	//頂點轉換到攝影機座標
	public final void project(final Vector3 src, final Vector3 dst) {
		dst.set(src); // 取頂點
		dst.subtract(cameraPos); // 扣除攝影機位置
		// Yaw rotation: ry becomes the distance along the view heading (cosA, sinA) and rx the
		// sideways offset.
		final int rx = FixedMath.mul(dst.x, sinA) - FixedMath.mul(dst.y, cosA); // 取旋轉後 X
		final int ry = FixedMath.mul(dst.x, cosA) + FixedMath.mul(dst.y, sinA); // 取旋轉後 Y
		final int rz = dst.z; // 取旋轉後 Z
		dst.x = rx; // 儲存 X 座標
		// Pitch rotation with viewScale and viewTilt. y ends as depth and z as height, and no
		// perspective divide is applied here.
		dst.y = FixedMath.mul(ry, viewScale) - FixedMath.mul(rz, viewTilt); // 儲存 Y 座標
		dst.z = FixedMath.mul(ry, viewTilt) + FixedMath.mul(rz, viewScale); // 儲存 Z 座標
	}

	/** 點相對攝影機位置沿指定方向的投影長度 */
	public final int depthAlong(final Vector3 v, final int dirX, final int dirY) {
		// Only the horizontal offset is used, so height never affects the result. renderScene
		// compares these values with the slice depth.
		final int dx = v.x - cameraPos.x;
		final int dy = v.y - cameraPos.y;
		return FixedMath.mul(dx, dirX) + FixedMath.mul(dy, dirY);
	}

	//物件
	public final void updateObjectVertices(final Entity entity, final Vector3[] verts) {
		// viewPos.y is the depth and must not be zero. The scale is horizon/depth, so an
		// object at twice the horizon depth is drawn at half size.
		final int scale = FixedMath.div(horizon, entity.viewPos.y);

		// The object's own screen anchor uses the same scale. updateFacing later reads
		// screenPos.x.
		entity.screenPos.x = FixedMath.mul(scale, entity.viewPos.x);
		entity.screenPos.z = FixedMath.mul(scale, entity.viewPos.z);

		switch (entity.kind) { // 依物件種類呼叫對應轉換
		// Full models: each flat x,y,z triple is moved into camera space with the same yaw and
		// pitch as project, done inline for each vertex.
		case 0: // 類型 0：多邊形模型
			Creature polygon = (Creature) entity;
			final int vertexNum = polygon.vertices.length / 3; // 取頂點數量

			for (int ix = 0; ix < vertexNum; ix++) { // 遍歷頂點索引
				int
				x = polygon.vertices[ix * 3] + polygon.position.x - cameraPos.x, // 取 X 相對攝影機
				y = polygon.vertices[ix * 3 + 1] + polygon.position.y - cameraPos.y, // 取 Y 相對攝影機
				z = polygon.vertices[ix * 3 + 2] + polygon.position.z - cameraPos.z, // 取 Z 相對攝影機

				rx = FixedMath.mul(x, sinA) - FixedMath.mul(y, cosA), // 計算旋轉後 X
				ry = FixedMath.mul(x, cosA) + FixedMath.mul(y, sinA), // 計算旋轉後 Y
				rz = z; // 計算旋轉後 Z

				verts[ix].x = rx; 
				verts[ix].y = FixedMath.mul(ry, viewScale) - FixedMath.mul(rz, viewTilt); 
				verts[ix].z = FixedMath.mul(ry, viewTilt) + FixedMath.mul(rz, viewScale); 

				//深度超過地平線時做透視縮放
				if(verts[ix].y > horizon) {
					// Vertices at or nearer than the horizon depth keep their unscaled view
					// coordinates.
					final int depthScale = FixedMath.div(horizon, verts[ix].y);

					verts[ix].x = FixedMath.mul(depthScale, verts[ix].x); 
					verts[ix].z = FixedMath.mul(depthScale, verts[ix].z); 
				}
			} // 逐頂點轉換

			// Each face's depth is the mean of its three vertex depths. A face with any vertex at
			// or nearer than horizon gets -heightOffset instead, which the division below also
			// splits by 3.
			for(int g=0; g<polygon.faceOrder.length; g++) { // 計算面深度值
				final byte[] face = polygon.faceIndices[polygon.faceOrder[g]]; // 依排序取出面頂點
				polygon.faceDepths[g]=0;

				for (int z = 0; z < 3; z++) {

					if(verts[face[z]].y <= horizon) {

						//頂點太靠近鏡頭
						polygon.faceDepths[g]=-heightOffset;
						break;
					}else {
						polygon.faceDepths[g] +=verts[face[z]].y;
					}

				} 
				polygon.faceDepths[g]/=3;
			}
			// faceDepths must already be sized to the face count before this runs.
			polygon.sortFaces(0,polygon.faceIndices.length-1);
			break;


		// Flat sprites: only the first two components of each triple are used, scaled by
		// unitScale, offset from viewPos and given the same perspective scale as the object's
		// anchor.
		case 1: // 類型 1：只轉換 X 與 Z
			Creature flat = (Creature) entity;
			final int vertNum = flat.vertices.length / 3; // 取頂點數量

			for (int i = 0; i < vertNum; i++) { // 遍歷頂點索引
				verts[i].x = FixedMath.mul(scale,flat.viewPos.x+FixedMath.mul(flat.vertices[i * 3], flat.unitScale));
				verts[i].z = FixedMath.mul(scale,flat.viewPos.z+FixedMath.mul(flat.vertices[i * 3 + 1], flat.unitScale));
			} // 逐頂點縮放
			break;
			

		// For this kind the tracker does its own update from horizon. Kinds not listed get only
		// the screenPos update.
		case 3: // 類型 3
			SegmentTracker tracker = (SegmentTracker) entity;
			tracker.refresh(horizon);
			break; // 結束轉換
		} // switch 結束

	} // 方法結束

	/**
	 * Paints the track two slices at a time, from maxSlice down to startSlice, and interleaves
	 * level objects with it. renderList is consumed from its last index toward 0, and each object
	 * is drawn as soon as it passes the depth test for the current slice. The list therefore has
	 * to be in that order for the scan to work, and whatever is left is drawn after the last
	 * slice.
	 */
	public final void renderScene(final Painter g) {
		// p[1] is the current slice's ring index and p[0] the next one. drawEffect and drawFaces
		// pick between them by the sign of a face's vertex index.
		final int[] p = new int[2]; // 配置 p：前後兩段的索引
		int colorCount=roadsideColors.length;

		int k = 0;

		// k indexes roadsideColors and counts down with the slices. It starts at the slice distance
		// clipped to the last entry and never goes below 0.
		if ((k = maxSlice - startSlice) >= colorCount) {
			k = colorCount - 1;
		}

		int i=maxSlice;
		// Objects are taken from the end of renderList, which holds the farthest ones.
		int nextObject = renderList.size - 1;//取得地圖物件個數

		// The icon is drawn first, so the track painted afterwards covers it where they overlap.
		drawIcon(g);

		// The loop runs at least once. With maxSlice 20 and startSlice 10 it paints the bands from
		// slice 20 down to 11, the last one reaching slice 10.
		do {
			int slice = i--;

			// gridVerts is a ring of segmentCount entries, so slice numbers are reduced modulo
			// segmentCount. p[1] is this slice and p[0] is the next slice in the walk.
			p[1] = slice % segmentCount; // 儲存 slice 索引
			p[0] = i % segmentCount; // i 索引

			Vector3 sliceCenter = gridVerts[p[1]][3]; // 取出 sliceCenter 頂點
			Vector3 nextCenter = gridVerts[p[0]][3]; // 取出 nextCenter 頂點

			// trackX is the track centre column on screen, and spanY is the signed row span between
			// the two slices.
			int trackX = screenX(sliceCenter.x);

			int rowY = screenY(sliceCenter.z);
			int nextRowY  = screenY(nextCenter.z);
			int spanX = screenX(nextCenter.x)-trackX;
			int spanY  = nextRowY-rowY;

			// 說明：設定所有效果組旗標
			boolean topActive = isEffectActive(topLine, slice);
			// These flags decide which effect, if any, paints the band instead of the plain
			// two-colour fill.
			boolean leftActive = isEffectActive(leftLine, slice);
			boolean bottomActive = isEffectActive(bottomLine, slice);
			boolean sideAActive = isEffectActive(sideA, slice);
			boolean sideBActive = isEffectActive(sideB, slice);

			// Both sides start with the band colour; leftLine may override one or both below.
			int 
			rightColor = roadsideColors[k],
			leftColor = rightColor;

			// Colours come from the per-distance array at index k, clipped to its last entry. For
			// example, k 5 with a 3-entry array uses entry 2. When the array is null, the single
			// colour is used instead.
			if (leftActive) { // 啟用效果組 C
				if ((leftLine.flags & 2) != 0) {
					leftColor = leftLine.colors != null ? (k < leftLine.colors.length ? leftLine.colors[k] : leftLine.colors[leftLine.colors.length - 1]) : leftLine.color; // 取色
				}
				if ((leftLine.flags & 0xc) == 12) {
					leftColor = leftLine.colors != null ? (k < leftLine.colors.length ? leftLine.colors[k] : leftLine.colors[leftLine.colors.length - 1]) : leftLine.color; // 取左色
					rightColor = leftLine.colors2 != null ? (k < leftLine.colors2.length ? leftLine.colors2[k] : leftLine.colors2[leftLine.colors2.length - 1]) : leftLine.color2; // 取右色
				}
				if ((leftLine.flags & 4) != 0) {
					leftColor = leftLine.colors != null ? (k < leftLine.colors.length ? leftLine.colors[k] : leftLine.colors[leftLine.colors.length - 1]) : leftLine.color; // 取左色
				}
				if ((leftLine.flags & 0xc) == 8) {
					rightColor = leftLine.colors != null ? (k < leftLine.colors.length ? leftLine.colors[k] : leftLine.colors[leftLine.colors.length - 1]) : leftLine.color; // 取右色
				}
			} // 結束啟用判斷

			// A band spanning rows uses bottomLine first, then sideA, then sideB. Without any of
			// them, the band is two fills split at the track centre column.
			if (spanY != 0) { // Y 差不為 0
				final int dir = spanY > 0 ? 1 : -1; // 判斷方向 1 或 -1
				final int segLen = FixedMath.abs(spanY); // Y 軸差
				if (bottomActive) {
					drawEffect(bottomLine, rightColor, leftColor, p, slice, trackX, rowY, nextRowY, segLen);
				}else if(sideAActive) {
					drawEffect(sideA, rightColor, leftColor, p, slice, trackX, rowY, nextRowY, segLen);
				}else if(sideBActive) {
					drawEffect(sideB, rightColor, leftColor, p, slice, trackX, rowY, nextRowY, segLen);
				}else {
					// The smaller row is the top, so the fill is right whether the next slice lies
					// above or below.
					final int top = rowY < nextRowY ? rowY : nextRowY;
					g.setColor(leftColor);
					g.fillRect(0,top,trackX, segLen);
					g.setColor(rightColor);
					g.fillRect(trackX,top,viewWidth - trackX, segLen);
				}

				// trackDepth and viewDepth are the depths at the first slice. trackDepthStep and
				// viewDepthStep are per-row steps toward the other slice, so both can be compared
				// with object depths while rows are walked.
				int trackDepth =depthAlong(gridVerts[p[1]][0], gridVerts[p[0]][2].x,gridVerts[p[0]][2].y);
				// The divisor is segLen in 16.16, so this is the depth change per row.
				final int trackDepthStep = FixedMath.div(trackDepth -depthAlong(gridVerts[p[0]][0], gridVerts[p[0]][2].x,gridVerts[p[0]][2].y), segLen << 16);
				int viewDepth = gridVerts[p[1]][1].y;
				final int viewDepthStep = FixedMath.div(viewDepth - gridVerts[p[0]][1].y, segLen << 16 );

				/*X 方向的斜率*/
				final int xStep = FixedMath.div(spanX << 16, segLen << 16);
				// rowX stays in 16.16 so fractional steps add up. For example, spanX 30 over 10
				// rows moves 3 pixels per row.
				int rowX = trackX << 16;
				int rowDepth = gridVerts[p[1]][3].y;
				final int rowDepthStep = FixedMath.div(gridVerts[p[0]][3].y - rowDepth, segLen << 16);

				// One row per pixel of vertical span. Each row draws the road sprite picked by its
				// depth, mirrored around the centre column.
				for (int row = 0; row < segLen; ++row) {
					int spriteIndex;
					// The image index is (depth*projectionScale - 10.0) / 3.0 in 16.16 terms,
					// capped at 145, so roadSprites needs at least 146 entries. For example, a
					// product of 40.0 gives index 10. A negative index or a row below the view
					// ends the band.
					if ((spriteIndex = FixedMath.div(FixedMath.mul(rowDepth, projectionScale) - 655360, 196608) >> 16) >= 146) {//避免超出圖片數量
						spriteIndex = 145;
					}
					final int sx = rowX >> 16;

					if (spriteIndex < 0||rowY > viewHeight) {
						break;
					}
					g.drawImage(roadSprites[spriteIndex], sx, rowY, 24);
					g.drawRegion(roadSprites[spriteIndex], 0, 0, roadSprites[spriteIndex].getWidth(),roadSprites[spriteIndex].getHeight(), 2, sx, rowY, 20);

					// Every stepper advances once per row. trackDepth and viewDepth move toward
					// the next slice for the object test below.
					rowX += xStep;
					rowY += dir;
					rowDepth += rowDepthStep;
					trackDepth -= trackDepthStep;
					viewDepth -= viewDepthStep;
				} // 水平迴圈結束

				// Side models are picked by bits 0x70 of rightLine: 16 puts model on both sides,
				// 96 puts model left and model2 right, 32 puts model left only, and any other
				// value puts it right only. The side not chosen keeps currentModel.
				if (isEffectActive(rightLine,slice)) {
					MeshData leftModel = (this.currentModel );
					MeshData rightModel = (this.currentModel );
					switch (rightLine.flags & 0x70) { // 判斷雙側模式
					case 16:
						leftModel = rightModel = rightLine.model;
						break;
					case 96:
						leftModel = rightLine.model;
						rightModel = rightLine.model2;
						break;
					case 32:
						leftModel = rightLine.model;
						break;
					default:
						rightModel = rightLine.model;
						break;
					} // switch 結束

					// skipInner is false, so every face is drawn, and the start and end values are
					// never consulted.
					drawFaces(Integer.MIN_VALUE, Integer.MIN_VALUE, leftModel, rightModel, p, slice, false, 0, false, 0, false);

				} else {
					drawFaces(Integer.MIN_VALUE, Integer.MIN_VALUE, (this.currentModel ), (this.currentModel ), p, slice, false, 0, false, 0, false);
				}

				boolean keepDrawing=true;

				// Objects are drawn while they lie beyond this band. The first that does not stays
				// for a nearer slice.
				while (nextObject>=0&&keepDrawing) {

					Entity entity= renderList.get(nextObject);

					/*物件位於目前切片前方時先繪製*/
					if(depthAlong(entity.position, gridVerts[p[0]][2].x,gridVerts[p[0]][2].y)-entity.radius>= trackDepth&&entity.viewPos.y-entity.radius>=viewDepth) {

						// An object is drawn here only if its depth along the next slice's
						// direction and its view depth both exceed the band's values by at least
						// its radius.
						updateObjectVertices(entity, projectedVerts);

						entity.render(projectedVerts, g);

						nextObject--;
					}else {
						keepDrawing=false;
					}

				}

			}else if(!topActive&&(bottomActive||sideAActive)) {
				
				// Reached only for a flat band (spanY 0) with no top effect and a bottom or sideA
				// effect, so segLen passed on is 0. No objects are drawn in this case.
				if (bottomActive) {
					drawEffect(bottomLine, rightColor, leftColor, p, slice, trackX, rowY, nextRowY, spanY);
				}else if(sideAActive) {
					drawEffect(sideA, rightColor, leftColor, p, slice, trackX, rowY, nextRowY, spanY);
				}else if(sideBActive) {
					drawEffect(sideB, rightColor, leftColor, p, slice, trackX, rowY, nextRowY, spanY);
				}

			}else if(spanY==0) {
				
				// Flat band with no such effect: only the side models are drawn.
				if (isEffectActive(rightLine,slice)) {
					MeshData leftModel = this.currentModel ;
					MeshData rightModel = this.currentModel ;
					switch (rightLine.flags & 0x70) { // 判斷雙側模式
					case 16:
						leftModel = rightModel = rightLine.model;
						break;
					case 96:
						leftModel = rightLine.model;
						rightModel = rightLine.model2;
						break;
					case 32:
						leftModel = rightLine.model;
						break;
					default:
						rightModel = rightLine.model;
						break;
					} // switch 結束

					drawFaces(Integer.MIN_VALUE, Integer.MIN_VALUE, leftModel, rightModel, p, slice, false, 0, false, 0, false);

				} else {
					drawFaces(Integer.MIN_VALUE, Integer.MIN_VALUE, this.currentModel , this.currentModel, p, slice, false, 0, false, 0, false);
				}

			}

			// k stops at 0, so all remaining nearer slices use roadsideColors[0].
			if (k > 0) {
				--k;
			}
		} while (i > startSlice);

		// 繪製剩餘物件
		while (nextObject>=0) {

			// Anything not placed between slices is drawn after the nearest band, over the whole
			// track.
			Entity entity= renderList.get(nextObject);

			updateObjectVertices(entity, projectedVerts);

			entity.render(projectedVerts, g);

			nextObject--;
			
		}

	} // 方法結束renderScene

	/**繪製目前切片上的圖示方塊*/
	private void drawIcon(final Painter g) {

		// Drawn only when iconEffect covers maxSlice, the farthest slice drawn.
		if(isEffectActive(iconEffect,maxSlice)) {
			/*寬*/
			projectedVerts[1].x= FixedMath.mul(sliceScales[maxSlice %segmentCount], (iconEffect.iconWidth ));
			/*高*/
			projectedVerts[1].z= FixedMath.mul(sliceScales[maxSlice %segmentCount], (iconEffect.iconHeight));
			/*左上角座標*/
			projectedVerts[0].x=gridVerts[maxSlice % segmentCount][3].x - (projectedVerts[1].x>>1);
			// The left edge is centred on the slice centre, and the top sits one height above it.
			// screenY maps larger z higher on screen, so the filled rectangle reaches down to the
			// centre.
			projectedVerts[0].z=gridVerts[maxSlice % segmentCount][3].z + (projectedVerts[1].z);

			g.setColor(iconEffect.iconColor);

			g.fillRect(screenX(projectedVerts[0].x), screenY(projectedVerts[0].z), screenDelta(projectedVerts[1].x), screenDelta(projectedVerts[1].z)+ (0));

		}

	}

	public static boolean isEffectActive(final SpriteData e, final int n) {
		// Both ends are inclusive: a range of 10 to 12 is active for 10, 11 and 12. A null effect
		// is never active.
		if (e != null && e.startSlice <= n && n <= e.endSlice) {
			return true;
		}
		return false;
	}
	
	// 方法：繪製單組效果組
    public final void drawEffect(final SpriteData effect, int right, int left, final int[] p, final int slice, final int trackX, final int rowY, final int nextRowY, final int segLen) {
        // Draws only on every sliceInterval-th slice, so sliceInterval must not be 0.
        if (slice % effect.sliceInterval != 0) return; // 不符合步進條件時結束
        // With bit 0x2000 clear, drawFaces skips faces lying within one slice except at the
        // effect's ends.
        boolean skipInner = (effect.flags & 0x2000) == 0; // 是否略過內部面
        // Bit 0x80 uses one model on both sides and takes priority over every other bit.
        if ((effect.flags & 0x80) != 0) { // 兩側使用同一模型
            drawFaces(effect.startSlice, effect.endSlice, effect.sideModel, effect.sideModel, p, slice, effect.solidColor, left, effect.solidColor, right, skipInner);
            return; // 結束方法
        }
        // Bits 0x100 and 0x200 together mean two separate models. Each bit alone is handled below.
        if ((effect.flags & 0x300) == 768) { // 兩側使用不同模型
            drawFaces(effect.startSlice, effect.endSlice, effect.sideModel, effect.sideModel2, p, slice, effect.solidColor, left, effect.solidColor2, right, skipInner);
            return; // 結束方法
        }
        // Left model only; the right side is a flat fill. This draws through the static graphics,
        // so graphics must be the same painter that renderScene draws on.
        if ((effect.flags & 0x100) != 0) { // 只繪製左側模型，右側填色
            graphics.setColor(right); // 設定顏色
            graphics.fillRect(trackX, rowY < nextRowY ? rowY : nextRowY, viewWidth - trackX, segLen); // 繪製區塊
            drawFaces(effect.startSlice, effect.endSlice, effect.sideModel, null, p, slice, effect.solidColor, left, false, 0, skipInner); // 繪製面
        }
        // Right model only; the left side is a flat fill.
        if ((effect.flags & 0x200) != 0) { // 只繪製右側模型，左側填色
            graphics.setColor(left); // 設定顏色
            graphics.fillRect(0, rowY < nextRowY ? rowY : nextRowY, trackX, segLen); // 繪製區塊
            drawFaces(effect.startSlice, effect.endSlice, null, effect.sideModel, p, slice, false, 0, effect.solidColor, right, skipInner); // 繪製面
        }
    } // drawEffect 方法結束

    // 方法：繪製左右兩側模型的面
    public final void drawFaces(final int start, final int end, final MeshData leftModel, final MeshData rightModel, final int[] p, final int slice, final boolean forceLeftColor, final int leftColor, final boolean forceRightColor, final int rightColor, final boolean skipInner) {
        if (leftModel != null) {
            // Left faces are painted from the last index down and right faces from the first up,
            // so later faces cover earlier ones.
            for (int ia = leftModel.faces.length - 1; ia >= 0; --ia) { // 由後往前遍歷所有面
                boolean onNextSlice = leftModel.faces[ia][0] < 0; // 檢查頂點 0 的索引是否小於 0
                // A negative face entry refers to the next slice (p[0]), a positive one to this
                // slice (p[1]), and its absolute value minus 1 is the vertex. For example, -3
                // means vertex 2 on the next slice.
                int seg0 = p[(leftModel.faces[ia][0] < 0 ? -1 : 0) + 1]; // 取頂點 0 的段索引
                int seg1 = p[(leftModel.faces[ia][1] < 0 ? -1 : 0) + 1]; // 取頂點 1 的段索引
                int seg2 = p[(leftModel.faces[ia][2] < 0 ? -1 : 0) + 1]; // 取頂點 2 的段索引
                // With skipInner, faces whose three vertices lie on one slice are drawn only when
                // that slice is the effect's end: the next slice at start, or this slice at end -
                // 1.
                if (skipInner && seg0 == seg1 && seg1 == seg2 && !(onNextSlice ? start == slice : end == slice + 1)) continue; // 同一段內的面只在效果起訖處繪製
                int vert0 = FixedMath.abs(leftModel.faces[ia][0]) - 1; // 取頂點 0 的數據索引
                // Left-side vertices subtract the scaled model x, mirroring the model. Only the x
                // and z components of each vertex are read.
                int x0 = gridVerts[seg0][3].x - FixedMath.mul(sliceScales[seg0], leftModel.vertices[vert0 * 3]);
                int y0 = gridVerts[seg0][3].z + FixedMath.mul(sliceScales[seg0], leftModel.vertices[vert0 * 3 + 2]);
                // This slice depth is subtracted from x before projection on the left and added on
                // the right, pushing the two sides apart by it.
                int z0 = gridVerts[seg0][3].y; // 取頂點 0 的深度
                int vert1 = FixedMath.abs(leftModel.faces[ia][1]) - 1; // 取頂點 1 的數據索引
                int x1 = gridVerts[seg1][3].x - FixedMath.mul(sliceScales[seg1], leftModel.vertices[vert1 * 3]);
                int y1 = gridVerts[seg1][3].z + FixedMath.mul(sliceScales[seg1], leftModel.vertices[vert1 * 3 + 2]);
                int z1 = gridVerts[seg1][3].y; // 取頂點 1 的深度
                int vert2 = FixedMath.abs(leftModel.faces[ia][2]) - 1; // 取頂點 2 的數據索引
                int x2 = gridVerts[seg2][3].x - FixedMath.mul(sliceScales[seg2], leftModel.vertices[vert2 * 3]);
                int y2 = gridVerts[seg2][3].z + FixedMath.mul(sliceScales[seg2], leftModel.vertices[vert2 * 3 + 2]);
                int z2 = gridVerts[seg2][3].y; // 取頂點 2 的深度

                // Colour rows repeat along the track by slice number, so a model with two rows
                // alternates every slice.
                int col = forceLeftColor ? leftColor : leftModel.colors[slice % leftModel.colors.length][ia]; // 取顏色
                graphics.setColor(col);

				graphics.fillTriangle(screenX(x0-z0), screenY(y0), screenX(x1-z1), screenY(y1), screenX(x2-z2), screenY(y2));
            } // 遍歷結束
        }

        if (rightModel != null) {
            for (int ib = 0; ib < rightModel.faces.length; ++ib) { // 遍歷所有面
                boolean onNextSlice = rightModel.faces[ib][0] < 0; // 檢查頂點 0 的索引是否小於 0
                int seg0 = p[(rightModel.faces[ib][0] < 0 ? -1 : 0) + 1]; // 取頂點 0 的段索引
                int seg1 = p[(rightModel.faces[ib][1] < 0 ? -1 : 0) + 1]; // 取頂點 1 的段索引
                int seg2 = p[(rightModel.faces[ib][2] < 0 ? -1 : 0) + 1]; // 取頂點 2 的段索引
                if (skipInner && seg0 == seg1 && seg1 == seg2 && !(onNextSlice ? start == slice : end == slice + 1)) continue; // 同一段內的面只在效果起訖處繪製
                int vert0 = FixedMath.abs(rightModel.faces[ib][0]) - 1; // 取頂點 0 數據索引
                // Right-side vertices add the scaled model x, so the same model appears
                // unmirrored.
                int x0 = gridVerts[seg0][3].x + FixedMath.mul(sliceScales[seg0], rightModel.vertices[vert0 * 3]);
                int y0 = gridVerts[seg0][3].z + FixedMath.mul(sliceScales[seg0], rightModel.vertices[vert0 * 3 + 2]);
                int z0 = gridVerts[seg0][3].y; // 取頂點 0 的深度
                int vert1 = FixedMath.abs(rightModel.faces[ib][1]) - 1; // 取頂點 1 數據索引
                int x1 = gridVerts[seg1][3].x + FixedMath.mul(sliceScales[seg1], rightModel.vertices[vert1 * 3]);
                int y1 = gridVerts[seg1][3].z + FixedMath.mul(sliceScales[seg1], rightModel.vertices[vert1 * 3 + 2]);
                int z1 = gridVerts[seg1][3].y; // 取頂點 1 的深度
                int vert2 = FixedMath.abs(rightModel.faces[ib][2]) - 1; // 取頂點 2 數據索引
                int x2 = gridVerts[seg2][3].x + FixedMath.mul(sliceScales[seg2], rightModel.vertices[vert2 * 3]);
                int y2 = gridVerts[seg2][3].z + FixedMath.mul(sliceScales[seg2], rightModel.vertices[vert2 * 3 + 2]);
                int z2 = gridVerts[seg2][3].y; // 取頂點 2 的深度

                // A forced colour replaces the per-face colour for the whole model.
                int col = forceRightColor ? rightColor : rightModel.colors[slice % rightModel.colors.length][ib]; // 取顏色
                graphics.setColor(col);
                // 渲染三角形
				graphics.fillTriangle(screenX(x0+z0), screenY(y0), screenX(x1+z1), screenY(y1), screenX(x2+z2), screenY(y2));
            } //for 渲染結束
        }
    } // drawFaces 方法結束

	/**清空所有按鍵*/
	public static void resetKeys() { pressedKeys = 0; heldKeys = 0; }

	/**
	 * Keys 13 and 15 request a reset and drop all key state. While endTimer or startDelay is
	 * positive, every other key is ignored. pressedKeys holds only the latest press, while
	 * heldKeys gathers every key still down.
	 */
	public final void onKeyPressed(int key) {
		if (inputLocked) return;
		
		if (key==15 ||key==13) {
			resetPending = true;
			resetKeys();

		} else if (endTimer > 0 || startDelay > 0) {
			return;
		} else {
			
			// pressedKeys is replaced, not ORed, so only the newest press is seen. Unmapped keys
			// give 0.
			pressedKeys = keyToMask(key);

			//加入按住指令
			heldKeys |= pressedKeys;

		}
	}
	
	/**
	 * Releases are not blocked by endTimer or startDelay, so held bits can still clear during
	 * those times.
	 */
	public final void onKeyReleased(final int key) {
		if (inputLocked) return;
		
		// Unmapped keys give 0 and leave heldKeys unchanged.
		final int mask=keyToMask(key);
		heldKeys &= (~mask);
	}
	
	/**
	 * Two key codes map to each bit. handleMenuInput reads 8 and 16 as up and down, 4 and 2 as
	 * increase and decrease, and 1 as confirm. steerPlayer reads 2 and 4 as steering.
	 */
	public static int keyToMask(int key) {
		switch (key) {
		case 3:
		case 17:
			return 8;
		case 5:
		case 19:
			return 2;
		case 6:
		case 16:
			return 1;
		case 7:
		case 20:
			return 4;
		case 9:
		case 18:
			return 16;
		default:
			return 0x0;
		}
	}
	
	public final void enterPlayState() {
		resetKeys();
		// Keeps isPendingExit from running onTick until enterMenuState clears it.
		resetPending = true;
		screenMode = 3;

	}
	
	public final void enterMenuState() {
		resetKeys();
		// Lets isPendingExit tick again and queues music if the sound flag allows it.
		resetPending = false;
		queueMusic();

		screenMode = 2;
	}

	public static void setPendingCommand(int cmd) {
		pendingCommand = cmd;
	}

	/**
	 * Always returns true, even for ignored keys. 'f' resets the cursor, reseeds rows 1 and 2 from
	 * the XP total in totalXp, and clears rows 4 to 6 on both open and close.
	 */
	public static boolean onCheatKey(int keyCode) {
		switch (keyCode) {

		// Letters are matched case-sensitively against the exact characters below.
		case 'D':
			immortal = !immortal;
			GameCanvasBase.setMessage("IMMORTALITY");
			break;
		case 'U':
			oneLife = !oneLife;
			GameCanvasBase.setMessage("ONE LIFE LEFT");
			break;
		case 'f':
			cheatMenu = !cheatMenu;
			cursorIndex = 0;
			scrollOffset = 0;
			lastDrawnRow = -1;
			needsRedraw = true;
			menuValues[1] = totalXp;
			menuValues[2] = totalXp;
			menuValues[4] = 0;
			menuValues[5] = 0;
			menuValues[6] = 0;
			GameCanvasBase.setMessage("CHEAT MENU");
			break;
		default:
			break;
		}
		return true;
	} // 方法結束

	public static void handleMenuInput() {

		// Only an exact single mask acts, so combined presses do nothing. pressedKeys is cleared
		// at the end either way.
		if (pressedKeys != 0) {

			// Moving up pulls scrollOffset back so the cursor row stays visible.
			if (pressedKeys == 8) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				if (scrollOffset > cursorIndex)
					scrollOffset = cursorIndex;
			} else if (pressedKeys == 16) {
				cursorIndex++;
				if (cursorIndex > menuLabels.length - 1)
					cursorIndex = menuLabels.length - 1;
				// Moving down scrolls by one row once the cursor passes the last row renderMenu
				// fitted.
				if (lastDrawnRow != -1 && lastDrawnRow < cursorIndex)
					scrollOffset++;
			} else {
				// -99 marks any mask other than 4, 2 or 1, so such a press changes no value.
				int dir = -99;
				// 方向：1=增加，-1=減少，0=確認
				if (pressedKeys == 4)
					dir = 1;
				if (pressedKeys == 2)
					dir = -1;
				if (pressedKeys == 1)
					dir = 0;
				if (dir != -99) {
				switch (cursorIndex) {
				case 0: // 遊戲結局
					if (dir == 0) {
						cheatMenu = false;
						// The countdown gets row 0 plus 1: 1 for WIN, 2 for LOSE and 3 for WIN
						// BOSS, as getMenuValueText labels them.
						TrackScene.startCountdown(menuValues[0] + 1);
						if (playerLevel < 14) {

							// Below level 14, bonuses are halved and passed to roundToTen unless
							// inCampaign is set, then added to score.
							if (GameMenu.inCampaign == false) {
								killXp = (short) (killXp / 2);
								killXp = (short) TrackScene.roundToTen(killXp);
								fragmentXp = (short) (fragmentXp / 2);
								fragmentXp = (short) TrackScene.roundToTen(fragmentXp);
								sideMissionXp = (short) (sideMissionXp / 2);
								sideMissionXp = (short) TrackScene.roundToTen(sideMissionXp);
							}

							score += killXp + fragmentXp;

							//完成次要目標時
							if (cheatSideMissionDone == true && (menuValues[0] + 1 != 2)) {
									score += sideMissionXp;
								// The side bonus is skipped for LOSE. Stage 7 marks entry 8, stage
								// 9 marks entry 6 and other stages mark stage - 1, so stage must
								// be at least 1 here.
								if (stage == 7) {
									sideMissionsByLevel[8] = true;
								} else if (stage == 9) {
									sideMissionsByLevel[6] = true;
								} else {
									sideMissionsByLevel[stage - 1] = true;
								}
							}
						}

						// Applied at every level, unlike the score bonuses above.
						sideMissionDone = cheatSideMissionDone;
					} else if (dir == 1) {
						// Row 0 is clamped to 0 through 2.
						menuValues[0]++;
						if (menuValues[0] > 2)
							menuValues[0] = 2;
					} else if (dir == -1) {
						menuValues[0]--;
						if (menuValues[0] < 0)
							menuValues[0] = 0;
					}
					break;
				case 1: // 經驗值
				case 2:
					// Rows 1 and 2 step by row 3's value and stop at 0, and score takes the row's
					// new value directly. For example, with row 3 at 50 an increase adds 50.
					menuValues[cursorIndex] += (dir * menuValues[3]);
					if (menuValues[cursorIndex] < 0)
						menuValues[cursorIndex] = 0;
					score = menuValues[cursorIndex];
					break;
				case 3: // 經驗值倍率
					// Row 3 is not clamped, so a negative value makes rows 1 and 2 move against
					// the key.
					menuValues[cursorIndex] += (50 * dir);
					break;
				case 4: // 敵人殲滅
					if (dir == 1) {
						menuValues[cursorIndex]++;
						if (menuValues[cursorIndex] >= maxEnemiesKilled)
							menuValues[cursorIndex] = maxEnemiesKilled;
					} else if (dir == -1) {
						menuValues[cursorIndex]--;
						if (menuValues[cursorIndex] <= 0)
							menuValues[cursorIndex] = 0;
					}
					levelKills = (byte) menuValues[cursorIndex];

					// The division happens first. killXpTotal 300 with 7 enemies gives 42 per kill,
					// so 7 kills give 294. The zero check avoids dividing by zero.
					if (maxEnemiesKilled != 0 && playerLevel < 14)
						killXp = (short) (levelKills * (killXpTotal / maxEnemiesKilled));
					break;
				case 5: // 資訊蒐集
					if (dir == 1) {
						menuValues[cursorIndex]++;
						if (menuValues[cursorIndex] >= maxDataCollected)
							menuValues[cursorIndex] = maxDataCollected;
					} else if (dir == -1) {
						menuValues[cursorIndex]--;
						if (menuValues[cursorIndex] <= 0)
							menuValues[cursorIndex] = 0;
					}
					levelFragments = (byte) menuValues[cursorIndex];
					// Stages 4 and 11, and levels from 14 up, leave fragmentXp unchanged.
					if (playerLevel < 14 && stage != 11 && stage != 4)
						fragmentXp = (short) (levelFragments * tableInts[38][0]);
					break;
				case 6: // 次要目標
					// 0 shows FAILED and 1 shows COMPLETED; cheatSideMissionDone follows the last
					// direction pressed.
					if (dir == 1) {
						menuValues[cursorIndex]++;
						if (menuValues[cursorIndex] > 1)
							menuValues[cursorIndex] = 1;
						cheatSideMissionDone = true;
					} else if (dir == -1) {
						menuValues[cursorIndex]--;
						if (menuValues[cursorIndex] < 0)
							menuValues[cursorIndex] = 0;
						cheatSideMissionDone = false;
					}
					break;
				case 7: // 成就倍率
					// Row 7 moves by 1 per press with no bounds.
					menuValues[cursorIndex] += dir;
					break;
				default:
					// Rows 8 to 11 step by row 4's value. For example, row 4 at 3 gives steps of
					// 3, and row 4 at 0 leaves them unchanged.
					menuValues[cursorIndex] += (menuValues[4] * dir);
					break;
				}
				}

			}

			// Clearing here makes each press act once, even if a later frame calls this again.
			pressedKeys = 0;

		}

	} // 方法結束handleMenuInput

	/**
	 * Only rows starting above limitY are drawn. lastDrawnRow ends as the last drawn row, and
	 * handleMenuInput scrolls once the cursor passes it. Labels are matched by reference, which
	 * holds because both sides are the same interned literals.
	 */
	public final void renderMenu(final Painter g) {
		g.setClip(0,0,GameCanvasBase.screenWidth,GameCanvasBase.screenHeight);

		g.setColor(0xFF0000);
		final int gap = 20;
		int startY = gap;
		int h = Platform.getFontHeight(0);
		// Leaves room for two text lines and margins at the bottom. For example, a height of 320
		// with a font height of 16 gives 320 - 20 - 32 - 5 = 263.
		int limitY = GameCanvasBase.screenHeight - gap - 2 * h - 5;
		for (int i = scrollOffset; i < menuLabels.length; i++) {

			// Each row uses 2h + 15 pixels (the label, its value and the gaps), for example 47
			// with a font height of 16.
			if (startY < limitY) {

				if (i != cursorIndex) {
					g.setColor(0x00FF00);
				} else {
					// 繪製選取標記
					g.setColor(0xFFFF00);
					// Small squares on both edges mark the selected row.
					g.fillRect(gap / 2, startY, gap / 2, gap / 2);
					g.fillRect(GameCanvasBase.screenWidth - gap, startY, gap / 2, gap / 2);
				}
				// 渲染項目名稱
				g.drawText(0, menuLabels[i], GameCanvasBase.screenWidth >> 1, startY, 17);
				
				//敵人殲滅與資訊蒐集顯示上限
				if (menuLabels[i] == "ENEMIES KILLED")
					g.drawText(
							0, "max: " + maxEnemiesKilled, 
							(GameCanvasBase.screenWidth >> 1) + Platform.getTextWidth(0, menuLabels[i]), 
							startY, 17);
				else if (menuLabels[i] == "DATA COLLECTED")
					g.drawText(
							0, "max: " + maxDataCollected, 
							(GameCanvasBase.screenWidth >> 1) + Platform.getTextWidth(0, menuLabels[i]), 
							startY, 17);

				// 換行顯示項目值
				startY += (h + 5);
				// The value line is drawn one text line plus 5 pixels below the label.
				g.drawText(0, getMenuValueText(i), GameCanvasBase.screenWidth >> 1, startY, 17);

				startY += (h + 10);

				lastDrawnRow = i;
			}

		} // 繪製迴圈結束

	}

	/**取得選單項目值的文字顯示*/
	public static String getMenuValueText(int index) {
		switch (index) {
		case 0:
			// Values outside 0 to 2 show as an empty string.
			String text = "";
			if (menuValues[0] == 0)
				text = "WIN";
			else if (menuValues[0] == 1)
				text = "LOSE";
			else if (menuValues[0] == 2)
				text = "WIN BOSS";
			return text;
		case 6:
			// Any nonzero value shows COMPLETED.
			if (menuValues[6] == 0)
				return "FAILED";
			else
				return "COMPLETED";
		default:
			return "" + menuValues[index];
		}
	}

	public final boolean isPendingExit() {

		// Each call runs one onTick and marks the display dirty unless a reset is pending, so this
		// is called once per frame, not as a pure query.
		if (!resetPending) {
			onTick();
			Platform.markDirty();
		}

		if (pendingCommand != 0x0)
			return true;

		return false;

	}

	public final void onStart() {
		// onUpdate does nothing here, so start behaviour comes from subclasses that override it.
		onUpdate();
	}

	/**配置物件*/
	public final void buildObjects(final int[][] rows, final MeshData[] models) { 

		final int
		count =rows.length; 

		objectsByType[1 ] = new Entity[count];

		for (int i = 0; i < count; i++) { // 逐筆建立物件
			// Row columns: 0 model index, 1 to 3 position, 4 tier, 5 colour row, 6 unitScale.
			// Every object here is a kind 1 Creature.
			Creature creature = (Creature) (objectsByType[1][i] = new Creature((byte) 1));

			// vertices and faces are assigned by reference, so all creatures built from one model
			// share its arrays.
			final MeshData model = models[rows[i][0]]; // 取原始模型
			creature.vertices = model.vertices;

			creature.position.x = rows[i][1];
			creature.position.y = rows[i][2];
			creature.position.z = rows[i][3];
			creature.unitScale = rows[i][6];
			creature.tier = (byte)rows[i][4];
			creature.faceIndices = model.faces;

			final int faceCount = creature.faceIndices.length; // 取面數量
			creature.faceOrder = new byte[faceCount]; // 配置陣列
			// The byte counter means faceCount must be at most 127; readModelVersioned enforces
			// that limit.
			for (byte vi = 0; vi < faceCount; vi++){ // 初始排序
				creature.faceOrder[vi] = vi;
			}
				creature.faceDepths=null;

			creature.radius = model.radius;
			// Column 5 picks one row of the model's colour table for this creature.
			creature.defaultColors = model.colors[rows[i][5]];

		} // 逐物件建立結束

	} // 方法結束

	public static void renderTitle(final Painter g) {
		
		g.setClip(0,0,GameCanvasBase.screenWidth,GameCanvasBase.screenHeight);
		
		g.drawImage(GameCanvasBase.images[0], GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, 40);
		
	} // 方法結束

	public static final void renderBackground(final Painter g) {
		
		TextScroller.paintLines(g);
	} // 方法結束

	public static void steerPlayer(int flags) {
		// Mask 6 means left and right together, which is treated as no input.
		if(flags==6) {

			flags=0;
		}

		int steerTarget=0;

		int aheadSlice;
		// Subtraction binds tighter than the shift, so this is (stepIndex - 8) >> 2. For example,
		// stepIndex 48 looks at slice 10. The curve check runs only when that result is positive.
		if((aheadSlice = player.stepIndex-8>>2)>0) {
			// Coordinates are shifted right by 14, which keeps the products formed in cross
			// smaller.
			int ax0=gridVerts[aheadSlice%segmentCount][0].x>>14;
			int ay0=gridVerts[aheadSlice%segmentCount][0].y>>14;

			//初始化比較點
			int ax1=ax0;
			int ay1=ay0;

			int sumDx=0;
			int sumDy=0;
			int sum=0;

			// The summed differences telescope to the chord from slice aheadSlice to aheadSlice+7.
			for(int i=aheadSlice+1;i<aheadSlice+8;i++) {

				sumDx+=(gridVerts[i%segmentCount][0].x>>14)-ax1;
				sumDy+=(gridVerts[i%segmentCount][0].y>>14)-ay1;
				ax1=gridVerts[i%segmentCount][0].x>>14;
				ay1=gridVerts[i%segmentCount][0].y>>14;

			}

			// (ax0, ay0) becomes the chord across the next seven slices and (ax1, ay1) its start
			// point.
			ax1=ax0;
			ay1=ay0;
			ax0=sumDx;
			ay0=sumDy;	
			sumDx=0;
			sumDy=0;
			// Adds the signed offset of slices aheadSlice+1 to aheadSlice+6 from the chord. The
			// sign of the sum gives the curve's direction and its size the sharpness.
			for(int i=aheadSlice+1;i<aheadSlice+8-1;i++) {
				int k = i%segmentCount;

				sumDx=gridVerts[k][0].x>>14;
				sumDy=gridVerts[k][0].y>>14;
				sum+=cross(ax0,ay0,sumDx,sumDy,ax1,ay1);
			}

			//依彎道程度決定轉向
			if(sum>150000) {

				// Curve size picks a steer bias of 1 to 3 at thresholds 30000, 90000 and 150000,
				// opposite in sign to the sum.
				steerTarget=-3;
			}else if(sum>90000) {

				steerTarget=-2;
			}else if(sum>30000) {

				steerTarget=-1;
			}else if(sum<-150000) {

				steerTarget=3;
			}else if(sum<-90000) {

				steerTarget=2;
			}else if(sum<-30000) {

				steerTarget=1;
			}

		}

		// The bias also shifts the allowed range by four times itself. For example, cameraTilt 140
		// with bias -2 allows -148 to 132.
		int steer = player.lateralPos + steerTarget; 
		int steerMin = -cameraTilt + (steerTarget *4);
		int steerMax = cameraTilt + (steerTarget*4);
		// Bit 2 moves the lateral position 10 left per call and rolls toward -15. A roll above 7
		// first drops to 7 so reversing responds quickly. At the left bound the roll eases back
		// toward 0.
		if ((flags & 2) != 0) {

				steer -= 10;

				if (steer <= steerMin) {
					if (player.roll < 0) {
						player.roll++;
					}
				}else {
					if (player.roll > 7) {
						player.roll = 7;
					}

					player.roll--;
					if (player.roll < -15) player.roll = -15;		
				}

			} else if ((flags & 4) != 0) {

				// Mirror of the left case: 10 right per call, with the roll kept in -7 to 15.
				steer += 10;

				if (steer >= steerMax) {
					if (player.roll > 0) {
						player.roll--;
					}
				}else {
					if (player.roll < -7) {
						player.roll = -7;
					}

					player.roll++;
					if (player.roll > 15) player.roll = 15;
				}

			} else {
				// With no steering input the roll eases 1 step toward 0 per call.
				if (player.roll > 0) {
					player.roll--;
				}
				if (player.roll < 0) {
					player.roll++;
				}

				//傾斜角度
				if (steerTarget!=0&&Math.abs(steer) < 5) {
					// In a curve, a lateral position within 5 of the centre is pushed to 5 times
					// the bias.
					steer = 5 * steerTarget;
				}
			}

		// Final clamp to the range, whatever input was applied.
		if (steer >= steerMax) {
			steer = steerMax;
		}

		if (steer <= steerMin) {
			steer = steerMin;
		}

		player.lateralPos = steer;

		// Aims at the next segment's track point at the new lateral position. The old z component
		// of targetHeading is kept, so only the horizontal heading changes.
		final int p = player.segmentAhead + 1; // 取得下一段
		final int dirZ = player.targetHeading.z;//保留 Z 值
		player.targetHeading.set(trackPoint( p, player.lateralPos )).subtract(player.position).normalize();
		player.targetHeading.z = dirZ;

		// Speed moves toward targetSpeed by acceleration per call and never overshoots it.
		if(player.speed< player.targetSpeed) {
			player.speed+=player.acceleration;
			if(player.speed> player.targetSpeed) {
				player.speed= player.targetSpeed;
				return;
			}
		} else if(player.speed> player.targetSpeed) {

			player.speed-=player.acceleration;
			if(player.speed< player.targetSpeed) {
				player.speed= player.targetSpeed;
			}
		}

	}

	public static final int cross(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		// z component of the cross product of (x1, y1) with (x2 - x3, y2 - y3). For example,
		// cross(1, 0, 0, 1, 0, 0) is 1.
		return -y1*(x2-x3) + x1*(y2-y3);
	}

	/**
	 * Returns the shared tmpTrackPoint, so a second call overwrites the first result. A negative
	 * sideFrac passes |sideFrac + 1| to FixedMath.percent, so -1 passes 0 and -11 passes 10,
	 * applied on the opposite side.
	 */
	public static Vector3 trackPoint(final int slice, final int sideFrac) {
			int index = slice % segmentCount; //限制在範圍內
			tmpTrackPoint.set(gridVerts[index][0]); // 取頂點向量
			if (sideFrac > 0) { // 正向判斷
				// A positive value is a percentage of viewDistance along (dir.y, -dir.x). For
				// example, 50 with viewDistance 10.0 offsets the point by 5.0.
				final int scale = FixedMath.percent(viewDistance,sideFrac);
				tmpSideDir.set(gridVerts[index][2].y,-gridVerts[index][2].x , 0);
				tmpTrackPoint.addScaled(tmpSideDir, scale); // 加入正向偏移
			} else if (sideFrac < 0) { // 負向判斷
				// The negative side uses the opposite normal, (-dir.y, dir.x).
				final int scale = FixedMath.percent(viewDistance, FixedMath.abs(sideFrac + 1));
				tmpSideDir.set(-gridVerts[index][2].y, gridVerts[index][2].x, 0);
				tmpTrackPoint.addScaled(tmpSideDir, scale); // 加入負向偏移
			}
		
		return tmpTrackPoint; // 傳回結果向量
	}
	
	/** 找出物件最接近的路段並記錄前後段索引 */
	public static void findNearestSlice(final Entity entity) {
		// The search starts 3 slices ahead, capped at maxSlice, so an entity advances at most 3
		// slices per call.
		entity.stepIndex+=3;
		if (entity.stepIndex>maxSlice) entity.stepIndex =maxSlice;

		scratchA.set(gridVerts[entity.stepIndex % segmentCount][0]).subtract(entity.position);

		long nearestDist = FixedMath.squaredLength3(scratchA.x, scratchA.y, scratchA.z); // 取得長度平方

		// Walks back while the previous slice point is no farther, and stops at minSlice.
		while (entity.stepIndex-1 >= minSlice) {

			scratchA.set(gridVerts[(entity.stepIndex-1) % segmentCount][0]).subtract(entity.position);
			long dist = FixedMath.squaredLength3(scratchA.x, scratchA.y, scratchA.z);
			if (dist > nearestDist) {
				break;
			}
			nearestDist = dist; entity.stepIndex--;//後一段更近時往回移
		}

		final int p = entity.stepIndex% segmentCount;

		scratchD.set(gridVerts[p][2]);
		scratchB.set(scratchD.y, -scratchD.x, 0);
		scratchC.set(entity.position).subtract(gridVerts[p][0]);

		// This value equals the dot product of the slice direction with the offset from the slice
		// point. A negative value means the entity has not reached that point, so stepIndex is the
		// segment ahead.
		if ( (FixedMath.mul(scratchB.x,scratchC.y )-FixedMath.mul(scratchB.y,scratchC.x)) < 0) {
			entity.segmentAhead = entity.stepIndex;
			if(entity.stepIndex == minSlice) entity.segmentBehind = entity.stepIndex;
			else entity.segmentBehind = entity.stepIndex - 1;

		}else {

			entity.segmentBehind = entity.stepIndex ;
			if(entity.stepIndex == maxSlice) entity.segmentAhead = entity.stepIndex;
			else  entity.segmentAhead = entity.stepIndex + 1;
		}

	}

	/** 限制玩家在賽道範圍內並貼合地面 */
	public static void constrainPlayer(final Boss ship) {
		final int p = ship.segmentBehind % segmentCount; 

		scratchD.set(gridVerts[p][2]);
		
		scratchB.set(ship.position).subtract(gridVerts[p][0]);

		//d 為沿路段方向的距離，side 為左右偏移
		int d = FixedMath.mul(scratchB.x,scratchD.x)-FixedMath.mul(scratchB.y,-scratchD.y);
		// side is the cross product of the offset with the direction, so its sign tells which side
		// of the track centre the ship is on.
		final int side = FixedMath.mul(scratchB.x,-scratchD.y)+FixedMath.mul(scratchB.y,scratchD.x);

		if (!ship.autoSteer) {
			// At or beyond the edge the ship takes a hit of 5, the steering range narrows to 70,
			// and the range is held for 6 calls before it can widen.
			if (FixedMath.abs(side) >= fovLimit) {
				ship.onHit(5);
				cameraTilt = 70;
				holdCounter = 6;
			} else if (--holdCounter < 0) {
				// After the hold, the steering range widens with distance from the edge: 80 beyond
				// 95 percent (held 3 calls), 90 beyond 90 percent, 110 beyond 80 percent,
				// otherwise 140.
				if (FixedMath.abs(side) > FixedMath.percent(fovLimit, 95)) {
					cameraTilt = 80;
					holdCounter = 3;
				} else if (FixedMath.abs(side) > FixedMath.percent(fovLimit, 90)) {
					cameraTilt = 90;
				} else if (FixedMath.abs(side) > FixedMath.percent(fovLimit, 80)) {
					cameraTilt = 110;
				} else {
					cameraTilt = 140;
				}
			}
		} else if (FixedMath.abs(side) > fovLimit) {
			
			// Without auto-steer the offset is left unchanged, so the ship's x and y stay put and
			// only the ground snap below applies.
			final int limit;
			// d becomes d times (2 - limit/|side|). For example, limit 10 with side 20 turns d 4
			// into 6.
			d+=d-FixedMath.mul( FixedMath.div(limit = cameraDistance, FixedMath.abs(side)), d);
			final int clampedSide = side < 0 ? -limit : limit; 

			// Rebuilds the offset from the along and sideways distances, the inverse of the d and
			// side calculation above.
			scratchB.x=FixedMath.mul(d,scratchD.x)-FixedMath.mul(clampedSide,scratchD.y);
			scratchB.y=FixedMath.mul(d,scratchD.y)+FixedMath.mul(clampedSide,scratchD.x);

			final int headingZ= ship.heading.z;
			// The heading snaps to the track direction with the old z kept, and the steering
			// target follows it.
			ship.heading.set(gridVerts[ship.stepIndex % segmentCount][2]);
			ship.heading.z = headingZ;
			ship.heading.normalize();
			ship.targetHeading.set(ship.heading);
			
		}

		// 說明：計算地面高度
		int groundZ = FixedMath.mul(scratchD.z, d) + gridVerts[p][0].z;

		// The offset is turned back into a world position.
		scratchB.add(gridVerts[p][0]);
		ship.position.set(scratchB);

		// Positions below the ground or within thresholdLow above it land exactly on it; higher
		// positions keep their height.
		if (ship.position.z <= groundZ+thresholdLow) {
			ship.position.z = groundZ;
		}

	}

	/** 物件貼合地面 */
	public static void onLanded(final Entity entity) {
		final int p = entity.segmentBehind% segmentCount;

		scratchD.set(gridVerts[p][2]);
		scratchB.set(entity.position).subtract(gridVerts[p][0]);
		// Same along-track distance and ground height as constrainPlayer, but x and y are never
		// changed.
		int d = FixedMath.mul(scratchB.x, scratchD.x) - FixedMath.mul(scratchB.y, -scratchD.y);
		int groundZ = FixedMath.mul(scratchD.z, d) + gridVerts[p][0].z;

		if(entity.position.z <= groundZ+thresholdLow) {
			entity.position.z = groundZ;
		}

	}

	/** 攝影機跟隨目標 */
	public final void followCamera(final Vector3 target, final Vector3 direction) {
		followTarget.set(target);
		followDirection.set(direction);
		// While recoil is positive, it pushes followTarget back along the direction. For example,
		// recoil 1.0 becomes 58983 (about 0.9) and pulls the target back by that amount.
		if (recoil > 0) {
			recoil -= 6553;
			if (recoil < 0) {
				recoil = 0;
			} else {
				// The direction is negated only to build the pull-back, then restored from the
				// argument.
				followDirection.negate();
				followTarget.addScaled(followDirection, recoil);
				followDirection.set(direction);
			}
		}
		// lift only decays here; updateView applies it.
		if (lift > 0) {
			lift -= 3276;
			if (lift < 0) {
				lift = 0;
			}
		}
		updateView();
	}

	/** 更新攝影機位置、視角與地板捲動 */
	public final void updateView() {
		// The resting offset lies followDistance behind along followDirection and followHeight -
		// lift above.
		scratchC.set(followDirection);
		scratchC.negate();
		scratchC.scale(followDistance);
		scratchC.add(0, 0, followHeight - lift);
		// A negative dot product between the current and resting offsets sets behind, which
		// reverses the scroll direction.
		final int behind = cameraOffset.dot(scratchC) < 0 ? 1 : 0;
		// scratchC becomes the step from the current offset toward the resting offset.
		scratchC.subtract(cameraOffset);
		final int dist = FixedMath.length3(scratchC.x, scratchC.y, scratchC.z);
		final int maxDist = horizonEffect != null ? horizonEffect.viewDistance : farClip;
		int floorIndex = floorSpeeds.length - 1;
		int wallIndex = wallSpeeds.length - 1;
		// A long step is cut to maxDist. A short one scales the scroll-speed index instead: for
		// example, index 4 with dist half of maxDist gives 2.
		if (dist >= maxDist) {
			scratchC.divide(dist).scale(maxDist);
		} else {
			floorIndex = FixedMath.mul(FixedMath.div(FixedMath.toFixed(floorIndex), maxDist), dist) >> 16;
			wallIndex = FixedMath.mul(FixedMath.div(FixedMath.toFixed(wallIndex), maxDist), dist) >> 16;
		}
		// The camera offset moves at most maxDist toward its rest per call, which smooths the
		// camera.
		cameraOffset.add(scratchC);
		scratchC.set(cameraOffset);
		cameraPos.set(followTarget);
		cameraPos.add(scratchC);
		// Lowering the eye by lift/4 makes lift drop the view less than it drops the resting
		// height.
		cameraPos.z += eyeHeight - (lift >> 2);
		// The view direction points from the camera back to the followed target.
		scratchC.negate();
		scratchC.normalize();
		viewDirection.set(scratchC);
		// A straight-down view gives viewScale 0, which the two divisions cannot take.
		viewScale = FixedMath.length2(viewDirection.x, viewDirection.y);
		cosA = FixedMath.div(viewDirection.x, viewScale);
		sinA = FixedMath.div(viewDirection.y, viewScale);
		viewTilt = -viewDirection.z;
		// horizonY is a height in view units that renderFloor passes through screenY.
		horizonY = FixedMath.mul(horizonDepth, viewTilt);
		if (dist != 0 && skyImage != null) {
			// Scrolling wraps into [0, tile width) in 16.16 and stops when the camera did not
			// move.
			floorScroll = (behind != 0 ? floorScroll - floorSpeeds[floorIndex] : floorScroll + floorSpeeds[floorIndex]) % FixedMath.toFixed(floorTileWidth);
			if (floorScroll < 0) {
				floorScroll += FixedMath.toFixed(floorTileWidth);
			}
		}
		if (dist != 0 && groundImage != null) {
			wallScroll = (behind != 0 ? wallScroll - wallSpeeds[wallIndex] : wallScroll + wallSpeeds[wallIndex]) % FixedMath.toFixed(wallTileWidth);
			if (wallScroll < 0) {
				wallScroll += FixedMath.toFixed(wallTileWidth);
			}
		}
	}

	public final void resetCameraOffset(final Boss ship) {
		// Places the offset exactly at rest behind the heading, so the next updateView starts with
		// no catch-up.
		cameraOffset.set(ship.heading);
		cameraOffset.negate();
		cameraOffset.scale(followDistance);
		cameraOffset.add(0, 0, followHeight);
	}

	public static void updateFacing(final Boss a) {

		// An actor right of the screen centre is drawn mirrored.
		a.mirrored = (screenX(a.screenPos.x) > GameCanvasBase.screenWidth>>1);

	}

	public final void buildEnemies(final int[][] rows,final MeshData[] models) { 

		final int count = rows.length;

		// Row columns: 0 model index, 1 to 3 position, 4 tier, 5 seed (Boss only).
		objectsByType[2] = new Entity[count];

		for (int i = 0; i < count; i++) { // 逐敵人迴圈
			byte tier;
			// Tiers 16 and 17 become Boss, with a seed from column 5; all others become BossActor.
			// Both are handled as BossActor below, and each enemy retains its sprite once.
			if ((tier = (byte)rows[i][4]) != 17 && tier != 16) {
				objectsByType[2][i] = new BossActor();
			}else {
				objectsByType[2][i] = new Boss(tier);
				((Boss)objectsByType[2][i]).seed = (byte) rows[i][5];
			}

			BossActor enemy = ((BossActor)objectsByType[2][i]);
			MeshData model = models[rows[i][0]];
			
			enemy.position.x = rows[i][1];
			enemy.position.y = rows[i][2];
			enemy.position.z = rows[i][3];
			
			enemy.tier = (byte)rows[i][4];
			enemy.radius = model.radius;
			enemy.spriteId = model.spriteId;
			
			// Retained once per enemy, so a sprite shared by n enemies is retained n times.
			Animation.retain(model.spriteId);
		} 

	} 
	
	public static void readModel(final DataReader reader, final MeshData model) {
		// The leading byte is read and discarded.
		reader.readByte();
		model.radius = reader.readInt();
		final int vc = reader.readShort();
		model.vertices = new int[vc * 3];
		// Two ints are read per vertex into the x and z slots; the middle slot stays 0. drawFaces
		// reads only x and z.
		for (int i = 0; i < vc; ++i) {
			model.vertices[i * 3] = reader.readInt();
			model.vertices[i * 3 + 2] = reader.readInt();
		}
		final int fc = reader.readShort();
		model.faces = new byte[fc][ 3];
		for (int i = 0; i < fc; ++i) {
			for (int j = 0; j < 3; ++j) {
				model.faces[i][ j] = reader.readByte();
			}
		}
		final int colorRows = reader.readShort();
		// Each colour row holds one int per face; drawFaces picks a row by slice number.
		model.colors = new int[colorRows][fc];
		for (int i = 0; i < colorRows; ++i) {
			for (int j = 0; j < fc; ++j) {
				model.colors[i][ j] = reader.readInt();
			}
		}
		final int shadeRows = reader.readShort();
		model.shades = new short[shadeRows][fc];
		for (int i = 0; i < shadeRows; ++i) {
			for (int j = 0; j < fc; ++j) {
				model.shades[i][ j] = reader.readShort();
			}
		}
	}

	public static void readModelVersioned(final DataReader reader, final MeshData model, final int version) {
		// Versions 0 and 1 carry geometry. Version 1 stores two ints per vertex and leaves z at 0.
		if (version == 0 || version == 1) {
			reader.readByte();
			model.radius = reader.readInt();
			final int vc = reader.readShort();
			// More than 127 vertices or faces returns early with only the radius set; faces and
			// colours are left untouched.
			if (vc > 127) {
				new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(vc).append(" vertices, MAX IS 127 !!!!!.").toString();
				return;
			}
			if (vc > maxVertices) {
				maxVertices = vc;
			}
			model.vertices = new int[vc * 3];
			for (int i = 0; i < vc; ++i) {
				model.vertices[i * 3] = reader.readInt();
				model.vertices[i * 3 + 1] = reader.readInt();
				model.vertices[i * 3 + 2] = ((version == 0) ? reader.readInt() : 0);
			}
			final int fc = reader.readShort();
			if (fc > 127) {
				new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(fc).append(" faces, MAX IS 127 !!!!!.").toString();
				return;
			}
			model.faces = new byte[fc][ 3];
			for (int i = 0; i < fc; ++i) {
				for (int j = 0; j < 3; ++j) {
					model.faces[i][ j] = reader.readByte();
				}
			}
			final int colorRows = reader.readShort();
			model.colors = new int[colorRows][];
			for (int i = 0; i < colorRows; ++i) {
				final int[] temp = new int[fc];
				for (int j = 0; j < fc; ++j) {
					temp[j] = reader.readInt();
				}
				// Each colour row is passed through Drawing.convertColors before it is stored.
				model.colors[i] = Drawing.convertColors(temp,temp);
			}
			final int shadeRows = reader.readShort();
			model.shades = new short[shadeRows][fc];
			for (int i = 0; i < shadeRows; ++i) {
				for (int j = 0; j < fc; ++j) {
					model.shades[i][ j] = reader.readShort();
				}
			}
		} else {
			// Other versions hold a sprite id and tagged entries: tag 0 is the radius and tag 1 an
			// attribute entry. Any other tag reads nothing beyond its tag byte.
			model.spriteId = reader.readByte();
			final int length = reader.readShort();
			for (int j = 0; j < length; ++j) {
				switch (reader.readByte()) {
				case 0: {
					model.radius = reader.readInt();
					break;
				}
				case 1: {
					model.attribute = reader.readEntry();
					break;
				}
				}
			}
		}
	}
	
	/*hud相關*/
	public static void renderHud(final Painter g) {
		
		g.setClip(0,0,GameCanvasBase.screenWidth,GameCanvasBase.screenHeight);
		
		// Health and shield are scaled to 118, the side bar height in renderHealthBar.
		final int
		barLeft = (GameCanvasBase.images[3].getWidth() + 0),
		barRight = (GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - (0)),
		health= player.scaledHealth(118),
		shield = player.scaledShield(118),
		levelProgress = Boss.scaledLevelProgress(GameMenu.hudBarWidth);
		int iconIndex = reloadTimer + 6;

		renderHealthBar(health, shield, levelProgress, g);

			// Stages 4 and 11 show statusIcon where other stages show statusText, and fall back to
			// the plain icon until the image is loaded.
			if(stage == 4) {
				if (statusIcon != null) {
					g.setColor(0x000000);
					g.fillRect(barLeft, 9, statusIcon.getWidth(), statusIcon.getHeight());
					g.drawImage(statusIcon, barLeft, 9, 20);	
				} else {// 圖片未載入時
					renderIcon(g, barLeft); // 繪製圖示
				} 
			} else if(stage == 11 ) {
				if (statusIcon != null) {
					g.setColor(0x000000);
					g.fillRect(barLeft, 9, statusIcon.getWidth(), statusIcon.getHeight());
					g.drawImage(statusIcon, barLeft, 9, 20);
					
					int progressWidth;
					// The fill width grows with progress: progressTotal 60, progressMax 300 and
					// stepIndex 150 give 30 pixels. progressMax must not be 0.
					if((progressWidth=progressTotal*player.stepIndex/progressMax)>=progressTotal) {
						g.drawImage(progressFull, barLeft, 9, 20);
					}else if(progressWidth>0) {
						g.setClip(barLeft, 9, progressWidth, progressHeight);
						g.drawImage(progressFrame, barLeft, 9, 20);

						g.setClip(0,0,GameCanvasBase.screenWidth,GameCanvasBase.screenHeight);

					}
					
				} else {// 圖片未載入時
					renderIcon(g, barLeft); // 繪製圖示
				} 
			} else {

			renderIcon(g, barLeft); // 繪製圖示
			}
			
			reloadRemaining = shotCooldown;
			// When the weapon is ready, the coloured icon images[20 + reloadTimer] is drawn inside
			// a white frame.
			if (reloadRemaining <= 0) { // 武器可用時
				g.drawImage(GameCanvasBase.images[20 + reloadTimer], barRight-31, 10, 20);
				g.setColor(0xFFFFFF);
				g.drawRect(barRight-31, 10, 29,29); // 繪外框
			} else {
				// While cooling down, the grey icon images[6 + reloadTimer] is drawn first.
				g.drawImage(GameCanvasBase.images[iconIndex], barRight-31, 10, 20); // 繪製灰色圖示

				iconIndex += 7;
				// The clip shows the filled share of the 30-pixel icon. For example, a total of 40
				// with 10 remaining shows 30*30/40 = 22 rows.
				g.setClip(barRight-31, 10, 30, 30*(reloadTotals[reloadTimer]-reloadRemaining)/reloadTotals[reloadTimer]);

				// After the += 7 above, this index is 20 + reloadTimer, the same coloured icon
				// shown when ready.
				g.drawImage(GameCanvasBase.images[7+iconIndex], barRight-31, 10, 20); // 依裝填進度繪製彩色圖示
			}
		
		// Restores the full clip after the progress and reload clips.
		g.setClip(0,0,GameCanvasBase.screenWidth,GameCanvasBase.screenHeight);

		if(stage!=4&&stage!=11)
		Dialogs.drawString(g, 0, statusText, GameCanvasBase.images[3].getWidth() + (0)+2+23,
				10, 20);

		// 說明：繪出升級金額
		if (rank > 0) {
			// The digit count is used to size the number, which is drawn one digit wider.
			final int digits = Integer.toString(upgradeCost).length();
					
			Drawing.drawNumber(GameCanvasBase.images[39], upgradeCost, digits+1, (GameCanvasBase.screenWidth) - 30, alertY, 0, false);

			if (upgradeAvailable) {
				Dialogs.drawString(g, 2, "\u5347\u7ea7", (GameCanvasBase.screenWidth) - Platform.getTextWidth(2, GameCanvasBase.texts[87]) - 15,
						alertY+GameCanvasBase.images[39].getHeight()+5, 20);

			}
			// The cost text rises 2 pixels per call while rank is positive.
			alertY -= 2;
		}
	}
	
	/*體力條繪製*/
	public static void renderHealthBar(int health, int shield, int levelProgress, Painter g) {
		// Side bars are 118 pixels tall from y 31 and fill from the bottom, so a value of 40
		// starts at y 109. The right bar uses health and the left uses shield.
		final int
		barLeft = (GameCanvasBase.images[3].getWidth() + 0),
		barRight = (GameCanvasBase.screenWidth - GameCanvasBase.images[4].getWidth() - (0));
		
		//體力條背景
		g.setColor(33262);
		
		//上方邊線
		g.drawLine(barLeft, 0, barRight, 0);
		// Top strip: background line, then the level progress fill over a black base of width
		// hudBarWidth.
		g.fillRect(barLeft, 6, GameMenu.hudBarWidth, 3);

		g.setColor(0x000000);

		//底色
		g.fillRect(barLeft, 2, GameMenu.hudBarWidth, 4);
		g.setColor(0xFFFFFF);

		//體力條
		g.fillRect(barLeft, 2, levelProgress, 4);
		
		//上下邊線
		g.setColor(273746);
		g.drawLine(barLeft, 1, barRight, 1);
		g.drawLine(barLeft, 9, barRight, 9);
		
		//雙側條基底
		g.setColor(0);
		int leftBarX = 0;
		// Black bases for both side bars, each 9 pixels wide and 118 tall.
		g.fillRect(0, 31, 9, 118);
		
		int rightBarX = GameCanvasBase.screenWidth-8-(0);
		g.fillRect(rightBarX-1, 31, 9, 118);
		
		//右側條
		for(int stripe=0;stripe<Icons.rightBarColors.length;stripe++) {
			// One 4-pixel stripe per colour, all of the same fill height.
			g.setColor(Icons.rightBarColors[stripe]);
			g.fillRect(rightBarX, 31 + (118 - health), 4, health);
			rightBarX += 4;
		}
		
		//左側條（受擊時閃爍）
		if(shakeTimer-- <= 0 || tickCount%2 != 0) {
			// shakeTimer drops by 1 on every call. While it is still positive, the left bar is
			// drawn only on odd ticks, so it flashes.
			int level;
			// The colour set is value/39, and leftBarColors needs an entry up to 118/39 = 3. Under
			// 39, set 0 is drawn only when tickCount is a multiple of 3, so a low bar blinks.
			if((level = shield / 39) != 0) {
				for (int stripe = 0; stripe < Icons.leftBarColors[level].length; stripe++) {
					g.setColor(Icons.leftBarColors[level][stripe]);
					g.fillRect(leftBarX, 31 + (118 - shield), 4, shield);
					leftBarX += 4;
				}
			}else if(tickCount%3==0){
				for(int stripe=0;stripe<Icons.leftBarColors[level].length;stripe++) {
					g.setColor(Icons.leftBarColors[level][stripe]);
					g.fillRect(leftBarX, 31 + (118 - shield), 4, shield);
					leftBarX += 4;
				}
			}
		}

		//左右邊框
		g.drawImage(GameCanvasBase.images[3], 0, 0, 20);
		// The frames are drawn last, over the bar ends.
		g.drawImage(GameCanvasBase.images[4], barRight, 0, 20);

	} // 方法結束
	
	public static final void renderIcon(final Painter g, final int x) {
		g.drawImage(GameCanvasBase.images[40], x+2, 11, 20);
	} // 方法結束

	public final void renderFloor(final Painter g) {

		// 沒有地板圖時不繪製
		if (skyImage == null) {
			return;
		}

		// 地板基底位置
		final int baseY = screenY(horizonY) + floorRowOffsets[stage];

		// 天空與地面底色
		g.setClip(0, 0, viewWidth, viewHeight);
		// Sky colour fills above baseY and ground colour below it before the tiles are drawn.
		g.setColor(skyColor);
		g.fillRect(0, 0, viewWidth, baseY);
		g.setColor(groundColor);
		g.fillRect(0, baseY, viewWidth, viewHeight - baseY);

		int sx;
		// 逐塊繪製地板以覆蓋可視範圍

		if ((sx = floorScroll >> 16) > 0)
			g.drawImage(skyImage, sx - floorTileWidth, baseY, 36);
		// The integer scroll shifts the tile row. For example, tile width 64 with sx 20 adds a
		// tile at -44, then draws at 20, 84 and so on.
		for (int x = sx; x < viewWidth; x += floorTileWidth)
			g.drawImage(skyImage, x, baseY, 36);
		// 以相同流程繪製後方牆壁
		if (groundImage != null) {
			final int wallY=screenY(horizonY) + wallRowOffsets[stage];
			// The wall start is walked left until it is at or before 0, so the first tile covers
			// the left edge. For example, 150 with width 64 starts at -42.
			int lx = (wallScroll >> 16) + wallOffset;
			for (; lx > 0; lx -= wallTileWidth);
			do {
				g.drawImage(groundImage, lx, wallY, 36);
			} while ((lx+= wallTileWidth) < viewWidth);
		}

	} // 方法結束

	/**
	 * Empty hook that onStart calls; subclasses override it.
	 */
	public void onUpdate() {
	}

	/**關閉遊戲，清除指令*/
	public boolean onReset() {
		// Clears both command fields, so isPendingExit reports nothing waiting afterwards.
		setPendingCommand(0);
		lastCommand = 0;
		return true;
	}

	public void onPause() {
		// Switches screenMode to 0.
		screenMode = 0;
	}

	public abstract void onTick();

	/**排程播放音樂*/
	public static void queueMusic() {
		// Queues tune 1 only when flag 0 is nonzero.
		if ((GameCanvasBase.getFlag(0) != 0)) {
			pendingMusic = 1;
		} // 使用者未關閉音效時
	}

	/**播放排程中的音樂*/
	public static void playQueuedMusic() {
		// Plays the queued tune once and then clears the queue.
		if (pendingMusic != -1) {
			
			ToneSequencer.playSound(pendingMusic);
			pendingMusic = -1;
		}
	}
}
