/*
 * Callbacks through which RcChannelsManager passes on received channel maps and values.
 */
package ValtaTo;

public interface RcChannelsSubscriber {
	void rcChannelsMapReceived(RcChannelMapInfo[] mapArray, int mapCount);
	/**
	 * count is the reported channel count, capped at 18.
	 */
	void rcChannelValuesReceived(int[] channelsValues, int count);
}
