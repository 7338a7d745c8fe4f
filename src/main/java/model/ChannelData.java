package model;

/**
 * One channel of the unit: its eight maps, the selected one and the original flag, as written by
 * CommunicationTask.
 */
public final class ChannelData {

    /**
     * One map: seven values on each of its two curves.
     */
    public static final class MapData {
        public double[] firstCurve = new double[7];
        public double[] secondCurve = new double[7];
    }

    public byte selectedMap;
    public boolean original;
    public MapData[] maps = new MapData[8];
    public byte extraSetting;
    public int byteSetting;
    public int wordSetting;
    public boolean linkFirst;
    public boolean linkSecond;
    public byte linkSetting;

    public ChannelData() {
        for (int i = 0; i < maps.length; i++) {
            maps[i] = new MapData();
        }
    }
}
