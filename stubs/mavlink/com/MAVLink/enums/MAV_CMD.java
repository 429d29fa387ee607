// Stand-in for the com.MAVLink Java API (no registry here serves it): the MAV_CMD values the code uses.
package com.MAVLink.enums;

public class MAV_CMD {
    public static final int MAV_CMD_SET_MESSAGE_INTERVAL = 511;
}
