/*
 * The start: runs the app in its host (Device) inside Robolectric and reads one command a line
 * from standard input (Device.COMMANDS), printing the screen after each. Started with
 * `mvn -q test-compile exec:exec` (see README). As a phone does, it keeps the app's storage (its
 * data folder: databases, shared preferences; and its NetDial folder on external storage) between
 * runs, in target/phone: restored before the app starts, saved when the run ends.
 */
package com.talradex.host;

import com.talradex.warehouse.FixValue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
	/** The phone's storage between runs; deleting it gives a new phone. */
	static final Path PHONE = Path.of("target", "phone");

	/** Replaces to with a copy of from (nothing when from does not exist). */
	private static void copy(Path from, Path to) throws IOException {
		if (!Files.exists(from)) return;
		if (Files.exists(to)) {
			try (Stream<Path> old = Files.walk(to)) {
				for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
			}
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	public void run() throws Exception {
		Path data = RuntimeEnvironment.getApplication().getDataDir().toPath(), netDial = Path.of(FixValue.LOG_PATH);
		copy(PHONE.resolve("data"), data);
		copy(PHONE.resolve("NetDial"), netDial);
		try {
			session();
		} finally {
			copy(data, PHONE.resolve("data"));
			copy(netDial, PHONE.resolve("NetDial"));
		}
	}

	private void session() throws Exception {
		Device.boot();
		System.out.println(Device.screen());
		System.out.println("commands: " + Device.COMMANDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (Device.exitStatus == null && (line = in.readLine()) != null) {
			if (line.isBlank()) continue;
			if (line.trim().equals("quit")) break;
			try {
				System.out.println(Device.run(line));
			} catch (IllegalArgumentException e) {
				System.out.println(e.getMessage());
			}
		}
		if (Device.exitStatus != null) System.out.println("the app ended the process (status " + Device.exitStatus + ")");
	}

	public static void main(String[] args) {
		for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) System.out.println(f.getTrace());
		System.exit(0);
	}
}
