package com.torvifen.canone.bl.entity;

import com.torvifen.canone.bl.entity.enumeration.Ack;

import java.util.List;

/**
 * The server's answer to a push: its verdict, and with ko the ids of the refused logs. The
 * constants are its JSON keys.
 */
public interface PushAck {
	public static final String ACK = "ack";
	public static final String ID = "id";

	public Ack getAck();

	public List<String> getId();
}
