/*
 * Holds developer settings that randomly drop sent or received packets at a chosen rate, with one
 * shared instance seeded from the clock.
 */
package ValtaTo;

import java.util.Random;

public class DevEnvironment
{
	private static DevEnvironment instance = null;
	
	private Random rand;
	
	private float txDropPacketRate = 0.0f;
	private float rxDropPacketRate = 0.0f;
	
	private DevEnvironment() 
	{
		rand = new Random(System.currentTimeMillis());
	}

	public void setTxDropPacketRate(float txDropPacketRate)
	{
		this.txDropPacketRate = txDropPacketRate;
	}

	public void setRxDropPacketRate(float rxDropPacketRate)
	{
		this.rxDropPacketRate = rxDropPacketRate;
	}

	public boolean isDropTxPacket()
	{
		// The rate is a fraction: 0.25 drops when nextInt(1000) returns 0–249, about one call in
		// four. A rate of 1 or more drops every call, and 0 skips the random draw.
		return (txDropPacketRate != 0.0f) && (rand.nextInt(1000) < (txDropPacketRate*1000));
	}
	
	public boolean isDropRxPacket()
	{
		return (rxDropPacketRate != 0.0f) && (rand.nextInt(1000) < (rxDropPacketRate*1000));
	}
	
	public static DevEnvironment getInstance()
	{
		if(instance == null)
			instance = new DevEnvironment();
		return instance;
	}
}
