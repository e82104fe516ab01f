/*
 * Reads /proc/meminfo line by line until the MemTotal line, closing the reader on every path, and
 * throws IOException when there is no such line.
 */
package selmeno.apps.comics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SystemUtils {
	/**
	 * Total memory in kB, from the MemTotal line of /proc/meminfo ("MemTotal:  8048576 kB").
	 */
	public static int getMemoryTotal() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Stripping every non-digit turns the sample line into 8048576.
				if (line.startsWith("MemTotal:"))
					return Integer.parseInt(line.replaceAll("[^0-9]", ""));
			}
		} finally {
			reader.close();
		}
		throw new IOException("MemTotal not found");
	}
}
