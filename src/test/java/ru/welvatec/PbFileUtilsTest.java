/*
 * Checks two operations of the library's file helpers. One finds the most recently modified file
 * with given extensions in a folder. The other moves files into a folder that may not exist yet,
 * adding numbered suffixes when names clash. Each test runs in a fresh JUnit temporary directory.
 */
package ru.welvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.welvatec.exception.FileMoveException;

class PbFileUtilsTest {

	private static final List<String> TXT = Collections.singletonList("txt");

	@TempDir
	Path dir;

	/**
	 * Creates an empty file and sets its modification time in epoch milliseconds; createFile fails
	 * if the name already exists.
	 */
	private Path file(Path folder, String name, long modified) throws IOException {
		Path path = Files.createFile(folder.resolve(name));
		path.toFile().setLastModified(modified);
		return path;
	}

	@Test
	void findsNewestFileOfGivenExtensions() throws IOException {
		file(dir, "old.txt", 1_000_000_000L);
		Path newest = file(dir, "new.txt", 2_000_000_000L);
		// other.log is the newest file of all but is excluded by its extension.
		file(dir, "other.log", 3_000_000_000L);

		assertEquals(newest.toFile(), PbFileUtils.getLastModifiedFileFromDir(dir.toString(), TXT));
	}

	@Test
	void blankPathEmptyFolderAndFilePaths() throws IOException {
		// A blank path and a folder with no matches both give null. A path naming a .txt file is
		// returned as it is even though the file does not exist, while a .log path gives null.
		assertNull(PbFileUtils.getLastModifiedFileFromDir(" ", TXT));
		assertNull(PbFileUtils.getLastModifiedFileFromDir(dir.toString(), TXT));
		File given = dir.resolve("given.txt").toFile();
		assertEquals(given, PbFileUtils.getLastModifiedFileFromDir(given.getPath(), TXT));
		assertNull(PbFileUtils.getLastModifiedFileFromDir(dir.resolve("given.log").toString(), TXT));
	}

	@Test
	void movesIntoMissingFolderAndUnderFreeName() throws IOException {
		Path target = dir.resolve("out").resolve("2026");
		// Each name can be created again because the previous move took that file away. Repeats
		// become a(1).txt and a(2).txt, and names without an extension get the suffix at the end.
		for (String name : Arrays.asList("a.txt", "a.txt", "a.txt", "b", "b", "b"))
			PbFileUtils.moveFileToDirectory(file(dir, name, 1_000L), target, Logger.getLogger("test"));
		PbFileUtils.moveFileToDirectory(file(dir, "c.txt", 1_000L), target);

		assertEquals(new TreeSet<>(Arrays.asList("a.txt", "a(1).txt", "a(2).txt", "b", "b(1)", "b(2)", "c.txt")),
				new TreeSet<>(Arrays.asList(target.toFile().list())));
	}

	@Test
	void failedMoveKeepsOriginalCause() {
		FileMoveException e = assertThrows(FileMoveException.class,
				() -> PbFileUtils.moveFileToDirectory(dir.resolve("absent.txt"), dir.resolve("out")));

		// The cause is the NIO exception for the missing source, and the message names that file.
		assertInstanceOf(NoSuchFileException.class, e.getCause());
		assertTrue(e.getMessage().contains("absent.txt"));
	}
}
