/*
 * The start: runs the app in its host (Device) inside Robolectric and reads one command a line
 * from standard input (Device.COMMANDS), printing the screen after each. Started with
 * `mvn -q test-compile exec:exec` (see README).
 */
package com.talradex.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
	@Test
	public void run() throws Exception {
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
