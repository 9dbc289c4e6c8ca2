package com.philips.indoorpositioning.library;

import com.philips.codedlightcommon.Camera;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 Stand-in for the vendor's native library libindoorpositioning.so, which cannot be had. The JNI
 functions of stubs/native/indoorpositioning.c forward to the static methods here, which keep the
 state of each IndoorPositioning (by cookie) and drive the Java bridge as the library would.
 No sensor fusion, coded-light decoding or server: a configured beacon heard in a BLE batch gives
 a fix at its position, each fix of IPLocation is passed on, and the heading is the bearing
 between successive fixes of one source.

 Configuration (the bytes given to setConfiguration after Base64 decoding): UTF-8 text, one beacon
 per line, fields separated by blanks; empty lines and lines starting with '#' are skipped:
 <pre>
 uuid major minor latitude longitude floor
 e.g. f7826da6-4fa2-4e98-8024-bc5b71e0893e 100 1 52.3702 4.8952 2
 </pre>
 A configuration that does not parse is refused with CONFIGURATION_FAILED and the previous one is
 kept. The last accepted configuration is stored through IPPlatform and read back by the next init.
 */
final class IPNative {
	private static final String CONFIGURATION_KEY = "configuration";
	private static final String CONFIGURATION_SIZE_KEY = "configurationSize";
	/** Listener.Error codes. */
	private static final int CAMERA_ACCESS_ERROR = 1, LOCATION_ACCESS_ERROR = 2, LOCATION_TIMEOUT = 3,
			LOCATION_DISABLED = 4, ALREADY_RUNNING = 5, ALREADY_STOPPED = 6,
			CANNOT_SET_PROPERTY_WHILE_RUNNING = 7, CONNECTION_FAILED = 8, CONFIGURATION_FAILED = 9,
			BLUETOOTH_NOT_AVAILABLE = 10, BLUETOOTH_POWERED_OFF = 11;
	/** IPLocation.getStatus() value when no location provider is on. */
	private static final int LOCATION_STATUS_DISABLED = 3;
	/** Fix sources; the heading is taken between fixes of one source. */
	private static final int GNSS = 0, BEACON = 1;
	private static final double EARTH_RADIUS_M = 6371000.0;

	private static final Map<Long, IPNative> states = new HashMap<>();
	private static long lastCookie;

	private final IndoorPositioning indoorPositioning;
	private IPBluetooth bluetooth;
	private IPLocation location;
	private Camera camera;
	private ByteBuffer batchBuffer;
	/** "uuid/major/minor" -> {latitude, longitude, floor} */
	private volatile Map<String, double[]> beacons = new HashMap<>();
	private volatile boolean registered, running;
	/** Last fix per source: {latitude, longitude}, or null. */
	private final double[][] lastFix = new double[2][];

	private IPNative(IndoorPositioning indoorPositioning) {
		this.indoorPositioning = indoorPositioning;
	}

	private static synchronized IPNative get(long cookie) {
		return states.get(cookie);
	}

	static long init(IndoorPositioning indoorPositioning) {
		IPNative s = new IPNative(indoorPositioning);
		long cookie;
		synchronized (IPNative.class) {
			cookie = ++lastCookie;
			states.put(cookie, s);
		}
		// IPBluetooth calls initBatchBuffer with the cookie from its constructor, so the state is
		// registered first.
		s.bluetooth = new IPBluetooth(cookie);
		s.location = new IPLocation(cookie);
		s.camera = new Camera(cookie);
		byte[] size = new byte[4];
		if (IPPlatform.readPersistentData(CONFIGURATION_SIZE_KEY, ByteBuffer.wrap(size), 4) != 0) {
			byte[] configuration = new byte[ByteBuffer.wrap(size).getInt()];
			if (IPPlatform.readPersistentData(CONFIGURATION_KEY, ByteBuffer.wrap(configuration), configuration.length) != 0) {
				s.beacons = parse(configuration);
			}
		}
		return cookie;
	}

	static int deinit(long cookie) {
		IPNative s = get(cookie);
		if (s == null) {
			return -1;
		}
		if (s.running) {
			stop(cookie);
		}
		s.bluetooth.deinit();
		s.location.deinit();
		s.camera.shutdown();
		synchronized (IPNative.class) {
			states.remove(cookie);
		}
		return 0;
	}

	static void register(long cookie, boolean registered) {
		IPNative s = get(cookie);
		if (s != null) {
			s.registered = registered;
		}
	}

	static int start(long cookie) {
		IPNative s = get(cookie);
		if (s == null) {
			return -1;
		}
		if (s.running) {
			s.error(ALREADY_RUNNING);
			return 1;
		}
		synchronized (s) {
			s.lastFix[GNSS] = s.lastFix[BEACON] = null;
		}
		s.running = true;
		s.location.start();
		s.bluetooth.start();
		s.camera.start();
		return 0;
	}

	static int stop(long cookie) {
		IPNative s = get(cookie);
		if (s == null) {
			return -1;
		}
		if (!s.running) {
			s.error(ALREADY_STOPPED);
			return 1;
		}
		s.running = false;
		s.bluetooth.stop();
		s.location.stop();
		s.camera.stop();
		return 0;
	}

	static boolean isRunning(long cookie) {
		IPNative s = get(cookie);
		return s != null && s.running;
	}

	/** False (after CANNOT_SET_PROPERTY_WHILE_RUNNING) when a property is set while running. */
	private boolean settable() {
		if (running) {
			error(CANNOT_SET_PROPERTY_WHILE_RUNNING);
		}
		return !running;
	}

	/**
	 The mode and the heading orientation are taken while stopped; they change nothing here (no
	 simulation, no sensors: the heading follows the movement).
	 */
	static void setProperty(long cookie) {
		IPNative s = get(cookie);
		if (s != null) {
			s.settable();
		}
	}

	static void setConfiguration(long cookie, byte[] configuration) {
		IPNative s = get(cookie);
		if (s == null || !s.settable()) {
			return;
		}
		Map<String, double[]> beacons = parse(configuration);
		if (beacons == null) {
			s.error(CONFIGURATION_FAILED);
			return;
		}
		s.beacons = beacons;
		IPPlatform.writePersistentData(CONFIGURATION_SIZE_KEY, ByteBuffer.allocate(4).putInt(0, configuration.length), 4);
		IPPlatform.writePersistentData(CONFIGURATION_KEY, ByteBuffer.wrap(configuration), configuration.length);
	}

	/** The beacon table of a configuration, or null if a line does not parse. */
	private static Map<String, double[]> parse(byte[] configuration) {
		Map<String, double[]> beacons = new HashMap<>();
		for (String line : new String(configuration, StandardCharsets.UTF_8).split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			try {
				if (f.length != 6) {
					return null;
				}
				beacons.put(key(UUID.fromString(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])),
						new double[] { Double.parseDouble(f[3]), Double.parseDouble(f[4]), Integer.parseInt(f[5]) });
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return beacons;
	}

	private static String key(UUID uuid, int major, int minor) {
		return uuid + "/" + major + "/" + minor;
	}

	static void initBatchBuffer(long cookie, ByteBuffer batchBuffer) {
		get(cookie).batchBuffer = batchBuffer;
	}

	/**
	 Reads the batch IPBluetooth has just written (big-endian: int32 count, then per advertisement
	 int64 timestamp, int32 rssi and 32 bytes of advertising data) and gives a fix at the configured
	 beacon with the strongest mean RSSI.
	 */
	static void receivedAdvertisements(long cookie) {
		IPNative s = get(cookie);
		if (s == null || !s.running) {
			return;
		}
		ByteBuffer batch = s.batchBuffer.duplicate();
		Map<String, int[]> heard = new HashMap<>(); // key -> {rssi sum, count, measured power at 1 m}
		String best = null;
		for (int i = 0, count = batch.getInt(0); i < count; i++) {
			byte[] advData = new byte[32];
			batch.position(4 + i * 44 + 12);
			batch.get(advData);
			int at = iBeaconAt(advData);
			if (at < 0) {
				continue;
			}
			ByteBuffer frame = ByteBuffer.wrap(advData, at, 21);
			UUID uuid = new UUID(frame.getLong(), frame.getLong());
			String key = key(uuid, frame.getShort() & 0xffff, frame.getShort() & 0xffff);
			if (s.beacons.containsKey(key)) {
				int[] h = heard.computeIfAbsent(key, k -> new int[3]);
				h[0] += batch.getInt(4 + i * 44 + 8);
				h[1]++;
				h[2] = frame.get();
			}
		}
		for (String key : heard.keySet()) {
			if (best == null || mean(heard.get(key)) > mean(heard.get(best))) {
				best = key;
			}
		}
		if (best != null) {
			double[] beacon = s.beacons.get(best);
			int[] h = heard.get(best);
			// Log-distance path loss with exponent 2 from the beacon's power measured at 1 m.
			float distance = (float) Math.max(1.0, Math.pow(10.0, (h[2] - mean(h)) / 20.0));
			s.fix(BEACON, beacon[0], beacon[1], 0.0, distance, (int) beacon[2], 1);
		}
	}

	private static double mean(int[] heard) {
		return (double) heard[0] / heard[1];
	}

	/**
	 Where the 21 bytes (uuid, major, minor, measured power) of an iBeacon frame start in the AD
	 structures of an advertisement, or -1: manufacturer data (0xFF) of company 0x004C
	 (little-endian) with type 0x02 and length 0x15.
	 */
	private static int iBeaconAt(byte[] advData) {
		for (int i = 0; i + 26 < advData.length && advData[i] != 0; i += (advData[i] & 0xff) + 1) {
			if ((advData[i] & 0xff) >= 26 && (advData[i + 1] & 0xff) == 0xff && advData[i + 2] == 0x4c
					&& advData[i + 3] == 0 && advData[i + 4] == 0x02 && advData[i + 5] == 0x15) {
				return i + 6;
			}
		}
		return -1;
	}

	static int bluetoothError(long cookie, int error) {
		IPNative s = get(cookie);
		if (s != null) {
			// IPBluetooth: 0 no access (its permission is the location permission), 1 powered off,
			// 2 unavailable.
			s.error(error == 0 ? LOCATION_ACCESS_ERROR : error == 1 ? BLUETOOTH_POWERED_OFF : BLUETOOTH_NOT_AVAILABLE);
		}
		return 0;
	}

	static int receivedLocation(long cookie, long timestamp, double lon, double lat, double alt, float horizontalAccuracy) {
		IPNative s = get(cookie);
		if (s != null && s.running) {
			s.fix(GNSS, lat, lon, alt, horizontalAccuracy, 0, 0);
		}
		return 0;
	}

	static int locationError(long cookie, int error) {
		IPNative s = get(cookie);
		if (s != null) {
			// The only error is the timeout: no fix within 5 s, which is expected with every
			// provider off.
			s.error(s.location.getStatus() == LOCATION_STATUS_DISABLED ? LOCATION_DISABLED : LOCATION_TIMEOUT);
		}
		return 0;
	}

	static void connectionError(long cookie, int error) {
		IPNative s = get(cookie);
		if (s != null) {
			s.error(CONNECTION_FAILED);
		}
	}

	/** The Camera of a cookie, so that the frames it hands over can be released. */
	static Camera camera(long cookie) {
		IPNative s = get(cookie);
		return s == null ? null : s.camera;
	}

	static void cameraStatus(long cookie, int status) {
		IPNative s = get(cookie);
		if (s != null && status == 0) {
			s.error(CAMERA_ACCESS_ERROR);
		}
	}

	private void error(int code) {
		if (registered) {
			indoorPositioning.didFailWithErrorSignal(code);
		}
	}

	/**
	 Passes on a fix, and the bearing from the previous fix of the same source once the position
	 has changed. The vertical accuracy is unknown (-1).
	 */
	private synchronized void fix(int source, double lat, double lon, double alt, float horizontalAccuracy, int floor, int hasFloor) {
		if (!registered) {
			return;
		}
		int level = horizontalAccuracy <= 0 ? 0 : horizontalAccuracy <= 5 ? 3 : horizontalAccuracy <= 20 ? 2 : 1;
		indoorPositioning.didUpdateLocationSignal(lat, lon, alt, horizontalAccuracy, -1f, floor, hasFloor, level);
		double[] last = lastFix[source];
		if (last != null && (last[0] != lat || last[1] != lon)) {
			double p1 = Math.toRadians(last[0]), p2 = Math.toRadians(lat), dl = Math.toRadians(lon - last[1]);
			double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
					Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
			double distance = EARTH_RADIUS_M * Math.acos(Math.min(1.0,
					Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
			// The uncertainty of the direction: the fix's accuracy seen from the distance moved.
			float accuracy = (float) Math.toDegrees(Math.atan2(Math.max(horizontalAccuracy, 0f), distance));
			float heading = (float) ((bearing + 360.0) % 360.0);
			indoorPositioning.didUpdateHeadingSignal(heading, accuracy, heading);
		}
		if (last == null || last[0] != lat || last[1] != lon) {
			lastFix[source] = new double[] { lat, lon };
		}
	}
}
