/*
 * Runs MachineInfo.main with standard output captured in memory, then checks that the printed text
 * holds the user name property, the machine name from getMachineName and an initial class label.
 */
package com.selberix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MachineInfoTest
{
	@Test
	void mainPrintsUserHostAndStartingClass()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MachineInfo.main(new String[0]);
		} finally {
			// Restoring in finally keeps later output going to the real console even if main
			// throws.
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("User Name: " + System.getProperty("user.name")));
		assertTrue(text.contains("Host Name: " + MachineInfo.getMachineName()));
		assertTrue(text.contains("Initial Class Application Name: "));
	}
}
