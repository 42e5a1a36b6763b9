package com.calravio.bolleplayer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The printers found on Wi-Fi. Nothing in the app starts Wi-Fi discovery, so the list stays empty.
 */
public class WiFiHandler {
	public List<InetAddress> printerAddressList = new ArrayList<InetAddress>();
}
