package com.torvifen.canone.bl.entity.enumeration;

/**
 * The server's verdict on a push: ok takes every log; ko refuses the logs the ack lists.
 */
public enum Ack {
	ok, ko
}
