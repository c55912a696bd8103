/*
 * TCP port, plus a UDP base port and its port count.
 */
package com.eltevel.utils.mixsocket;

public class MixSocketPort {
	public int udpPort;
	public int tcpPort;
	public int updPortCount;
}
