package com.MAVLink.Messages;

import java.io.Serializable;

import com.MAVLink.MAVLinkPacket;

/**
 * Base of every MAVLink message: the header ids and the conversion to and from a packet.
 */
public abstract class MAVLinkMessage implements Serializable {

    public int sysid;
    public int compid;
    public int msgid;

    public abstract MAVLinkPacket pack();

    public abstract void unpack(MAVLinkPayload payload);
}
