package com.calravio.bolleplayer.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Device stand-in: the docked photo printer, which cannot be had. It connects over loopback to the app's
 * port 56065 and plays the printer's side of the app's protocol (ClientHandler): each message is an 8-byte
 * header (command, three argument bytes, big-endian data length), then the data. It says HELLO (firmware
 * major, minor, printer type), and after the app's HELLO reports STATUS 1 (ready). To the app's NEW_PRINT
 * (copies, file length) it answers ACK, and after READY_TO_SEND asks for the file chunk by chunk
 * (REQUEST_PARTIAL_DATA: offset, length), then reports STATUS 3 (printing n/m) for each copy and STATUS 6
 * (done), or the faults it is told to (STATUS 4 and a code). To REQUEST_FIRMWARE_UPDATE it fetches the
 * firmware (GET_FIRMWARE_CHUNK) and reports FIRMWARE_UPDATE_STATUS 0 (updating), then 1 (done).
 * It waits for the app's answer before it sends again, keeps what it received, and connects again for
 * each print. By hand: java PrinterStandIn.java [major minor type] writes each print to printN.jpg.
 */
public class PrinterStandIn extends Thread {
	public static final int PORT = 56065;
	static final int ACK = 1, HELLO = 2, STATUS = 4, NEW_PRINT = 5, REQUEST_PARTIAL_DATA = 8,
			GET_FIRMWARE_CHUNK = 0x11, FIRMWARE_UPDATE_STATUS = 0x13;

	final int major, minor, type, prints;
	/** bytes asked for at a time */
	public int chunk = 4096;
	/** reported after the transfer instead of printing: {status, code} */
	public int[][] faults;
	/** a permit for each report the printer makes on its own; null: each takes a second */
	public Semaphore steps;
	/** what it received: each print's file and copies, the firmware */
	public final List<byte[]> files = new Vector<byte[]>();
	public final List<Integer> copies = new Vector<Integer>();
	public volatile byte[] firmware;
	volatile Socket socket;
	volatile boolean stopped;

	public PrinterStandIn(int major, int minor, int type, int prints) {
		this.major = major;
		this.minor = minor;
		this.type = type;
		this.prints = prints;
		setDaemon(true);
	}

	public void run() {
		try {
			for (int i = 0; i < prints && !stopped; i++) {
				if (i > 0)
					Thread.sleep(1200); // the app's last listener has stopped accepting
				session();
			}
		} catch (Exception e) {
			if (!stopped)
				e.printStackTrace();
		}
	}

	public void finish() throws IOException {
		stopped = true;
		interrupt();
		if (socket != null)
			socket.close();
	}

	void session() throws Exception {
		DataInputStream in;
		while (true) {
			socket = connect();
			in = new DataInputStream(socket.getInputStream());
			send(HELLO, major, minor, type, null);
			try {
				if (read(in)[0] == HELLO)
					break;
			} catch (IOException e) {
				// closed before it answered: a listener that was going away
			}
			socket.close();
		}
		send(STATUS, 1, 0, 0, null);
		byte[] m = read(in);
		byte[] data = new byte[ByteBuffer.wrap(m, 8, 4).getInt()];
		if (m[0] == NEW_PRINT) {
			send(ACK, NEW_PRINT, 0, 0, null);
			read(in); // READY_TO_SEND
			fetch(in, REQUEST_PARTIAL_DATA, data);
			files.add(data);
			copies.add((int) m[1]);
			if (faults != null) {
				for (int[] f : faults)
					report(STATUS, f[0], f[1], 0);
			} else {
				for (int n = 1; n <= m[1]; n++)
					report(STATUS, 3, n, m[1]);
				report(STATUS, 6, 0, 0);
			}
		} else {
			fetch(in, GET_FIRMWARE_CHUNK, data);
			firmware = data;
			report(FIRMWARE_UPDATE_STATUS, 0, 0, 0);
			report(FIRMWARE_UPDATE_STATUS, 1, 0, 0);
		}
		try { // until the app ends the connection
			while (in.read() >= 0);
		} catch (IOException e) {
		}
		socket.close();
	}

	Socket connect() throws Exception {
		while (true) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), PORT);
			} catch (ConnectException e) {
				if (stopped)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	void fetch(DataInputStream in, int ask, byte[] into) throws IOException {
		for (int offset = 0; offset < into.length;) {
			int length = Math.min(chunk, into.length - offset);
			send(ask, 0, 0, 0, ByteBuffer.allocate(8).putInt(offset).putInt(length).array());
			byte[] m = read(in);
			System.arraycopy(m, 8, into, offset, m.length - 8);
			offset += m.length - 8;
		}
	}

	void report(int cmd, int a0, int a1, int a2) throws Exception {
		if (steps != null)
			steps.acquire();
		else
			Thread.sleep(1000);
		send(cmd, a0, a1, a2, null);
	}

	void send(int cmd, int a0, int a1, int a2, byte[] data) throws IOException {
		byte[] d = data == null ? new byte[0] : data;
		socket.getOutputStream().write(ByteBuffer.allocate(8 + d.length).put((byte) cmd).put((byte) a0)
				.put((byte) a1).put((byte) a2).putInt(d.length).put(d).array());
	}

	byte[] read(DataInputStream in) throws IOException {
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] m = Arrays.copyOf(head, 8 + ByteBuffer.wrap(head, 4, 4).getInt());
		in.readFully(m, 8, m.length - 8);
		return m;
	}

	public static void main(String[] args) throws Exception {
		int[] v = { 2, 96, 1 }; // firmware 2.96, printer type 1: up to date
		for (int i = 0; i < args.length; i++)
			v[i] = Integer.parseInt(args[i]);
		PrinterStandIn printer = new PrinterStandIn(v[0], v[1], v[2], Integer.MAX_VALUE);
		printer.start();
		for (int n = 0; printer.isAlive() || n < printer.files.size(); Thread.sleep(200)) {
			while (n < printer.files.size()) {
				Files.write(Paths.get("print" + ++n + ".jpg"), printer.files.get(n - 1));
				System.out.println("print" + n + ".jpg: " + printer.copies.get(n - 1) + " copies");
			}
		}
	}
}
