import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import ru.welvatec.PbDateUtils;
import ru.welvatec.PbDownloadUtils;
import ru.welvatec.PbFileUtils;

/**
 * Downloads the URL given first into the folder given second, then looks at that folder and at the
 * calendar.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		folder.mkdirs();
		File file = PbDownloadUtils.downloadFile(Logger.getLogger("example"), new URL(args[0]), folder);
		System.out.println("Downloaded: " + file + " (" + file.length() + " bytes)");
		System.out.println("Last modified in the folder: " + PbFileUtils.getLastModifiedFileFromDir(args[1], null));
		System.out.println("Next working day: " + PbDateUtils.shiftDate(PbDateUtils.addDay(PbDateUtils.obtainCurrentDate(), 1), 1));
	}
}
