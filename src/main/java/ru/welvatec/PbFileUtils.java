package ru.welvatec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import ru.welvatec.exception.FileMoveException;

public class PbFileUtils {

	private PbFileUtils() { }

	/**
	 * Метод ищет самый последний изменененный файл из переданной директории
	 *
	 * @param dirPath    - путь до директории (или до файла)
	 * @param extensions - список допустимых расширений
	 * @return если файл найден - найденный файл, в других случаях - null
	 */
	public static File getLastModifiedFileFromDir(String dirPath, List<String> extensions) {
		// A blank path gives null, the same result as no match.
		if (StringUtils.isBlank(dirPath)){
			return null;
		}
		File dir = new File(dirPath);
		File lastModifiedFile;
		if (!dir.isDirectory()) {
			// A path that is not a directory is returned as is when its extension fits. Its
			// existence is not checked.
			lastModifiedFile = checkFileExtension(dir, extensions) ? dir : null;
		}
		else {
			File[] files = dir.listFiles();
			// listFiles gives null when the directory cannot be read.
			if (files == null || files.length == 0){
				return null;
			}
			lastModifiedFile = null;
			for (final File file : files) {
				if (checkFileExtension(file, extensions)) {
					if (lastModifiedFile == null
							|| lastModifiedFile.lastModified() < file.lastModified()) {
						lastModifiedFile = file;
					}
				}
			}
		}

		return lastModifiedFile;
	}

	private static boolean checkFileExtension(File file, List<String> extensions) {
		return extensions == null
				|| extensions.isEmpty()
				|| extensions.contains(FilenameUtils.getExtension(file.getName()));
	}

	/**
	 * Перемещает файл из filePath в directoryPath. Если директория не существует, то она будет создана
	 */
	public static void moveFileToDirectory(Path filePath, Path directoryPath) {
		moveFileToDirectory(filePath, directoryPath, null);
	}

	/**
	 * Перемещает файл из filePath в directoryPath. Если директория не существует, то она будет создана
	 */
	public static void moveFileToDirectory(Path filePath, Path directoryPath, Logger logger) {
		if (logger != null) {
			logger.fine("Перенос файла '" + filePath + "' в папку '" + directoryPath + "'");
		}
		try {
			if (!Files.exists(directoryPath)) {
				Files.createDirectories(directoryPath);
			}
			String originalFileName = filePath.getFileName().toString();
			String fileName = originalFileName;
			// При совпадении имени подбирается свободное, с номером перед расширением
			findFreeName:
			if (Files.exists(directoryPath.resolve(fileName))) {
				int ind = 1;
				int lastDotInd = originalFileName.lastIndexOf('.');
				if (lastDotInd < 0) {
					lastDotInd = originalFileName.length();
				}
				do {
					// The number goes before the last dot, so "a.txt" becomes "a(1).txt". A name
					// without a dot gets the number at the end.
					fileName = originalFileName.substring(0, lastDotInd) + '(' + ind + ')' + originalFileName.substring(lastDotInd);
					if (!Files.exists(directoryPath.resolve(fileName))) {
						break findFreeName;
					}
				} while (++ind != Integer.MAX_VALUE);
				throw new RuntimeException("Не может быть!");
			}
			Path targetPath = directoryPath.resolve(fileName);
			// Without options, move fails if the target exists. The name search above avoids that.
			Files.move(filePath, targetPath);
			if (logger != null) {
				logger.fine("Перенос файла '" + filePath + "' в папку '" + directoryPath
						+ "' успешно завершен. Новый путь до файла: '" + targetPath + "'");
			}
		}
		catch (Exception e) {
			// Every failure, including a failed name search, is rethrown as FileMoveException.
			throw FileMoveException.moveFileError(filePath, directoryPath, e);
		}
	}
}
