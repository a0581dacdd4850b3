package seltato;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes and moves files of the file system.
 */
public final class BinaryFileWriter {

	private BinaryFileWriter() {
	}

	/** Writes the bytes into the file, replacing its content; creates missing parent folders. */
	public static void write(File file, byte[] data) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			Files.createDirectories(parent.toPath());
		Files.write(file.toPath(), data);
	}

	public static void writeBytes(String path, byte[] data) throws IOException {
		write(new File(path), data);
	}

	/** Moves the file to the target, replacing a target that exists. */
	public static void move(File source, File target) throws IOException {
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
