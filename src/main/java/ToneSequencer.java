/**
 * Loads sound players from a data stream and plays sounds through them, one player at a time. load
 * fills players from index 1 on and maps each channel number to a player index and a group.
 * playSound looks up a player through channelPlayer offset by baseIndex and stops any other
 * current player before starting. currentPlayer tracks the player last started, so setSoundMode
 * can change its volume at once and stopSound can stop it; stopAll stops every playing player.
 */
public final class ToneSequencer {
    private static final int typeMap[] = {
        0, 1, 4, -1, -1, -1, -1, 2, -1
    };
    /**
     * Starts at 100; setSoundMode later picks 33, 66 or 100 from volumeTable.
     */
    private static int volume = 100;
    public static boolean enabled = true;
    public static int baseIndex = 0;
    private static int channelPlayer[];
    private static int sequenceGroup[];
    private static UpdateNode players[];
    private static int currentPlayer = -1;
    public static byte volumeTable[] = {
        33, 66, 100
    };

    public ToneSequencer() {
    }

    /**
     * Mode 0 disables sound and stops the current player. Modes 1 to 3 pick a volumeTable entry
     * and apply it to the current player at once.
     */
    public static void setSoundMode(int mode) {
        if (mode == 0)
        {
            if (enabled)
            {
                enabled = false;
                stopSound();
            }
        } else
        {
            enabled = true;
            volume = volumeTable[mode - 1];
            UpdateNode player;
            if (currentPlayer >= 0 && (player = players[currentPlayer]) != null)
                player.setVolume(volume);
        }
    }

    /**
     * Only sound ids 0 and 1 are accepted. Channels not listed in the loaded data map to index 0,
     * whose player is never set, so they play nothing. Playing the current player again restarts
     * it without calling stop.
     */
    public static void playSound(int sound) {
        if (players == null || sound < 0 || sound >= 2)
            return;
        if (volume == 0)
            return;
        if (GameCanvasBase.getFlag(0) == 0)
            return;
        int index = channelPlayer[sound + baseIndex];
        UpdateNode player;
        if ((player = players[index]) == null)
            return;
        if (currentPlayer >= 0 && index != currentPlayer)
            stopSound();
        player.setVolume(volume);
        player.play();
        currentPlayer = index;
    }

    public static void stopSound() {
        if (currentPlayer >= 0)
        {
            UpdateNode player;
            if ((player = players[currentPlayer]) != null)
                player.stop();
            currentPlayer = -1;
        }
    }

    public static void stopAll() {
        if (players == null)
            return;
        for (int i = 0; i < players.length; i++)
        {
            UpdateNode player;
            if ((player = players[i]) != null && player.isPlaying())
                player.stop();
        }

        currentPlayer = -1;
    }

    /**
     * Reads a short player count. For each player it reads a type byte; types 2, 7, 1 and 4 carry
     * a short-prefixed byte block, and type 4 adds a byte mapped through typeMap, while any other
     * type byte creates a player with no data. Next come a group byte, a short channel count with
     * one channel byte per channel, and a trailing short that is skipped.
     */
    public static void load(DataReader reader) {
        channelPlayer = new int[128];
        sequenceGroup = new int[128];
        short count;
        players = new UpdateNode[(count = reader.readShort()) + 1];
        for (int index = 1; index <= count; index++)
        {
            int type = 0;
            byte data[] = null;
            switch(reader.readByte()) {
            case 2:
            case 7:
                type = 0;
                data = new byte[reader.readShort()];
                reader.readFully(data);
                break;

            case 1:
                type = 1;
                data = new byte[reader.readShort()];
                reader.readFully(data);
                break;

            case 4:
                data = new byte[reader.readShort()];
                reader.readFully(data);
                type = typeMap[reader.readUnsignedByte()];
                break;

            default:
                break;
            }

            UpdateNode player;
            players[index] = player = Platform.createSoundPlayer(type, data);
            byte group = reader.readByte();
            for (int remaining = reader.readShort(); remaining-- > 0;)
            {
                int channel = reader.readByte();
                channelPlayer[channel] = index;
                sequenceGroup[channel] = group;
                // Channels 0 and 1 set a loop count of -1 and other channels 1; since this is set
                // per channel, the last channel read decides the player's setting.
                player.setLoopCount((channel <= 1 ? -1 : 1));
            }

            reader.readShort();
        }
    }
}
