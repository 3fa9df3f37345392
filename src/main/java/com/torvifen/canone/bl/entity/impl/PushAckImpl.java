/*
 * The type that pushLog passes to serializer.fromJSON; it has an empty constructor, and each
 * setter carries its getter's key and returns this.
 */
package com.torvifen.canone.bl.entity.impl;

import com.torvifen.canone.bl.entity.PushAck;
import com.torvifen.canone.bl.entity.enumeration.Ack;

import java.util.List;

import org.interaction.framework.serialization.JSONElement;

public class PushAckImpl implements PushAck {
	private Ack mAck;
	/**
	 * pushLog never checks this list, so it may be null.
	 */
	private List<String> mId;

	public PushAckImpl() {
	}

	@JSONElement(name = PushAck.ACK, type = Ack.class)
	public Ack getAck() {
		return mAck;
	}

	@JSONElement(name = PushAck.ACK, type = Ack.class)
	public PushAck setAck(Ack ack) {
		mAck = ack;
		return this;
	}

	@JSONElement(name = PushAck.ID, type = List.class)
	public List<String> getId() {
		return mId;
	}

	@JSONElement(name = PushAck.ID, type = List.class)
	public PushAck setId(List<String> id) {
		mId = id;
		return this;
	}
}
