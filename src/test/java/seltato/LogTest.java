/*
 * Checks that Log writes to the file given to setLogFile, keeps out lines above the current level,
 * and reports the file's absolute path and directory. The previous level is saved, and finally
 * resets the file to null and restores the level, so the shared logger is left as found. The file
 * is read only after that reset.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

	/** The start sets the file and level from the configuration; lines above the level stay out. */
	@Test
	void writesToTheConfiguredFileUpToTheLevel(@TempDir Path dir) throws Exception {
		// The logs directory does not exist in the fresh temp dir, so the final read passes only
		// if Log creates it.
		File file = dir.resolve("logs/server.log").toFile();
		int before = Log.getLevel();
		try {
			Log.setLogFile(file.getPath());
			Log.setLevel(Log.INFO);
			Log.info("visible info");
			Log.debug("hidden debug");
			Log.error(new IllegalStateException("boom"), "failed");
			// Trace output appears once the level is DEBUG and is labelled "DEBUG [". The skipped
			// debug line earlier is the one the test expects to be absent.
			Log.setLevel(Log.DEBUG);
			Log.trace("visible trace");
			assertEquals(file.getAbsolutePath(), Log.getInstance().getLogFilePath());
			assertEquals(file.getParentFile().getAbsoluteFile(), Log.getInstance().getLogDir());
		} finally {
			Log.setLogFile(null);
			Log.setLevel(before);
		}
		String text = Files.readString(file.toPath());
		assertTrue(text.contains("INFO [") && text.contains("visible info"));
		assertFalse(text.contains("hidden debug"));
		assertTrue(text.contains("ERROR [") && text.contains("failed") && text.contains("IllegalStateException: boom"));
		assertTrue(text.contains("DEBUG [") && text.contains("visible trace"));
	}
}
