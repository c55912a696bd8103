package com.eltevel.utils.mixsocket;

public class MixSocketPort {
	int udpPort;
	int tcpPort;
	int updPortCount;
}
